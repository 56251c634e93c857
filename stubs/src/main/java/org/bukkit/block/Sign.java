// Stand-in for Bukkit's Sign block state.
package org.bukkit.block;

public interface Sign { }
