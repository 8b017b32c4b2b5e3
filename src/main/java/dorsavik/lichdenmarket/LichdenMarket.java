/*
 * Runs a player market on a Bukkit server. On enable it unpacks default files, requires an economy
 * hook, builds the pricing, menu, trade, post, ledger, export and deal objects, reads settings and
 * saved state, then starts one repeating task. Stock drift, the demand board, seasons, careers and
 * keeper deals all feed one pricing object. The timer, the season callbacks and the admin commands
 * push its results out as Jobs wage boosts, a price copy on disk and a saved state file. Player
 * commands open menus or sell goods, admin commands adjust stock, demand, deals and posts, and
 * placeholder keys read the same live values back.
 */
package dorsavik.lichdenmarket;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Wires the whole market together.
 */
public final class LichdenMarket extends JavaPlugin implements TabCompleter, Placeholders.Source {

    /**
     * These six are final and built together with the plugin object, so a reload refills them in
     * place and their identity never changes.
     */
    private final Catalog catalog = new Catalog();
    private final Stock stock = new Stock();
    private final DemandBoard board = new DemandBoard();
    private final QuestHook quests = new QuestHook();
    private final Bank bank = new Bank();
    private final Text text = new Text();

    /**
     * These are built in onEnable only after the economy hook succeeds, so they stay null when the
     * plugin disabled itself; onDisable tests pricing for exactly that case.
     */
    private SeasonHook seasons;
    private Pricing pricing;
    private MarketGui gui;
    private Trades trades;
    private Posts posts;
    private Ledger ledger;
    private CompatExport export;
    /**
     * Null when the config turns careers off; each read here either checks for null or hands it on
     * to pricing.bind as is.
     */
    private CareerHook careers;
    private Deals deals;

    /** Admins who asked, by section, to have their next clicked block set down as a post. */
    private final Map<UUID, String> pendingPosts = new HashMap<>();

    /**
     * These defaults match the fallbacks in reloadEverything and hold until the first config read.
     */
    private Material fill = Material.GRAY_STAINED_GLASS_PANE;
    private Material footerGlass = Material.WHITE_STAINED_GLASS_PANE;
    private boolean footerEnabled = true;
    private String hubCommand = "hub";
    private String profileCommand = "profileui";
    private String infoSkin = "";
    private boolean sellAllOnShiftRight = true;
    private boolean postsEnabled = true;
    private boolean allowNamed;
    private boolean allowEnchanted;
    private boolean allowDamaged;
    /**
     * Clamped to 2..6 by reloadEverything; the last row is always the footer.
     */
    private int sellChestRows = 5;
    private List<String> disabledWorlds = List.of();
    private boolean exportEnabled = true;
    private String exportFolder = "compat";

    /** Several trades in a short while write the copy once. */
    private boolean exportQueued;
    /**
     * Reported by the status command and replaced on every applyWageBoosts call.
     */
    private String wageSummary = "not applied";

    @Override
    public void onEnable() {
        // Default files go down first, so the config read later finds them even on a fresh
        // install.
        saveDefaults();
        // Without an economy the plugin disables itself and returns before any other part is
        // built.
        if (!bank.hook()) {
            getLogger().severe("No Vault economy is registered. The market cannot open, disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Order matters here: reloadEverything calls configure on pricing and deals, so both must
        // exist before it runs.
        seasons = new SeasonHook(this);
        pricing = new Pricing(stock, seasons);
        gui = new MarketGui(this);
        trades = new Trades(this);
        posts = new Posts(new File(getDataFolder(), "posts.yml"), getLogger());
        ledger = new Ledger(new File(getDataFolder(), "data/log.txt"), getLogger());
        export = new CompatExport(getLogger());
        deals = new Deals(new File(getDataFolder(), "data/deals.yml"), getLogger());

        // reloadEverything configures stock and board before loadData restores their saved values.
        reloadEverything();
        loadData();
        // A first price copy goes out before careers are bound; it is written again at the end,
        // once wages and the board are settled.
        writeCompat();

        // With careers switched off in the config this stays null, and pricing.bind then receives
        // null for it.
        careers = getConfig().getBoolean("careers.enabled", true) ? CareerHook.create(getLogger()) : null;
        pricing.bind(careers, board, deals);

        getServer().getPluginManager().registerEvents(new MarketListener(this), this);
        // Each name is checked because getCommand returns null for a command the plugin descriptor
        // does not declare.
        for (String name : new String[] {"market", "sell", "lichdenmarket"}) {
            if (getCommand(name) != null) {
                getCommand(name).setTabCompleter(this);
            }
        }
        // The plugin itself is the value source passed to Placeholders.register; the log line
        // appears only when registration reports success.
        if (Placeholders.register(this, this)) {
            getLogger().info("Placeholders registered: %lichdenmarket_...%.");
        }

        // The watcher gets both season handlers and a poll interval that defaults to 10 minutes.
        seasons.watch(this::onSeasonChange, this::onSeasonFound,
                getConfig().getInt("seasons.poll-minutes", 10));
        startTasks();

        //  A board that was never drawn, or whose draw is due, is redrawn before anyone opens it.
        if (board.enabled() && (board.nextDraw() == 0L || board.due())) {
            board.draw(catalog, pricing, stock);
        }
        // Wage boosts come after pricing is bound and the board is drawn, since applyWageBoosts
        // reads pricing.sectionIndex for each configured trade.
        applyWageBoosts();
        writeCompat();

        getLogger().info("Market open: " + catalog.itemCount() + " good(s) across "
                + catalog.sectionCount() + " stall(s), economy " + bank.providerName() + ".");
        // Three cases: no season plugin at all, a plugin with no answer yet (an empty name), or a
        // named season whose source is either the change event or polling.
        String season = !SeasonHook.available() ? "none (RealisticSeasons not installed)"
                : seasons.seasonName().isEmpty() ? "not answered yet (RealisticSeasons still loading,"
                + " asking again)" : seasons.seasonName()
                + (seasons.eventHooked() ? ", change event hooked" : ", polling");
        getLogger().info("Season " + season + "; careers "
                + (careers == null ? "off" : "on") + "; " + deals.count()
                + " keeper deal(s); " + quests.size() + " good(s) asked for by "
                + quests.questsRead() + " Quick Job(s).");
    }

    @Override
    public void onDisable() {
        //  Open market menus are closed before the plugin goes down.
        for (Player player : new ArrayList<>(getServer().getOnlinePlayers())) {
            // Only market menus, whose top holder is a MenuHolder, are closed; other open
            // inventories stay as they are.
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof MenuHolder) {
                player.closeInventory();
            }
        }
        //  Only a market that got as far as loading its state saves it back.
        if (pricing != null) {
            // When onEnable stopped at the missing economy, pricing is still null and nothing is
            // written, so the state on disk is left untouched.
            saveData();
            writeCompat();
        }
    }

    /** The shipped catalogue, defaults and messages, for a fresh install. */
    private void saveDefaults() {
        // saveDefaultConfig leaves an existing config.yml alone; messages.yml gets the same
        // treatment by hand.
        saveDefaultConfig();
        if (!new File(getDataFolder(), "messages.yml").exists()) {
            saveResource("messages.yml", false);
        }
        //  Unpacked only when the sections folder is missing or empty.
        File sections = new File(getDataFolder(), "sections");
        // A sections folder holding at least one entry skips the whole unpack, even when some
        // shipped files are absent from it.
        if (sections.isDirectory() && sections.list() != null && sections.list().length > 0) {
            return;
        }
        // Reads the plugin's own jar and copies each .yml entry under sections/ or shops/ to the
        // same relative path in the data folder.
        try (JarFile jar = new JarFile(getFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String path = entry.getName();
                if (entry.isDirectory() || !path.endsWith(".yml")
                        || (!path.startsWith("sections/") && !path.startsWith("shops/"))) {
                    continue;
                }
                File out = new File(getDataFolder(), path);
                File parent = out.getParentFile();
                // A parent folder that cannot be made skips only that one entry.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    continue;
                }
                // Existing files are never overwritten; this matters for shops/, which the
                // empty-folder check above does not look at.
                if (out.exists()) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry);
                     OutputStream dst = Files.newOutputStream(out.toPath())) {
                    in.transferTo(dst);
                }
            }
        } catch (IOException exception) {
            // An I/O failure stops the unpack where it is and only logs; onEnable carries on
            // afterwards.
            getLogger().severe("Could not unpack the catalogue from the jar: "
                    + exception.getMessage());
        }
    }

    /** Re-reads the configuration, messages, catalogue and every setting drawn from them. */
    private void reloadEverything() {
        // Called on enable and by the reload command; every read below depends on the freshly
        // loaded config.
        reloadConfig();

        ConfigurationSection pricingSection = getConfig().getConfigurationSection("pricing");
        // Money formatting takes pricing.decimals, or 2 when the pricing section is absent.
        text.load(new File(getDataFolder(), "messages.yml"),
                pricingSection == null ? 2 : pricingSection.getInt("decimals", 2));
        stock.configure(getConfig().getConfigurationSection("pricing.drift"));
        pricing.configure(pricingSection,
                getConfig().getConfigurationSection("seasons"),
                getConfig().getConfigurationSection("careers"));
        board.configure(getConfig().getConfigurationSection("quests.board"));
        deals.configure(getConfig().getConfigurationSection("keepers"));
        // Deals are configured and then reloaded from their own file on every reload, not only at
        // start.
        deals.load();

        // Posts are loaded after the catalogue and pruned against it, so prune sees the stalls as
        // they are now.
        catalog.load(getDataFolder(), getLogger());
        posts.load();
        posts.prune(catalog);

        // Quest files are looked up in a sibling of this plugin's data folder, named by
        // quests.notquests-folder.
        if (getConfig().getBoolean("quests.read-quest-items", true)) {
            quests.load(getDataFolder().getParentFile(),
                    getConfig().getString("quests.notquests-folder", "NotQuests"), getLogger());
        }
        ledger.configure(getConfig().getBoolean("transaction-log", true));

        // Unknown material names fall back to the same glass panes as the field defaults.
        fill = material(getConfig().getString("market.fill"), Material.GRAY_STAINED_GLASS_PANE);
        footerEnabled = getConfig().getBoolean("market.footer.enabled", true);
        footerGlass = material(getConfig().getString("market.footer.glass"),
                Material.WHITE_STAINED_GLASS_PANE);
        hubCommand = getConfig().getString("market.footer.hub-command", "hub");
        profileCommand = getConfig().getString("market.footer.profile-command", "profileui");
        infoSkin = getConfig().getString("market.footer.info-skin", "");
        sellAllOnShiftRight = getConfig().getBoolean("market.shift-right-click-sells-all", true);
        allowNamed = getConfig().getBoolean("market.buy-back.named-items", false);
        allowEnchanted = getConfig().getBoolean("market.buy-back.enchanted-items", false);
        allowDamaged = getConfig().getBoolean("market.buy-back.damaged-items", false);
        // Clamped to 2..6 rows: 1 becomes 2 and 8 becomes 6, always leaving at least one free row
        // above the footer.
        sellChestRows = Math.max(2, Math.min(6, getConfig().getInt("market.sell-chest.rows", 5)));
        postsEnabled = getConfig().getBoolean("posts.enabled", true);
        // A missing list comes back empty, so no world is blocked.
        disabledWorlds = getConfig().getStringList("disabled-worlds");
        exportEnabled = getConfig().getBoolean("compat-export.enabled", true);
        exportFolder = getConfig().getString("compat-export.folder", "compat");
    }

    /** The periodic task: drift decay, a due board redraw, wages, the price copy and a save. */
    private void startTasks() {
        // Minutes to server ticks at 20 per second: the default 10 gives 10 × 60 × 20 = 12000
        // ticks, and anything below 1 becomes 1 minute, 1200 ticks.
        long interval = Math.max(1, getConfig().getInt("pricing.drift.interval-minutes", 10))
                * 60L * 20L;
        // The first run waits one full interval and then repeats on the main server thread.
        getServer().getScheduler().runTaskTimer(this, () -> {
            stock.decay();
            // The redraw comes before the copy and the save, so both are written with the new
            // board.
            if (board.due()) {
                board.draw(catalog, pricing, stock);
                announce("board-redrawn");
            }
            applyWageBoosts();
            writeCompat();
            // Saving on every run leaves at most one interval of stock and board changes unsaved
            // if the server stops without onDisable.
            saveData();
        }, interval, interval);
    }

    /** The season changed: the rates and the copy follow, and players may be told. */
    private void onSeasonChange() {
        // Rates are re-read first, so the announcement and the log line come after prices already
        // follow the new season.
        onSeasonFound();
        // Nothing is announced while the season name is still empty.
        if (getConfig().getBoolean("seasons.announce", true) && !seasons.seasonName().isEmpty()) {
            announce("season-changed", "season", seasons.seasonName());
        }
        getLogger().info("Season is now " + seasons.seasonName() + ". Prices and wages re-read.");
    }

    /** Rates, wages and the price copy change together, whether this was a poll or an event. */
    private void onSeasonFound() {
        // Pricing is reconfigured from the config already in memory; no file is re-read here.
        pricing.configure(getConfig().getConfigurationSection("pricing"),
                getConfig().getConfigurationSection("seasons"),
                getConfig().getConfigurationSection("careers"));
        applyWageBoosts();
        writeCompat();
    }

    /**
     * The seasonal earn boost: each configured trade's Jobs money boost follows its
     * section's {@link Pricing#sectionIndex}, clamped to the configured minimum and maximum.
     *
     * @return what was set, written into the status report
     */
    String applyWageBoosts() {
        // Missing careers or a switched-off boost only report "off"; boosts set earlier are not
        // reset here.
        if (careers == null || !getConfig().getBoolean("careers.wage-boost.enabled", true)) {
            wageSummary = "off";
            return wageSummary;
        }
        // Each key under sections is a Jobs trade name, and its value names the stall whose index
        // drives that trade.
        ConfigurationSection sections = getConfig().getConfigurationSection("careers.wage-boost.sections");
        if (sections == null) {
            wageSummary = "no sections configured";
            return wageSummary;
        }
        // With the defaults 0.40 and 2.50, the boost passed on runs from −0.60 to +1.50.
        double min = getConfig().getDouble("careers.wage-boost.minimum", 0.40);
        double max = getConfig().getDouble("careers.wage-boost.maximum", 2.50);

        List<String> parts = new ArrayList<>();
        for (String trade : sections.getKeys(false)) {
            Catalog.Section section = catalog.section(sections.getString(trade, ""));
            double index = pricing.sectionIndex(section);
            // For example, an index of 1.20 stays 1.20 and sets a boost of 0.20; 3.00 is cut to
            // 2.50 and sets 1.50; 0.30 is raised to 0.40 and sets −0.60.
            double clamped = Math.max(min, Math.min(max, index));
            // A false return from setMoneyBoost is only marked in the summary, and the loop goes
            // on with the next trade.
            boolean applied = careers.setMoneyBoost(trade, clamped - 1.0);
            parts.add(trade + " " + Text.percent(clamped - 1.0) + (applied ? "" : " (no such trade)"));
        }
        // The summary is the season name, or "no season" while it is empty, then a colon and each
        // trade with its boost, joined by commas.
        wageSummary = (seasons.seasonName().isEmpty() ? "no season" : seasons.seasonName())
                + ": " + String.join(", ", parts);
        return wageSummary;
    }

    /** The index behind one trade's wage boost, read back for the placeholder. */
    private double wageIndex(String trade) {
        // Unlike applyWageBoosts, this returns the raw index without the minimum and maximum clamp
        // and matches the trade ignoring case; no match or no sections gives 1.0, which the wage
        // placeholder shows as 100.
        ConfigurationSection sections = getConfig().getConfigurationSection("careers.wage-boost.sections");
        if (sections == null) {
            return 1.0;
        }
        for (String key : sections.getKeys(false)) {
            if (key.equalsIgnoreCase(trade)) {
                return pricing.sectionIndex(catalog.section(sections.getString(key, "")));
            }
        }
        return 1.0;
    }

    private File dataFile() {
        return new File(getDataFolder(), "data/market.yml");
    }

    /** The fluctuating state, kept apart from the authored files. */
    private void loadData() {
        File file = dataFile();
        // No state file means a fresh market: stock and board keep whatever their configure calls
        // left.
        if (!file.isFile()) {
            return;
        }
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        stock.load(data.getConfigurationSection("stock"));
        board.load(data.getConfigurationSection("board"));
    }

    void saveData() {
        // The file is built fresh on each save from stock and board only, so anything else added
        // to it by hand is lost on the next save.
        YamlConfiguration data = new YamlConfiguration();
        data.options().setHeader(List.of(
                "LichdenMarket live state. Stock is how many more of a good the stalls hold than",
                "they started with: above zero the price falls, below zero it rises. Written by the",
                "plugin, safe to delete to reset the market to its authored prices."));
        stock.save(data.createSection("stock"));
        board.save(data.createSection("board"));
        try {
            File parent = dataFile().getParentFile();
            // When the data folder cannot be made, the save is skipped with a warning.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("could not make the folder " + parent);
            }
            data.save(dataFile());
        } catch (IOException exception) {
            getLogger().warning("Could not save the market state: " + exception.getMessage());
        }
    }

    void writeCompat() {
        if (!exportEnabled) {
            return;
        }
        // The seasonal modifiers are read from the in-memory config on each write.
        export.write(new File(getDataFolder(), exportFolder), catalog, pricing, stock,
                CompatExport.modifiersOf(getConfig().getConfigurationSection("seasons")));
    }

    /** The price moved; the copy is written once, shortly, for the whole burst of trades. */
    void afterTrade() {
        // While a write is queued, later trades return here, so a whole burst shares one delayed
        // write.
        if (!exportEnabled || exportQueued) {
            return;
        }
        exportQueued = true;
        // 1200 ticks is one minute at 20 ticks per second; the flag is cleared before writing, so
        // any trade after this point queues a fresh write.
        getServer().getScheduler().runTaskLater(this, () -> {
            exportQueued = false;
            writeCompat();
        }, 1_200L);
    }

    Catalog catalog() {
        return catalog;
    }

    Pricing pricing() {
        return pricing;
    }

    Stock stock() {
        return stock;
    }

    DemandBoard board() {
        return board;
    }

    QuestHook quests() {
        return quests;
    }

    Bank bank() {
        return bank;
    }

    Text text() {
        return text;
    }

    MarketGui gui() {
        return gui;
    }

    Trades trades() {
        return trades;
    }

    Posts posts() {
        return posts;
    }

    Ledger ledger() {
        return ledger;
    }

    SeasonHook seasons() {
        return seasons;
    }

    CareerHook careers() {
        return careers;
    }

    Material fillMaterial() {
        return fill;
    }

    Material footerGlass() {
        return footerGlass;
    }

    boolean footerEnabled() {
        return footerEnabled;
    }

    boolean sellAllOnShiftRight() {
        return sellAllOnShiftRight;
    }

    boolean postsEnabled() {
        return postsEnabled;
    }

    boolean allowNamed() {
        return allowNamed;
    }

    boolean allowEnchanted() {
        return allowEnchanted;
    }

    boolean allowDamaged() {
        return allowDamaged;
    }

    /** The free block of the sell chest: everything above its footer row. */
    int sellChestFreeSlots() {
        // Five rows give (5 − 1) × 9 = 36 free slots, numbered 0..35, and slots 36..44 form the
        // footer.
        return (sellChestRows - 1) * 9;
    }

    void announce(String key, Object... pairs) {
        // A key missing from the messages turns the broadcast off entirely.
        if (!text.has(key)) {
            return;
        }
        for (Player player : getServer().getOnlinePlayers()) {
            text.send(player, key, pairs);
        }
    }

    /** The configured footer info skin, or empty. */
    String infoSkin() {
        return infoSkin;
    }

    /** Runs the configured profile command as the player. */
    void openProfile(Player player) {
        // A blank command leaves the menu open and does nothing.
        if (profileCommand == null || profileCommand.isBlank()) {
            return;
        }
        player.closeInventory();
        player.performCommand(profileCommand);
    }

    void leaveToHub(Player player) {
        // The menu closes even when no hub command is set, unlike openProfile.
        player.closeInventory();
        if (hubCommand != null && !hubCommand.isBlank()) {
            player.performCommand(hubCommand);
        }
    }

    /** Whether this player may use the market here at all: the requirement behind /market. */
    boolean mayOpen(Player player) {
        // Permission is checked before the world, so a player without it hears only the permission
        // message.
        if (!player.hasPermission("lichdenmarket.use")) {
            text.send(player, "no-permission");
            return false;
        }
        for (String name : disabledWorlds) {
            // World names match ignoring case.
            if (name.equalsIgnoreCase(player.getWorld().getName())) {
                text.send(player, "world-disabled");
                return false;
            }
        }
        return true;
    }

    /** The section this admin asked to place, while still waiting for the block. */
    String pendingPost(Player player) {
        // Null when this player has no placement waiting.
        return pendingPosts.get(player.getUniqueId());
    }

    /** The waited-for block click sets the post down. */
    void completePost(Player player, Block block) {
        // remove both reads and ends the wait, so one click places one post and a later click
        // finds nothing.
        String section = pendingPosts.remove(player.getUniqueId());
        if (section == null) {
            return;
        }
        posts.set(block.getLocation(), section);
        text.send(player, "admin-post-set", "section", section);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                             @NotNull String label, @NotNull String[] args) {
        // Dispatch goes by the registered command name, not the typed alias; only sell also
        // receives the alias, lowercased.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "market" -> marketCommand(sender, args);
            case "sell" -> sellCommand(sender, label.toLowerCase(Locale.ROOT), args);
            case "lichdenmarket" -> adminCommand(sender, args);
            // A false return makes Bukkit reply with the command's usage text.
            default -> false;
        };
    }

    /** {@code /market [stall|demand]} and the bare command. */
    private boolean marketCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            text.send(sender, "players-only");
            return true;
        }
        if (!mayOpen(player)) {
            return true;
        }
        if (args.length == 0) {
            gui.openMain(player);
            return true;
        }
        // demand and board are tested before stall names, so a stall named either word cannot be
        // opened this way.
        if (args[0].equalsIgnoreCase("demand") || args[0].equalsIgnoreCase("board")) {
            gui.openBoard(player);
            return true;
        }
        Catalog.Section section = catalog.section(args[0]);
        if (section == null) {
            text.send(player, "no-section");
            return true;
        }
        // A stall always opens on its first page, 0.
        gui.openStall(player, section, 0);
        return true;
    }

    /** {@code /sell} and its tails: the holding in the hand, the inventory, or the sell chest. */
    private boolean sellCommand(CommandSender sender, String alias, String[] args) {
        if (!(sender instanceof Player player)) {
            text.send(sender, "players-only");
            return true;
        }
        if (!player.hasPermission("lichdenmarket.sell")) {
            text.send(player, "no-permission");
            return true;
        }
        // With no words the alias decides: sellall sells everything, sellgui opens the chest, and
        // any other alias sells the held stack.
        String verb = args.length > 0 ? args[0].toLowerCase(Locale.ROOT)
                : alias.equals("sellall") ? "all" : alias.equals("sellgui") ? "gui" : "hand";
        switch (verb) {
            case "all", "inventory" -> trades.sellEverything(player);
            case "gui", "chest" -> openSellChest(player);
            //  An unknown tail sells only the held stack, never the whole inventory.
            default -> {
                int amount = 0;
                // Only the explicit hand word reads a count: /sell hand 16 passes 16, while a
                // missing or malformed number passes 0.
                if (verb.equals("hand") && args.length > 1) {
                    try {
                        amount = Integer.parseInt(args[1]);
                    } catch (NumberFormatException ignored) {
                        amount = 0;
                    }
                }
                trades.sellHand(player, amount);
            }
        }
        return true;
    }

    /** Opens the sell chest, or sells at once when the chest is switched off. */
    private void openSellChest(Player player) {
        if (!getConfig().getBoolean("market.sell-chest.enabled", true)) {
            trades.sellEverything(player);
            return;
        }
        // The holder is made without an inventory and attached afterwards, because createInventory
        // needs the holder first.
        MenuHolder holder = new MenuHolder(MenuHolder.Kind.SELL_CHEST, null, 0, null, false);
        Inventory inventory = Bukkit.createInventory(holder, sellChestRows * 9,
                text.raw("title-sell-chest"));
        holder.attach(inventory);
        // Fills from the first footer slot to the last slot, using the footer glass or the plain
        // fill when the footer is off.
        MarketGui.fill(inventory, sellChestFreeSlots(), sellChestRows * 9,
                footerEnabled ? footerGlass : fill);
        // The hopper sits in the middle of the footer: with 5 rows that is 36 + 4 = slot 40, the
        // fifth of slots 36..44.
        inventory.setItem(sellChestFreeSlots() + 4,
                MarketGui.item(Material.HOPPER, text.raw("button-sell-chest"),
                        text.rawList("button-sell-chest-lore")));
        player.openInventory(inventory);
    }

    private boolean adminCommand(CommandSender sender, String[] args) {
        // One permission covers every admin subcommand, status included.
        if (!sender.hasPermission("lichdenmarket.admin")) {
            text.send(sender, "no-permission");
            return true;
        }
        if (args.length == 0) {
            text.send(sender, "admin-usage", "item",
                    "/lichdenmarket <status|reload|export|wages|price|stock|demand|deal|post>");
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                //  Every open market page is closed before the data behind it changes.
                for (Player player : new ArrayList<>(getServer().getOnlinePlayers())) {
                    if (player.getOpenInventory().getTopInventory().getHolder() instanceof MenuHolder) {
                        player.closeInventory();
                    }
                }
                // After the reload, careers, board and deals are bound to pricing again, then the
                // copy and the wages are rewritten with the new settings.
                reloadEverything();
                pricing.bind(careers, board, deals);
                writeCompat();
                applyWageBoosts();
                text.send(sender, "admin-reloaded", "count", catalog.itemCount(),
                        "sections", catalog.sectionCount());
            }
            case "status" -> status(sender);
            case "export" -> {
                writeCompat();
                text.send(sender, "admin-exported", "path",
                        new File(getDataFolder(), exportFolder).getPath());
            }
            case "wages" -> text.send(sender, "admin-wages", "value", applyWageBoosts());
            case "price" -> priceCommand(sender, args);
            case "stock" -> stockCommand(sender, args);
            case "demand" -> demandCommand(sender, args);
            case "deal" -> dealCommand(sender, args);
            case "post" -> postCommand(sender, args);
            default -> text.send(sender, "admin-usage", "item",
                    "/lichdenmarket <status|reload|export|wages|price|stock|demand|deal|post>");
        }
        return true;
    }

    private void status(CommandSender sender) {
        text.sendRaw(sender, "&7Goods&8: &e" + catalog.itemCount() + "&7 across &e"
                + catalog.sectionCount() + "&7 stalls.");
        // The date appears in brackets only when the season source gives one.
        text.sendRaw(sender, "&7Season&8: &e"
                + (seasons.seasonName().isEmpty() ? "none" : seasons.seasonName()) + "&7 "
                + (seasons.date().isEmpty() ? "" : "&8(" + seasons.date() + ") ") + "&7source&8: &e"
                + (SeasonHook.available() ? (seasons.eventHooked() ? "RealisticSeasons event" : "RealisticSeasons poll") : "none"));
        text.sendRaw(sender, "&7Drift&8: &e"
                + (stock.enabled() ? stock.tracked() + " good(s) off base" : "off"));
        text.sendRaw(sender, "&7Careers&8: &e" + (careers == null ? "no Jobs Reborn" : "on")
                + "&7, wages &8: &e" + wageSummary);
        text.sendRaw(sender, "&7Wanted&8: &e" + board.entries().size() + "&7 good(s), Quick Jobs ask for &e"
                + quests.size() + "&7 of them.");
        text.sendRaw(sender, "&7Price copy&8: &e" + (exportEnabled ? exportFolder : "off")
                + "&7, posts&8: &e" + posts.size() + "&7, keeper deals&8: &e"
                + (deals.enabled() ? deals.count() : "off"));
        // Both checks look at other plugins by name and only print a warning; nothing is changed.
        if (Bukkit.getPluginManager().isPluginEnabled("EconomyShopGUI")) {
            text.sendRaw(sender, "&cEconomyShopGUI is still loaded. Two markets will fight over /market and /shop.");
        }
        //  Warns when LichdenTalk's config still has its seasons on while the wage boost is on here too.
        if (Bukkit.getPluginManager().isPluginEnabled("LichdenTalk")) {
            File talk = new File(getDataFolder().getParentFile(), "LichdenTalk/config.yml");
            // Reads the other plugin's config straight from its folder; a missing file gives no
            // warning.
            if (talk.isFile() && YamlConfiguration.loadConfiguration(talk)
                    .getBoolean("seasons.enabled", true)) {
                if (getConfig().getBoolean("careers.wage-boost.enabled", true)) {
                    text.sendRaw(sender, "&cLichdenTalk seasons.enabled is still true. Both plugins"
                            + " are writing the Jobs money boost; turn one off.");
                }
            }
        }
    }

    private void priceCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            text.send(sender, "admin-usage", "item", "/lichdenmarket price <material>");
            return;
        }
        MarketItem entry = catalog.item(material(args[1], null));
        if (entry == null) {
            text.send(sender, "admin-unknown-item");
            return;
        }
        Catalog.Section section = catalog.section(entry.section);
        // Player callers see their own sell price; from the console the watcher passed is null.
        Player watcher = sender instanceof Player player ? player : null;
        text.send(sender, "admin-price",
                "item", entry.plainName(),
                "each", text.money(entry.sell),
                "price", text.money(pricing.sellPrice(entry, watcher, section)),
                "amount", text.number(stock.get(entry.material)));
        // Season and drift are shown as their factor minus 1, demand as its bonus as is; a good
        // that cannot be bought shows a dash for buy.
        text.sendRaw(sender, "&7Season &e" + Text.percent(pricing.seasonFactor(entry) - 1)
                + "&7, drift &e" + Text.percent(pricing.driftFactor(entry) - 1)
                + "&7, demand &e" + Text.percent(pricing.demandBonus(entry))
                + "&7, buy &e" + (entry.buyable() ? text.money(pricing.buyPrice(entry)) : "-"));
    }

    private void stockCommand(CommandSender sender, String[] args) {
        // The length check comes first, so clear also needs a third word, which it does not read.
        if (args.length < 3) {
            text.send(sender, "admin-usage", "item", "/lichdenmarket stock <add|set|clear> <material> [amount]");
            return;
        }
        String verb = args[1].toLowerCase(Locale.ROOT);
        if (verb.equals("clear")) {
            // clear empties the whole stock table at once, not a single material.
            stock.clear();
            writeCompat();
            text.send(sender, "admin-stock", "item", "everything", "amount", 0);
            return;
        }
        if (args.length < 4) {
            text.send(sender, "admin-usage", "item", "/lichdenmarket stock <add|set> <material> <amount>");
            return;
        }
        Material material = material(args[2], null);
        // Only catalogue goods may be adjusted; any other material is reported as unknown.
        if (material == null || catalog.item(material) == null) {
            text.send(sender, "admin-unknown-item");
            return;
        }
        double amount;
        try {
            // Amounts are decimals and may be negative, since stock below zero is a valid state
            // that raises the price.
            amount = Double.parseDouble(args[3]);
        } catch (NumberFormatException exception) {
            text.send(sender, "admin-usage", "item", "/lichdenmarket stock <add|set> <material> <amount>");
            return;
        }
        // set replaces the value and add adds to it; the reply reads the result back from stock.
        if (verb.equals("set")) {
            stock.set(material, amount);
        } else if (verb.equals("add")) {
            stock.add(material, amount);
        } else {
            text.send(sender, "admin-usage", "item", "/lichdenmarket stock <add|set|clear> <material> [amount]");
            return;
        }
        writeCompat();
        text.send(sender, "admin-stock", "item", Text.niceName(material.name()),
                "amount", text.number(stock.get(material)));
    }

    private void demandCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            text.send(sender, "admin-usage", "item", "/lichdenmarket demand <list|draw|fill> [material] [amount]");
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "draw" -> {
                // A manual draw broadcasts the same redraw message as the timed one.
                board.draw(catalog, pricing, stock);
                announce("board-redrawn");
                demandList(sender);
            }
            case "fill" -> {
                if (args.length < 4) {
                    text.send(sender, "admin-usage", "item", "/lichdenmarket demand fill <material> <amount>");
                    return;
                }
                Material material = material(args[2], null);
                int amount;
                try {
                    // A malformed amount becomes 0 instead of a usage message, and the fill still
                    // runs with it.
                    amount = Integer.parseInt(args[3]);
                } catch (NumberFormatException exception) {
                    amount = 0;
                }
                if (material == null) {
                    text.send(sender, "admin-unknown-item");
                    return;
                }
                // The announcement goes out only when fill returns an entry.
                DemandBoard.Entry filled = board.fill(material, amount);
                if (filled != null) {
                    announce("board-filled", "item", Text.niceName(material.name()));
                }
                demandList(sender);
            }
            // list and any unknown word fall through to the listing.
            default -> demandList(sender);
        }
    }

    private void demandList(CommandSender sender) {
        if (board.entries().isEmpty()) {
            text.send(sender, "board-empty");
            return;
        }
        for (DemandBoard.Entry entry : board.entries()) {
            text.sendRaw(sender, text.raw("board-line",
                    "item", Text.niceName(entry.material.name()),
                    "bonus", Text.percent(entry.bonus),
                    "left", entry.remaining));
        }
    }

    private void dealCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            text.send(sender, "admin-usage", "item",
                    "/lichdenmarket deal <set|clear|list> <player> [stall] [buy%] [sell%] [days] [by]");
            return;
        }
        // The player is looked up by name; a profile with no known name that has never played is
        // turned away.
        OfflinePlayer target = getServer().getOfflinePlayer(args[2]);
        if (target == null || target.getName() == null && !target.hasPlayedBefore()) {
            text.send(sender, "admin-unknown-player", "player", args[2]);
            return;
        }
        UUID uuid = target.getUniqueId();
        Player online = target.getPlayer();
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "set" -> {
                if (args.length < 6) {
                    text.send(sender, "admin-usage", "item",
                            "/lichdenmarket deal set <player> <stall> <buy%> <sell%> [days] [by]");
                    return;
                }
                Catalog.Section section = catalog.section(args[3]);
                if (section == null) {
                    text.send(sender, "no-section");
                    return;
                }
                // days starts at the configured default and is replaced only when a seventh word
                // is given.
                int days = deals.defaultDays();
                double buy;
                double sell;
                try {
                    // Both percentages go through Text.percentValue; a parse failure in any of the
                    // three numbers gives the usage message and sets nothing.
                    buy = Text.percentValue(args[4]);
                    sell = Text.percentValue(args[5]);
                    if (args.length > 6) {
                        days = Integer.parseInt(args[6]);
                    }
                } catch (NumberFormatException exception) {
                    text.send(sender, "admin-usage", "item",
                            "/lichdenmarket deal set <player> <stall> <buy%> <sell%> [days] [by]");
                    return;
                }
                // Words from the eighth on are joined as the giver, so a name of several words
                // needs no quoting; without them the stall's keeper is used.
                String by = args.length > 7 ? String.join(" ", Arrays.copyOfRange(args, 7, args.length))
                        : section.keeper;
                Deals.Deal deal = deals.set(uuid, section.name, buy, sell, days, by);
                Object[] pairs = new Object[] {
                        "player", target.getName(), "keeper", deal.by(),
                        "stall", Text.strip(section.title),
                        "buy", Text.percent(-deal.buy()), "sell", Text.percent(deal.sell()),
                        "days", days <= 0 ? "-" : days};
                text.send(sender, "admin-deal-set", pairs);
                // The target is told too when online, unless they gave the deal to themselves.
                if (online != null && online != sender) {
                    text.send(online, "deal-given", pairs);
                }
                getLogger().info(deal.by() + " gave " + target.getName() + " a deal at "
                        + section.name + ": buy " + Text.percent(-deal.buy())
                        + ", sell " + Text.percent(deal.sell()) + ", "
                        + (days <= 0 ? "open-ended" : days + " day(s)") + ".");
            }
            case "clear" -> {
                // A missing or unknown stall passes null to deals.clear.
                String section = args.length > 3 && catalog.section(args[3]) != null
                        ? catalog.section(args[3]).name : null;
                text.send(sender, deals.clear(uuid, section) ? "admin-deal-cleared"
                        : "admin-deal-none", "player", target.getName());
            }
            default -> {
                // list and unknown words show every deal for the player, with a dash where
                // daysLeft is below 0.
                List<Deals.Deal> all = deals.all(uuid);
                if (all.isEmpty()) {
                    text.send(sender, "admin-deal-none", "player", target.getName());
                    return;
                }
                long now = System.currentTimeMillis();
                for (Deals.Deal deal : all) {
                    Catalog.Section section = catalog.section(deal.section());
                    text.sendRaw(sender, text.raw("deal-line",
                            "stall", section == null ? deal.section() : Text.strip(section.title),
                            "keeper", deal.by().isEmpty() ? (section == null ? "-" : section.keeper)
                                    : deal.by(),
                            "buy", Text.percent(-deal.buy()), "sell", Text.percent(deal.sell()),
                            "days", deal.daysLeft(now) < 0 ? "-" : deal.daysLeft(now)));
                }
            }
        }
    }

    private void postCommand(CommandSender sender, String[] args) {
        // Post commands work on the block a player looks at or clicks, so only players may run
        // them.
        if (!(sender instanceof Player player)) {
            text.send(sender, "players-only");
            return;
        }
        if (args.length < 2) {
            text.send(sender, "admin-usage", "item", "/lichdenmarket post <set|remove|list> [stall]");
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "set" -> {
                if (args.length < 3 || catalog.section(args[2]) == null) {
                    text.send(sender, "no-section");
                    return;
                }
                // The section's own name is stored, not the word as typed.
                pendingPosts.put(player.getUniqueId(), catalog.section(args[2]).name);
                text.send(sender, "admin-look-at-block");
            }
            case "remove" -> {
                // Takes the block the player targets within 6 blocks; with nothing in range the
                // prompt is sent again.
                Block block = player.getTargetBlockExact(6);
                if (block == null) {
                    text.send(sender, "admin-look-at-block");
                    return;
                }
                text.send(sender, posts.remove(block.getLocation())
                        ? "admin-post-removed" : "admin-post-none");
            }
            // list and any other word fall through to the listing.
            default -> {
                if (posts.size() == 0) {
                    text.send(sender, "admin-post-none");
                    return;
                }
                for (String line : posts.describe()) {
                    text.sendRaw(sender, "&8- &7" + line);
                }
            }
        }
    }

    //  ---------------------------------------------------------------------------------------------
    //  Placeholders
    //  ---------------------------------------------------------------------------------------------

    /** The value behind one placeholder key, or null for a key the market does not know. */
    @Override
    public String value(Player player, String key) {
        // Fixed keys are tested first, so demand_count never reaches the split at the first
        // underscore below, where it would read as head demand with rest count.
        if (key.equals("season")) {
            return seasons.seasonName();
        }
        if (key.equals("date")) {
            return seasons.date();
        }
        if (key.equals("demand")) {
            List<String> items = new ArrayList<>();
            for (DemandBoard.Entry entry : board.entries()) {
                // Entries with 0 or fewer left are skipped in both demand keys.
                if (entry.remaining > 0) {
                    items.add(Text.niceName(entry.material.name()));
                }
            }
            return String.join(", ", items);
        }
        if (key.equals("demand_count")) {
            int count = 0;
            for (DemandBoard.Entry entry : board.entries()) {
                if (entry.remaining > 0) {
                    count++;
                }
            }
            return String.valueOf(count);
        }
        if (key.equals("career")) {
            // An empty string stands for careers off, no player, or no career at all.
            return careers != null && player != null && careers.careerOf(player) != null
                    ? careers.careerOf(player) : "";
        }
        if (key.equals("career_bonus")) {
            if (player == null) {
                return "0";
            }
            // Starting at 0 keeps the result from going negative; the best bonus shows as a whole
            // percent, so 0.125 becomes 13.
            double best = 0;
            for (Catalog.Section section : catalog.sections()) {
                best = Math.max(best, pricing.careerBonus(player, section, null));
            }
            return String.valueOf(Math.round(best * 100));
        }
        if (key.equals("career_section")) {
            if (careers == null || player == null) {
                return "";
            }
            String career = careers.careerOf(player);
            if (career == null) {
                return "";
            }
            // The first stall in catalogue order that pays the career wins.
            for (Catalog.Section section : catalog.sections()) {
                if (section.paysCareer(career)) {
                    return section.name;
                }
            }
            return "";
        }

        // Other keys split at the first underscore: buy_diamond gives head buy and rest diamond; a
        // key that starts with an underscore or has none gives null.
        int cut = key.indexOf('_');
        if (cut <= 0) {
            return null;
        }
        String head = key.substring(0, cut);
        String rest = key.substring(cut + 1);
        return switch (head) {
            case "buy", "sell" -> {
                MarketItem entry = catalog.item(material(rest, null));
                if (entry == null) {
                    yield "";
                }
                Catalog.Section section = catalog.section(entry.section);
                double price = head.equals("buy")
                        ? pricing.buyPrice(entry) : pricing.sellPrice(entry, player, section);
                // Negative prices show as 0.
                yield price < 0 ? "0" : text.number(price);
            }
            case "base" -> {
                // base keys carry a side before the material: base_sell_iron_ingot gives side sell
                // and material iron_ingot, and any side other than buy reads the sell price.
                int second = rest.indexOf('_');
                if (second <= 0) {
                    yield null;
                }
                MarketItem entry = catalog.item(material(rest.substring(second + 1), null));
                if (entry == null) {
                    yield "";
                }
                yield text.number(rest.substring(0, second).equals("buy") ? entry.buy : entry.sell);
            }
            case "stock" -> {
                Material material = material(rest, null);
                yield material == null ? "0" : text.number(stock.get(material));
            }
            case "index" -> {
                Catalog.Section section = catalog.section(rest);
                // The index times 100, rounded: 1.15 shows 115, and an unknown stall shows 100.
                yield section == null ? "100" : String.valueOf(Math.round(pricing.sectionIndex(section) * 100));
            }
            case "demand" -> {
                Material material = material(rest, null);
                yield material == null ? "0" : String.valueOf(board.remaining(material));
            }
            // Uses the unclamped index from wageIndex, so it can lie outside the wage boost
            // limits.
            case "wage" -> String.valueOf(Math.round(wageIndex(rest) * 100));
            case "deal" -> {
                //  "days_market", "buy_market": field and stall in one key.
                int second = rest.indexOf('_');
                // With no player, as for a console request, every deal key gives 0.
                if (second <= 0 || player == null) {
                    yield "0";
                }
                String field = rest.substring(0, second);
                Catalog.Section section = catalog.section(rest.substring(second + 1));
                Deals.Deal deal = section == null ? null : deals.deal(player.getUniqueId(), section.name);
                if (deal == null) {
                    yield "0";
                }
                yield switch (field) {
                    case "buy" -> String.valueOf(Math.round(deal.buy() * 100));
                    case "sell" -> String.valueOf(Math.round(deal.sell() * 100));
                    // Days left are passed on exactly as daysLeft returns them, while the deal
                    // list command shows a dash for negative values.
                    case "days" -> String.valueOf(deal.daysLeft(System.currentTimeMillis()));
                    default -> "0";
                };
            }
            default -> null;
        };
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String alias, @NotNull String[] args) {
        List<String> options = new ArrayList<>();
        String name = command.getName().toLowerCase(Locale.ROOT);
        // Suggestions depend on the command and on which word is being typed; stall names for deal
        // come at the fourth word.
        if (name.equals("market") && args.length == 1) {
            for (Catalog.Section section : catalog.sections()) {
                options.add(section.name);
            }
            options.add("demand");
        } else if (name.equals("sell") && args.length == 1) {
            options.addAll(List.of("hand", "all", "gui"));
        } else if (name.equals("lichdenmarket")) {
            if (args.length == 1) {
                options.addAll(List.of("status", "reload", "export", "wages", "price", "stock", "demand", "deal", "post"));
            } else if (args.length == 2 && args[0].equalsIgnoreCase("stock")) {
                options.addAll(List.of("add", "set", "clear"));
            } else if (args.length == 2 && args[0].equalsIgnoreCase("demand")) {
                options.addAll(List.of("list", "draw", "fill"));
            } else if (args.length == 2 && args[0].equalsIgnoreCase("deal")) {
                options.addAll(List.of("set", "clear", "list"));
            } else if (args.length == 4 && args[0].equalsIgnoreCase("deal")) {
                for (Catalog.Section section : catalog.sections()) {
                    options.add(section.name);
                }
            } else if (args.length == 2 && args[0].equalsIgnoreCase("post")) {
                options.addAll(List.of("set", "remove", "list"));
            } else if (args.length == 3 && args[0].equalsIgnoreCase("post")
                    && args[1].equalsIgnoreCase("set")) {
                for (Catalog.Section section : catalog.sections()) {
                    options.add(section.name);
                }
            } else if (args[0].equalsIgnoreCase("price") && args.length == 2) {
                for (MarketItem entry : catalog.allItems()) {
                    options.add(entry.material.name());
                }
            }
        }
        // Only options starting with the last typed word survive, ignoring case: typing "st" keeps
        // status and stock.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(prefix));
        return options;
    }

    private static Material material(String name, Material fallback) {
        // Null returns the fallback without calling matchMaterial.
        if (name == null) {
            return fallback;
        }
        // Trimmed before matching. A null or unknown name gives the fallback.
        Material found = Material.matchMaterial(name.trim());
        return found == null ? fallback : found;
    }
}
