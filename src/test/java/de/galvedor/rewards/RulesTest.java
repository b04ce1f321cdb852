/*
 * The date and period rules that the check-in and Advent jobs rest on.
 */
package de.galvedor.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RulesTest {
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");

    /**
     * Door ids in the order doors returns them, which the test checks where two doors fall on the
     * same date.
     */
    private static List<String> ids(int year) {
        return AdventCalendar.doors(year).stream().map(AdventCalendar.Door::id).toList();
    }

    /**
     * Berlin wall-clock time to epoch milliseconds, so the expected period starts are local
     * midnights.
     */
    private static long millis(String localDateTime) {
        return LocalDateTime.parse(localDateTime).atZone(BERLIN).toInstant().toEpochMilli();
    }

    @Test
    void adventSundaysAndDoorOrder() {
        // 2026: der 24. ist ein Donnerstag; 2023: der 24. ist selbst ein Sonntag.
        assertEquals(LocalDate.of(2026, 12, 20), AdventCalendar.fourthAdvent(2026));
        assertEquals(LocalDate.of(2023, 12, 24), AdventCalendar.fourthAdvent(2023));
        // Three weeks before the fourth: 20.12.2026 minus 21 days is 29.11.2026.
        assertEquals(LocalDate.of(2026, 11, 29), AdventCalendar.firstAdvent(2026));
        // Gleiche Daten: 2. Advent vor Nikolaus (6.12.2026), 4. Advent vor Weihnachten (24.12.2023).
        assertEquals(List.of("advent-1", "advent-2", "nikolaus", "advent-3", "advent-4", "weihnachten"), ids(2026));
        assertEquals(List.of("advent-1", "nikolaus", "advent-2", "advent-3", "advent-4", "weihnachten"), ids(2023));
    }

    @Test
    void seasonAndLateClaiming() {
        // The season runs from the first Advent through 31 December, and 1 January already lies
        // outside it.
        assertTrue(AdventCalendar.active(LocalDate.of(2026, 11, 29)));
        assertFalse(AdventCalendar.active(LocalDate.of(2026, 11, 28)));
        assertTrue(AdventCalendar.active(LocalDate.of(2026, 12, 31)));
        assertFalse(AdventCalendar.active(LocalDate.of(2027, 1, 1)));
        LocalDate cutoff = LocalDate.of(2026, 12, 27);
        assertTrue(AdventCalendar.lateAllowed(false, cutoff, cutoff));
        assertFalse(AdventCalendar.lateAllowed(true, cutoff, cutoff.plusDays(1)));
        assertTrue(AdventCalendar.lateAllowed(true, cutoff, LocalDate.of(2027, 12, 1)));
        assertFalse(AdventCalendar.lateAllowed(false, null, cutoff));
    }

    @Test
    void parseDateTakesIsoAndGermanDates() {
        // Surrounding spaces are trimmed and a one-digit day is accepted; junk or blank text gives
        // null instead of throwing.
        assertEquals(LocalDate.of(2026, 12, 20), AdventCalendar.parseDate(" 2026-12-20 "));
        assertEquals(LocalDate.of(2024, 12, 6), AdventCalendar.parseDate("6.12.2024"));
        assertNull(AdventCalendar.parseDate("kaputt"));
        assertNull(AdventCalendar.parseDate(" "));
    }

    @Test
    void christmasLevelsCountTheFiveDoors() {
        // All six ids give 5, so Weihnachten itself is not counted, and unknown ids are ignored.
        assertEquals(5, AdventCalendar.level(Set.of("advent-1", "advent-2", "advent-3", "advent-4", "nikolaus", "weihnachten")));
        assertEquals(1, AdventCalendar.level(Set.of("nikolaus", "unbekannt")));
        // With true, every level from 0 up to the count; with false, the count alone. 7 is capped
        // at 5 and -2 is raised to 0.
        assertEquals(List.of(0, 1, 2, 3), AdventCalendar.christmasLevels(3, true));
        assertEquals(List.of(3), AdventCalendar.christmasLevels(3, false));
        assertEquals(List.of(5), AdventCalendar.christmasLevels(7, false));
        assertEquals(List.of(0), AdventCalendar.christmasLevels(-2, true));
    }

    @Test
    void durationDropsLeadingZeroUnits() {
        // 90061 s is 1 day plus 3661 s, that is 1 h 1 min 1 s; units after the first are padded to
        // two digits.
        assertEquals("1d 01h 01m 01s", AdventCalendar.duration(90061));
        assertEquals("1h 00m 00s", AdventCalendar.duration(3600));
        assertEquals("1m 01s", AdventCalendar.duration(61));
        // Negative seconds print as 0s.
        assertEquals("0s", AdventCalendar.duration(-5));
    }

    @Test
    void periodsStartAtMidnightInTheZone() {
        // One minute before midnight, the next daily start is that midnight.
        assertEquals(millis("2026-12-17T00:00"), RewardPeriods.nextStart("daily", millis("2026-12-16T23:59"), BERLIN));
        // Montag, 14.12.2026: die Woche beginnt erst am naechsten Montag neu.
        assertEquals(millis("2026-12-21T00:00"), RewardPeriods.nextStart("weekly", millis("2026-12-14T10:00"), BERLIN));
        // The month rolls over after its last day, from 31 January to 1 February.
        assertEquals(millis("2027-02-01T00:00"), RewardPeriods.nextStart("monthly", millis("2027-01-31T10:00"), BERLIN));
    }

    @Test
    void remainingRoundsUpAndNeverGoesBelowZero() {
        long claim = millis("2026-12-16T12:00");
        long reset = millis("2026-12-17T00:00");
        // No claim, stored as 0, leaves nothing to wait.
        assertEquals(0, RewardPeriods.remaining("daily", 0, reset, BERLIN));
        // One millisecond before the reset still counts as 1, so the remainder is rounded up.
        assertEquals(1, RewardPeriods.remaining("daily", claim, reset - 1, BERLIN));
        // Past the reset the result stays at 0.
        assertEquals(0, RewardPeriods.remaining("daily", claim, reset + 5000, BERLIN));
    }
}
