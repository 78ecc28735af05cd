/*
 * Checks the value, magnitude letter and fraction that AvailableSpace reports, and the sums
 * ReclaimedDiskSpacePrediction gives over fixed hour intervals.
 */
package nl.syrira.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ReclaimedDiskSpacePredictionTest {

    @Test
    void availableSpaceValueAndMagnitude() {
        AvailableSpace space = new AvailableSpace(new File("."), 2_500_000_000L, 10_000_000_000L);
        // 2,500,000,000 of 10,000,000,000 gives value 2, letter G and fraction 0.25; zero
        // available gives 0 with no letter.
        assertEquals("2G 0.25", space.get() + space.getMagnitudeCharacter() + " " + space.getPercentage());
        AvailableSpace full = new AvailableSpace(new File("."), 0, 10);
        assertEquals("0", full.get() + full.getMagnitudeCharacter());
    }

    @Test
    void intervalsSumTheirHours() {
        // With 1000 in each hour, the 1, 8, 24 and 48 hour sums are 1000, 8000, 24000 and 48000,
        // shown as 1K, 8K, 24K and 48K.
        long[] perHour = ReclaimedDiskSpacePrediction.createPerHourArray();
        Arrays.fill(perHour, 1000);
        ReclaimedDiskSpacePrediction prediction = new ReclaimedDiskSpacePrediction(perHour);
        assertEquals("1K 8K 24K 48K", prediction.getWithin1Hour() + prediction.getWithin1HourMagnitudeCharacter()
                + " " + prediction.getWithin8Hours() + prediction.getWithin8HoursMagnitudeCharacter()
                + " " + prediction.getWithin24Hours() + prediction.getWithin24HoursMagnitudeCharacter()
                + " " + prediction.getWithin48Hours() + prediction.getWithin48HoursMagnitudeCharacter());
        // 2 hours is not a supported interval, and a 24-entry array is refused, so the array must
        // have the length createPerHourArray gives.
        assertThrows(IllegalArgumentException.class, () -> prediction.getVolumeReclaimedWithin(2));
        assertThrows(IllegalArgumentException.class, () -> new ReclaimedDiskSpacePrediction(new long[24]));
    }
}
