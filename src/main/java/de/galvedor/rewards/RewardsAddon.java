/*
 * Runs one reward system: daily, weekly and monthly check-ins with cooldowns, and an Advent
 * calendar whose Christmas door pays out by how many doors were claimed. onEnable loads the
 * claims, advent and prefs tables into concurrent in-memory maps once. After that, every read goes
 * to those maps and every change is written straight through to the matching table. Commands, the
 * chest menu, the Bedrock form and the join reminder all funnel into claimCooldown and
 * adventCommand. Both call give and record the claim only after give reports success, so a failed
 * grant never spends a cooldown or a door. A repeating timer publishes what is ready as player
 * metadata, and the admin command inspects, resets or wipes the stored state.
 */
package de.galvedor.rewards;

import com.google.gson.Gson;

import de.galvedor.api.AddonContext;
import de.galvedor.api.AwdAddon;
import de.galvedor.api.Row;
import de.galvedor.api.Table;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * AWD-Belohnungen in einem Addon: taegliches, woechentliches und monatliches
 * Check-in sowie der Adventskalender mit Weihnachtsbaum-Stufen.
 */
public final class RewardsAddon extends AwdAddon implements Listener {

    /**
     * The order matters. Check-in, readyTypes, the menu and the form all walk the types in this
     * order. Each claims row stores one long column per entry, named exactly like it.
     */
    private static final String[] TYPES = {"daily", "weekly", "monthly"};
    /**
     * Matches "&#RRGGBB" colour codes and captures the six hex digits; color() rewrites each match
     * into the legacy "&x&R&R&G&G&B&B" form.
     */
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");

    /**
     * One grant. give clones the items into the inventory and runs the commands as console with
     * %player% replaced. A null message makes give fall back to "&a<name>: &f%items%".
     */
    private record Reward(String name, List<ItemStack> items, List<String> commands, String message) {}

    /**
     * Maps player to type to the epoch millis of the last successful claim. A missing type counts
     * as 0, which remainingSeconds reads as never claimed. Inner maps are always created as
     * ConcurrentHashMap.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new ConcurrentHashMap<>();
    /**
     * Keyed by adventKey ("uuid:year"). Each value holds claimed door ids, which are stored
     * comma-joined in the advent table's "doors" column, so ids must not contain commas.
     */
    private final Map<String, Set<String>> advent = new ConcurrentHashMap<>();
    /**
     * Writes go through put and delete as changes happen; all() is only read once, in onEnable.
     */
    private Table claimsTable, adventTable, prefsTable;
    /**
     * Maps player to a key under checkin.daily.food.choices. A key that was later removed from the
     * config is tolerated, because foodOf checks that it still exists.
     */
    private final Map<UUID, String> food = new ConcurrentHashMap<>();
    /**
     * Decides what "today" is for the Advent logic and is handed to RewardPeriods for calendar
     * resets.
     */
    private ZoneId zone;
    /**
     * msg prepends this to every player message before colour codes are translated.
     */
    private String prefix;
    private static final String READY_META = "awd.rewards.ready";

    /**
     * All stored state is loaded before any command or listener is registered, so no command can
     * run against half-filled maps. A failed or timed-out load (15 seconds per table) aborts
     * enabling.
     */
    @Override
    public void onEnable() {
        AddonContext ctx = ctx();
        // ZoneId.of throws on an unknown zone id, so a bad "timezone" value stops onEnable before
        // any table is touched.
        zone = ZoneId.of(ctx.config().getString("timezone", "Europe/Berlin"));
        prefix = ctx.config().getString("prefix", "&6Belohnung &7» ");
        claimsTable = ctx.table("claims");
        adventTable = ctx.table("advent");
        prefsTable = ctx.table("prefs");
        // Alle Tabellen einmal beim Start in den Speicher laden.
        try {
            // Rows whose key is not a UUID, or whose food value is blank, are skipped.
            for (Row row : prefsTable.all().get(15, TimeUnit.SECONDS)) {
                UUID u = parseUuid(row.key());
                String f = row.getString("food", "");
                if (u != null && !f.isBlank()) food.put(u, f);
            }
            // Only positive timestamps are kept, so a column holding 0 means never claimed. A
            // player whose columns are all 0 still gets an empty inner map, which counts in the
            // startup log.
            for (Row row : claimsTable.all().get(15, TimeUnit.SECONDS)) {
                UUID u = parseUuid(row.key());
                if (u == null) continue;
                Map<String, Long> m = new ConcurrentHashMap<>();
                for (String type : TYPES) {
                    long last = row.getLong(type, 0);
                    if (last > 0) m.put(type, last);
                }
                cooldowns.put(u, m);
            }
            for (Row row : adventTable.all().get(15, TimeUnit.SECONDS)) {
                String doors = row.getString("doors", "");
                Set<String> set = ConcurrentHashMap.newKeySet();
                // The isBlank guard matters: "".split(",") returns one empty string, which would
                // otherwise be stored as a claimed door id.
                if (!doors.isBlank()) set.addAll(Arrays.asList(doors.split(",")));
                // Advent keys are stored back exactly as written ("uuid:year") and are never
                // parsed.
                advent.put(row.key(), set);
            }
        } catch (Exception e) {
            // Wraps timeouts, interruptions and read errors alike, so the addon does not start
            // with partial data.
            throw new IllegalStateException("Daten konnten nicht geladen werden: " + e.getMessage(), e);
        }

        ctx.registerPermission("awd.rewards.use", true);
        ctx.registerPermission("awd.rewards.admin", false);

        // One executor serves every command. onCommand switches on command.getName(), so aliases
        // such as "login" or "geschenke" reach the same branch as their main name.
        CommandExecutor cmd = this::onCommand;
        ctx.registerCommand("daily", "awd.rewards.use", cmd, "login");
        ctx.registerCommand("weekly", "awd.rewards.use", cmd);
        ctx.registerCommand("monthly", "awd.rewards.use", cmd);
        ctx.registerCommand("check-in", "awd.rewards.use", cmd,
                "checkin", "belohnungen", "reward", "rewards");
        ctx.registerCommand("advent", "awd.rewards.use", cmd);
        ctx.registerCommand("rw", "awd.rewards.use", cmd, "geschenke");
        ctx.registerCommand("rewardsadmin", "awd.rewards.admin", cmd);
        ctx.registerListener(this);

        // Ready markers are refreshed on this repeating timer rather than on every claim, so the
        // metadata can lag a claim until the next run.
        ctx.runTimer(40L, 100L, this::updateReadyMarks);

        // A cutoff that is set but cannot be parsed only logs a warning. lateUntil re-reads the
        // config on every call, so later checks also see null and fall back to the plain
        // late-claiming flag.
        if (!ctx.config().getString("advent.late-claiming-until", "").isBlank()
                && lateUntil() == null) {
            ctx.logger().warning("advent.late-claiming-until ist kein Datum (JJJJ-MM-TT), es gilt late-claiming.");
        } else if (lateUntil() != null) {
            ctx.logger().info("Advent: verpasste Tuerchen sind bis " + lateUntil() + " nachholbar.");
        }
        ctx.logger().info("Belohnungen: " + cooldowns.size()
                + " Spieler mit Cooldown-Daten. Hinweis: alte AxRewards/AxCalendar-Staende werden nicht uebernommen.");
    }

    // ===== Befehle =====

    private boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // rewardsadmin is handled before the player check so the console can use it; every other
        // command requires a Player.
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("rewardsadmin")) return admin(sender, args);
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Dieser Befehl ist nur fuer Spieler im Spiel.");
            return true;
        }
        switch (name) {
            case "daily" -> {
                // "/daily wahl" and "/daily essen" open the food choice instead of claiming. Any
                // other argument is ignored and the daily reward is claimed.
                if (args.length > 0 && (args[0].equalsIgnoreCase("wahl") || args[0].equalsIgnoreCase("essen"))) {
                    chooseFood(player, args);
                } else claimCooldown(player, "daily", true);
            }
            case "weekly" -> claimCooldown(player, "weekly", true);
            case "monthly" -> claimCooldown(player, "monthly", true);
            // Every type is tried with notify on, so the player gets one line for each type still
            // on cooldown. A full inventory for one type does not stop the attempt for the next.
            case "check-in" -> { for (String t : TYPES) claimCooldown(player, t, true); }
            case "advent" -> adventCommand(player, args);
            case "rw" -> menuCommand(player);
            // Returning false lets Bukkit print the usage. This is reachable only for a registered
            // name missing from the switch.
            default -> { return false; }
        }
        return true;
    }

    /**
     * Returns 0 once the type can be claimed. In "cooldown" mode it counts from the last claim and
     * rounds partial seconds up. For example, last = 1,000,000 and a cooldown of 86400 give ready
     * = 87,400,000; at now = 87,399,500, (500 + 999) / 1000 = 1, and at or after ready the result
     * is 0. Any other mode defers to RewardPeriods with the configured zone.
     */
    private long remainingSeconds(UUID uuid, String type) {
        // A type never claimed gives last = 0, which in cooldown mode puts ready far in the past
        // and makes the type immediately ready.
        long last = cooldowns.getOrDefault(uuid, Map.of()).getOrDefault(type, 0L);
        if (ctx().config().getString("reset-mode", "calendar").equalsIgnoreCase("cooldown")) {
            long ready = last + ctx().config().getLong("checkin." + type + ".cooldown", 86400L) * 1000L;
            return Math.max(0, (ready - System.currentTimeMillis() + 999) / 1000);
        }
        return RewardPeriods.remaining(type, last, System.currentTimeMillis(), zone);
    }

    // ===== Essenswahl im Check-in =====

    private ConfigurationSection foodChoices() {
        // Returns null when no choices are configured. foodItem and withFood dereference it only
        // after foodOf has returned a non-null choice, which implies the section exists.
        return ctx().config().getConfigurationSection("checkin.daily.food.choices");
    }

    /** Was der Spieler gerade abrufen wuerde, null wenn es gar nichts zu waehlen gibt. */
    private String foodOf(UUID uuid) {
        // The fallback order is: the saved choice if it still exists, then
        // checkin.daily.food.default if it names a choice, then the first key. For example, with
        // choices bread and steak, a saved "cake" and an empty default, the result is bread.
        ConfigurationSection choices = foodChoices();
        if (choices == null || choices.getKeys(false).isEmpty()) return null;
        String chosen = food.get(uuid);
        if (chosen != null && choices.isConfigurationSection(chosen)) return chosen;
        String fallback = ctx().config().getString("checkin.daily.food.default", "");
        return choices.isConfigurationSection(fallback) ? fallback : choices.getKeys(false).iterator().next();
    }

    /**
     * Returns null and logs when the choice has no valid holdable material, and callers then keep
     * the reward unchanged. An amount below 1 becomes 1.
     */
    private ItemStack foodItem(String choice) {
        ConfigurationSection c = foodChoices().getConfigurationSection(choice);
        Material food = c == null ? null : Material.matchMaterial(c.getString("material", ""));
        // Nur Dinge, die man in der Hand halten kann.
        if (food == null || !food.isItem()) {
            ctx().logger().warning("Unbekanntes Essen in checkin.daily.food.choices." + choice);
            return null;
        }
        return new ItemStack(food, Math.max(1, c.getInt("amount", 1)));
    }

    /** Ersetzt das Essen in der taeglichen Belohnung gegen die gewaehlte Sorte. */
    private Reward withFood(Reward reward, UUID uuid) {
        // If there is nothing to choose, or the choice is invalid, the reward comes back as it
        // was.
        String choice = foodOf(uuid);
        ItemStack item = choice == null ? null : foodItem(choice);
        if (item == null) return reward;
        Set<Material> foods = new HashSet<>();
        // Every choice's material is collected, not only the chosen one, so any configured food is
        // stripped. For example, items [BREAD x8, DIAMOND x1] with steak chosen become [steak
        // stack, DIAMOND x1].
        for (String key : foodChoices().getKeys(false)) {
            Material mat = Material.matchMaterial(foodChoices().getString(key + ".material", ""));
            if (mat != null) foods.add(mat);
        }
        // Works on a copy, so the parsed reward's own list is left untouched.
        List<ItemStack> items = new ArrayList<>(reward.items());
        items.removeIf(i -> foods.contains(i.getType()));
        // The chosen food is inserted at index 0, so it is listed first in the grant message and
        // the menu lore.
        items.add(0, item);
        return new Reward(reward.name(), items, reward.commands(), reward.message());
    }

    private void chooseFood(Player player, String[] args) {
        ConfigurationSection choices = foodChoices();
        if (choices == null || choices.getKeys(false).isEmpty()) {
            msg(player, "&7Hier gibt es nichts zu wählen.");
            return;
        }
        if (args.length > 1) {
            // The argument is matched case-insensitively, but the key is stored with the config's
            // spelling, so foodOf's exact isConfigurationSection lookup still finds it.
            String picked = choices.getKeys(false).stream()
                    .filter(k -> k.equalsIgnoreCase(args[1]))
                    .findFirst().orElse(null);
            if (picked == null) {
                msg(player, "&cUnbekannte Wahl. &7Möglich: &f" + String.join(", ", choices.getKeys(false)));
                return;
            }
            food.put(player.getUniqueId(), picked);
            // Memory and table are updated together; onEnable restores the choice from the "food"
            // column on the next start.
            prefsTable.put(Row.of(player.getUniqueId().toString()).with("food", picked));
            msg(player, "&aGespeichert: &f" + picked + "&7. Ab jetzt gibt es das bei &f/daily&7.");
            return;
        }
        msg(player, "&7Dein Essen bei &f/daily&7: &f" + foodOf(player.getUniqueId()) + "&7. Zum Ändern anklicken:");
        // Each line is clickable and runs "/daily wahl <key>", which comes back through onCommand
        // into the branch above.
        for (String key : choices.getKeys(false)) {
            String line = color("  &a[" + key + "] &7" + choices.getInt(key + ".amount", 1) + "x");
            player.sendMessage(LegacyComponentSerializer
                    .legacySection().deserialize(line)
                    .clickEvent(ClickEvent.runCommand("/daily wahl " + key)));
        }
    }

    /**
     * The steps run in order: build the reward, check the cooldown, give, then stamp and save.
     * Because the stamp follows a successful give, a full inventory leaves the cooldown unspent.
     * Returns whether anything was granted. A type with no config section returns false without
     * any message.
     */
    private boolean claimCooldown(Player player, String type, boolean notify) {
        ConfigurationSection section = ctx().config().getConfigurationSection("checkin." + type);
        if (section == null) return false;
        Reward reward = parseReward(section, section.getString("name", type));
        // The food swap happens before the cooldown check, so both the refusal text and the grant
        // use the same reward name and contents.
        if (type.equals("daily")) reward = withFood(reward, player.getUniqueId());
        long remaining = remainingSeconds(player.getUniqueId(), type);
        if (remaining > 0) {
            if (notify) msg(player, "&7" + reward.name() + ": wieder möglich in &f"
                    + AdventCalendar.duration(remaining) + "&7.");
            return false;
        }
        if (!give(player, reward)) return false;
        // The claim time stamped here is what cooldown mode counts from; calendar mode hands it to
        // RewardPeriods.
        cooldowns.computeIfAbsent(player.getUniqueId(), key -> new ConcurrentHashMap<>())
                .put(type, System.currentTimeMillis());
        saveCooldowns(player.getUniqueId());
        return true;
    }

    /**
     * Rewrites the player's whole row with one column per type present in memory. A type removed
     * by an admin reset is simply left out of the row.
     */
    private void saveCooldowns(UUID uuid) {
        Row row = Row.of(uuid.toString());
        for (Map.Entry<String, Long> e : cooldowns.getOrDefault(uuid, Map.of()).entrySet()) {
            row = row.with(e.getKey(), e.getValue());
        }
        claimsTable.put(row);
    }

    // ===== Adventskalender =====

    private void adventCommand(Player player, String[] args) {
        if (!ctx().config().getBoolean("advent.enabled", true)) {
            msg(player, "&7Der Adventskalender ist ausgeschaltet.");
            return;
        }
        // "today" uses the configured zone, so the Advent day changes at that zone's midnight, not
        // the server's.
        LocalDate today = LocalDate.now(zone);
        if (!AdventCalendar.active(today)) {
            int year = today.getYear();
            // Outside the active period, this picks the next first Advent. If today is before this
            // year's, that date is used; otherwise next year's is.
            LocalDate nextOpening = today.isBefore(AdventCalendar.firstAdvent(year))
                    ? AdventCalendar.firstAdvent(year) : AdventCalendar.firstAdvent(year + 1);
            msg(player, "&7Der Adventskalender öffnet am 1. Advent: &f" + fmt(nextOpening) + "&7.");
            return;
        }
        int year = today.getYear();
        // This is the same set instance held in the advent map, so the add after a successful give
        // updates memory directly.
        Set<String> claimed = adventSet(player.getUniqueId(), year);
        boolean late = lateAllowed(today);
        List<AdventCalendar.Door> doors = AdventCalendar.doors(year);

        // Status labels each door in list order. It shows "abgeholt" if claimed, "ab <date>" if
        // the door lies ahead, "abholbereit" if it is today's or late claiming is on, and
        // "verpasst" otherwise.
        if (args.length > 0 && args[0].equalsIgnoreCase("status")) {
            msg(player, "&6Adventskalender " + year + ":");
            LocalDate until = lateUntil();
            // The cutoff hint appears only when the cutoff falls in the current year and has not
            // passed yet.
            if (until != null && until.getYear() == year && !today.isAfter(until)) {
                msg(player, "&eVerpasste Türchen kannst du bis zum &f" + fmt(until) + " &enachholen.");
            }
            for (AdventCalendar.Door door : doors) {
                String state = claimed.contains(door.id()) ? "&aabgeholt"
                        : door.date().isAfter(today) ? "&7ab " + fmt(door.date())
                        : (door.date().equals(today) || late ? "&eabholbereit" : "&cverpasst");
                player.sendMessage(color("  &f" + doorName(door.id()) + " &8(" + fmt(door.date()) + ") " + state));
            }
            return;
        }

        AdventCalendar.Door target = null;
        if (args.length > 0) {
            // Arguments are joined with "-" and lowercased. A door matches by its id, by its
            // configured name with spaces turned into dashes, or by its id minus an "advent-"
            // prefix. The loop does not break, so the last matching door wins.
            String wanted = String.join("-", args).toLowerCase(Locale.ROOT);
            for (AdventCalendar.Door door : doors) {
                if (door.id().equals(wanted)
                        || doorName(door.id()).toLowerCase(Locale.ROOT).replace(' ', '-').equals(wanted)
                        || door.id().equals("advent-" + wanted)) {
                    target = door;
                }
            }
            if (target == null) {
                msg(player, "&cUnbekanntes Türchen. &7Mit &f/advent status &7siehst du alle.");
                return;
            }
        } else {
            // Without an argument, this takes the first door in list order that is unclaimed, not
            // in the future, and either today's or allowed by late claiming. With late claiming
            // on, missed doors are therefore caught up one per call, earliest first.
            for (AdventCalendar.Door door : doors) {
                if (!claimed.contains(door.id()) && !door.date().isAfter(today)
                        && (door.date().equals(today) || late)) {
                    target = door;
                    break;
                }
            }
            if (target == null) {
                // When no door lies ahead, the reply says that all doors were claimed.
                AdventCalendar.Door next = doors.stream().filter(d -> d.date().isAfter(today)).findFirst().orElse(null);
                msg(player, next == null
                        ? "&7Du hast alle Türchen abgeholt. Frohe Weihnachten!"
                        : "&7Heute gibt es nichts abzuholen. Nächstes Türchen: &f"
                                + doorName(next.id()) + " &7am &f" + fmt(next.date()) + "&7.");
                return;
            }
        }
        // These three checks also guard a door named explicitly, so an argument cannot open a
        // future, claimed or missed door.
        if (claimed.contains(target.id())) {
            msg(player, "&7" + doorName(target.id()) + " hast du schon abgeholt.");
            return;
        }
        if (target.date().isAfter(today)) {
            msg(player, "&7" + doorName(target.id()) + " öffnet erst am &f" + fmt(target.date()) + "&7.");
            return;
        }
        if (!target.date().equals(today) && !late) {
            msg(player, "&cDieses Türchen ist verpasst.");
            return;
        }
        // adventReward sees the claimed set before this door is added. The level message for
        // Christmas below is computed after the add.
        if (!give(player, adventReward(target.id(), claimed))) return;
        // A door is recorded only after give succeeds, so a full inventory leaves it claimable.
        claimed.add(target.id());
        // The whole set is rewritten as a comma list under this year's key, matching how onEnable
        // splits it.
        adventTable.put(Row.of(adventKey(player.getUniqueId(), year))
                .with("doors", String.join(",", claimed)));
        if (target.id().equals(AdventCalendar.WEIHNACHTEN)) {
            int level = AdventCalendar.level(claimed);
            if (level < 5) msg(player, "&7Du hattest " + level + " von 5 Türchen, daher ein kleineres Geschenk."
                    + " Nächstes Jahr mit allen!");
        }
    }

    private LocalDate lateUntil() {
        // YAML loaders can return an unquoted date as java.util.Date. It is read at UTC so the
        // calendar day stays as written; any other value is parsed as text, and a missing key
        // gives null.
        Object raw = ctx().config().get("advent.late-claiming-until");
        if (raw instanceof Date date) {
            return date.toInstant().atZone(ZoneOffset.UTC).toLocalDate();
        }
        return raw == null ? null : AdventCalendar.parseDate(raw.toString());
    }

    private boolean lateAllowed(LocalDate today) {
        // The flag, cutoff and today are passed through; the decision itself is made by
        // AdventCalendar.lateAllowed.
        return AdventCalendar.lateAllowed(
                ctx().config().getBoolean("advent.late-claiming", true),
                lateUntil(), today);
    }

    private Reward adventReward(String id, Set<String> claimed) {
        ConfigurationSection advent = ctx().config().getConfigurationSection("advent");
        // A regular door reads advent.doors.<id>. A missing section yields an empty grant carrying
        // only the name, which give still accepts, because fits passes an empty list.
        if (!id.equals(AdventCalendar.WEIHNACHTEN)) {
            ConfigurationSection door = advent == null ? null : advent.getConfigurationSection("doors." + id);
            return door == null ? new Reward(doorName(id), List.of(), List.of(), null)
                    : parseReward(door, doorName(id));
        }
        // Christmas pays the "always" part plus one part for each level number that
        // christmasLevels returns, honouring the stack-levels flag. Missing parts are skipped.
        int level = AdventCalendar.level(claimed);
        ConfigurationSection christmas = advent == null ? null : advent.getConfigurationSection("christmas");
        List<ItemStack> items = new ArrayList<>();
        List<String> commands = new ArrayList<>();
        if (christmas != null) {
            List<ConfigurationSection> parts = new ArrayList<>();
            parts.add(christmas.getConfigurationSection("always"));
            for (int nr : AdventCalendar.christmasLevels(level, christmas.getBoolean("stack-levels", true))) {
                parts.add(christmas.getConfigurationSection("levels." + nr));
            }
            for (ConfigurationSection part : parts) {
                if (part == null) continue;
                // Items are merged into stacks; commands are appended in part order, duplicates
                // included.
                for (ItemStack item : parseItems(part)) mergeInto(items, item);
                commands.addAll(part.getStringList("commands"));
            }
        }
        // The Christmas message is fixed here, so a configured message for it has no effect.
        return new Reward(doorName(id), items, commands,
                "&aFrohe Weihnachten! &7(" + level + "/5 Türchen) &f%items%");
    }

    /** Gleichartige Stapel zusammenfassen. */
    private static void mergeInto(List<ItemStack> items, ItemStack add) {
        // Adds to the first similar stack only if the sum still fits its max stack size. With a 64
        // limit, 40 + 20 becomes one stack of 60, while 40 + 30 stays as two stacks. The existing
        // stack is changed in place; parseItems builds fresh stacks on every call, so no shared
        // stack is altered.
        for (ItemStack existing : items) {
            if (existing.isSimilar(add) && existing.getAmount() + add.getAmount() <= existing.getMaxStackSize()) {
                existing.setAmount(existing.getAmount() + add.getAmount());
                return;
            }
        }
        items.add(add);
    }

    private String doorName(String id) {
        // If no name is configured, the raw id is shown.
        return ctx().config().getString(id.equals(AdventCalendar.WEIHNACHTEN) ? "advent.christmas.name" : "advent.doors." + id + ".name", id);
    }

    private Set<String> adventSet(UUID uuid, int year) {
        // The first lookup stores an empty set. Even info, status or openDoor therefore leave an
        // entry in the advent map, and resetEveryone counts it.
        return advent.computeIfAbsent(adventKey(uuid, year), key -> ConcurrentHashMap.newKeySet());
    }

    private static String adventKey(UUID uuid, int year) {
        // Produces the UUID, a colon and the year; the key format both the advent map and the
        // advent table rows use.
        return uuid + ":" + year;
    }

    // ===== Belohnung geben (Inventar voll -> nichts verbrauchen) =====

    private boolean give(Player player, Reward reward) {
        // Items are all or nothing: when fits fails, no item is added and no command runs.
        // Commands run after the items, and their outcome is not checked.
        if (!fits(player, reward.items())) {
            msg(player, "&cDein Inventar ist zu voll für &f" + reward.name()
                    + "&c. Mach Platz und versuch es nochmal, es wurde nichts verbraucht.");
            return false;
        }
        for (ItemStack item : reward.items()) player.getInventory().addItem(item.clone());
        for (String command : reward.commands()) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("%player%", player.getName()));
        }
        // Placeholders are replaced only in the message; %player% in commands is replaced
        // separately above.
        String text = reward.message() != null ? reward.message() : "&a" + reward.name() + ": &f%items%";
        msg(player, text.replace("%items%", describe(reward.items()))
                .replace("%name%", reward.name())
                .replace("%player%", player.getName()));
        return true;
    }

    private static boolean fits(Player player, List<ItemStack> items) {
        // An empty item list always fits, which lets command-only or empty rewards through.
        if (items.isEmpty()) return true;
        // Getestet wird gegen eine Kopie des echten Speichers: addItem allein reicht
        // nicht, weil es erst legt und erst danach meldet, dass es nicht voll genug war.
        Inventory probe = Bukkit.createInventory(null, 36);
        ItemStack[] contents = player.getInventory().getStorageContents();
        ItemStack[] copy = new ItemStack[36];
        // Clones are copied so the probe's addItem changes can never touch the real stacks. Only
        // the 36 storage slots are simulated; armour and off-hand are not.
        for (int i = 0; i < copy.length && i < contents.length; i++) {
            copy[i] = contents[i] == null ? null : contents[i].clone();
        }
        probe.setStorageContents(copy);
        for (ItemStack item : items) {
            // Items are added one after another into the same probe, so earlier items take up
            // space before later ones are tested. A non-empty leftover map means something did not
            // fit.
            if (!probe.addItem(item.clone()).isEmpty()) return false;
        }
        return true;
    }

    private static String describe(List<ItemStack> items) {
        // "-" stands in for %items% when the reward has no items.
        if (items.isEmpty()) return "-";
        List<String> parts = new ArrayList<>();
        for (ItemStack item : items) {
            ItemMeta meta = item.getItemMeta();
            // A custom display name is shown without colour codes; otherwise the material name is
            // prettified.
            String name = meta != null && meta.hasDisplayName()
                    ? ChatColor.stripColor(meta.getDisplayName()) : pretty(item.getType());
            parts.add(item.getAmount() + "x " + name);
        }
        return String.join(", ", parts);
    }

    private static String pretty(Material material) {
        StringBuilder sb = new StringBuilder();
        // For example, GOLDEN_APPLE becomes "golden", "apple" and then "Golden Apple".
        for (String word : material.name().toLowerCase(Locale.ROOT).split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    // ===== Config lesen =====

    private Reward parseReward(ConfigurationSection section, String fallbackName) {
        // A missing message stays null, so give uses its default line.
        return new Reward(
                section.getString("name", fallbackName),
                parseItems(section),
                section.getStringList("commands"),
                section.getString("message"));
    }

    private List<ItemStack> parseItems(ConfigurationSection section) {
        List<ItemStack> items = new ArrayList<>();
        // Each list entry is a map with a required "material" and optional "amount", "name" and
        // "enchants". A bad entry is logged and skipped instead of failing the whole reward.
        for (Map<?, ?> row : section.getMapList("items")) {
            Object materialName = row.get("material");
            Material material = materialName == null ? null : Material.matchMaterial(materialName.toString());
            // isItem statt blosser Existenz: ein Block-Material passt in keine Hand.
            if (material == null || !material.isItem()) {
                ctx().logger().warning("Unbekanntes Item in der Config (" + section.getCurrentPath() + "): " + materialName);
                continue;
            }
            // Only a YAML number counts. The text "5" gives 1, and 0 or negative values are raised
            // to 1.
            int amount = row.get("amount") instanceof Number n ? n.intValue() : 1;
            ItemStack item = new ItemStack(material, Math.max(1, amount));
            if (row.get("name") != null) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    // Display names go through color(), so both & codes and &# hex codes work.
                    meta.setDisplayName(color(row.get("name").toString()));
                    item.setItemMeta(meta);
                }
            }
            if (row.get("enchants") instanceof Map<?, ?> enchants) enchant(item, enchants, section.getCurrentPath());
            items.add(item);
        }
        return items;
    }

    /** "enchants: { sharpness: 5, unbreaking: 3 }" - Namen als NamespacedKey. */
    private void enchant(ItemStack item, Map<?, ?> enchants, String path) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        for (Map.Entry<?, ?> entry : enchants.entrySet()) {
            // Keys are lowercased and parsed with NamespacedKey.fromString, so a bare "sharpness"
            // resolves in the minecraft namespace.
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT));
            Enchantment enchantment = key == null ? null : Registry.ENCHANTMENT.get(key);
            // An unknown key, a non-number level or a level below 1 is logged and skipped; the
            // other enchantments are still applied.
            if (enchantment == null || !(entry.getValue() instanceof Number level) || level.intValue() < 1) {
                ctx().logger().warning("Unbekannte Verzauberung in der Config (" + path + "): "
                        + entry.getKey() + ": " + entry.getValue());
                continue;
            }
            // The level is capped at 255. The true argument allows levels above the vanilla
            // maximum.
            meta.addEnchant(enchantment, Math.min(255, level.intValue()), true);
        }
        item.setItemMeta(meta);
    }

    // ===== Erinnerung beim Einloggen =====

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The check runs at join time; the delayed task re-checks whether the player is online and
        // has the permission.
        if (!ctx().config().getBoolean("join-reminder", true)) return;
        Player player = event.getPlayer();
        // The delay is 60 ticks. Whether the player is still online, and their permission, are
        // re-checked because either can change before the task runs.
        ctx().runLater(60L, () -> {
            if (!player.isOnline() || !player.hasPermission("awd.rewards.use")) return;
            List<String> ready = readyTypes(player);
            AdventCalendar.Door door = openDoor(player);
            // Im Formular landet beides – bereite Stempelkarte UND Adventstuerchen –
            // in einem Fenster statt in Chatzeilen.
            if (ctx().config().getBoolean("bedrock-form.on-join", true) && formAvailable(player)
                    && (!ready.isEmpty() || door != null)) {
                // The form lists both check-ins and the door, so the chat lines are skipped when
                // it is shown.
                openForm(player);
                return;
            }
            if (!ready.isEmpty()) {
                msg(player, "&7Bereit zum Abholen: &f/" + String.join("&7, &f/", ready) + " &7(oder &f/check-in&7)");
            }
            if (door != null) msg(player, "&7Im Adventskalender wartet etwas: &f/advent");
        });
    }

    // ===== Bereit-Hinweis als Spieler-Metadaten fuer GalveDor-Core =====

    /** Laeuft alle 5 s. */
    private void updateReadyMarks() {
        // Nothing happens if the core plugin is not loaded, because FixedMetadataValue needs an
        // owning plugin.
        Plugin core = Bukkit.getPluginManager().getPlugin("GalveDor-Core");
        if (core == null) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            List<String> ready = new ArrayList<>();
            if (player.hasPermission("awd.rewards.use")) {
                for (String type : readyTypes(player)) {
                    // Type names are capitalised, so the value reads like "Daily, Weekly, Advent".
                    ready.add(Character.toUpperCase(type.charAt(0)) + type.substring(1));
                }
                if (openDoor(player) != null) ready.add("Advent");
            }
            // Without the use permission the list stays empty, so the marker is removed and never
            // left behind.
            if (!ready.isEmpty()) {
                player.setMetadata(READY_META, new FixedMetadataValue(
                        core, String.join(", ", ready)));
            } else {
                player.removeMetadata(READY_META, core);
            }
        }
    }

    /** Stempelkartentypen, die gerade abholbereit sind (daily/weekly/monthly). */
    private List<String> readyTypes(Player player) {
        // Checks only remainingSeconds. A type without a config section can still be listed here;
        // claimCooldown then returns false for it.
        List<String> ready = new ArrayList<>();
        for (String type : TYPES) {
            if (remainingSeconds(player.getUniqueId(), type) == 0) ready.add(type);
        }
        return ready;
    }

    /** Das Adventstuerchen, das dieser Spieler heute noch abholen darf; null = nichts. */
    private AdventCalendar.Door openDoor(Player player) {
        // Uses the same rules as adventCommand's choice without an argument, but claims nothing;
        // the first qualifying unclaimed door is returned.
        LocalDate today = LocalDate.now(zone);
        if (!ctx().config().getBoolean("advent.enabled", true) || !AdventCalendar.active(today)) {
            return null;
        }
        Set<String> claimed = adventSet(player.getUniqueId(), today.getYear());
        boolean late = lateAllowed(today);
        for (AdventCalendar.Door door : AdventCalendar.doors(today.getYear())) {
            if (door.date().isAfter(today)) continue;
            // Without late claiming, only today's door counts.
            if (!late && !door.date().equals(today)) continue;
            if (!claimed.contains(door.id())) return door;
        }
        return null;
    }

    // ===== Belohnungs-Menue =====

    private boolean formAvailable(Player player) {
        // The config switch and the plugin check come first, so BedrockMenu is touched only when
        // its plugin is present. Catching LinkageError turns missing classes into false.
        if (!ctx().config().getBoolean("bedrock-form.enabled", true)
                || !ctx().pluginPresent("floodgate")) return false;
        try {
            return BedrockMenu.isBedrock(player.getUniqueId());
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /** Inventar als InventoryHolder, damit Klicks sicher zugeordnet werden. */
    private static final class Menu implements InventoryHolder {
        /**
         * Assigned right after construction in openMenu, because createInventory needs the holder
         * before the inventory exists.
         */
        Inventory inv;
        /**
         * Maps a raw top-inventory slot to an action id: a type, "advent" or "all". fillMenu
         * rebuilds it on every refresh.
         */
        final Map<Integer, String> slots = new HashMap<>();
        @Override public Inventory getInventory() { return inv; }
    }

    private static Component ser(String legacy) {
        // Italic is switched off because item names and lore are shown italic by default.
        return LegacyComponentSerializer.legacySection().deserialize(color(legacy))
                .decoration(TextDecoration.ITALIC, false);
    }

    private ItemStack icon(String id, String fallbackMaterial, String name, List<String> lore, boolean glow) {
        // The material comes from menu.icons.<id> or the fallback; anything unknown or not
        // holdable becomes CHEST.
        Material material = Material.matchMaterial(
                ctx().config().getString("menu.icons." + id, fallbackMaterial));
        ItemStack item = new ItemStack(material == null || !material.isItem() ? Material.CHEST : material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(ser(name));
        List<Component> loreLines = new ArrayList<>();
        for (String line : lore) loreLines.add(ser(line));
        meta.lore(loreLines);
        // The glow comes from a hidden enchantment and has no effect on the item's use.
        if (glow) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        item.setItemMeta(meta);
        return item;
    }

    private void openMenu(Player player) {
        Menu holder = new Menu();
        // 27 slots make three rows; the slot numbers used by fillMenu assume this size.
        holder.inv = Bukkit.createInventory(holder, 27,
                ser(ctx().config().getString("menu.title", "&8Belohnungen")));
        fillMenu(player, holder);
        player.openInventory(holder.inv);
    }

    /** Zeilen "• 5x Golden Apple" aus einer Belohnung, fuer die Lore. */
    private List<String> contentLore(Reward reward) {
        List<String> lore = new ArrayList<>();
        for (ItemStack item : reward.items()) {
            lore.add("&8• &f" + item.getAmount() + "x " + pretty(item.getType()));
        }
        // Commands are not listed one by one; any number of them shows as a single line.
        if (!reward.commands().isEmpty()) lore.add("&8• &7und eine Zugabe");
        return lore;
    }

    private void fillMenu(Player player, Menu menu) {
        // Slot mappings and items are cleared first, so a refresh after a click keeps no stale
        // icons or actions.
        menu.slots.clear();
        Inventory inv = menu.inv;
        inv.clear();
        ItemStack filler = icon("filler", "GRAY_STAINED_GLASS_PANE", " ", List.of(), false);
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);

        UUID uuid = player.getUniqueId();
        // Felder in Anzeigereihenfolge; die Slots werden danach mittig verteilt.
        List<String> order = new ArrayList<>();
        List<ItemStack> fields = new ArrayList<>();
        int ready = 0;
        for (String type : TYPES) {
            ConfigurationSection section = ctx().config().getConfigurationSection("checkin." + type);
            // Types without a config section get no field, so order holds only configured types.
            if (section == null) continue;
            Reward reward = parseReward(section, section.getString("name", type));
            if (type.equals("daily")) reward = withFood(reward, uuid);
            long remaining = remainingSeconds(uuid, type);
            List<String> lore = new ArrayList<>(contentLore(reward));
            lore.add(" ");
            String displayName = stripColor(reward.name());
            // Ready fields use the type's icon and glow; waiting ones share the "locked" icon and
            // show the time left.
            if (remaining == 0) {
                lore.add("&a▶ Klicken zum Abholen");
                String material = type.equals("daily") ? "CHEST"
                        : type.equals("weekly") ? "ENDER_CHEST" : "SHULKER_BOX";
                fields.add(icon(type, material, "&a&l" + displayName, lore, true));
                ready++;
            } else {
                lore.add("&cWieder möglich in &f" + AdventCalendar.duration(remaining));
                fields.add(icon("locked", "BARRIER", "&7" + displayName, lore, false));
            }
            order.add(type);
        }
        // Der Advent als eigenes Feld.
        LocalDate today = LocalDate.now(zone);
        // The Advent field exists only while the calendar is active. Outside that period the menu
        // shows check-ins only.
        if (ctx().config().getBoolean("advent.enabled", true) && AdventCalendar.active(today)) {
            AdventCalendar.Door door = openDoor(player);
            if (door != null) {
                fields.add(icon("advent", "CAKE", "&a&lAdventskalender", List.of(
                        "&7" + stripColor(doorName(door.id())), " ",
                        "&a▶ Klicken zum Abholen"), true));
                ready++;
            } else {
                fields.add(icon("locked", "BARRIER", "&7Adventskalender", List.of(
                        "&7Heute gibt es nichts abzuholen.",
                        "&8Mit /advent status siehst du alle Türchen."), false));
            }
            order.add("advent");
        }
        // Fields are centred in the middle row, slots 9 to 17. For example, three fields go to 11,
        // 13 and 15, and a single field goes to 13.
        int[] slots = order.size() >= 4 ? new int[] {10, 12, 14, 16}
                : order.size() == 3 ? new int[] {11, 13, 15}
                : order.size() == 2 ? new int[] {12, 14}
                : new int[] {13};
        for (int i = 0; i < order.size() && i < slots.length; i++) {
            inv.setItem(slots[i], fields.get(i));
            menu.slots.put(slots[i], order.get(i));
        }
        // The claim-all button appears in slot 22 only when at least two fields are ready.
        if (ready > 1) {
            inv.setItem(22, icon("all", "NETHER_STAR", "&6&lAlles abholen",
                    List.of("&7Holt alles ab, was bereit ist.", " ", "&a▶ Klicken"), true));
            menu.slots.put(22, "all");
        }
    }

    @EventHandler
    public void onMenuClick(InventoryClickEvent event) {
        // Every click is cancelled while this menu is the top inventory, including clicks in the
        // player's own inventory, which blocks shift-click moves into the menu.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        event.setCancelled(true);
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // For clicks in the top inventory the raw slot equals the menu slot, so it indexes slots
        // directly.
        String target = menu.slots.get(event.getRawSlot());
        if (target == null) return;
        if (target.equals("all")) {
            // "all" reuses the normal claim paths, so each reward sends its own message and its
            // own refusal.
            for (String type : readyTypes(player)) claimCooldown(player, type, true);
            if (openDoor(player) != null) adventCommand(player, new String[0]);
        } else if (target.equals("advent")) {
            adventCommand(player, new String[0]);
        } else {
            claimCooldown(player, target, true);
        }
        // Cooldowns haben sich geaendert: das Menue frischen statt neu oeffnen.
        fillMenu(player, menu);
    }

    @EventHandler
    public void onMenuDrag(InventoryDragEvent event) {
        // Drags are cancelled as a whole while this menu is open.
        if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true);
    }

    /**
     * /rw: auf Bedrock das Formular, sonst das Truhen-Menue, ist das aus,
     * klickbare Chatzeilen.
     */
    private void menuCommand(Player player) {
        // The order is: Bedrock form if available, then the chest menu if enabled, otherwise
        // clickable chat lines.
        if (formAvailable(player)) {
            if (!openForm(player)) msg(player, "&7Im Moment gibt es nichts abzuholen.");
            return;
        }
        if (ctx().config().getBoolean("menu.enabled", true)) {
            openMenu(player);
            return;
        }
        // Ohne Menue: klickbare Chatzeilen.
        List<String> ready = readyTypes(player);
        AdventCalendar.Door door = openDoor(player);
        if (ready.isEmpty() && door == null) {
            msg(player, "&7Im Moment gibt es nichts abzuholen.");
            return;
        }
        msg(player, "&7Zum Abholen anklicken:");
        for (String type : ready) {
            // Each line runs the same command a player would type, so claims take the usual path.
            player.sendMessage(Component.text("  /" + type,
                    NamedTextColor.GREEN)
                    .clickEvent(ClickEvent.runCommand("/" + type)));
        }
        if (door != null) {
            player.sendMessage(Component.text(
                    "  /advent (" + doorName(door.id()) + ")",
                    NamedTextColor.GREEN)
                    .clickEvent(ClickEvent.runCommand("/advent")));
        }
    }

    private boolean openForm(Player player) {
        // ids and buttons are built in parallel, so the index returned by the form maps straight
        // into ids. "all" is appended last, and only when two or more entries exist.
        List<String> ids = new ArrayList<>(readyTypes(player));
        AdventCalendar.Door door = openDoor(player);
        if (door != null) ids.add("advent");
        // Returns false with nothing to show; callers print their own "nothing to claim" message.
        if (ids.isEmpty()) return false;
        List<String> buttons = new ArrayList<>();
        for (String type : ids) {
            if (type.equals("advent")) {
                buttons.add("Adventskalender: " + stripColor(doorName(door.id())));
            } else {
                String name = ctx().config().getString("checkin." + type + ".name", type);
                buttons.add(stripColor(name) + " abholen");
            }
        }
        if (ids.size() > 1) {
            ids.add("all");
            buttons.add("Alles abholen");
        }
        String title = ctx().config().getString("bedrock-form.title", "Belohnungen");
        String content = ctx().config().getString("bedrock-form.content", "Das kannst du gerade abholen:");
        try {
            // The callback is handed to runSync, which means claims run inside the addon's sync
            // task, not in the form response thread.
            return BedrockMenu.open(player.getUniqueId(), title, content, buttons, index -> ctx().runSync(() -> {
                // The player may have left since the form was sent, and an out-of-range index is
                // dropped. The claim paths re-check cooldowns and doors themselves.
                if (!player.isOnline() || index < 0 || index >= ids.size()) return;
                String type = ids.get(index);
                if (type.equals("all")) {
                    for (String t : readyTypes(player)) claimCooldown(player, t, true);
                    if (openDoor(player) != null) adventCommand(player, new String[0]);
                } else if (type.equals("advent")) {
                    adventCommand(player, new String[0]);
                } else {
                    claimCooldown(player, type, true);
                }
                // Wer eben etwas abgeholt hat, kommt gleich zum naechsten – sonst
                // muss man fuer jedes Geschenk einzeln wieder klicken.
                if (ctx().config().getBoolean("bedrock-form.reopen", true)) openForm(player);
            }));
        } catch (LinkageError | RuntimeException e) {
            ctx().logger().warning("Bedrock-Formular konnte nicht gesendet werden: " + e);
            return false;
        }
    }

    private static String stripColor(String s) {
        // & codes are translated first so that stripColor sees section signs and removes them.
        return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', s));
    }

    // ===== Admin =====

    private boolean admin(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage("/rewardsadmin zeitplan | info <Spieler> | reset <Spieler> <daily|weekly|monthly|advent|alle>");
            return true;
        }
        if (args[0].equalsIgnoreCase("zeitplan")) {
            // The schedule shows the current year in the configured zone.
            int year = LocalDate.now(zone).getYear();
            sender.sendMessage("Adventskalender " + year + ":");
            for (AdventCalendar.Door door : AdventCalendar.doors(year)) {
                sender.sendMessage("  " + doorName(door.id()) + ": " + fmt(door.date()));
            }
            return true;
        }
        if (args[0].equalsIgnoreCase("resetall")) {
            if (args.length >= 2 && args[1].equalsIgnoreCase("bestaetigen")) {
                // The wipe runs only with the literal "bestaetigen" argument; anything else prints
                // the warning.
                resetEveryone(sender);
            } else {
                sender.sendMessage("Setzt Cooldowns und Adventstuerchen ALLER Spieler zurueck."
                        + " Bestaetigen: /rewardsadmin resetall bestaetigen");
            }
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("Spieler fehlt.");
            return true;
        }
        // The UUID is resolved from the name. A name with no stored data simply shows every type
        // as ready in cooldown mode.
        UUID uuid = Bukkit.getOfflinePlayer(args[1]).getUniqueId();
        if (args[0].equalsIgnoreCase("info")) {
            sender.sendMessage("Belohnungen von " + args[1] + ":");
            for (String type : TYPES) {
                long remaining = remainingSeconds(uuid, type);
                sender.sendMessage("  " + type + ": " + (remaining == 0 ? "bereit" : AdventCalendar.duration(remaining)));
            }
            sender.sendMessage("  Advent " + LocalDate.now(zone).getYear() + ": "
                    + adventSet(uuid, LocalDate.now(zone).getYear()));
            return true;
        }
        if (args[0].equalsIgnoreCase("reset") && args.length >= 3) {
            String which = args[2].toLowerCase(Locale.ROOT);
            boolean all = which.equals("alle");
            // "alle" clears every type, and a single type removes only its entry. The row is then
            // rewritten from memory.
            if (all || List.of(TYPES).contains(which)) {
                Map<String, Long> map = cooldowns.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
                if (all) map.clear(); else map.remove(which);
                saveCooldowns(uuid);
            }
            if (all || which.equals("advent")) {
                int year = LocalDate.now(zone).getYear();
                adventSet(uuid, year).clear();
                // Only the current year's Advent record is removed; earlier years stay in memory
                // and in the table.
                adventTable.delete(adventKey(uuid, year));
            }
            sender.sendMessage("Zurückgesetzt: " + which + " für " + args[1]);
            return true;
        }
        sender.sendMessage("Unbekannt. /rewardsadmin zeitplan | info <Spieler> | reset <Spieler> <daily|weekly|monthly|advent|alle>");
        return true;
    }

    /**
     * Wipe fuer alle. Reihenfolge: erst die Sicherung auf die Platte schreiben,
     * dann erst die Datenbank leeren. Kommt der Dateischreibvorgang nicht durch,
     * bleibt alles stehen und der Admin erfaehrt warum.
     */
    private void resetEveryone(CommandSender sender) {
        // The backup file name uses the server's local time, not the configured zone.
        Path backup = ctx().dataFolder().toPath().resolve("resets")
                .resolve(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".json");
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("cooldowns", cooldowns);
        snapshot.put("advent", advent);
        try {
            Files.createDirectories(backup.getParent());
            // The live maps are serialised as they stand, so the backup matches the state about to
            // be deleted.
            Files.writeString(backup, new Gson().toJson(snapshot));
        } catch (IOException e) {
            sender.sendMessage("Sicherung fehlgeschlagen, es wurde nichts geloescht: " + e.getMessage());
            return;
        }
        // Rows are deleted per key from the in-memory key sets, and the counts are taken before
        // the maps are cleared.
        for (UUID u : cooldowns.keySet()) claimsTable.delete(u.toString());
        for (String k : advent.keySet()) adventTable.delete(k);
        int players = cooldowns.size();
        int calendars = advent.size();
        cooldowns.clear();
        advent.clear();
        sender.sendMessage("Zurueckgesetzt: Cooldowns von " + players + " Spielern, "
                + calendars + " Adventskalender. Sicherung: " + backup.getFileName());
        ctx().logger().info(sender.getName() + " hat alle Belohnungsdaten zurueckgesetzt.");
    }

    // ===== Helfer =====

    private void msg(Player player, String body) {
        // prefix + body is coloured as a whole, so body can continue or override the prefix's
        // colour.
        player.sendMessage(color(prefix + body));
    }

    private static String fmt(LocalDate date) {
        // Formats as day.month.year with two-digit day and month, for example "06.12." followed by
        // the year.
        return String.format("%02d.%02d.%d", date.getDayOfMonth(), date.getMonthValue(), date.getYear());
    }

    /**
     * For example, "&#ff8800Hi" becomes "&x&f&f&8&8&0&0Hi" and then all & codes become section
     * signs. quoteReplacement keeps the replacement literal for appendReplacement.
     */
    private static String color(String text) {
        Matcher matcher = HEX.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            StringBuilder hex = new StringBuilder("&x");
            for (char c : matcher.group(1).toCharArray()) hex.append('&').append(c);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(hex.toString()));
        }
        matcher.appendTail(sb);
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    private static UUID parseUuid(String text) {
        // Returns null for a malformed key, so onEnable skips that row instead of failing.
        try { return UUID.fromString(text); } catch (IllegalArgumentException e) { return null; }
    }
}
