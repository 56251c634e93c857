// Stand-in for JDA's TextChannel: embeds sent to it (once the action is queued) print as
// "[discord <id>] <title> | <description>".
package net.dv8tion.jda.api.entities;

import org.bukkit.Server;

import net.dv8tion.jda.api.requests.RestAction;

public class TextChannel {
    private final Server server;
    private final String id;

    public TextChannel(Server server, String id) {
        this.server = server;
        this.id = id;
    }

    public RestAction<Void> sendMessageEmbeds(MessageEmbed embed, MessageEmbed... other) {
        return new RestAction<>(() -> {
            server.print("[discord " + id + "]", embed.getTitle() + " | " + embed.getDescription());
            for (MessageEmbed e : other) server.print("[discord " + id + "]", e.getTitle() + " | " + e.getDescription());
        });
    }
}
