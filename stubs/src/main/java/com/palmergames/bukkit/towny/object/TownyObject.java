// Stand-in for Towny's TownyObject: a named object.
package com.palmergames.bukkit.towny.object;

public abstract class TownyObject {
    private String name;

    protected TownyObject(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
