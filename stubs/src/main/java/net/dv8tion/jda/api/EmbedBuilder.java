// Stand-in for JDA's EmbedBuilder: collects an embed's title and description and builds it (the
// colour, timestamp and footer it is given are not shown, so not kept).
package net.dv8tion.jda.api;

import java.time.temporal.TemporalAccessor;

import net.dv8tion.jda.api.entities.MessageEmbed;

public class EmbedBuilder {
    private String title;
    private String description;

    public EmbedBuilder setTitle(String title) { this.title = title; return this; }
    public EmbedBuilder setDescription(String description) { this.description = description; return this; }
    public EmbedBuilder setColor(int color) { return this; }
    public EmbedBuilder setTimestamp(TemporalAccessor temporal) { return this; }
    public EmbedBuilder setFooter(String footer) { return this; }

    public MessageEmbed build() { return new MessageEmbed(title, description); }
}
