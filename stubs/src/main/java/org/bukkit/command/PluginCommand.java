// Stand-in for Bukkit's PluginCommand: a plugin.yml command handed to its executor and tab completer.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, List<String> aliases, Plugin plugin) {
        super(name, aliases);
        this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled()) {
            // A server refuses with an internal error and logs why.
            org.bukkit.Bukkit.getServer().print("[log]", "SEVERE Cannot execute command '" + label + "' in plugin " + plugin.getName() + " - plugin is disabled.");
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
        // With no executor set this returns false, where Bukkit falls back to the owning plugin as
        // executor.
        if (executor == null) return false;
        return executor.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = tabCompleter == null ? null : tabCompleter.onTabComplete(sender, this, alias, args);
        // Bukkit offers matching online player names where the completer gives null, not an empty
        // list.
        return result == null ? List.of() : result;
    }
}
