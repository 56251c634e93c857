// Stand-in helper (no Bukkit counterpart): turns an Adventure component into the line a client
// shows, naming the command a click runs or suggests.
package org.bukkit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;

public final class Messages {
    private Messages() { }

    public static String plain(Component component) {
        StringBuilder sb = new StringBuilder();
        append(sb, component);
        return sb.toString();
    }

    private static void append(StringBuilder sb, Component c) {
        if (c instanceof TextComponent t) sb.append(t.content());
        ClickEvent click = c.clickEvent();
        for (Component child : c.children()) append(sb, child);
        if (click != null) sb.append(" <click: ").append(click.value()).append('>');
    }
}
