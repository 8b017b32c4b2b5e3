// Stand-in for the Paper/Bukkit API: a holder of @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
