/*
 * Watches shop transactions from QuickShop or ChestShop, cancels those where the buyer's nation
 * has an embargo on the shop owner's nation, and tells the buyer what tariff applies. Settings
 * come from the economy-hooks section. The constructor then looks up both shop plugins by name,
 * fetches their API singletons by reflection and registers this listener. Each event is read
 * entirely by reflection: the player, shop, owner and price are pulled by method name, then both
 * checks map each side to a Towny resident and nation. The tariff is CustomsManager's effective
 * rate plus a configured fee and is only reported in chat; the code here never changes the price.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Hooks into QuickShop and ChestShop to enforce embargoes and report tariffs.
 */
public class EconomyHookManager implements Listener {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final CustomsManager customsManager;

    private boolean enabled;
    /**
     * Both hook flags start as config values and are cleared by detectShopPlugins when that
     * plugin's API cannot be reached. That turns the hook off for dispatch and for isEnabled.
     */
    private boolean hookQuickShop;
    private boolean hookChestShop;
    private double embargoBlockMultiplier;
    /**
     * Percentage points added on top of the nation's tariff rate, and only when that rate is
     * positive.
     */
    private double tariffFeePercent;

    // Cached references
    private Plugin quickShop;
    private Plugin chestShop;

    // Reflection cache
    private Object quickShopAPI;
    private Object chestShopAPI;

    public EconomyHookManager(TownyPolitics plugin, DataManager dataManager, CustomsManager customsManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.customsManager = customsManager;

        loadConfig();

        if (enabled) {
            detectShopPlugins();
            if (hookQuickShop && quickShop != null) {
                // The handler takes Object, so it is registered for QuickShop's buy event class by name.
                try {
                    Bukkit.getPluginManager().registerEvent(Class.forName("com.brokenearth.plugins.quickshop.api.event.QuickShopBuyEvent").asSubclass(Event.class), this, EventPriority.HIGH, (l, e) -> onPlayerInteract(e), plugin, true);
                    plugin.getLogger().info("EconomyHookManager: QuickShop hook registered");
                } catch (ClassNotFoundException e) {
                    plugin.getLogger().warning("EconomyHookManager: QuickShop buy event not found: " + e.getMessage());
                }
            }
            if (hookChestShop && chestShop != null) {
                Bukkit.getPluginManager().registerEvents(this, plugin);
                plugin.getLogger().info("EconomyHookManager: ChestShop hook registered");
            }
            // Warns only when both flags are false after detection. A shop plugin that is merely
            // absent, with its flag still true, does not trigger this warning.
            if (!hookQuickShop && !hookChestShop) {
                plugin.getLogger().warning("EconomyHookManager: No supported shop plugins found (QuickShop/ChestShop)");
            }
        }
    }

    private void loadConfig() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("economy-hooks");
        // A missing section disables the hooks and leaves the other settings at their previous
        // values.
        if (section == null) { enabled = false; return; }
        
        enabled = section.getBoolean("enabled", false);
        if (!enabled) return;

        hookQuickShop = section.getBoolean("hook-quickshop", true);
        hookChestShop = section.getBoolean("hook-chestshop", true);
        embargoBlockMultiplier = section.getDouble("embargo-block-multiplier", 0.0);
        tariffFeePercent = section.getDouble("tariff-fee-percent", 0.0);
    }

    private void detectShopPlugins() {
        // Either reference may be null. The names must match each plugin's registered name
        // exactly.
        quickShop = Bukkit.getPluginManager().getPlugin("QuickShop");
        chestShop = Bukkit.getPluginManager().getPlugin("ChestShop");

        // Try to get QuickShop API via reflection
        if (quickShop != null && quickShop.isEnabled() && hookQuickShop) {
            try {
                quickShopAPI = Class.forName("com.brokenearth.plugins.quickshop.api.QuickShopAPI")
                    .getMethod("getInstance").invoke(null);
                plugin.getLogger().info("EconomyHookManager: QuickShop API loaded");
            } catch (Exception e) {
                plugin.getLogger().warning("EconomyHookManager: QuickShop found but API not accessible: " + e.getMessage());
                hookQuickShop = false;
            }
        }

        // Try to get ChestShop API
        if (chestShop != null && chestShop.isEnabled() && hookChestShop) {
            try {
                chestShopAPI = Class.forName("com.Acrobot.ChestShop.ChestShop")
                    .getMethod("getInstance").invoke(null);
                plugin.getLogger().info("EconomyHookManager: ChestShop API loaded");
            } catch (Exception e) {
                plugin.getLogger().warning("EconomyHookManager: ChestShop found but API not accessible: " + e.getMessage());
                hookChestShop = false;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(Object event) {
        if (!enabled) return;

        // Check if this is a shop event
        String eventClassName = event.getClass().getName();
        
        // The event type is chosen by a substring of its fully qualified class name. QuickShop is
        // checked first, so a name containing both words goes to the QuickShop handler.
        if (hookQuickShop && eventClassName.contains("QuickShop")) {
            handleQuickShopEvent(event);
        } else if (hookChestShop && eventClassName.contains("ChestShop")) {
            handleChestShopEvent(event);
        }
    }

    private void handleQuickShopEvent(Object event) {
        // QuickShop event handling via reflection
        try {
            // Only handle buy, sell and transaction events
            String simpleName = event.getClass().getSimpleName();
            // Only events whose simple class name contains Buy, Sell or Transaction, matched
            // case-sensitively, reach the checks below.
            if (!simpleName.contains("Buy") && !simpleName.contains("Sell") && !simpleName.contains("Transaction")) {
                return;
            }

            // Get player
            Object playerObj = event.getClass().getMethod("getPlayer").invoke(event);
            // Non-player or null buyers end handling silently.
            if (!(playerObj instanceof Player player)) return;

            // Get shop
            Object shopObj = event.getClass().getMethod("getShop").invoke(event);
            if (shopObj == null) return;

            // Get owner
            Object ownerObj = shopObj.getClass().getMethod("getOwner").invoke(shopObj);
            // The shop owner must be an OfflinePlayer. Any other owner type, or null, skips both
            // checks.
            if (!(ownerObj instanceof OfflinePlayer shopOwner)) return;

            // Get item
            event.getClass().getMethod("getItem").invoke(event);

            // Get price
            double price = 0;
            try {
                // The cast unboxes a Double. Any other return type throws, and the code then tries
                // the shop's own getPrice before giving up.
                price = (double) event.getClass().getMethod("getPrice").invoke(event);
            } catch (Exception e) {
                // Try alternative method
                try {
                    price = (double) shopObj.getClass().getMethod("getPrice").invoke(shopObj);
                } catch (Exception e2) {
                    return; // Can't get price, skip
                }
            }

            // Zero or negative prices skip both the embargo check and the tariff notice.
            if (price <= 0) return;

            // Check embargo
            if (isEmbargoed(player, shopOwner)) {
                // Cancellation goes through the event's reflective setCancelled. The early return
                // means an embargoed buyer never sees a tariff message.
                event.getClass().getMethod("setCancelled", boolean.class).invoke(event, true);
                player.sendMessage("§cThis shop is embargoed by your nation!");
                return;
            }

            // Notify buyer of tariff
            double tariff = calculateTariff(player, shopOwner, price);
            if (tariff > 0) {
                player.sendMessage("§eTariff applied: §6$" + String.format("%.2f", tariff));
            }

        } catch (Exception e) {
            // Logged at FINE, so reflection failures do not appear under the default logging
            // level.
            plugin.getLogger().log(Level.FINE, "QuickShop event handling failed", e);
        }
    }

    private void handleChestShopEvent(Object event) {
        // ChestShop event handling via reflection
        try {
            String simpleName = event.getClass().getSimpleName();
            // Follows the same steps as the QuickShop handler, with the same name filter, owner
            // check, price fallback and outcomes.
            if (!simpleName.contains("Buy") && !simpleName.contains("Sell") && !simpleName.contains("Transaction")) {
                return;
            }

            Object playerObj = event.getClass().getMethod("getPlayer").invoke(event);
            if (!(playerObj instanceof Player player)) return;

            Object shopObj = event.getClass().getMethod("getShop").invoke(event);
            if (shopObj == null) return;

            Object ownerObj = shopObj.getClass().getMethod("getOwner").invoke(shopObj);
            if (!(ownerObj instanceof OfflinePlayer shopOwner)) return;

            double price = 0;
            try {
                price = (double) event.getClass().getMethod("getPrice").invoke(event);
            } catch (Exception e) {
                try {
                    price = (double) shopObj.getClass().getMethod("getPrice").invoke(shopObj);
                } catch (Exception e2) {
                    return;
                }
            }

            if (price <= 0) return;

            if (isEmbargoed(player, shopOwner)) {
                event.getClass().getMethod("setCancelled", boolean.class).invoke(event, true);
                player.sendMessage("§cThis shop is embargoed by your nation!");
                return;
            }

            double tariff = calculateTariff(player, shopOwner, price);
            if (tariff > 0) {
                player.sendMessage("§eTariff applied: §6$" + String.format("%.2f", tariff));
            }

        } catch (Exception e) {
            // As with QuickShop, failures are logged at FINE only.
            plugin.getLogger().log(Level.FINE, "ChestShop event handling failed", e);
        }
    }

    private boolean isEmbargoed(Player buyer, OfflinePlayer shopOwner) {
        Resident buyerRes;
        Resident sellerRes;
        try {
            buyerRes = TownyAPI.getInstance().getResident(buyer.getUniqueId());
            sellerRes = TownyAPI.getInstance().getResident(shopOwner.getUniqueId());
        } catch (Exception e) {
            // Any exception during the resident lookup counts as not embargoed, so the purchase
            // goes ahead.
            return false;
        }

        if (buyerRes == null || sellerRes == null) return false;

        Nation buyerNation = null;
        Nation sellerNation = null;
        
        try {
            buyerNation = buyerRes.getNation();
            sellerNation = sellerRes.getNation();
        } catch (Exception ignored) {}

        // Buyers or sellers who have no nation are never embargoed. Otherwise the buyer's nation
        // is passed first as the nation that sets the embargo.
        if (buyerNation == null || sellerNation == null) return false;
        // Trade inside one nation is never blocked.
        if (buyerNation.equals(sellerNation)) return false; // Same nation

        // Check embargo
        return dataManager.isEmbargoedBy(buyerNation.getUUID(), sellerNation.getUUID());
    }

    private double calculateTariff(Player buyer, OfflinePlayer shopOwner, double basePrice) {
        Resident buyerRes;
        Resident sellerRes;
        try {
            buyerRes = TownyAPI.getInstance().getResident(buyer.getUniqueId());
            sellerRes = TownyAPI.getInstance().getResident(shopOwner.getUniqueId());
        } catch (Exception e) {
            // Lookup failures, missing residents and missing nations all return a tariff of zero,
            // as in isEmbargoed.
            return 0;
        }

        if (buyerRes == null || sellerRes == null) return 0;

        Nation buyerNation = null;
        Nation sellerNation = null;
        
        try {
            buyerNation = buyerRes.getNation();
            sellerNation = sellerRes.getNation();
        } catch (Exception ignored) {}

        if (buyerNation == null || sellerNation == null) return 0;
        if (buyerNation.equals(sellerNation)) return 0; // Same nation

        // Get tariff rate (percent)
        double tariffRate = customsManager.getTariffRate(
            buyerNation.getUUID().toString(),
            sellerNation.getUUID().toString()
        );

        // A zero effective rate returns 0 before the fee is added, so the fee alone never creates
        // a tariff.
        if (tariffRate <= 0) return 0;

        // Add our custom tariff fee if configured
        double totalRate = (tariffRate + tariffFeePercent) / 100.0;

        // For example, a rate of 10 and a fee of 2 on a price of 250 give 0.12 × 250 = 30.
        return basePrice * totalRate;
    }

    public boolean isEnabled() {
        // Reports true while at least one hook survived config loading and API detection, even if
        // its shop plugin was not found.
        return enabled && (hookQuickShop || hookChestShop);
    }
    
    public void reload() {
        loadConfig();
        // Flags are re-read before detection, so a hook cleared by an earlier failed API lookup
        // gets another try. The listener is not registered again here.
        detectShopPlugins();
    }
}
