package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Resident;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Manages the global item marketplace.
 *
 * Players list items for sale for Towny currency (price in dollars, not items).
 * Listing takes the items from the seller's inventory; a cancel gives them back.
 * The 5% market fee is deducted from the selling price when a purchase is made.
 * When a buyer buys an item:
 *   - The buyer's Towny balance is debited the full listed price.
 *   - The seller receives 95% of the listed price.
 *   - The buyer receives the items.
 *   - The 5% fee is not paid out to anyone.
 */
public class MarketManager {

    public static final double MARKET_FEE_PERCENT = 5.0;
    public static final int MAX_LISTINGS_PER_PLAYER = 10;

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    public MarketManager(TownyPolitics plugin, DataManager dataManager,
                         ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    // ───────────────────────────────────────────────────────────
    // List an item for sale
    // ───────────────────────────────────────────────────────────

    /**
     * Lists an item for sale at a given price.
     *
     * @param seller    The selling player.
     * @param itemName  The item's material name, e.g. diamond.
     * @param amount    Stack amount.
     * @param price     Price in dollars.
     * @return Result message.
     */
    public String listItem(Player seller, String itemName, int amount, double price) {
        if (amount < 1) return "§cAmount must be at least 1.";
        if (price < 0.0) return "§cPrice cannot be negative.";
        if (!Double.isFinite(price)) return "§cInvalid price.";

        // Check listing limit
        List<String> listings = dataManager.getMarketListingIds();
        long sellerCount = listings.stream()
                .filter(id -> seller.getUniqueId().toString().equals(dataManager.getMarketListing(id, "seller-uuid"))
                        && "false".equalsIgnoreCase(dataManager.getMarketListing(id, "sold")))
                .count();
        if (sellerCount >= MAX_LISTINGS_PER_PLAYER) {
            return "§cYou have reached the maximum number of active listings (" + MAX_LISTINGS_PER_PLAYER + ").";
        }

        Material material = Material.matchMaterial(itemName);
        if (material == null || !seller.getInventory().containsAtLeast(new ItemStack(material), amount)) {
            return "§cYou do not have §e" + amount + "x " + itemName + "§c.";
        }
        seller.getInventory().removeItem(new ItemStack(material, amount));

        String listingId = "market_" + UUID.randomUUID().toString().substring(0, 8);
        dataManager.saveMarketListing(listingId,
                seller.getUniqueId().toString(), seller.getName(),
                itemName, amount, price, System.currentTimeMillis());

        chronicleManager.logEvent("Market",
                seller.getName() + " listed §e" + amount + "x " + itemName
                + " §afor §e$" + String.format("%.2f", price) + " §aon the market.");

        return "§aListed §e" + amount + "x " + itemName + " §afor §e$" 
                + String.format("%.2f", price) + " §aon the market. ID: §e" + listingId + "§a.";
    }

    // ───────────────────────────────────────────────────────────
    // Buy an item
    // ───────────────────────────────────────────────────────────

    /**
     * Purchases a market listing by ID.
     *
     * @param buyer     The purchasing player.
     * @param listingId The listing ID to purchase.
     * @return Result message.
     */
    public String buyItem(Player buyer, String listingId) {
        if (!dataManager.marketListingExists(listingId)) {
            return "§cListing not found.";
        }
        if ("true".equalsIgnoreCase(dataManager.getMarketListing(listingId, "sold"))) {
            return "§cThis item has already been sold.";
        }
        String sellerUuid = dataManager.getMarketListing(listingId, "seller-uuid");
        if (buyer.getUniqueId().toString().equals(sellerUuid)) {
            return "§cYou cannot buy your own listing.";
        }

        double price = dataManager.getMarketListingDouble(listingId, "price");

        // Check buyer balance
        TownyAPI api = TownyAPI.getInstance();
        Resident resident = api.getResident(buyer);
        double balance = (resident != null && resident.getAccount() != null)
                ? resident.getAccount().getHoldingBalance() : 0.0;
        if (balance < price) {
            return "§cYou cannot afford §e$" + String.format("%.2f", price) + "§c.";
        }

        String sellerName = dataManager.getMarketListing(listingId, "seller-name");
        if (sellerName == null) sellerName = "Unknown";
        int amount = dataManager.getMarketListingInt(listingId, "amount");
        String itemName = dataManager.getMarketListing(listingId, "item");
        Material material = Material.matchMaterial(itemName);
        if (material == null) return "§cThis listing holds no known item.";

        // Process transaction
        double fee = price * (MARKET_FEE_PERCENT / 100.0);
        double sellerPayout = price - fee;

        // Debit buyer
        resident.getAccount().withdraw(price, "Market purchase: " + listingId);

        // Credit seller
        Resident sellerResident = api.getResident(UUID.fromString(sellerUuid));
        if (sellerResident != null && sellerResident.getAccount() != null) {
            sellerResident.getAccount().deposit(sellerPayout, "Market sale: " + listingId);
        }

        giveItems(buyer, material, amount);

        // Mark sold
        dataManager.setMarketListing(listingId, "sold", true);
        dataManager.setMarketListing(listingId, "buyer-uuid", buyer.getUniqueId().toString());
        dataManager.setMarketListing(listingId, "buyer-name", buyer.getName());
        dataManager.setMarketListing(listingId, "sold-at", System.currentTimeMillis());

        chronicleManager.logEvent("Market",
                buyer.getName() + " bought §e" + amount + "x " + itemName
                + " §afrom §e" + sellerName + " §afor §e$" + String.format("%.2f", price) + "§a.");

        return "§aPurchased §e" + amount + "x " + itemName + " §afor §e$" 
                + String.format("%.2f", price) + " §a(§e$" 
                + String.format("%.2f", fee) + " §amarket fee).";
    }

    // ───────────────────────────────────────────────────────────
    // Cancel / Remove a listing
    // ───────────────────────────────────────────────────────────

    /**
     * Cancels a market listing (only the seller can do this).
     */
    public String cancelListing(Player player, String listingId) {
        if (!dataManager.marketListingExists(listingId)) {
            return "§cListing not found.";
        }
        if ("true".equalsIgnoreCase(dataManager.getMarketListing(listingId, "sold"))) {
            return "§cCannot cancel a sold listing.";
        }
        if (!player.getUniqueId().toString().equals(dataManager.getMarketListing(listingId, "seller-uuid"))) {
            return "§cYou can only cancel your own listings.";
        }
        Material material = Material.matchMaterial(dataManager.getMarketListing(listingId, "item"));
        if (material != null) giveItems(player, material, dataManager.getMarketListingInt(listingId, "amount"));
        dataManager.removeMarketListing(listingId);
        return "§aListing §e" + listingId + " §ahas been cancelled.";
    }

    /** Gives the player the items; what the inventory cannot hold drops at the player's feet. */
    private void giveItems(Player player, Material material, int amount) {
        player.getInventory().addItem(new ItemStack(material, amount)).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    // ───────────────────────────────────────────────────────────
    // Market Display
    // ───────────────────────────────────────────────────────────

    /**
     * Returns a formatted market listing display string for the player.
     */
    public String listMarket(Player player) {
        List<String> listings = dataManager.getMarketListingIds();
        if (listings.isEmpty()) {
            return "§7The market is currently empty.";
        }

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Server Market ===");
        int count = 0;
        for (String id : listings) {
            if ("true".equalsIgnoreCase(dataManager.getMarketListing(id, "sold"))) continue;
            String item = dataManager.getMarketListing(id, "item");
            int amount = dataManager.getMarketListingInt(id, "amount");
            double price = dataManager.getMarketListingDouble(id, "price");
            String seller = dataManager.getMarketListing(id, "seller-name");
            long listedAt = Long.parseLong(dataManager.getMarketListing(id, "listed-at"));
            long hoursAgo = (System.currentTimeMillis() - listedAt) / 3_600_000L;

            lines.add("§e" + id + " §7| §f" + amount + "x " + item + " §7| §e$" 
                    + String.format("%.2f", price) + " §7| §f" + seller + " §7| §e" + hoursAgo + "h ago");
            if (++count >= 20) break;
        }
        if (count == 0) lines.add("§7No active listings.");
        return String.join("\n", lines);
    }

    /**
     * Returns the player's own market listings, sold or active.
     */
    public String myListings(Player player) {
        List<String> listings = dataManager.getMarketListingIds();
        List<String> mine = new ArrayList<>();
        for (String id : listings) {
            if (player.getUniqueId().toString().equals(dataManager.getMarketListing(id, "seller-uuid"))) {
                mine.add(id);
            }
        }
        if (mine.isEmpty()) return "§7You have no active listings.";

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Your Market Listings ===");
        for (String id : mine) {
            String item = dataManager.getMarketListing(id, "item");
            int amount = dataManager.getMarketListingInt(id, "amount");
            double price = dataManager.getMarketListingDouble(id, "price");
            boolean sold = "true".equalsIgnoreCase(dataManager.getMarketListing(id, "sold"));
            lines.add("§e" + id + " §7| §f" + amount + "x " + item + " §7| §e$" 
                    + String.format("%.2f", price) 
                    + " §7| §" + (sold ? "c" : "a") + (sold ? "SOLD" : "ACTIVE"));
        }
        return String.join("\n", lines);
    }
}
