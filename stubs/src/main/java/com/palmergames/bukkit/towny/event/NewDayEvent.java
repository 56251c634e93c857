// Stand-in for Towny's NewDayEvent: fired once a Towny day.
package com.palmergames.bukkit.towny.event;

import org.bukkit.event.Event;

public class NewDayEvent extends Event { }
