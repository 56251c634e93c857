// Stand-in for QuickShop's QuickShopAPI: the running QuickShop.
package com.brokenearth.plugins.quickshop.api;

import org.bukkit.Bukkit;

import com.brokenearth.plugins.quickshop.QuickShop;

public final class QuickShopAPI {
    private QuickShopAPI() { }

    public static QuickShop getInstance() { return (QuickShop) Bukkit.getPluginManager().getPlugin("QuickShop"); }
}
