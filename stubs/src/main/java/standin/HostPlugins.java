// Installs the stand-ins of the plug-ins that TownyPolitics reaches by name and by reflection.
package standin;

public final class HostPlugins {
    private HostPlugins() { }

    static void installAll(Console console) {
    }
}
