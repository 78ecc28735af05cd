/*
 * Checks DelayCalculator on relative expressions of the form +h:mm and on wall-clock expressions
 * of the form @HH:mm:ss with a zone, and its refusal of malformed ones.
 */
package nl.syrira.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DelayCalculatorTest {

    @Test
    void offsetAndWallClockDelays() {
        // +1:30 is (60 + 30) × 60,000 = 5,400,000 ms; a negative offset gives 0.
        assertEquals(5_400_000L, new DelayCalculator("+1:30").calculateDelay());
        assertEquals(0L, new DelayCalculator("-0:01").calculateDelay());
        long untilEight = new DelayCalculator("@08:00:00 UTC").calculateDelay();
        // The live delay depends on the current time, so only its range of zero to one day is
        // checked.
        assertTrue(untilEight >= 0 && untilEight <= TimeUnit.DAYS.toMillis(1), "" + untilEight);
        // 08:00 UTC has passed at noon, so the next one is tomorrow
        Date noon = Date.from(Instant.parse("2026-03-10T12:00:00Z"));
        assertEquals(Instant.parse("2026-03-11T08:00:00Z"),
                new DelayCalculator.AtWallclockTime("@08:00:00 UTC").evaluate(noon).toInstant());
    }

    @Test
    void wallClockTimeTakesTheDateInItsOwnZone() {
        TimeZone jvmZone = TimeZone.getDefault();
        // Fixing the JVM zone to UTC makes the result depend only on the zone in the expression;
        // finally restores the original default.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // at 18:37 UTC it is already the next day in Tokyo, where 00:37:39 has passed
            Date current = Date.from(Instant.parse("2026-03-10T18:37:00Z"));
            // Tokyo is UTC+9, so 18:37 UTC is 03:37 on 11 March there. The next 00:37:39 in Tokyo
            // falls on 12 March, which is 15:37:39 UTC on 11 March.
            assertEquals(Instant.parse("2026-03-11T15:37:39Z"),
                    new DelayCalculator.AtWallclockTime("@00:37:39 Asia/Tokyo").evaluate(current).toInstant());
        } finally {
            TimeZone.setDefault(jvmZone);
        }
    }

    @Test
    void malformedExpressionsAreRefused() {
        // Refused: a one-digit hour, an unknown zone, a missing sign, and a one-digit minute.
        for (String bad : new String[] {"@8:00", "@08:00:00 Nowhere/Town", "1:30", "+1:3"}) {
            assertThrows(IllegalArgumentException.class, () -> new DelayCalculator(bad), bad);
        }
    }
}
