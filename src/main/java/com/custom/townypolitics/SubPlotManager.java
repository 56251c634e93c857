/*
 * Manages three-dimensional sub-plots inside Towny towns: per-player corner selections, creation
 * after chunk ownership checks, a particle outline, a two-step purchase or rental, access checks
 * and periodic rent billing. Corners live only in memory maps keyed by player UUID, and
 * createSubPlot needs both set in the same world before it persists a box through DataManager. A
 * claim must go through initiateClaim, which records a PendingClaim, and then confirmClaim, which
 * consumes it, re-validates and moves the money. The tenant and last-rent time stored in
 * DataManager then drive canAccessLocation and tickSubPlotRents.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownBlock;
import com.palmergames.bukkit.towny.object.WorldCoord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class SubPlotManager {
    private final TownyPolitics plugin;
    private final DataManager dataManager;

    // In-memory selection positions per player
    private final Map<UUID, Location> pos1Map = new HashMap<>();
    /**
     * Selections stay here after a sub-plot is created and are only replaced by new pos commands,
     * so one selection can back several ids.
     */
    private final Map<UUID, Location> pos2Map = new HashMap<>();

    // Pending claim states awaiting explicit confirmation
    public final Map<UUID, PendingClaim> pendingClaims = new HashMap<>();

    /**
     * Holds only the town UUID and id; price, mode and tenant are re-read on confirmation. The map
     * keeps at most one per player, a newer initiateClaim replaces it, and confirmClaim removes it
     * whether or not the claim then succeeds.
     */
    public record PendingClaim(UUID townUuid, String subPlotId) {}

    public SubPlotManager(TownyPolitics plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    /**
     * Sets position 1 of the player's selection to the block at the given location.
     */
    public void setPos1(Player player, Location loc) {
        // Storing the block's own location drops the fractional part of the player's position,
        // giving whole-number corners.
        pos1Map.put(player.getUniqueId(), loc.getBlock().getLocation());
        player.sendMessage("§a[SubPlot] Position 1 set to §e(" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + ")§a.");
    }

    /**
     * Sets position 2 of the player's selection to the block at the given location.
     */
    public void setPos2(Player player, Location loc) {
        pos2Map.put(player.getUniqueId(), loc.getBlock().getLocation());
        player.sendMessage("§a[SubPlot] Position 2 set to §e(" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + ")§a.");
    }

    /**
     * Attempts to define a 3D sub-plot.
     */
    public String createSubPlot(Player player, Resident resident, String id) {
        Location p1 = pos1Map.get(player.getUniqueId());
        Location p2 = pos2Map.get(player.getUniqueId());

        // Rejects missing corners, an unloaded world on the first corner, or corners in different
        // worlds, since the box and the chunk lookups use p1's world only.
        if (p1 == null || p2 == null || p1.getWorld() == null || !p1.getWorld().equals(p2.getWorld())) {
            return "§cYou must set both §e/subplot pos1 §cand §e/subplot pos2 §cin the same world first!";
        }

        Town town = resident.getTownOrNull();
        if (town == null) return "§cYou must belong to a town to create 3D sub-plots.";

        // Check if sub-plot already exists
        if (dataManager.subPlotExists(town.getUUID(), id)) {
            // Ids are unique per town, and this check runs before the chunk walk.
            return "§cA sub-plot named §e" + id + " §calready exists in this town.";
        }

        // Normalising the corners lets them be set in either order: p1 (10, 70, -3) and p2 (2, 64,
        // 5) give min (2, 64, -3) and max (10, 70, 5).
        int minX = Math.min(p1.getBlockX(), p2.getBlockX());
        int minY = Math.min(p1.getBlockY(), p2.getBlockY());
        int minZ = Math.min(p1.getBlockZ(), p2.getBlockZ());
        int maxX = Math.max(p1.getBlockX(), p2.getBlockX());
        int maxY = Math.max(p1.getBlockY(), p2.getBlockY());
        int maxZ = Math.max(p1.getBlockZ(), p2.getBlockZ());

        // Compute the chunk range covered by the selection
        int minChunkX = Math.floorDiv(minX, 16);
        // floorDiv rounds toward negative infinity, so x = -3 maps to chunk -1, where plain
        // division would give 0 and leave that chunk out.
        int maxChunkX = Math.floorDiv(maxX, 16);
        int minChunkZ = Math.floorDiv(minZ, 16);
        int maxChunkZ = Math.floorDiv(maxZ, 16);

        // Mayors skip only the per-chunk personal ownership test below; the town ownership test
        // still applies to them.
        boolean isMayor = resident.isMayor() && town.equals(resident.getTownOrNull());

        // Verify chunks
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            // Walks every chunk column the box touches, with height playing no part; the first
            // failing chunk ends the method before anything is saved.
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                WorldCoord wc = new WorldCoord(p1.getWorld().getName(), cx, cz);
                TownBlock tb = TownyAPI.getInstance().getTownBlock(wc);

                // A chunk that is unclaimed or claimed by another town rejects the whole
                // selection.
                if (tb == null || !tb.hasTown() || !town.equals(tb.getTownOrNull())) {
                    return "§cEvery chunk inside the 3D sub-plot must belong to §e" + town.getName() + "§c!";
                }

                // If region lies in chunks owned by others and player is not mayor, disallow
                Resident plotOwner = tb.getResidentOrNull();
                // A chunk with no resident owner counts as not the player's, so non-mayors cannot
                // include town-owned chunks.
                if (!isMayor) {
                    if (plotOwner == null || !plotOwner.equals(resident)) {
                        return "§cYou must personally own all chunks inside this 3D selection (chunk " + cx + ", " + cz + " is not yours)!";
                    }
                }
            }
        }

        // With minX 2, maxX 20, minZ -3 and maxZ 5 the chunk range is 0..1 by -1..0, giving 2 * 2
        // = 4 chunks.
        int chunksSpanned = (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);

        // Passes the creating player's UUID with the normalised bounds. No price is set here, and
        // initiateClaim refuses claims while the stored price is zero or less.
        dataManager.saveSubPlot(town.getUUID(), id, player.getUniqueId(), p1.getWorld().getName(),
                minX, minY, minZ, maxX, maxY, maxZ);

        return "§aCreated 3D Sub-Plot §e" + id + " §a(Spanning §b" + chunksSpanned + " chunk(s)§a)! Set price with §e/subplot price " + id + " <amount>§a.";
    }

    /**
     * Shows the player a particle wireframe of a sub-plot's bounds for a configured time.
     */
    public String visualizeSubPlot(Player player, Town town, String id) {
        if (!dataManager.subPlotExists(town.getUUID(), id)) {
            return "§cSub-plot §e" + id + " §cnot found in " + town.getName() + ".";
        }

        // Read without a null check, relying on subPlotExists having just returned true.
        int[] b = dataManager.getSubPlotBounds(town.getUUID(), id);
        // indices: 0:minX, 1:minY, 2:minZ, 3:maxX, 4:maxY, 5:maxZ

        int minX = b[0], minY = b[1], minZ = b[2];
        // Block coordinates name a block's lower corner, so adding one puts the outline on the far
        // faces: a single block at (5, 64, 5) is drawn from 5 to 6 on every axis.
        int maxX = b[3] + 1, maxY = b[4] + 1, maxZ = b[5] + 1; // +1 to match bounding edges

        // Particles go into the player's current world, not the world stored with the sub-plot.
        World world = player.getWorld();
        // Duration in seconds, defaulting to 30 when the key is absent.
        int seconds = plugin.getConfig().getInt("subplots.visualizer-seconds", 30);

        // Draw edge wireframe
        int[] ticks = {0};
        // The one-element array gives the lambda a mutable counter, since captured locals must be
        // effectively final. The task starts at once and repeats every 10 ticks, adding 10 each
        // run. The default 30 seconds is 600 ticks, giving 60 drawing passes before the 61st run
        // cancels. Going offline also cancels it.
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            if (!player.isOnline() || ticks[0] >= seconds * 20) {
                task.cancel();
                return;
            }

            // Draw along X axes (4 lines)
            for (int x = minX; x <= maxX; x++) {
                // Each loop draws the four edges parallel to one axis at one-block steps, and
                // corners are emitted by all three loops. A single block gives 3 loops * 2 steps *
                // 4 edges = 24 particles per pass.
                spawnEdgeParticle(player, world, x, minY, minZ);
                spawnEdgeParticle(player, world, x, minY, maxZ);
                spawnEdgeParticle(player, world, x, maxY, minZ);
                spawnEdgeParticle(player, world, x, maxY, maxZ);
            }

            // Draw along Y axes (4 lines)
            for (int y = minY; y <= maxY; y++) {
                spawnEdgeParticle(player, world, minX, y, minZ);
                spawnEdgeParticle(player, world, maxX, y, minZ);
                spawnEdgeParticle(player, world, minX, y, maxZ);
                spawnEdgeParticle(player, world, maxX, y, maxZ);
            }

            // Draw along Z axes (4 lines)
            for (int z = minZ; z <= maxZ; z++) {
                spawnEdgeParticle(player, world, minX, minY, z);
                spawnEdgeParticle(player, world, maxX, minY, z);
                spawnEdgeParticle(player, world, minX, maxY, z);
                spawnEdgeParticle(player, world, maxX, maxY, z);
            }

            ticks[0] += 10;
        }, 0L, 10L);

        // Returns right away; the scheduled task keeps drawing after this method ends.
        return "§b[SubPlot] Displaying 3D wireframe border for §e" + id + " §bfor " + seconds + " seconds!";
    }

    private void spawnEdgeParticle(Player player, World world, double x, double y, double z) {
        // Player.spawnParticle shows the particle to this player only; count 1 with zero offsets
        // and zero speed keeps it at the point.
        player.spawnParticle(Particle.END_ROD, new Location(world, x, y, z), 1, 0, 0, 0, 0);
    }

    /**
     * Start claim verification phase. Stores pending state awaiting confirmation.
     */
    public String initiateClaim(Player player, Town town, String id) {
        if (!dataManager.subPlotExists(town.getUUID(), id)) {
            return "§cSub-plot §e" + id + " §cnot found in " + town.getName() + ".";
        }

        // A non-null tenant means the sub-plot is taken, whether it was bought or rented.
        if (dataManager.getSubPlotTenant(town.getUUID(), id) != null) {
            return "§cThat sub-plot is already claimed/rented!";
        }

        double price = dataManager.getSubPlotPrice(town.getUUID(), id);
        // A zero or negative price marks a sub-plot as not on offer.
        if (price <= 0) {
            return "§cThis sub-plot is not currently listed for sale or rent (price is $0).";
        }

        String mode = dataManager.getSubPlotMode(town.getUUID(), id);
        List<String> rules = dataManager.getSubPlotRules(town.getUUID(), id);

        player.sendMessage("§6=== Sub-Plot Agreement: §e" + id + " §6===");
        // Only the exact string RENT gets the per-period suffix; any other mode is shown as a
        // one-time purchase.
        player.sendMessage("§7Type: §b" + mode + " §7| Price: §a$" + String.format("%.2f", price) + (mode.equals("RENT") ? " / 24h" : " (One-time purchase)"));
        if (rules.isEmpty()) {
            player.sendMessage("§7Owner Rules: §fNone");
        } else {
            player.sendMessage("§eOwner Rules (You must follow these):");
            for (int i = 0; i < rules.size(); i++) {
                player.sendMessage(" §7" + (i + 1) + ". §f" + rules.get(i));
            }
        }

        // Recording the pending claim last means a rejected request leaves any earlier pending
        // claim in place.
        pendingClaims.put(player.getUniqueId(), new PendingClaim(town.getUUID(), id));
        return "§aType §e/subplot confirm §ato accept these rules and complete your payment!";
    }

    /**
     * Completes claim verification.
     */
    public String confirmClaim(Player player, Resident resident) {
        // Removing before validation means any failure below discards the pending claim, and the
        // player must run the claim command again.
        PendingClaim pending = pendingClaims.remove(player.getUniqueId());
        if (pending == null) {
            return "§cYou have no pending sub-plot claim. Use §e/subplot claim <name> §cfirst.";
        }

        // Everything is checked again because the sub-plot, its tenant or its price can change
        // between the two commands.
        Town town = TownyAPI.getInstance().getTown(pending.townUuid());
        if (town == null || !dataManager.subPlotExists(town.getUUID(), pending.subPlotId())) {
            return "§cThat sub-plot no longer exists.";
        }

        // Verify tenant availability again
        if (dataManager.getSubPlotTenant(town.getUUID(), pending.subPlotId()) != null) {
            return "§cSomeone else claimed that sub-plot first!";
        }

        // The current price is charged, which may differ from the one initiateClaim displayed.
        double price = dataManager.getSubPlotPrice(town.getUUID(), pending.subPlotId());
        if (price <= 0) return "§cThis sub-plot is no longer listed for sale or rent.";
        // Checked before any money moves, so a refusal leaves both accounts unchanged.
        if (!resident.getAccount().canPayFromHoldings(price)) {
            return "§cYou do not have enough money ($" + String.format("%.2f", price) + ")!";
        }

        // Pay the owner!
        UUID ownerUuid = dataManager.getSubPlotOwner(town.getUUID(), pending.subPlotId());
        // An owner UUID that is null or does not resolve to a resident sends the payment to the
        // town account instead.
        Resident ownerRes = (ownerUuid != null) ? TownyAPI.getInstance().getResident(ownerUuid) : null;

        // Transfer funds
        resident.getAccount().withdraw(price, "Claimed 3D Sub-Plot " + pending.subPlotId());
        // The tenant has already been debited; exactly one of owner or town is credited with the
        // same amount.
        if (ownerRes != null) {
            ownerRes.getAccount().deposit(price, "3D Sub-Plot payment for " + pending.subPlotId());
        } else {
            // pay town bank if owner resident gone or plot owner is town
            town.getAccount().deposit(price, "3D Sub-Plot payment for " + pending.subPlotId());
        }

        // Assign tenant; the claim price pays the first rent period.
        dataManager.setSubPlotTenant(town.getUUID(), pending.subPlotId(), player.getUniqueId());
        // Tenant and last-rent time are set for every mode, but tickSubPlotRents skips non-RENT
        // plots, so a purchase is never billed again there.
        dataManager.setSubPlotLastRent(town.getUUID(), pending.subPlotId(), System.currentTimeMillis());

        return "§a§lSuccess! §aYou now hold the keys to 3D Sub-Plot §e" + pending.subPlotId() + "§a!";
    }

    /**
     * Returns whether the player may act at the location; inside a sub-plot only its owner and tenant may.
     */
    public boolean canAccessLocation(Player player, Town town, Location loc) {
        // Looks up by town UUID, world name and block coordinates, so only sub-plots of the given
        // town are considered.
        String subId = dataManager.getSubPlotAt(town.getUUID(), loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        if (subId == null) return true; // Standard town rules apply

        UUID owner = dataManager.getSubPlotOwner(town.getUUID(), subId);
        UUID tenant = dataManager.getSubPlotTenant(town.getUUID(), subId);
        UUID pId = player.getUniqueId();

        // A null owner or tenant never equals the player's UUID, so an unclaimed sub-plot admits
        // only its owner.
        return pId.equals(owner) || pId.equals(tenant);
    }

    /**
     * Bills tenants of rented sub-plots once per configured rent period. Leases whose tenant cannot pay are cleared.
     */
    public void tickSubPlotRents() {
        // Hours from config times 3,600,000 ms; the default 24 gives 86,400,000 ms.
        long rentPeriodMs = plugin.getConfig().getLong("subplots.default-rent-hours", 24L) * 3600000L;
        long now = System.currentTimeMillis();

        for (Town town : TownyAPI.getInstance().getTowns()) {
            for (String id : dataManager.getSubPlotIds(town.getUUID())) {
                // Mode is compared ignoring case here; purchased and other non-RENT plots are
                // never billed.
                if (!"RENT".equalsIgnoreCase(dataManager.getSubPlotMode(town.getUUID(), id))) continue;

                UUID tenantId = dataManager.getSubPlotTenant(town.getUUID(), id);
                if (tenantId == null) continue; // Unclaimed

                long last = dataManager.getSubPlotLastRent(town.getUUID(), id);
                // At most one period is charged per call. With the last payment 50 hours ago and a
                // 24-hour period, one charge is made and the last-rent time moves to now, not to
                // 48 hours after the old value.
                if (now - last < rentPeriodMs) continue; // Rent period not yet elapsed since last payment

                // Try charging tenant
                double price = dataManager.getSubPlotPrice(town.getUUID(), id);
                // A tenant UUID that no longer resolves to a resident is treated like a tenant who
                // cannot pay, which ends the lease.
                Resident tenant = TownyAPI.getInstance().getResident(tenantId);
                UUID ownerId = dataManager.getSubPlotOwner(town.getUUID(), id);
                Resident owner = (ownerId != null) ? TownyAPI.getInstance().getResident(ownerId) : null;

                if (tenant != null && tenant.getAccount().canPayFromHoldings(price)) {
                    tenant.getAccount().withdraw(price, "3D Sub-Plot rent: " + id);
                    if (owner != null) {
                        owner.getAccount().deposit(price, "3D Sub-Plot rent collected: " + id);
                    } else {
                        // pay town bank if owner resident gone or plot owner is town
                        town.getAccount().deposit(price, "3D Sub-Plot rent collected: " + id);
                    }
                    // Only a successful payment advances the last-rent time.
                    dataManager.setSubPlotLastRent(town.getUUID(), id, now);
                } else {
                    // Insufficient funds! Cancel claim & notify!
                    dataManager.setSubPlotTenant(town.getUUID(), id, null);

                    // Notify tenant if they are online
                    Player onlineTenant = Bukkit.getPlayer(tenantId);
                    // Clearing the tenant frees the plot for a new claim and leaves the old
                    // last-rent time in place. Offline tenants get no message, and none is kept
                    // for later.
                    if (onlineTenant != null && onlineTenant.isOnline()) {
                        onlineTenant.sendMessage(Component.text("⚠ Your lease on 3D Sub-Plot " + id + " expired due to insufficient funds!", NamedTextColor.RED));
                    }
                }
            }
        }
    }
}
