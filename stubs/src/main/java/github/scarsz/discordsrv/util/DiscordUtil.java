// Stand-in for DiscordSRV's DiscordUtil: present so that a look-up of the class finds it.
package github.scarsz.discordsrv.util;

public final class DiscordUtil {
    private DiscordUtil() { }
}
