// Installs the stand-ins of the plug-ins that TownyPolitics reaches by name and by reflection.
package standin;

import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.dynmap.bukkit.DynmapPlugin;

import com.brokenearth.plugins.quickshop.QuickShop;
import com.gmail.goosius.siegewar.SiegeWar;
import com.palmergames.bukkit.towny.TownyUniverse;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Town;

import github.scarsz.discordsrv.DiscordSRV;
import net.dv8tion.jda.api.JDA;

public final class HostPlugins {
    private HostPlugins() { }

    static void installAll(Console console) {
        Server server = console.getServer();
        HostPlugin.install(server, new DiscordSRV(new JDA(server, "world-news")), "DiscordSRV");
        HostPlugin.install(server, new DynmapPlugin(), "dynmap");

        SiegeWar siegeWar = HostPlugin.install(server, new SiegeWar(), "SiegeWar");
        // siege start <attackerTown> <defenderTown> | siege end <attackerTown> <defenderTown> <winnerTown>
        console.addVerb("siege", w -> {
            if (w[1].equals("start")) siegeWar.startSiege(console.town(w[2]), console.town(w[3]));
            else if (w[1].equals("end")) siegeWar.endSiege(console.town(w[2]), console.town(w[3]), console.town(w[4]));
            else throw new IllegalArgumentException("siege start|end ...");
        });
        // SiegeWar's admin command: swa startsiege <attackerNation> <defenderTown> [leader]; the
        // attacking nation's capital lays the siege.
        server.registerCommand(new Command("swa", List.of()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                Nation nation = args.length > 2 ? TownyUniverse.getInstance().getNation(args[1]) : null;
                Town town = args.length > 2 ? TownyUniverse.getInstance().getTown(args[2]) : null;
                if (nation == null || nation.getCapital() == null || town == null || !args[0].equalsIgnoreCase("startsiege")) {
                    sender.sendMessage("Usage: /swa startsiege <nation> <town> [leader]");
                    return false;
                }
                siegeWar.startSiege(nation.getCapital(), town);
                return true;
            }
        });

        QuickShop quickShop = HostPlugin.install(server, new QuickShop(), "QuickShop");
        // shop buy <buyer> <owner> <world> <x> <y> <z> <price>
        console.addVerb("shop", w -> {
            if (!w[1].equals("buy")) throw new IllegalArgumentException("shop buy ...");
            quickShop.buy(console.player(w[2]), console.player(w[3]), console.location(w, 4), Double.parseDouble(w[8]));
        });
    }
}
