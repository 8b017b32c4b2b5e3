// Stand-in for RealisticSeasons: fired when a world's season changes.
package me.casperge.realisticseasons.api;

import org.bukkit.event.Event;

public class SeasonChangeEvent extends Event {
}
