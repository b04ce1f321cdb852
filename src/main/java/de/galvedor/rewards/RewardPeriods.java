/*
 * Computes when a periodic reward can be claimed again. nextStart maps the last claim to midnight
 * of the next daily, weekly or monthly period in the given zone. remaining turns that moment into
 * whole seconds left from now.
 */
package de.galvedor.rewards;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

final class RewardPeriods {

    private RewardPeriods() {
    }

    // Nächster Periodenstart nach dem letzten Claim (Tagesgrenze in der konfigurierten Zeitzone).
    static long nextStart(final String period, final long lastClaimMillis, final ZoneId zone) {
        final LocalDate claimDay = Instant.ofEpochMilli(lastClaimMillis)
                .atZone(zone)
                .toLocalDate();
        final LocalDate nextDay = switch (period) {
            // TemporalAdjusters.next is strictly after the claim day, so a claim on a Monday waits
            // until the following Monday. Any period other than "weekly" or "monthly" is treated
            // as daily.
            case "weekly" -> claimDay.with(TemporalAdjusters.next(DayOfWeek.MONDAY));
            // Moves to the first day of the following month, so a claim on January 31 resets on
            // February 1.
            case "monthly" -> claimDay.withDayOfMonth(1).plusMonths(1);
            default -> claimDay.plusDays(1);
        };
        return nextDay.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    // Verbleibende Wartezeit in ganzen Sekunden (aufgerundet), 0 = sofort claimbar.
    static long remaining(final String period, final long lastClaimMillis,
            final long nowMillis, final ZoneId zone) {
        // A value of zero or less means no earlier claim, so the reward is claimable at once.
        if (lastClaimMillis <= 0) {
            return 0;
        }
        final long diffMillis = nextStart(period, lastClaimMillis, zone) - nowMillis;
        // Rounds up, so 1 ms left counts as 1 s. A reset time already in the past yields 0.
        return Math.max(0, (diffMillis + 999) / 1000);
    }
}
