/*
 * One test a job, driving RewardsAddon through the stand-in server as the start does: console
 * lines in, what players and the console receive out. Jobs that hang on today's date compute what
 * to expect with AdventCalendar for today.
 */
package de.galvedor.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvedor.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RewardsAddonTest {
    /**
     * Same zone as the timezone: Europe/Berlin line that start must find in the bundled
     * config.yml, so today below is the calendar day in that zone.
     */
    private static final ZoneId ZONE = ZoneId.of("Europe/Berlin");
    /**
     * Format of dates in the expected chat lines: the first Advent of 2026 prints as 29.11.2026.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Labels that /advent status prints for each door id that AdventCalendar.doors returns.
     */
    private static final Map<String, String> DOOR_NAMES = Map.of("advent-1", "1. Advent", "advent-2", "2. Advent",
            "advent-3", "3. Advent", "advent-4", "4. Advent", "nikolaus", "Nikolaus", "weihnachten", "Weihnachten");
    /**
     * Replacement pair for start: turning the calendar off keeps Advent lines, menu slots and form
     * buttons out of outputs that tests match on exact text or button numbers.
     */
    private static final String ADVENT_ON = "advent:\n  enabled: true";
    private static final String ADVENT_OFF = "advent:\n  enabled: false";

    /**
     * A fresh data folder per test, so claims.json, prefs.json and advent.json exist only if the
     * test wrote them or the addon saved something.
     */
    @TempDir
    Path dir;
    /**
     * Receives everything the server prints; start and run reset it first, so each returns only
     * the output of its own call.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Replaced by every start; a second start in one test reads the same folder again, which acts
     * as a restart with the saved tables.
     */
    private StandInServer server;
    private final LocalDate today = LocalDate.now(ZONE);
    /**
     * The same UUID StandInServer gives a player named Alex, so rows written before start belong
     * to the Alex who joins.
     */
    private final String alex = uuid("Alex");

    /** Startet den Server; Paare aus Text und Ersatz aendern vorher die mitgelieferte config.yml. */
    private String start(String... replacements) throws Exception {
        // With no pairs the config.yml already in dir is kept, and StandInServer copies the
        // bundled one only when none exists. Each replacing start begins again from the bundled
        // resource, so the changes of an earlier start do not pile up.
        if (replacements.length > 0) {
            String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
            // Pairs are text and replacement at i and i + 1; an odd count fails on the missing
            // replacement.
            for (int i = 0; i < replacements.length; i += 2) {
                // Fails the test if a text is not in the bundled file, since replace would
                // otherwise change nothing unnoticed; the message is that text.
                assertTrue(config.contains(replacements[i]), replacements[i]);
                config = config.replace(replacements[i], replacements[i + 1]);
            }
            Files.writeString(dir.resolve("config.yml"), config);
        }
        // Reset before the server is built, because the constructor already runs onEnable and its
        // log lines are part of what start returns.
        buffer.reset();
        server = new StandInServer(dir.toFile(), new PrintStream(buffer, true, StandardCharsets.UTF_8));
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /**
     * Lines go through console one by one, which also runs the runSync tasks after each line, so
     * their output lands in the same buffer.
     */
    private String run(String... lines) {
        buffer.reset();
        for (String line : lines) server.console(line);
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private String file(String name) throws Exception {
        return Files.readString(dir.resolve(name));
    }

    /**
     * Name-based UUID of "OfflinePlayer:" plus the name, as StandInServer.offlineUuid computes it.
     */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Plain substring checks in no order; a failure prints the whole output.
     */
    private static void assertHas(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), () -> "expected \"" + part + "\" in:\n" + out);
    }

    @Test
    void enableLoadsTheTablesWrittenBeforeARestart() throws Exception {
        // A daily claim made just now, so after the restart daily waits while weekly, absent from
        // the row, is ready.
        long now = System.currentTimeMillis();
        Files.writeString(dir.resolve("claims.json"), "{\"" + alex + "\":{\"daily\":" + now + "}}");
        Files.writeString(dir.resolve("prefs.json"), "{\"" + alex + "\":{\"food\":\"steak\"}}");
        // Table layout: a key maps to its columns; advent rows use the key uuid:year and a
        // comma-joined doors column.
        Files.writeString(dir.resolve("advent.json"), "{\"" + alex + ":" + today.getYear() + "\":{\"doors\":\"advent-1,nikolaus\"}}");
        assertHas(start(), "[INFO] Belohnungen: 1 Spieler mit Cooldown-Daten");
        String out = run("join Alex", "Alex /daily", "Alex /daily wahl", "/rewardsadmin info Alex");
        assertHas(out, "Tägliche Belohnung: wieder möglich in", "Dein Essen bei /daily: steak", "weekly: bereit");
        // Either door order is accepted.
        assertTrue(out.contains("[advent-1, nikolaus]") || out.contains("[nikolaus, advent-1]"), out);
        // A start without pairs still leaves a config.yml, copied from the bundled file.
        assertTrue(Files.exists(dir.resolve("config.yml")));
    }

    @Test
    void enableReadsTheCutoffAndStopsOnAnUnknownZone() throws Exception {
        // Each call rewrites config.yml from the bundled file, so the broken date of the second
        // start is gone by the third.
        assertHas(start("late-claiming-until: \"\"", "late-claiming-until: 2026-12-27"),
                "[INFO] Advent: verpasste Tuerchen sind bis 2026-12-27 nachholbar.");
        assertHas(start("late-claiming-until: \"\"", "late-claiming-until: kaputt"),
                "[WARNING] advent.late-claiming-until ist kein Datum");
        // An unknown zone is expected to escape the constructor as a DateTimeException rather than
        // be logged.
        assertThrows(DateTimeException.class, () -> start("timezone: Europe/Berlin", "timezone: Mars/Olympus"));
    }

    @Test
    void checkInClaimsPayItemsAndCommandsOncePerPeriod() throws Exception {
        start();
        // /monthly pays items and runs its console command, which StandInServer only prints; the
        // first /login pays daily and the second gets the wait message.
        String out = run("join Alex", "Alex /monthly", "Alex /login", "Alex /login", "inv Alex");
        assertHas(out, "[Konsole] ausgefuehrt: eco give Alex 500",
                "[Alex] Belohnung » Deine Monatsbelohnung ist da, Alex: 1x Monatsklinge, 16x Emerald",
                "1x DIAMOND_SWORD \"Monatsklinge\" {SHARPNESS=3, UNBREAKING=2}",
                "Tägliche Belohnung: 8x Bread, 4x Iron Ingot", "16x TORCH", "Tägliche Belohnung: wieder möglich in");
        // Both claims are stored under Alex's UUID.
        assertHas(file("claims.json"), alex, "\"daily\":", "\"monthly\":");
    }

    @Test
    void resetModeCalendarCountsFromMidnightAndCooldownFromTheClaim() throws Exception {
        // Der letzte Augenblick von gestern: im Kalendermodus ist heute frei, im Cooldown-Modus nicht.
        long lastMillisOfYesterday = today.atStartOfDay(ZONE).toInstant().toEpochMilli() - 1;
        // Both players share the claim time; Bea is needed for the cooldown half because Alex's
        // claim overwrites his row. Less than a day lies between that moment and now at any time
        // of day, so the cooldown has not run out.
        Files.writeString(dir.resolve("claims.json"), "{\"" + alex + "\":{\"daily\":" + lastMillisOfYesterday
                + "},\"" + uuid("Bea") + "\":{\"daily\":" + lastMillisOfYesterday + "}}");
        start();
        assertHas(run("join Alex", "Alex /daily"), "Tägliche Belohnung: 8x Bread");
        // Only the reset mode changes; the saved claims stay.
        start("reset-mode: calendar", "reset-mode: cooldown");
        assertHas(run("join Bea", "Bea /daily"), "Tägliche Belohnung: wieder möglich in");
    }

    @Test
    void checkInClaimsEveryReadyType() throws Exception {
        start();
        // /weekly claims weekly first, so /belohnungen pays daily and monthly and only reports the
        // wait for weekly.
        String out = run("join Alex", "Alex /weekly", "Alex /belohnungen");
        assertHas(out, "Tägliche Belohnung: 8x Bread",
                "Wöchentliche Belohnung: wieder möglich in", "Deine Monatsbelohnung ist da");
    }

    @Test
    void foodChoiceIsSavedAndReplacesTheDailyFood() throws Exception {
        start();
        // STEAK in capitals is accepted and saved as steak; the choice list shows one clickable
        // line per food with its amount.
        String out = run("join Alex", "Alex /daily essen", "Alex /daily wahl STEAK", "Alex /daily", "inv Alex");
        assertHas(out, "[brot] 8x  [Klick: /daily wahl brot]", "[steak] 6x  [Klick: /daily wahl steak]",
                "Gespeichert: steak.", "Tägliche Belohnung: 6x Cooked Beef, 4x Iron Ingot");
        // The inventory listing has no BREAD, so the daily paid the chosen food alone.
        assertFalse(out.contains("BREAD"), out);
        assertHas(file("prefs.json"), "{\"" + alex + "\":{\"food\":\"steak\"}}");
    }

    @Test
    void adventPaysTheEarliestOpenDoorOnce() throws Exception {
        start();
        String out = run("join Alex", "Alex /advent", "Alex /advent 1", "Alex /advent weihnachten");
        // Outside the season only the opening date is checked: this year's first Advent, unless
        // today is on or after it, then next year's.
        if (!AdventCalendar.active(today)) {
            LocalDate next = AdventCalendar.firstAdvent(today.getYear());
            if (!today.isBefore(next)) next = AdventCalendar.firstAdvent(today.getYear() + 1);
            assertHas(out, "Der Adventskalender öffnet am 1. Advent: " + FMT.format(next));
            return;
        }
        // Mit late-claiming gibt es zuerst das frueheste Tuerchen, den 1. Advent.
        assertHas(out, "[Alex] Belohnung » 1. Advent: 16x Cookie", "1. Advent hast du schon abgeholt.");
        // The door is saved in the row keyed uuid:year, and /advent 1 right after it was refused.
        assertHas(file("advent.json"), alex + ":" + today.getYear(), "advent-1");
        // Before 24 December Weihnachten is refused with its date. From then on it pays level 1 of
        // 5, since only advent-1 is held and AdventCalendar.level counts that one door.
        LocalDate christmas = LocalDate.of(today.getYear(), 12, 24);
        assertHas(out, today.isBefore(christmas) ? "Weihnachten öffnet erst am " + FMT.format(christmas)
                : "Frohe Weihnachten! (1/5 Türchen) 1x Cake, 1x Coal, 8x Iron Ingot");
        if (!today.isBefore(christmas)) assertHas(out, "Du hattest 1 von 5 Türchen");
        // After a restart with the calendar off, /advent refuses even though Alex's saved door is
        // still there.
        start(ADVENT_ON, ADVENT_OFF);
        assertHas(run("join Alex", "Alex /advent"), "Der Adventskalender ist ausgeschaltet.");
    }

    @Test
    void adventStatusLabelsEveryDoor() throws Exception {
        int year = today.getYear();
        // A cutoff of 31 December keeps every past door claimable for the first status.
        start("late-claiming-until: \"\"", "late-claiming-until: " + year + "-12-31");
        String out = run("join Alex", "Alex /advent", "Alex /advent status");
        if (!AdventCalendar.active(today)) {
            assertHas(out, "Der Adventskalender öffnet am 1. Advent");
            return;
        }
        assertHas(out, "Adventskalender " + year + ":", "Verpasste Türchen kannst du bis zum 31.12." + year + " nachholen.");
        // Expected state per door: advent-1 was just paid by /advent, later doors show their date,
        // and past doors or today's door are ready.
        for (AdventCalendar.Door door : AdventCalendar.doors(year)) {
            String state = door.id().equals("advent-1") ? "abgeholt"
                    : door.date().isAfter(today) ? "ab " + FMT.format(door.date()) : "abholbereit";
            assertHas(out, "  " + DOOR_NAMES.get(door.id()) + " (" + FMT.format(door.date()) + ") " + state);
        }
        // With late claiming off, Bea's first Advent counts as missed unless it is today.
        start("late-claiming: true", "late-claiming: false");
        LocalDate first = AdventCalendar.firstAdvent(year);
        assertHas(run("join Bea", "Bea /advent status"), "1. Advent (" + FMT.format(first) + ") "
                + (first.equals(today) ? "abholbereit" : "verpasst"));
    }

    @Test
    void menuShowsEveryFieldAndClaimsOnClick() throws Exception {
        start();
        // The top row sits one slot further left in the season: daily at 10 and weekly at 12, with
        // the calendar at 16; otherwise they are at 11 and 13.
        boolean season = AdventCalendar.active(today);
        int daily = season ? 10 : 11;
        String out = run("join Alex", "Alex /geschenke", "view Alex");
        assertHas(out, "[Alex] Menue \"Belohnungen\" geoeffnet.", "  " + daily + ": 1x CHEST \"Tägliche Belohnung\"",
                "  " + (daily + 2) + ": 1x ENDER_CHEST \"Wöchentliche Belohnung\"", "  22: 1x NETHER_STAR \"Alles abholen\"");
        if (season) assertHas(out, "  16: 1x CAKE \"Adventskalender\"");
        // The click claims daily, but the event stays cancelled so nothing is taken; the field
        // then turns into a barrier with the wait time in its lore.
        out = run("click Alex " + daily, "view Alex");
        assertHas(out, "Tägliche Belohnung: 8x Bread", "Alex: Klick auf Slot " + daily + " abgebrochen.",
                "  " + daily + ": 1x BARRIER \"Tägliche Belohnung\"", "Wieder möglich in");
        // Slot 22 claims the rest and greys out. Slot 40 lies beyond the menu, where StandInServer
        // hands the click the player's inventory, and that click is still cancelled, as is
        // dragging.
        out = run("click Alex 22", "view Alex", "drag Alex", "click Alex 40");
        assertHas(out, "Wöchentliche Belohnung: 2x Golden Apple", "Deine Monatsbelohnung ist da",
                "  22: 1x GRAY_STAINED_GLASS_PANE", "Alex: Ziehen abgebrochen.", "Alex: Klick auf Slot 40 abgebrochen.");
    }

    @Test
    void bedrockFormClaimsAndOpensAgain() throws Exception {
        // The calendar is off, so the button numbers below are not shifted by an Advent entry.
        start(ADVENT_ON, ADVENT_OFF);
        String out = run("join Bea bedrock", "Bea /rw", "form Bea 0");
        // After button 0 pays daily, a new form arrives without it, so weekly becomes 0 and Alles
        // abholen becomes 2.
        assertHas(out, "[Bea] Formular \"Belohnungen\": Das kannst du gerade abholen:\n  0: Tägliche Belohnung abholen\n"
                + "  1: Wöchentliche Belohnung abholen\n  2: Monatliche Belohnung abholen\n  3: Alles abholen",
                "Tägliche Belohnung: 8x Bread", "\n  0: Wöchentliche Belohnung abholen\n  1: Monatliche Belohnung abholen\n"
                + "  2: Alles abholen");
        // Button 2 claims weekly and monthly together, after which /rw has nothing left.
        assertHas(run("form Bea 2", "Bea /rw"), "Wöchentliche Belohnung: 2x Golden Apple", "Deine Monatsbelohnung ist da",
                "[Bea] Belohnung » Im Moment gibt es nichts abzuholen.");
    }

    @Test
    void withoutMenuReadyTypesComeAsClickableLines() throws Exception {
        // Both the calendar and the menu are off, so /rw answers in chat, one line per ready type
        // with a click event that runs its command.
        start(ADVENT_ON, ADVENT_OFF, "menu:\n  enabled: true", "menu:\n  enabled: false");
        assertHas(run("join Alex", "Alex /rw"), "[Alex] Belohnung » Zum Abholen anklicken:",
                "[Alex]   /daily  [Klick: /daily]", "[Alex]   /monthly  [Klick: /monthly]");
        // /check-in claims all of them, so the next /rw finds nothing.
        assertHas(run("Alex /check-in", "Alex /rw"), "[Alex] Belohnung » Im Moment gibt es nichts abzuholen.");
    }

    @Test
    void joinReminderNamesWhatIsReady() throws Exception {
        start();
        // Nothing is reminded in the first 59 ticks after joining; the 60th brings the chat line
        // for Alex and a form for the Bedrock player Bea.
        assertFalse(run("join Alex", "join Bea bedrock", "tick 59").contains("Bereit"));
        String out = run("tick 1");
        assertHas(out, "[Alex] Belohnung » Bereit zum Abholen: /daily, /weekly, /monthly (oder /check-in)",
                "[Bea] Formular \"Belohnungen\"");
        // The Advent line appears exactly when the season is on.
        assertEquals(AdventCalendar.active(today), out.contains("[Alex] Belohnung » Im Adventskalender wartet etwas: /advent"));
        start("join-reminder: true", "join-reminder: false");
        // With the reminder off, 60 ticks pass without any message to Cem.
        assertFalse(run("join Cem", "tick 60").contains("[Cem]"));
    }

    @Test
    void readyMarkersFollowWhatIsReady() throws Exception {
        start(ADVENT_ON, ADVENT_OFF);
        // The marker as StandInServer prints metadata: key, value and owning plugin.
        assertHas(run("join Alex", "tick 40", "meta Alex"), "  awd.rewards.ready = Daily, Weekly, Monthly (GalveDor-Core)");
        // This only checks that the old value is still there at tick 139, since "= Daily" begins
        // "= Daily, Weekly, Monthly"; one tick later, tick 140 from the start, the marker is gone.
        assertHas(run("Alex /check-in", "tick 99", "meta Alex"), "awd.rewards.ready = Daily");
        assertHas(run("tick 1", "meta Alex"), "[Alex] Metadaten: keine");
    }

    @Test
    void adminShowsUsageScheduleAndInfo() throws Exception {
        start();
        int year = today.getYear();
        // Usage without arguments, the schedule, info without a player, then info after a daily
        // claim.
        String out = run("/rewardsadmin", "/rewardsadmin zeitplan", "/rewardsadmin info", "join Alex", "Alex /daily",
                "/rewardsadmin info Alex");
        assertHas(out, "[Konsole] /rewardsadmin zeitplan | info <Spieler> | reset", "[Konsole] Adventskalender " + year + ":",
                "  4. Advent: " + FMT.format(AdventCalendar.fourthAdvent(year)), "  Weihnachten: 24.12." + year,
                "[Konsole] Spieler fehlt.", "[Konsole] Belohnungen von Alex:", "  weekly: bereit",
                "  Advent " + year + ": []");
        // Only daily was claimed, so it must not be reported ready.
        assertFalse(out.contains("daily: bereit"), out);
    }

    @Test
    void adminResetLetsOnePlayerClaimAgain() throws Exception {
        int year = today.getYear();
        // Alex already holds the first door, so reset alle must also clear his advent row.
        Files.writeString(dir.resolve("advent.json"), "{\"" + alex + ":" + year + "\":{\"doors\":\"advent-1\"}}");
        start();
        // Resetting daily lets the next /daily pay again; the torches are given through a console
        // give before the chat line.
        assertHas(run("join Alex", "Alex /check-in", "/rewardsadmin reset Alex daily", "Alex /daily"),
                "[Konsole] Zurückgesetzt: daily für Alex", "16x TORCH an Alex gegeben.\n[Alex] Belohnung » Tägliche");
        assertHas(run("/rewardsadmin reset Alex alle", "Alex /weekly", "/rewardsadmin info Alex"),
                "Wöchentliche Belohnung: 2x Golden Apple", "  Advent " + year + ": []");
        // The row is deleted, not just emptied.
        assertFalse(file("advent.json").contains(alex), file("advent.json"));
    }

    @Test
    void adminResetAllWritesABackupAndWipesEveryone() throws Exception {
        start();
        // Without the confirming word nothing is wiped, and claims.json still has Alex.
        assertHas(run("join Alex", "Alex /daily", "/rewardsadmin resetall"), "Bestaetigen: /rewardsadmin resetall bestaetigen");
        assertHas(file("claims.json"), alex);
        assertHas(run("/rewardsadmin resetall bestaetigen", "Alex /daily"), "[Konsole] Zurueckgesetzt: Cooldowns von 1 Spielern",
                "[INFO] CONSOLE hat alle Belohnungsdaten zurueckgesetzt.", "Tägliche Belohnung: 8x Bread");
        // The backup is the only file expected in resets, and it holds the cooldowns as they were,
        // Alex's daily included.
        try (var backups = Files.list(dir.resolve("resets"))) {
            assertHas(Files.readString(backups.findFirst().orElseThrow()), "{\"cooldowns\":{\"" + alex + "\":{\"daily\":");
        }
    }

    @Test
    void refusalsSpendNothing() throws Exception {
        start();
        // Each line must be refused: console /daily, a player without the admin permission, an
        // unknown food, an unknown door, and a full inventory, since 2304 stones are 36 stacks of
        // 64 and fill all 36 slots of the player's inventory.
        String out = run("/daily", "join Alex", "Alex /rewardsadmin resetall bestaetigen", "Alex /daily wahl pizza",
                "Alex /advent morgen", "/give Alex stone 2304", "Alex /daily");
        assertHas(out, "[Konsole] Dieser Befehl ist nur fuer Spieler im Spiel.", "[Alex] Dazu fehlt dir die Berechtigung.",
                "Unbekannte Wahl. Möglich: brot, steak",
                AdventCalendar.active(today) ? "Unbekanntes Türchen." : "öffnet am 1. Advent",
                "Dein Inventar ist zu voll für Tägliche Belohnung. Mach Platz");
        // No torches are handed out and no daily claim is saved; claims.json may not exist at all.
        assertFalse(out.contains("TORCH"), out);
        assertFalse(Files.exists(dir.resolve("claims.json")) && file("claims.json").contains("daily"));
    }
}
