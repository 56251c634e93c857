// Stand-in for Bukkit's Particle (only the ones the plug-in names).
package org.bukkit;

public enum Particle { END_ROD }
