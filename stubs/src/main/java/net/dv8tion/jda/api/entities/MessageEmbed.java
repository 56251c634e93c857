// Stand-in for JDA's MessageEmbed: a built embed.
package net.dv8tion.jda.api.entities;

import java.time.OffsetDateTime;

public record MessageEmbed(String getTitle, String getDescription, int getColor, OffsetDateTime getTimestamp, String getFooter) { }
