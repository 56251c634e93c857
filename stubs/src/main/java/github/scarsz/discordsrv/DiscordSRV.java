// Stand-in for DiscordSRV's plug-in class: the running instance and its connection to Discord (JDA).
package github.scarsz.discordsrv;

import org.bukkit.plugin.java.JavaPlugin;

import net.dv8tion.jda.api.JDA;

public class DiscordSRV extends JavaPlugin {
    private static DiscordSRV plugin;
    private final JDA jda;

    public DiscordSRV(JDA jda) { this.jda = jda; }

    @Override
    public void onEnable() { plugin = this; }

    public static DiscordSRV getPlugin() { return plugin; }

    public JDA getJDA() { return jda; }
}
