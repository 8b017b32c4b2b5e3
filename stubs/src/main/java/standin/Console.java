// The stand-in server's console: starts the server with the plug-in jar and reads its lines from standard input.
// A stand-in for the host, not a game: see the README for the lines it reads.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Month;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import com.gamingmesh.jobs.Jobs;
import com.gamingmesh.jobs.container.CurrencyType;
import com.gamingmesh.jobs.container.Job;
import com.gamingmesh.jobs.container.JobProgression;
import me.casperge.realisticseasons.api.SeasonChangeEvent;
import me.casperge.realisticseasons.api.SeasonsAPI;
import me.casperge.realisticseasons.calendar.Date;
import me.casperge.realisticseasons.season.Season;
import me.clip.placeholderapi.PlaceholderAPI;

public final class Console {

    private static final String USAGE = "Options: [--folder <server folder>] [--jar <plug-in jar>] [--without Vault,PlaceholderAPI,Jobs,RealisticSeasons]";

    private final StandInServer server;
    private final PrintStream out;
    private final List<String> without;

    public Console(File folder, File jar, List<String> without, PrintStream out) throws Exception {
        this.out = out;
        this.without = without;
        server = new StandInServer(folder, without, out);
        server.load(jar);
        server.enable();
    }

    public StandInServer server() {
        return server;
    }

    public static void main(String[] args) throws Exception {
        String folder = "server";
        String jar = "target/LichdenMarket.jar";
        List<String> without = new ArrayList<>();
        // Arguments are read in pairs, so a trailing option with no value is ignored: "--jar a.jar
        // --folder" keeps the folder "server".
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--folder" -> folder = args[i + 1];
                case "--jar" -> jar = args[i + 1];
                case "--without" -> without.addAll(Arrays.asList(args[i + 1].split(",")));
                default -> {
                    System.out.println(USAGE);
                    return;
                }
            }
        }
        Console console = new Console(new File(folder), new File(jar), without, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!console.run(line)) {
                return;
            }
        }
        console.server.stop();
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean run(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return true;
        }
        if (trimmed.startsWith("/")) {
            server.dispatch(server.getConsoleSender(), trimmed.substring(1));
            return true;
        }
        int colon = trimmed.indexOf(": /");
        if (colon > 0 && !trimmed.substring(0, colon).contains(" ")) {
            StandInPlayer player = online(trimmed.substring(0, colon));
            if (player != null) {
                player.performCommand(trimmed.substring(colon + 3));
            }
            return true;
        }
        String[] words = trimmed.split(" +");
        try {
            return verb(words, line);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException mistake) {
            out.println("Could not read that line: " + trimmed + ". Lines: join, <player>: /<command>, /<command>, tab, click,"
                    + " close, give, bag, view, money, job, boosts, season, block, papi, tick, stop.");
            return true;
        }
    }

    private boolean verb(String[] words, String line) {
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> {
                boolean op = words.length > 2 && words[2].equalsIgnoreCase("op");
                String world = words.length > (op ? 3 : 2) ? words[op ? 3 : 2] : "world";
                server.join(words[1], op, world);
                out.println(words[1] + " joined " + world + (op ? " as an op." : "."));
            }
            case "tab" -> {
                StandInPlayer player = online(words[1]);
                if (player != null) {
                    // The text after the player's name, with the leading slash dropped: "tab Alex
                    // /mar" yields "/mar", then "mar".
                    String typed = line.stripLeading().substring(4 + words[1].length()).stripLeading();
                    out.println("[tab] " + String.join(", ", server.complete(player, typed.substring(1))));
                }
            }
            case "click" -> click(words);
            case "close" -> {
                StandInPlayer player = online(words[1]);
                if (player != null) {
                    player.closeInventory();
                }
            }
            case "give" -> give(words);
            case "bag" -> {
                StandInPlayer player = online(words[1]);
                if (player != null) {
                    print(player.getName() + "'s bag", player.getInventory());
                }
            }
            case "view" -> {
                StandInPlayer player = online(words[1]);
                if (player != null) {
                    Inventory top = player.getOpenInventory().getTopInventory();
                    print(((StandInInventory) top).getTitle(), top);
                }
            }
            case "money" -> money(words);
            case "job" -> job(words);
            case "boosts" -> {
                if (host("Jobs")) {
                    for (Job job : Jobs.getJobs()) {
                        out.printf(Locale.ROOT, "%s: money boost %+.2f%n", job.getName(), job.getBoost().get(CurrencyType.MONEY));
                    }
                }
            }
            case "season" -> season(words);
            case "block" -> block(words);
            case "papi" -> {
                StandInPlayer player = online(words[1]);
                if (player != null && host("PlaceholderAPI")) {
                    String text = line.stripLeading().substring(5 + words[1].length()).strip();
                    out.println(PlaceholderAPI.setPlaceholders(player, text));
                }
            }
            case "tick" -> server.tick(Long.parseLong(words[1]));
            case "stop" -> {
                server.stop();
                return false;
            }
            default -> throw new NumberFormatException(words[0]);
        }
        return true;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = server.player(name);
        if (player == null) {
            out.println("No player called " + name + " is online.");
        }
        return player;
    }

    private boolean host(String name) {
        if (without.stream().anyMatch(name::equalsIgnoreCase)) {
            out.println(name + " was left out at the start.");
            return false;
        }
        return true;
    }

    /** A click in the open menu; a shift-click nobody cancelled moves the stack across, as the game does. */
    private void click(String[] words) {
        StandInPlayer player = online(words[1]);
        if (player == null) {
            return;
        }
        ClickType type = ClickType.valueOf(words.length > 3 ? words[3].toUpperCase(Locale.ROOT) : "LEFT");
        Inventory top = player.getOpenInventory().getTopInventory();
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), player, Integer.parseInt(words[2]), type);
        server.callEvent(event);
        ItemStack current = event.getCurrentItem();
        if (!event.isCancelled() && type.isShiftClick() && current != null) {
            Inventory other = event.getClickedInventory() == top ? player.getInventory() : top;
            // The clicked slot takes what addItem could not place, which is null when the whole
            // stack fit.
            event.setCurrentItem(other.addItem(current).get(0));
        }
    }

    private void give(String[] words) {
        StandInPlayer player = online(words[1]);
        Material material = Material.matchMaterial(words[2]);
        if (material == null || material.isAir()) {
            out.println("Unknown material: " + words[2]);
        }
        if (player == null || material == null || material.isAir()) {
            return;
        }
        ItemStack stack = new ItemStack(material, Integer.parseInt(words[3]));
        if (words.length > 4) {
            Meta meta = (Meta) stack.getItemMeta();
            switch (words[4].toLowerCase(Locale.ROOT)) {
                case "named" -> meta.displayName(Component.text("Named " + material.name().toLowerCase(Locale.ROOT)));
                case "enchanted" -> meta.setEnchanted(true);
                case "damaged" -> meta.setDamage(10);
                default -> throw new NumberFormatException(words[4]);
            }
            stack.setItemMeta(meta);
        }
        for (ItemStack left : player.getInventory().addItem(stack).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
        out.println("Gave " + player.getName() + " " + words[3] + " " + material + (words.length > 4 ? " (" + words[4] + ")" : "") + ".");
    }

    private void print(String title, Inventory inventory) {
        out.println(org.bukkit.ChatColor.stripColor(title));
        int panes = 0;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            Meta meta = stack == null ? null : (Meta) stack.getItemMeta();
            // Glass with a blank name is only decoration.
            if (meta != null && meta.hasDisplayName() && plain(meta.displayName()).isBlank()) {
                panes++;
                continue;
            }
            if (stack == null) {
                continue;
            }
            StringBuilder row = new StringBuilder("  " + slot + ": " + stack.getAmount() + " " + stack.getType());
            if (meta.hasDisplayName()) {
                row.append(" \"").append(plain(meta.displayName())).append('"');
            }
            row.append(meta.hasEnchants() ? " (enchanted)" : "").append(meta.hasDamage() ? " (damaged)" : "");
            if (meta.lore() != null) {
                meta.lore().forEach(lore -> row.append(" | ").append(plain(lore)));
            }
            out.println(row);
        }
        if (panes > 0) {
            out.println("  (" + panes + " blank panes)");
        }
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private void money(String[] words) {
        if (!host("Vault")) {
            return;
        }
        StandInPlayer player = online(words[1]);
        if (player == null) {
            return;
        }
        MemoryEconomy economy = (MemoryEconomy) server.getRegistration(Economy.class).getProvider();
        if (words.length > 2) {
            economy.setBalance(player, Double.parseDouble(words[2]));
        }
        out.printf(Locale.ROOT, "%s has %.2f%n", player.getName(), economy.getBalance(player));
    }

    private void job(String[] words) {
        StandInPlayer player = online(words[1]);
        if (player == null || !host("Jobs")) {
            return;
        }
        Job job = Jobs.getJob(words[2]);
        if (job == null) {
            out.println("Unknown job: " + words[2] + ". Jobs: " + Jobs.getJobs().stream().map(Job::getName).toList());
            return;
        }
        List<JobProgression> progression = Jobs.getPlayerManager().getJobsPlayer(player).getJobProgression();
        progression.clear();
        progression.add(new JobProgression(job, Integer.parseInt(words[3])));
        out.println(player.getName() + " is a level " + words[3] + " " + job.getName() + ".");
    }

    /** The season changes in every world, with the date when given, and the change event fires. */
    private void season(String[] words) {
        if (!host("RealisticSeasons")) {
            return;
        }
        Season season;
        try {
            season = Season.valueOf(words[1].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            out.println("Unknown season: " + words[1] + ". Seasons: " + Arrays.toString(Season.values()));
            return;
        }
        Date date = null;
        if (words.length > 3) {
            date = new Date(Integer.parseInt(words[2]), words[3].matches("\\d+") ? Integer.parseInt(words[3])
                    : Month.valueOf(words[3].toUpperCase(Locale.ROOT)).getValue());
        }
        for (var world : server.getWorlds()) {
            SeasonsAPI.getInstance().setSeason(world, season);
            if (date != null) {
                SeasonsAPI.getInstance().setDate(world, date);
            }
        }
        out.println("Season is now " + season + ".");
        server.callEvent(new SeasonChangeEvent());
    }

    /** The player looks at the block and right-clicks it: the event fires for each hand. */
    private void block(String[] words) {
        StandInPlayer player = online(words[1]);
        if (player == null) {
            return;
        }
        Location location = new Location(player.getWorld(), Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                Integer.parseInt(words[4]));
        Block block = () -> location;
        player.target = block;
        for (EquipmentSlot hand : EquipmentSlot.values()) {
            server.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block, hand));
        }
    }
}
