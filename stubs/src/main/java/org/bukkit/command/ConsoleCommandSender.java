// Stand-in for Bukkit's console sender: replies print as "[console] ...", and it holds every permission.
package org.bukkit.command;

import org.bukkit.Messages;
import org.bukkit.Server;

import net.kyori.adventure.text.Component;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) { this.server = server; }

    public void sendMessage(String message) { server.print("[console]", message); }
    public void sendMessage(Component message) { sendMessage(Messages.plain(message)); }
    public boolean hasPermission(String permission) { return true; }
    public String getName() { return "CONSOLE"; }
}
