// Stand-in for Bukkit's Container block state (chests, barrels and the like).
package org.bukkit.block;

public interface Container { }
