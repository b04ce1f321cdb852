/*
 * Stand-in for the Paper server and the GalveDor-Core plugin that loads addons. It registers the
 * GalveDor-Core and floodgate plugins, creates RewardsAddon, hands it this server as its context
 * (data folder run/ unless another is given) and calls onEnable. After that every console line is
 * an action of a player or of the console, until "stop" or the end of input (see the README).
 * Everything a player receives is printed behind the player's name, colour codes stripped.
 */
package de.galvedor.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import de.galvedor.api.AddonContext;
import de.galvedor.api.AwdAddon;
import de.galvedor.api.Table;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.floodgate.api.FloodgateApi;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, AddonContext {
    private static final String ADDON = "de.galvedor.rewards.RewardsAddon";

    private final PrintStream out;
    private final File dataFolder;
    private final ConfigurationSection config;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<String, Registered> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Runnable> syncTasks = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    /** Bedrock-Spieler (UUID -> Name) und das letzte Formular, das jeder bekommen hat. */
    private final Map<UUID, String> bedrock = new HashMap<>();
    private final Map<UUID, SimpleForm> forms = new HashMap<>();
    private long tick;
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { out.println("[Konsole] " + ChatColor.stripColor(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    private record Registered(Command command, String permission, CommandExecutor executor) {}

    private static final class Task {
        final long period;
        final Runnable run;
        long due;

        Task(long due, long period, Runnable run) {
            this.due = due;
            this.period = period;
            this.run = run;
        }
    }

    public StandInServer(File dataFolder, PrintStream out) throws Exception {
        this.out = out;
        this.dataFolder = dataFolder;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { out.println("[" + r.getLevel() + "] " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        Bukkit.setServer(this);
        plugins.put("GalveDor-Core", () -> "GalveDor-Core");
        plugins.put("floodgate", () -> "floodgate");
        FloodgateApi.setInstance(new FloodgateApi() {
            @Override public boolean isFloodgatePlayer(UUID id) { return bedrock.containsKey(id); }
            @Override public boolean sendForm(UUID id, SimpleForm form) {
                if (!bedrock.containsKey(id)) return false;
                forms.put(id, form);
                out.println("[" + bedrock.get(id) + "] Formular \"" + form.title() + "\": " + form.content());
                for (int i = 0; i < form.buttons().size(); i++) out.println("  " + i + ": " + form.buttons().get(i));
                return true;
            }
        });
        AwdAddon addon = (AwdAddon) Class.forName(ADDON).getDeclaredConstructor().newInstance();
        File file = new File(dataFolder, "config.yml");
        dataFolder.mkdirs();
        if (!file.exists()) {
            try (InputStream bundled = addon.getClass().getResourceAsStream("/config.yml")) {
                Files.copy(bundled, file.toPath());
            }
        }
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            config = new ConfigurationSection("", new Yaml().<Map<?, ?>>load(reader));
        }
        addon.init(this);
        addon.onEnable();
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"), out);
        out.println("Bereit: join <name> [bedrock], leave, <name> /<befehl>, /<befehl>, view, click, drag, form,"
                + " inv, meta, tick <n>, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (System.console() == null) out.println("> " + line);
            server.console(line);
        }
    }

    /** Eine Konsolenzeile; danach laufen die mit runSync uebergebenen Aufgaben. */
    public void console(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1], w.length > 2 && w[2].equalsIgnoreCase("bedrock"));
                case "leave" -> leave(online(w[1]));
                case "view" -> view(online(w[1]));
                case "click" -> click(online(w[1]), Integer.parseInt(w[2]));
                case "drag" -> drag(online(w[1]));
                case "form" -> form(online(w[1]), Integer.parseInt(w[2]));
                case "inv" -> show(online(w[1]), "Inventar", online(w[1]).inventory);
                case "meta" -> meta(online(w[1]));
                case "tick" -> tick(Long.parseLong(w[1]));
                default -> {
                    if (w[0].startsWith("/")) dispatchCommand(console, line.trim().substring(1));
                    else if (w.length > 1 && w[1].startsWith("/")) {
                        dispatchCommand(online(w[0]), line.trim().substring(w[0].length()).trim().substring(1));
                    } else out.println("Unbekannte Zeile: " + line);
                }
            }
            while (!syncTasks.isEmpty()) syncTasks.remove(0).run();
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            out.println("Zeile nicht ausgefuehrt: " + e.getMessage());
        }
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !player.online) throw new IllegalArgumentException(name + " ist nicht online.");
        return player;
    }

    private void join(String name, boolean bedrockPlayer) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(name));
        player.online = true;
        if (bedrockPlayer) bedrock.put(player.uuid, player.name);
        out.println(player.name + " ist beigetreten" + (bedrockPlayer ? " (Bedrock)." : "."));
        fire(new PlayerJoinEvent(player));
    }

    /**
     * Leaving fires no PlayerQuitEvent, unlike a player quitting on Paper, so listeners only see
     * it through isOnline.
     */
    private void leave(StandInPlayer player) {
        player.online = false;
        player.open = null;
        bedrock.remove(player.uuid);
        forms.remove(player.uuid);
        out.println(player.name + " hat den Server verlassen.");
    }

    private static Inventory menu(StandInPlayer player) {
        if (player.open == null) throw new IllegalArgumentException(player.name + " hat kein Menue offen.");
        return player.open;
    }

    private void view(StandInPlayer player) {
        show(player, "Menue \"" + plain(menu(player).title()) + "\"", player.open);
    }

    private void show(StandInPlayer player, String what, Inventory inventory) {
        out.println("[" + player.name + "] " + what + ":");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            StringBuilder text = new StringBuilder("  " + slot + ": " + item.getAmount() + "x " + item.getType());
            if (meta.hasDisplayName()) text.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
            if (!meta.getEnchants().isEmpty()) text.append(' ').append(meta.getEnchants());
            for (String lore : meta.getLore()) text.append(" | ").append(ChatColor.stripColor(lore));
            out.println(text);
        }
    }

    private void meta(StandInPlayer player) {
        out.println("[" + player.name + "] Metadaten:" + (player.metadata.isEmpty() ? " keine" : ""));
        player.metadata.forEach((key, value) -> out.println("  " + key + " = " + value.value()
                + " (" + value.owningPlugin().getName() + ")"));
    }

    private void click(StandInPlayer player, int slot) {
        Inventory top = menu(player);
        report(player, "Klick auf Slot " + slot, fire(new InventoryClickEvent(() -> top, player,
                slot < top.getSize() ? top : player.inventory, slot)));
    }

    private void drag(StandInPlayer player) {
        Inventory top = menu(player);
        report(player, "Ziehen", fire(new InventoryDragEvent(() -> top, player)));
    }

    private void report(StandInPlayer player, String action, InventoryInteractEvent event) {
        out.println(player.name + ": " + action + (event.isCancelled() ? " abgebrochen." : " erlaubt."));
    }

    private void form(StandInPlayer player, int button) {
        SimpleForm form = forms.get(player.uuid);
        if (form == null || button < 0 || button >= form.buttons().size()) {
            throw new IllegalArgumentException(player.name + " hat kein Formular mit Knopf " + button + " offen.");
        }
        forms.remove(player.uuid);
        out.println(player.name + " drueckt \"" + form.buttons().get(button) + "\".");
        form.validResultHandler().accept(() -> button);
    }

    /**
     * Ticks advance only when a tick line asks for them, one at a time, with the due tasks run
     * inside this loop; a running Paper server advances about twenty ticks a second by itself.
     */
    private void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.due != tick) continue;
                if (task.period > 0) task.due += task.period;
                else tasks.remove(task);
                task.run.run();
            }
        }
    }

    /** Ruft jede @EventHandler-Methode auf, deren Parameter zum Ereignis passt. */
    private <E> E fire(E event) {
        // Handlers run in listener registration order. Bukkit sorts them by EventPriority and
        // skips handlers marked ignoreCancelled once an event is cancelled.
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        // A throwing handler ends the whole line here, and the exception leaves
                        // console, which catches only IllegalArgumentException and
                        // IndexOutOfBoundsException. Bukkit instead logs the exception and goes on
                        // to the remaining handlers.
                        throw new IllegalStateException(e.getCause());
                    }
                }
            }
        }
        return event;
    }

    private static String plain(Component component) {
        return ChatColor.stripColor(LegacyComponentSerializer.legacySection().serialize(component));
    }

    // ===== Server =====

    @Override
    public PluginManager getPluginManager() {
        return plugins::get;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        UUID uuid = offlineUuid(name);
        return () -> uuid;
    }

    /** Wie ein Server im Offline-Modus: dieselbe UUID fuer denselben Namen, auch nach einem Neustart. */
    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] w = commandLine.trim().split("\\s+");
        Registered registered = commands.get(w[0].toLowerCase(Locale.ROOT));
        if (registered != null) {
            if (!sender.hasPermission(registered.permission())) sender.sendMessage("Dazu fehlt dir die Berechtigung.");
            else registered.executor().onCommand(sender, registered.command(), w[0], Arrays.copyOfRange(w, 1, w.length));
            return true;
        }
        if (sender != console) {
            sender.sendMessage("Unbekannter Befehl: /" + w[0]);
            return false;
        }
        // A console command that no plugin registered, other than give, is only printed and counts
        // as done; Bukkit returns false for a command it does not know.
        if (!w[0].equals("give") || w.length < 3) {
            out.println("[Konsole] ausgefuehrt: " + commandLine);
            return true;
        }
        // Vanilla: give <Spieler> <Material> [Anzahl]; was nicht passt, faellt zu Boden.
        Material material = Material.matchMaterial(w[2]);
        if (material == null || !material.isItem()) throw new IllegalArgumentException("Unbekanntes Item: " + w[2]);
        int amount = w.length > 3 ? Integer.parseInt(w[3]) : 1;
        Map<Integer, ItemStack> left = online(w[1]).inventory.addItem(new ItemStack(material, amount));
        console.sendMessage(amount + "x " + material + " an " + w[1] + " gegeben"
                + (left.isEmpty() ? "." : ", " + left.get(0).getAmount() + " davon fallen zu Boden."));
        return true;
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    // ===== AddonContext (GalveDor-Core) =====

    @Override
    public ConfigurationSection config() {
        return config;
    }

    @Override
    public Table table(String name) {
        return new Table(new File(dataFolder, name + ".json").toPath());
    }

    @Override
    public void registerPermission(String name, boolean everyone) {
        permissions.put(name, everyone);
    }

    @Override
    public void registerCommand(String name, String permission, CommandExecutor executor, String... aliases) {
        Registered registered = new Registered(new Command(name), permission, executor);
        commands.put(name, registered);
        for (String alias : aliases) commands.put(alias, registered);
    }

    @Override
    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void runTimer(long delayTicks, long periodTicks, Runnable task) {
        tasks.add(new Task(tick + delayTicks, periodTicks, task));
    }

    @Override
    public void runLater(long delayTicks, Runnable task) {
        runTimer(delayTicks, 0, task);
    }

    @Override
    public void runSync(Runnable task) {
        syncTasks.add(task);
    }

    @Override
    public Logger logger() {
        return logger;
    }

    @Override
    public File dataFolder() {
        return dataFolder;
    }

    @Override
    public boolean pluginPresent(String name) {
        return plugins.containsKey(name);
    }

    /** Ein Spieler auf dem Stand-in-Server: keine Operatoren, Rechte nur ueber registerPermission. */
    private final class StandInPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private final Inventory inventory = new Inventory(null, 36, Component.empty());
        private final Map<String, FixedMetadataValue> metadata = new TreeMap<>();
        private boolean online;
        private Inventory open;

        StandInPlayer(String name) {
            this.name = name;
            this.uuid = offlineUuid(name);
        }

        @Override public UUID getUniqueId() { return uuid; }
        @Override public String getName() { return name; }
        @Override public boolean isOnline() { return online; }
        @Override public boolean hasPermission(String permission) { return permissions.getOrDefault(permission, false); }
        @Override public Inventory getInventory() { return inventory; }

        @Override
        public void openInventory(Inventory inventory) {
            // Opening a menu fires no InventoryOpenEvent and replaces any open one without an
            // InventoryCloseEvent; Bukkit fires both.
            open = inventory;
            out.println("[" + name + "] Menue \"" + plain(inventory.title()) + "\" geoeffnet.");
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + ChatColor.stripColor(message));
        }

        @Override
        public void sendMessage(Component message) {
            ClickEvent click = message.clickEvent();
            out.println("[" + name + "] " + plain(message) + (click == null ? "" : "  [Klick: " + click.value() + "]"));
        }

        @Override
        public void setMetadata(String key, FixedMetadataValue value) {
            // Only one value is kept per key, so a later setMetadata from any plugin replaces it;
            // Bukkit keeps one value per key for each plugin.
            metadata.put(key, value);
        }

        @Override
        public void removeMetadata(String key, Plugin owningPlugin) {
            metadata.computeIfPresent(key, (k, value) -> value.owningPlugin() == owningPlugin ? null : value);
        }
    }
}
