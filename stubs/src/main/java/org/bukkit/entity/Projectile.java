// Stand-in for Bukkit's Projectile: an entity fired by a shooter.
package org.bukkit.entity;

public interface Projectile extends Entity {
    Object getShooter();
}
