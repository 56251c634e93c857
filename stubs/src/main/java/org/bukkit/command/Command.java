// Stand-in for Bukkit's Command: a name with aliases that runs for a sender.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> aliases = new ArrayList<>();

    protected Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases.addAll(aliases);
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }
}
