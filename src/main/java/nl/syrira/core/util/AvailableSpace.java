package nl.syrira.core.util;

import java.io.File;

/**
 * Calculates and holds information about available space on a given file system
 * path.
 */
public class AvailableSpace {
    private final int magnitude;
    private double percentage;
    private final int available;
    private final File path;

    public AvailableSpace(File path) {
        this(path, path.getUsableSpace(), path.getTotalSpace());
    }

    public AvailableSpace(File path, long usableSpace, long totalSpace) {
        this.path = path;
        // Holds the raw byte count for now; it becomes a fraction only after the division by
        // totalSpace below.
        percentage = usableSpace;
        if (usableSpace > 0) {
            // Rounds the decimal exponent down to a multiple of 3: 45,000 bytes gives log10 4.65,
            // floor 4, magnitude 3.
            magnitude = (int) Math.floor(Math.log10(percentage)) / 3 * 3;
        } else {
            magnitude = 0;
        }
        // Whole units at that magnitude: 2,500,000,000 bytes with magnitude 9 gives 2 (shown as
        // "2G").
        available = (int) Math.floor(usableSpace / Math.pow(10, magnitude));
        // Result is a fraction between 0 and 1, not a percentage. A totalSpace of 0 gives NaN or
        // Infinity.
        percentage /= totalSpace;
    }

    @Override
    public String toString() {
        return "AvailableSpace{" +
                path + ": " + percentage + ", " + available + getMagnitudeCharacter() +
                ", magnitude=" + magnitude + "}";
    }

    public String getMagnitudeCharacter() {
        return convertDiskspaceMagnitudeToCharacter(magnitude);
    }

    public int getMagnitude() {
        return magnitude;
    }

    public double getPercentage() {
        return percentage;
    }

    public int getSpace() {
        return get();
    }

    public int get() {
        return available;
    }

    /**
     * Disk space magnitude using SI (multiples of 1000) prefixes.
     * @param magnitude power of ten, a multiple of 3 (e.g.: 6 = million)
     * @return character as string matching the magnitude.
     */
    static String convertDiskspaceMagnitudeToCharacter(int magnitude) {
        // Indexes the prefix string by magnitude / 3: 0 gives a space that trim() turns into "", 9
        // gives "G".
        return (" KMGTPEZY?????").substring(magnitude / 3, 1 + magnitude / 3).trim();
    }
}
