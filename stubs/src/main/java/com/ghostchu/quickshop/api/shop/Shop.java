// Stand-in for QuickShop-Hikari's Shop: where it stands, whose it is and its price.
package com.ghostchu.quickshop.api.shop;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public record Shop(Location getLocation, OfflinePlayer getOwner, double getPrice) { }
