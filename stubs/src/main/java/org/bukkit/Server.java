// Stand-in for Paper/Bukkit's Server: players, worlds, plug-ins, scheduler and the command map,
// all in memory. Everything a player or the console would see is printed to one stream.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import net.kyori.adventure.text.Component;

public class Server {
    private final PrintStream out;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);

    public Server(PrintStream out) {
        this.out = out;
        getWorld("world");
    }

    /** Prints one line of what someone sees, with the colour codes stripped. */
    public synchronized void print(String prefix, String text) {
        for (String line : strip(text).split("\n")) out.println(prefix + " " + line);
        out.flush();
    }

    public static String strip(String text) { return text == null ? "null" : text.replaceAll("§.", ""); }

    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The named player, joining the server if new. Its UUID follows from its name, as offline mode gives. */
    public Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(), n -> new Player(this, name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes())));
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new OfflinePlayer.Offline(id, null);
    }

    public int broadcast(Component message) { return broadcastMessage(Messages.plain(message)); }

    public int broadcastMessage(String message) {
        print("[broadcast]", message);
        return players.size();
    }

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    public World getWorld(String name) { return worlds.computeIfAbsent(name, World::new); }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    public void registerCommand(Command command) {
        commands.put(command.getName().toLowerCase(), command);
        for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(), command);
    }

    public Command getCommand(String label) { return commands.get(label.toLowerCase()); }

    /** Runs a command line (no leading slash) as the sender, the way the server's command map does. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        Command command = getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
