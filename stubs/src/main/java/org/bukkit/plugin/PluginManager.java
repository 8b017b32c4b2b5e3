// Stand-in for the Paper/Bukkit API: the plug-ins and their listeners.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public interface PluginManager {

    /** Registers each @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin, boolean ignoreCancelled);

    /** Hands the event to each listener, by priority. */
    void callEvent(Event event);

    boolean isPluginEnabled(String name);

    void disablePlugin(Plugin plugin);
}
