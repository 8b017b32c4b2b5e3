// Stand-in for the Paper/Bukkit API: a player, online or only known by name; what it is sent prints as [name] text.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final StandInInventory bag = new StandInInventory(this::getInventory, 36, "Inventory");
    private final StandInInventory crafting = new StandInInventory(this::getInventory, 5, "Crafting");
    boolean online;
    boolean op;
    boolean playedBefore;
    StandInWorld world;
    Block target;
    private Inventory open;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // The same UUID an offline-mode server gives this name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permitted(op, permission);
    }

    @Override
    public PlayerInventory getInventory() {
        return bag;
    }

    /** The open menu, or the crafting grid when none is open. */
    @Override
    public InventoryView getOpenInventory() {
        Inventory top = open == null ? crafting : open;
        return () -> top;
    }

    /** Opening a menu closes the one open before, as the host does. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        open = inventory;
        return getOpenInventory();
    }

    @Override
    public void closeInventory() {
        Inventory was = open;
        if (was != null) {
            open = null;
            server.callEvent(new InventoryCloseEvent(was, this));
        }
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        // Always the fixed point 0.5 64 0.5 in the player's world, unlike Bukkit, which gives the
        // player's real position.
        return new Location(world, 0.5, 64, 0.5);
    }

    /**
     * Empty here, while Bukkit resends the whole inventory to the client.
     */
    @Override
    public void updateInventory() {
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatch(this, command);
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        // Ignores maxDistance and returns whatever target was set, whereas Bukkit ray-traces from
        // the eyes up to that distance.
        return target;
    }
}
