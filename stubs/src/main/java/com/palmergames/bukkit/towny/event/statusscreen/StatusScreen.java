// Stand-in for Towny's StatusScreen: named lines that handlers add to a town or nation screen.
package com.palmergames.bukkit.towny.event.statusscreen;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

public class StatusScreen {
    private final Map<String, Component> components = new LinkedHashMap<>();

    public void addComponentOf(String name, Component component) { components.put(name, component); }
    public Map<String, Component> getComponents() { return components; }
}
