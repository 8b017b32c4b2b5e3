// Stand-in for the Paper/Bukkit API: a world with a clock; dropped items are printed.
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {

    private final String name;
    private final StandInServer server;
    private long time;

    StandInWorld(String name, StandInServer server) {
        this.name = name;
        this.server = server;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        ItemStack copy = item.clone();
        server.print("(" + copy.getAmount() + " " + copy.getType() + " dropped in " + name + " at "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ() + ")");
        return () -> copy;
    }

    /** Ticks since the start. */
    public long getTime() {
        return time;
    }

    void tick() {
        time++;
    }
}
