/*
 * Computes the advent calendar's dates and rules from plain LocalDate values. The fourth Advent is
 * found first, and the other Advent Sundays are derived from it in whole weeks, while Nikolaus and
 * Christmas Eve keep fixed dates. doors builds the dated door list, active and lateAllowed decide
 * by date whether doors may be opened, and level and christmasLevels turn a set of opened door ids
 * into reward levels. No state is held and every method is static.
 */
package de.galvedor.rewards;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class AdventCalendar {
    public static final String ADVENT1     = "advent-1";
    public static final String ADVENT2     = "advent-2";
    public static final String ADVENT3     = "advent-3";
    public static final String ADVENT4     = "advent-4";
    public static final String NIKOLAUS    = "nikolaus";
    public static final String WEIHNACHTEN = "weihnachten";

    /** Reihenfolge von Türen mit demselben Datum. */
    public static final List<String> ORDER =
        List.of(ADVENT1, ADVENT2, NIKOLAUS, ADVENT3, ADVENT4, WEIHNACHTEN);

    /** Türen, die ins Adventslevel zählen (alles außer Weihnachten). */
    public static final List<String> COUNTED =
        List.of(ADVENT1, ADVENT2, ADVENT3, ADVENT4, NIKOLAUS);

    /** Eine Tür, schon einem Datum zugeordnet. */
    public record Door(String id, LocalDate date) {}

    private AdventCalendar() {}

    /** 4. Advent = letzter Sonntag vor Weihnachten = Heiliger Abend, wenn der auf einen Sonntag fällt. */
    public static LocalDate fourthAdvent(int year) {
        // Starts at December 24 and steps back one day at a time, so the loop runs at most six
        // times. If the 24th is itself a Sunday, it is returned unchanged.
        LocalDate d = LocalDate.of(year, 12, 24);
        while (d.getDayOfWeek() != DayOfWeek.SUNDAY) d = d.minusDays(1);
        return d;
    }

    public static LocalDate firstAdvent(int year) {
        // Three weeks before the fourth Advent. For example, a fourth Advent on December 21 gives
        // November 30.
        return fourthAdvent(year).minusWeeks(3);
    }

    /** Alle Türen mit fertigem Datum (Adventstage relativ zum 4. Advent + fester Nikolaus/Weihnachten). */
    public static List<Door> doors(int year) {
        LocalDate fourth = fourthAdvent(year);
        List<Door> out = new ArrayList<>(List.of(
            new Door(ADVENT1,     fourth.minusWeeks(3)),
            new Door(ADVENT2,     fourth.minusWeeks(2)),
            new Door(ADVENT3,     fourth.minusWeeks(1)),
            new Door(ADVENT4,     fourth),
            new Door(NIKOLAUS,    LocalDate.of(year, 12, 6)),
            new Door(WEIHNACHTEN, LocalDate.of(year, 12, 24))));
        // Ties on the same date keep the ORDER position. With a fourth Advent on December 20,
        // Advent 2 falls on December 6 and is placed before Nikolaus. With a fourth Advent on
        // December 24, Advent 4 is placed before Weihnachten.
        out.sort(Comparator.comparing(Door::date)
            .thenComparingInt(d -> ORDER.indexOf(d.id())));
        return out;
    }

    /**
     * Ob nachträgliches Öffnen erlaubt ist: im Jahr von lateUntil nur bis einschließlich
     * lateUntil. Ohne lateUntil oder in einem anderen Jahr gilt der Fallback.
     */
    public static boolean lateAllowed(boolean lateFallback, LocalDate lateUntil, LocalDate today) {
        // today must be non-null. The lateUntil cutoff applies only in its own year, and every
        // other year uses the fallback.
        if (lateUntil == null || lateUntil.getYear() != today.getYear()) return lateFallback;
        // The cutoff is inclusive, so opening is still allowed on lateUntil itself.
        return !today.isAfter(lateUntil);
    }

    /** Datum parsen – akzeptiert yyyy-MM-dd und d.M.yyyy; null bei ungültig. */
    public static LocalDate parseDate(String value) {
        if (value == null || value.isBlank()) return null;
        // The trimmed value is tried against the ISO pattern first, and the first pattern that
        // parses wins. "6.12.2024" fails the first pattern and matches the second. If neither
        // pattern matches, the method returns null.
        for (String pattern : new String[]{"yyyy-MM-dd", "d.M.yyyy"}) {
            try {
                return LocalDate.parse(value.trim(), DateTimeFormatter.ofPattern(pattern));
            } catch (DateTimeParseException ignored) {
            }
        }
        return null;
    }

    /** True vom 1. Advent bis einschließlich 31.12. – erst danach ist die Saison vorbei. */
    public static boolean active(LocalDate today) {
        // Both bounds are inclusive and use today's year, so any January date is never active.
        return !today.isBefore(firstAdvent(today.getYear()))
            && !today.isAfter(LocalDate.of(today.getYear(), 12, 31));
    }

    /** Adventslevel = Anzahl der offenen Türen aus COUNTED (0..5). */
    public static int level(Set<String> opened) {
        int n = 0;
        // Only ids in COUNTED are counted, so weihnachten and unknown ids are ignored and the
        // result stays within 0..5. opened must be non-null.
        for (String id : COUNTED) if (opened.contains(id)) n++;
        return n;
    }

    /**
     * Freizuschaltende Weihnachtslevel: nur das erreichte Level (auf 0..5 begrenzt) oder alle
     * von 0 bis dorthin.
     */
    public static List<Integer> christmasLevels(int reachedLevel, boolean unlockAll) {
        // Clamps the level to 0..COUNTED.size(), so 7 becomes 5 and -2 becomes 0. With unlockAll
        // set, a level of 3 yields [0, 1, 2, 3].
        int lvl = Math.max(0, Math.min(COUNTED.size(), reachedLevel));
        if (!unlockAll) return List.of(lvl);
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i <= lvl; i++) all.add(i);
        return all;
    }

    /** Kompakte Dauerformatierung für die HUD-Timer. */
    public static String duration(long totalSeconds) {
        // Negative input is treated as zero. For example, 90061 gives d=1, h=1, m=1 and sec=1,
        // which prints as "1d 01h 01m 01s". Leading zero units are dropped, so 3600 prints "1h 00m
        // 00s" and 0 prints "0s".
        long s = Math.max(0, totalSeconds);
        long d = s / 86400;
        long h = s % 86400 / 3600;
        long m = s % 3600 / 60;
        long sec = s % 60;
        if (d > 0) return String.format("%dd %02dh %02dm %02ds", d, h, m, sec);
        if (h > 0) return String.format("%dh %02dm %02ds", h, m, sec);
        if (m > 0) return String.format("%dm %02ds", m, sec);
        return sec + "s";
    }
}
