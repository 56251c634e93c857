// The stand-in server: loads a plug-in jar as a Paper server does (plugin.yml, its main class,
// its data folder, onEnable), then reads console lines (commands, clicks, chat, world and Towny
// events, timer ticks) and prints what players would see, until "stop" or the end of input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Messages;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Ageable;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import com.palmergames.bukkit.towny.TownyUniverse;
import com.palmergames.bukkit.towny.event.DeleteNationEvent;
import com.palmergames.bukkit.towny.event.DeleteTownEvent;
import com.palmergames.bukkit.towny.event.NationPreAddEnemyEvent;
import com.palmergames.bukkit.towny.event.NationUpkeepCalculationEvent;
import com.palmergames.bukkit.towny.event.NewDayEvent;
import com.palmergames.bukkit.towny.event.NewNationEvent;
import com.palmergames.bukkit.towny.event.NewTownEvent;
import com.palmergames.bukkit.towny.event.TownUpkeepCalculationEvent;
import com.palmergames.bukkit.towny.event.nation.NationPreAddAllyEvent;
import com.palmergames.bukkit.towny.event.statusscreen.NationStatusScreenEvent;
import com.palmergames.bukkit.towny.event.statusscreen.StatusScreen;
import com.palmergames.bukkit.towny.event.statusscreen.TownStatusScreenEvent;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownBlock;
import com.palmergames.bukkit.towny.object.WorldCoord;

import io.papermc.paper.event.player.AsyncChatEvent;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;

/**
 * Everything runs on the one thread that reads console lines, including asynchronous events and
 * timer tasks, and time passes only on "tick" lines, unlike a server's own tick loop.
 */
public class Console {
    private final File jar;
    private final File dataFolder;
    private final Server server;
    private final VaultEconomy economy = new VaultEconomy();
    /** Console verbs that the stand-ins of other plug-ins add (siege, shop). */
    private final Map<String, Consumer<String[]>> verbs = new LinkedHashMap<>();
    private JavaPlugin plugin;
    private URLClassLoader loader;

    public Console(File jar, File dataFolder, PrintStream out) {
        this.jar = jar;
        this.dataFolder = dataFolder;
        this.server = new Server(out);
    }

    public static void main(String[] args) throws Exception {
        File jar = new File(args.length > 0 ? args[0] : "plugin/target/TownyPolitics.jar");
        File data = new File(args.length > 1 ? args[1] : "run/plugins/TownyPolitics");
        Console console = new Console(jar, data, System.out);
        console.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) console.run(line);
        console.stop();
    }

    public Server getServer() { return server; }
    public JavaPlugin getPlugin() { return plugin; }

    public void addVerb(String name, Consumer<String[]> handler) { verbs.put(name, handler); }

    /** Starts the server: the host plug-ins first, then the jar's plug-in, as a server loads them. */
    public void start() throws Exception {
        Bukkit.setServer(server);
        TownyUniverse.reset();
        PlaceholderExpansion.unregisterAll();
        server.print("[server]", "Starting the stand-in server");
        HostPlugin.install(server, new HostPlugin(), "Towny");
        HostPlugin vault = HostPlugin.install(server, new HostPlugin(), "Vault");
        server.getServicesManager().register(Economy.class, economy, vault, ServicePriority.Normal);
        HostPlugin.install(server, new HostPlugin(), "PlaceholderAPI");
        HostPlugins.installAll(this);

        loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader());
        PluginDescriptionFile description;
        try (InputStream yml = loader.getResourceAsStream("plugin.yml")) {
            if (yml == null) throw new IllegalStateException(jar + " holds no plugin.yml");
            description = new PluginDescriptionFile(YamlConfiguration.loadConfiguration(new InputStreamReader(yml, StandardCharsets.UTF_8)));
        }
        server.print("[server]", "Loading " + description.getName() + " v" + description.getVersion());
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        dataFolder.mkdirs();
        plugin.init(server, description, dataFolder, loader);
        description.getCommands().forEach((name, aliases) -> server.registerCommand(new PluginCommand(name, aliases, plugin)));
        server.getPluginManager().addPlugin(plugin);
        try {
            server.getPluginManager().enablePlugin(plugin);
        } catch (Throwable t) {
            server.print("[log]", "SEVERE Error occurred while enabling " + description.getName() + ": " + t);
            t.printStackTrace(System.err);
            server.getPluginManager().disablePlugin(plugin);
        }
        server.print("[server]", "Done: " + description.getName() + (plugin.isEnabled() ? " is enabled" : " is disabled"));
    }

    /** Disables the plug-in, as a server does when it stops. */
    public void stop() throws Exception {
        server.getPluginManager().disablePlugin(plugin);
        server.print("[server]", "Stopped");
        loader.close();
    }

    /** Runs one console line. An error in it is printed and the console goes on. */
    public void run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        try {
            runLine(line.stripLeading());
        } catch (Exception e) {
            server.print("[console]", "error: " + e);
        }
    }

    private void runLine(String line) throws Exception {
        String[] w = line.split(" +");
        if (line.startsWith("/")) {
            // No ServerCommandEvent is fired before a console command is dispatched, unlike a
            // server.
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        if (verbs.containsKey(w[0])) {
            verbs.get(w[0]).accept(w);
            return;
        }
        switch (w[0]) {
            case "town" -> {
                Town town = TownyUniverse.getInstance().newTown(w[1]);
                Resident mayor = resident(w[2]);
                town.addResidentCheck(mayor);
                town.setMayor(mayor);
                towny("Town " + town.getName() + " founded by " + mayor.getName());
                call(new NewTownEvent(town));
            }
            case "nation" -> {
                Nation nation = TownyUniverse.getInstance().getNation(w[1]);
                if (nation == null) {
                    nation = TownyUniverse.getInstance().newNation(w[1]);
                    nation.addTown(town(w[2]));
                    towny("Nation " + nation.getName() + " founded with capital " + w[2]);
                    call(new NewNationEvent(nation));
                }
                for (int i = 3; i < w.length; i++) {
                    nation.addTown(town(w[i]));
                    towny(w[i] + " joined " + nation.getName());
                }
            }
            case "join" -> {
                Town town = town(w[2]);
                Resident r = resident(w[1]);
                town.addResidentCheck(r);
                towny(r.getName() + " joined " + town.getName());
            }
            case "claim" -> {
                Town town = town(w[1]);
                WorldCoord coord = coord(w, 2);
                TownyUniverse.getInstance().claim(town, coord);
                towny(town.getName() + " claimed " + coord);
            }
            case "plot" -> {
                WorldCoord coord = coord(w, 2);
                TownBlock tb = TownyUniverse.getInstance().getTownBlock(coord);
                if (tb == null) throw new IllegalArgumentException("no claimed plot at " + coord);
                tb.setResident(resident(w[1]));
                towny(w[1] + " now owns the plot " + coord);
            }
            case "money" -> {
                String account = w[1].startsWith("town:") ? "town:" + town(w[1].substring(5)).getName()
                        : w[1].startsWith("nation:") ? "nation:" + nation(w[1].substring(7)).getName() : w[1];
                economy.setBalance(account, Double.parseDouble(w[2]));
                towny(account + " now holds " + economy.getBalance(account));
            }
            case "balance" -> towny(w[1] + " holds " + economy.getBalance(w[1]));
            case "give" -> player(w[1]).getInventory().addItem(new ItemStack(Material.valueOf(w[2].toUpperCase()), w.length > 3 ? Integer.parseInt(w[3]) : 1));
            case "ally" -> {
                Nation a = nation(w[1]), b = nation(w[2]);
                NationPreAddAllyEvent e = call(new NationPreAddAllyEvent(a, b));
                if (e.isCancelled()) towny("Alliance refused: " + e.getCancelMessage());
                else {
                    a.addAlly(b);
                    b.addAlly(a);
                    towny(a.getName() + " and " + b.getName() + " are now allies");
                }
            }
            case "enemy" -> {
                Nation a = nation(w[1]), b = nation(w[2]);
                NationPreAddEnemyEvent e = call(new NationPreAddEnemyEvent(a, b));
                if (e.isCancelled()) towny("Enemy declaration refused: " + e.getCancelMessage());
                else {
                    a.addEnemy(b);
                    towny(a.getName() + " now counts " + b.getName() + " as an enemy");
                }
            }
            case "delete" -> {
                if (w[1].equals("town")) {
                    Town t = town(w[2]);
                    TownyUniverse.getInstance().removeTown(t);
                    towny("Town " + t.getName() + " deleted");
                    call(new DeleteTownEvent(t.getName()));
                } else {
                    Nation n = nation(w[2]);
                    TownyUniverse.getInstance().removeNation(n);
                    towny("Nation " + n.getName() + " deleted");
                    call(new DeleteNationEvent(n.getName()));
                }
            }
            case "status" -> {
                StatusScreen screen = new StatusScreen();
                if (w[1].equals("town")) call(new TownStatusScreenEvent(screen, town(w[2])));
                else call(new NationStatusScreenEvent(screen, nation(w[2])));
                towny("Status of " + w[2] + ":");
                if (w[1].equals("nation")) {
                    // Towny's own nation screen lines, before what handlers added.
                    List<String> allies = nation(w[2]).getAllies().stream().map(Nation::getName).toList();
                    List<String> enemies = nation(w[2]).getEnemies().stream().map(Nation::getName).toList();
                    if (!allies.isEmpty()) towny("  Allies: " + String.join(", ", allies));
                    if (!enemies.isEmpty()) towny("  Enemies: " + String.join(", ", enemies));
                }
                screen.getComponents().forEach((k, c) -> towny("  " + k + ": " + Messages.plain(c)));
            }
            case "upkeep" -> {
                double amount = Double.parseDouble(w[3]);
                double result = w[1].equals("town")
                        ? call(new TownUpkeepCalculationEvent(town(w[2]), amount)).getUpkeep()
                        : call(new NationUpkeepCalculationEvent(nation(w[2]), amount)).getUpkeep();
                towny("Upkeep of " + w[2] + ": " + amount + " -> " + result);
            }
            case "newday" -> {
                towny("A new Towny day");
                call(new NewDayEvent());
            }
            case "rank" -> {
                resident(w[1]).addNationRank(w[2]);
                towny(w[1] + " now holds the nation rank " + w[2]);
            }
            case "op" -> {
                player(w[1]).setOp(true);
                server.print("[server]", w[1] + " is now an operator");
            }
            case "papi" -> {
                String params = w[2];
                int us = params.indexOf('_');
                String answer = PlaceholderExpansion.request(player(w[1]), params.substring(0, us), params.substring(us + 1));
                server.print("[papi]", "%" + params + "% = " + answer);
            }
            case "explode" -> {
                Location at = location(w, 1);
                List<Block> blocks = new ArrayList<>();
                // The blast list is a fixed 3×3 square at the given height with no exploding
                // entity, unlike a real explosion, whose blocks depend on its power.
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    blocks.add(at.getWorld().getBlockAt(at.getBlockX() + dx, at.getBlockY(), at.getBlockZ() + dz));
                }
                EntityExplodeEvent e = call(new EntityExplodeEvent(blocks));
                server.print("[world]", e.isCancelled() ? "explosion cancelled" : "explosion destroys " + e.blockList().size() + " of 9 blocks");
                if (!e.isCancelled()) e.blockList().forEach(b -> b.setType(Material.AIR));
            }
            case "grow" -> {
                Block b = location(w, 1).getBlock();
                if (!(b.getBlockData() instanceof Ageable)) b.setType(Material.WHEAT);
                BlockState next = b.getState();
                Ageable age = (Ageable) next.getBlockData();
                age.setAge(Math.min(age.getAge() + 1, age.getMaximumAge()));
                next.setBlockData(age);
                BlockGrowEvent e = call(new BlockGrowEvent(b, next));
                if (e.isCancelled()) server.print("[world]", "growth cancelled");
                else {
                    next.update();
                    server.print("[world]", b.getType() + " grew to age " + ((Ageable) b.getBlockData()).getAge());
                }
            }
            case "tick" -> {
                // 1200 ticks is one minute at a server's 20 ticks per second, but here they all
                // run at once rather than in real time.
                long n = w.length > 1 ? Long.parseLong(w[1]) : 1200;
                server.getScheduler().tick(n, (task, t) -> server.print("[log]",
                        "WARNING Task #" + task.getTaskId() + " for " + task.getOwner().getName() + " generated an exception: " + t));
            }
            default -> {
                if (w.length < 2) throw new IllegalArgumentException("unknown console line: " + line);
                playerLine(player(w[0]), w, line);
            }
        }
    }

    private void playerLine(Player p, String[] w, String line) {
        String rest = line.substring(w[0].length()).trim();
        if (rest.startsWith("/")) {
            PlayerCommandPreprocessEvent e = call(new PlayerCommandPreprocessEvent(p, rest));
            if (!e.isCancelled()) server.dispatchCommand(p, e.getMessage().substring(1));
            return;
        }
        switch (w[1]) {
            case "tab" -> {
                // Completion goes straight to the command's tabComplete, and no TabCompleteEvent
                // is fired, unlike a server.
                String typed = line.substring(w[0].length()).stripLeading().substring(3).stripLeading().substring(1);
                String[] parts = typed.split(" ", -1);
                Command c = server.getCommand(parts[0]);
                List<String> result = c == null ? List.of() : c.tabComplete(p, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                p.sendMessage("(tab) " + String.join(", ", result));
            }
            case "click" -> {
                Inventory open = p.getOpenInventory();
                if (open == null) {
                    p.sendMessage("(no screen is open)");
                    return;
                }
                String how = w.length > 3 ? w[3] : "left";
                ClickType type = how.equals("right") ? ClickType.RIGHT : how.equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT;
                // An uncancelled click only prints a line, and no item moves, unlike a server.
                InventoryClickEvent e = call(new InventoryClickEvent(p, new InventoryView(p, open), Integer.parseInt(w[2]), type));
                if (!e.isCancelled()) p.sendMessage("(the click was not cancelled: the item can be taken)");
            }
            case "close" -> p.closeInventory();
            case "chat" -> {
                String text = rest.substring(4).trim();
                // The chat event runs synchronously on the console thread, and no renderer or
                // viewers are used: the message prints as "<name> text", unlike Paper.
                AsyncChatEvent e = call(new AsyncChatEvent(p, Component.text(text)));
                if (!e.isCancelled()) server.print("[chat]", "<" + p.getName() + "> " + Messages.plain(e.message()));
            }
            case "at" -> p.setLocation(location(w, 2));
            case "teleport" -> p.teleport(location(w, 2));
            case "break", "place", "interact" -> blockAction(p, w);
            case "hit" -> {
                Player victim = player(w[2]);
                // Damage is always 5.0 whatever the attacker holds, and it is only printed; a
                // server derives it from the weapon.
                EntityDamageByEntityEvent e = call(new EntityDamageByEntityEvent(p, victim, 5.0));
                server.print("[world]", p.getName() + " hits " + victim.getName() + (e.isCancelled() ? ": cancelled" : ": damage " + e.getFinalDamage()));
            }
            default -> throw new IllegalArgumentException("unknown console line: " + line);
        }
    }

    private void blockAction(Player p, String[] w) {
        Location at = location(w, 2);
        Block b = at.getBlock();
        Material material = w.length > 6 ? Material.valueOf(w[6].toUpperCase()) : null;
        String where = " at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ();
        switch (w[1]) {
            case "break" -> {
                if (material != null) b.setType(material);
                BlockBreakEvent e = call(new BlockBreakEvent(b, p));
                server.print("[world]", p.getName() + (e.isCancelled() ? " cannot break " : " breaks ") + b.getType() + where);
                // An uncancelled break only sets the block to air, and no drops are made here.
                if (!e.isCancelled()) b.setType(Material.AIR);
            }
            case "place" -> {
                Material before = b.getType();
                b.setType(material != null ? material : Material.STONE);
                BlockPlaceEvent e = call(new BlockPlaceEvent(b, p));
                server.print("[world]", p.getName() + (e.isCancelled() ? " cannot place " : " places ") + b.getType() + where);
                // A cancelled place restores only the old material, not its block data, unlike a
                // server, which puts back the whole block state.
                if (e.isCancelled()) b.setType(before);
            }
            default -> {
                if (material != null) b.setType(material);
                PlayerInteractEvent e = call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, b));
                server.print("[world]", p.getName() + (e.isCancelled() ? " cannot use " : " uses ") + b.getType() + where);
            }
        }
    }

    private <E extends Event> E call(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private void towny(String text) { server.print("[towny]", text); }

    /** The named player, online from now on, with its Towny resident. */
    public Player player(String name) {
        Player p = server.player(name);
        TownyUniverse.getInstance().registerResident(p.getName(), p.getUniqueId());
        return p;
    }

    private Resident resident(String name) {
        Player p = player(name);
        return TownyUniverse.getInstance().getResident(p.getUniqueId());
    }

    Town town(String name) {
        Town t = TownyUniverse.getInstance().getTown(name);
        if (t == null) throw new IllegalArgumentException("no town " + name);
        return t;
    }

    private Nation nation(String name) {
        Nation n = TownyUniverse.getInstance().getNation(name);
        if (n == null) throw new IllegalArgumentException("no nation " + name);
        return n;
    }

    /** The location given by words from..from+3 of a console line: world, x, y, z. */
    Location location(String[] w, int from) {
        World world = server.getWorld(w[from]);
        return new Location(world, Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]), Double.parseDouble(w[from + 3]));
    }

    /** The chunk given by words from..from+2 of a console line: world, chunk x, chunk z. */
    private WorldCoord coord(String[] w, int from) {
        return new WorldCoord(server.getWorld(w[from]).getName(), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }
}
