// Stand-in for JDA's MessageEmbed: a built embed.
package net.dv8tion.jda.api.entities;

public record MessageEmbed(String getTitle, String getDescription) { }
