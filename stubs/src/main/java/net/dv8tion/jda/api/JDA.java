// Stand-in for JDA's connection to Discord: the guild's text channels by id.
package net.dv8tion.jda.api;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Server;

import net.dv8tion.jda.api.entities.TextChannel;

public class JDA {
    private final Map<String, TextChannel> channels = new LinkedHashMap<>();

    public JDA(Server server, String... channelIds) {
        for (String id : channelIds) channels.put(id, new TextChannel(server, id));
    }

    public TextChannel getTextChannelById(String id) { return channels.get(id); }
}
