package nl.syrira.core.util;

import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * Estimation/prediction of disk space reclaimed within several time intervals.
 */
public class ReclaimedDiskSpacePrediction {


    /**
     * The last entry also fixes the required length of the per-hour input array.
     */
    private final static int[] INTERVAL_HOURS = {1, 8, 24, 48}; // TODO: Shouldn't be constant, but fine for now.

    /**
     * This stores the absolute predicted disk space, not diff to previous interval.
     * Size of array equals the number of intervals.
     */
    private final long[] intervalVolume;

    /**
     * Moment this prediction was created.
     */
    private LocalDateTime timestamp = LocalDateTime.now();

    /**
     * 
     * @param volumeEachHour Volume that will be freed for each hour in the coming 48h.
     */
    public ReclaimedDiskSpacePrediction(long[] volumeEachHour) {
        // Input must hold exactly 48 hourly values; a null array throws NullPointerException.
        if (volumeEachHour.length != INTERVAL_HOURS[INTERVAL_HOURS.length - 1]) {
            throw new IllegalArgumentException("Expecting array of size " +
                INTERVAL_HOURS[INTERVAL_HOURS.length - 1] + " containing volume free-ed in each hour.");
        }
        
        long sum = 0;
        this.intervalVolume = new long[INTERVAL_HOURS.length];
        // A slot is filled when h + 1 hours are summed and that equals its interval hour.
        for (int h = 0, interval = 0; h < volumeEachHour.length; h++) {
            sum += volumeEachHour[h];
            if (h + 1 == INTERVAL_HOURS[interval]) { // complete an interval
                this.intervalVolume[interval] = sum;
                ++interval;
            }
        }
        // always make sure to add last known interval, just in case it's not the last interval.
        this.intervalVolume[INTERVAL_HOURS.length - 1] = sum; 
    }

    /**
     * Returns the scaled volume, not the raw amount; pair it with the matching magnitude character
     * getter.
     */
    public long getWithin1Hour() {
        return getVolumeAndMagnitudeWithin(1)[0];
    }
    
    public String getWithin1HourMagnitudeCharacter() {
        return AvailableSpace.convertDiskspaceMagnitudeToCharacter(getVolumeAndMagnitudeWithin(1)[1]); 
    }
    
    public long getWithin8Hours() {
        return getVolumeAndMagnitudeWithin(8)[0];
    }
    
    public String getWithin8HoursMagnitudeCharacter() {
        return AvailableSpace.convertDiskspaceMagnitudeToCharacter(getVolumeAndMagnitudeWithin(8)[1]); 
    }

    public long getWithin24Hours() {
        return getVolumeAndMagnitudeWithin(24)[0];
    }
    
    public String getWithin24HoursMagnitudeCharacter() {
        return AvailableSpace.convertDiskspaceMagnitudeToCharacter(getVolumeAndMagnitudeWithin(24)[1]); 
    }

    public long getWithin48Hours() {
        return getVolumeAndMagnitudeWithin(48)[0];
    }
    
    public String getWithin48HoursMagnitudeCharacter() {
        return AvailableSpace.convertDiskspaceMagnitudeToCharacter(getVolumeAndMagnitudeWithin(48)[1]); 
    }

    /**
     * 
     * @param hours Must be one of <code>INTERVAL_HOURS</code>.
     * @return Volume reclaimed in the given interval.
     */
    public long getVolumeReclaimedWithin(int hours) {
        for(int i = 0; i < INTERVAL_HOURS.length; ++i) {
            if (INTERVAL_HOURS[i] == hours) {
                return intervalVolume[i];
            }
        }
        throw new IllegalArgumentException("Unsupported interval: " + hours);
    }

    public int[] getVolumeAndMagnitudeWithin(int hours) {
        long volume = getVolumeReclaimedWithin(hours);
        int magnitude = 0;
        // Zero or negative volume keeps magnitude 0, since log10 is undefined there.
        if (volume > 0) {
            // The decimal exponent is rounded down to a multiple of 3. Example: 45000 has
            // floor(log10) 4, giving magnitude 3 and scaled volume 45; 1234567 gives 6 and 1.
            magnitude = (int) Math.floor(Math.log10(volume)) / 3 * 3;
        }
        // Scaling truncates, so 1999 at magnitude 3 becomes 1.
        int scaledVolume = (int) Math.floor(volume / Math.pow(10, magnitude));
        return new int[] { scaledVolume, magnitude };
    }
    
    /**
     * Static method to create a long array which is of the correct length.<br> 
     * Always use this method to get an array of the expected length.
     */
    public static long[] createPerHourArray() {
        // The length equals the last interval, 48, which the constructor requires.
        return new long[INTERVAL_HOURS[INTERVAL_HOURS.length - 1]];
    }
    
    @Override
    public String toString() {
        return "ReclaimedDiskSpacePrediction{" 
            + "timestamp=" + timestamp
            + ", intervalVolume=" + Arrays.toString(intervalVolume)
            + ", intervalHours=" + Arrays.toString(INTERVAL_HOURS)
            + '}';
    }    
}
