// Stand-in for JDA's TextChannel: an embed sent to it prints as "[discord <id>] <title> | <description>".
package net.dv8tion.jda.api.entities;

import org.bukkit.Server;

public class TextChannel {
    private final Server server;
    private final String id;

    public TextChannel(Server server, String id) {
        this.server = server;
        this.id = id;
    }

    public void sendMessageEmbeds(MessageEmbed embed) {
        server.print("[discord " + id + "]", embed.getTitle() + " | " + embed.getDescription());
    }
}
