// Stand-in for the Paper server: loads a plug-in jar as the host does, and is its plug-in manager,
// services manager and scheduler. It is no game: players, worlds and menus are only what the plug-in touches.
package standin;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import com.gamingmesh.jobs.Jobs;
import me.clip.placeholderapi.PlaceholderAPI;
import me.casperge.realisticseasons.api.SeasonsAPI;

public final class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler {

    /** The host plug-ins stood in for here; a start may leave any of them out. */
    public static final List<String> HOSTS = List.of("Vault", "PlaceholderAPI", "Jobs", "RealisticSeasons");

    private record Registration(Class<?> type, EventPriority priority, boolean ignoreCancelled,
                                Listener listener, EventExecutor executor, Plugin plugin) {
    }

    private final class Task implements BukkitTask {
        final Plugin owner;
        final Runnable body;
        final long period;
        long next;
        boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.next = now + Math.max(1, delay);
            this.period = period;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final PrintStream out;
    private final File folder;
    private final List<String> hosts;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<Registration> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;
    private long now;

    /** A server in that folder, with one world and every host plug-in but those left out. */
    public StandInServer(File folder, Collection<String> leftOut, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.hosts = new ArrayList<>(HOSTS);
        hosts.removeIf(host -> leftOut.stream().anyMatch(host::equalsIgnoreCase));
        Bukkit.setServer(this);
        Jobs.reset();
        PlaceholderAPI.reset();
        SeasonsAPI.reset();
        world("world");
        if (hosts.contains("Vault")) {
            register(Economy.class, new MemoryEconomy());
        }
    }

    void print(String line) {
        out.println(line);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    // --- plug-in ---------------------------------------------------------------------------------

    /** Loads the jar as the host does: plugin.yml's main class, commands, aliases and permissions. */
    public JavaPlugin load(File jar) throws Exception {
        PluginDescriptionFile description;
        try (JarFile file = new JarFile(jar)) {
            description = new PluginDescriptionFile(file.getInputStream(file.getEntry("plugin.yml")));
        }
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        description.getCommands().forEach((name, keys) -> {
            Object aliases = keys == null ? null : keys.get("aliases");
            List<String> names = aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : aliases == null ? List.of() : List.of(String.valueOf(aliases));
            PluginCommand command = new PluginCommand(name, plugin);
            own.put(name, command);
            commands.put(name.toLowerCase(Locale.ROOT), command);
            names.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
        description.getPermissions().forEach((name, keys) ->
                permissionDefaults.put(name, keys == null ? "op" : String.valueOf(keys.getOrDefault("default", "op"))));
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), jar,
                logger(description.getName()), own);
        return plugin;
    }

    public void enable() {
        log("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException | LinkageError e) {
            log("Error occurred while enabling " + plugin.getName() + ": " + e);
            e.printStackTrace(out);
            disablePlugin(plugin);
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    print("[" + name + "] " + (record.getLevel().intValue() > 800 ? record.getLevel() + ": " : "")
                            + record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private void log(String line) {
        print("[Server] " + line);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        // Names every host plug-in not left out as enabled, though none is loaded, unlike Bukkit,
        // which answers true only for a loaded and enabled plug-in.
        return hosts.contains(name) || plugin != null && plugin.isEnabled() && plugin.getName().equals(name);
    }

    @Override
    public void disablePlugin(Plugin target) {
        if (!(target instanceof JavaPlugin java) || !java.isEnabled()) {
            return;
        }
        log("Disabling " + java.getName());
        try {
            java.onDisable();
        } catch (RuntimeException | LinkageError e) {
            log("Error occurred while disabling " + java.getName() + ": " + e);
        }
        java.setEnabled(false);
        listeners.removeIf(registration -> registration.plugin == target);
        tasks.forEach(task -> task.cancelled |= task.owner == target);
    }

    /** Ops hold every permission; others those plugin.yml gives everyone. */
    boolean permitted(boolean op, String permission) {
        String value = permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT);
        // Ops pass every check here, even for a permission whose default is false or not op,
        // whereas in Bukkit ops lack a false-default permission and lack a not-op one.
        return op || value.equals("true") || value.equals("not op");
    }

    // --- commands --------------------------------------------------------------------------------

    /** Runs a typed command line (without its slash) for the sender, as the host does. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + words[0] + "': " + plugin.getName() + " is disabled.");
            return false;
        }
        try {
            boolean done = command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
            if (!done) {
                Object usage = plugin.getDescription().getCommands().get(command.getName()).get("usage");
                sender.sendMessage(usage == null ? "/" + command.getName() : String.valueOf(usage).replace("<command>", words[0]));
            }
            return done;
        } catch (RuntimeException | LinkageError e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace(out);
            return false;
        }
    }

    /** The completions for a partly typed command line; a trailing space starts a new, empty word. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" +", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // With no tab completer this gives an empty list, whereas Bukkit's command falls back to
        // completing online player names.
        if (command == null || command.getTabCompleter() == null || !plugin.isEnabled()) {
            return List.of();
        }
        List<String> options = command.getTabCompleter().onTabComplete(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
        return options == null ? List.of() : options;
    }

    // --- players and worlds ----------------------------------------------------------------------

    public StandInWorld world(String name) {
        return worlds.computeIfAbsent(name, key -> new StandInWorld(key, this));
    }

    /** A player comes online in that world; one seen before keeps their bag. */
    public StandInPlayer join(String name, boolean op, String world) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(this, name));
        player.online = true;
        player.op = op;
        player.world = world(world);
        player.playedBefore = true;
        return player;
    }

    /** The online player of that name, or null. */
    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.online ? player : null;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    /** A known player, or one with that name who has never played. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer known = players.get(name.toLowerCase(Locale.ROOT));
        return known != null ? known : new StandInPlayer(this, name);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Takes any size, while Bukkit's createInventory rejects a chest size that is not a
        // multiple of nine.
        return new StandInInventory(owner, size, title);
    }

    // --- events ----------------------------------------------------------------------------------

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods, inherited ones included, are scanned, so a private @EventHandler is
        // never registered here, though Bukkit also finds declared non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            // A handler method with the wrong parameter count is skipped silently, where Bukkit
            // logs an error about the invalid handler.
            if (handler == null || method.getParameterCount() != 1) {
                continue;
            }
            method.setAccessible(true);
            registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(),
                    (target, event) -> {
                        try {
                            method.invoke(target, event);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        } catch (InvocationTargetException e) {
                            throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
                        }
                    }, owner, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin owner, boolean ignoreCancelled) {
        listeners.add(new Registration(event, priority, ignoreCancelled, listener, executor, owner));
    }

    @Override
    public void callEvent(Event event) {
        List<Registration> order = new ArrayList<>(listeners);
        order.sort(Comparator.comparing(Registration::priority));
        for (Registration registration : order) {
            if (!registration.type.isInstance(event)
                    || registration.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                registration.executor.execute(registration.listener, event);
            } catch (RuntimeException | LinkageError e) {
                log("Could not pass event " + event.getEventName() + " to " + registration.plugin.getName() + ": " + e);
                e.printStackTrace(out);
            }
        }
    }

    // --- services --------------------------------------------------------------------------------

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public <T> void register(Class<T> service, T provider) {
        // One provider per service class, so a later registration replaces the earlier one; Bukkit
        // keeps every provider and serves them by priority.
        services.put(service, provider);
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<>(service.cast(provider));
    }

    // --- scheduler -------------------------------------------------------------------------------

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        return runTaskTimer(owner, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        Task scheduled = new Task(owner, task, delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Lets that many ticks pass, running each task as it falls due. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            now++;
            worlds.values().forEach(StandInWorld::tick);
            for (Task task : new ArrayList<>(tasks)) {
                if (task.cancelled || task.next != now) {
                    continue;
                }
                // A period of zero or less runs the task once here, while Paper's scheduler treats
                // a period of zero as every tick.
                if (task.period > 0) {
                    task.next += task.period;
                } else {
                    task.cancelled = true;
                }
                try {
                    task.body.run();
                } catch (RuntimeException | LinkageError e) {
                    log("Task of " + task.owner.getName() + " generated an exception: " + e);
                    e.printStackTrace(out);
                }
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    /** Disables the plug-in, as the host does when it stops. */
    public void stop() {
        disablePlugin(plugin);
        log("Stopped.");
    }
}
