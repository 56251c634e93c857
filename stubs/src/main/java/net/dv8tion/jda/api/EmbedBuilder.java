// Stand-in for JDA's EmbedBuilder: collects an embed's parts and builds it.
package net.dv8tion.jda.api;

import java.time.OffsetDateTime;

import net.dv8tion.jda.api.entities.MessageEmbed;

public class EmbedBuilder {
    private String title;
    private String description;
    private int color;
    private OffsetDateTime timestamp;
    private String footer;

    public EmbedBuilder setTitle(String title) { this.title = title; return this; }
    public EmbedBuilder setDescription(String description) { this.description = description; return this; }
    public EmbedBuilder setColor(int color) { this.color = color; return this; }
    public EmbedBuilder setTimestamp(OffsetDateTime timestamp) { this.timestamp = timestamp; return this; }
    public EmbedBuilder setFooter(String footer) { this.footer = footer; return this; }

    public MessageEmbed build() { return new MessageEmbed(title, description, color, timestamp, footer); }
}
