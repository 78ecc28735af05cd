package nl.syrira.core.util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calculates a delay X based on a start date expression Y (nullary expression for time in future X = Y() -
 * currentDate()).
 * <p>
 * This calculator is intended for period processing tasks that are not always
 * completed immediately and need to await recovery before continuing.
 * <p>
 * Usage example:
 * <pre>
 * if (processingNotCompleted()) {
 *     // do what ever is done during periodic processing
 *     Thread.sleep(Math.min(10000, new DelayCalculator("@08:00:00 CET").calculateDelay()));
 * }
 * </pre>
 * in this case the delay calculator will wait the least of ten seconds and the time until the next
 * 8 o'clock in the morning in the CET time zone. If that time has already passed today, it will wait for
 * 8 o'clock the next day.
 */
public class DelayCalculator {

    private final StartDateExpression expr;

    public DelayCalculator() {
        this(new Offset("+1:30")); // one and a half hour into the future
    }

    public DelayCalculator(String startDateExpression) {
        // A leading "@" selects a wall clock time; any other text is parsed as an offset.
        if (startDateExpression.startsWith("@")) {
            expr = new AtWallclockTime(startDateExpression);
        } else {
            expr = new Offset(startDateExpression);
        }
    }

    public DelayCalculator(StartDateExpression start) {
        expr = start;
    }

    public long calculateDelay() {
        // Milliseconds from now until the expression's date, never negative.
        return expr.evaluate();
    }

    public static abstract class StartDateExpression {

        abstract Date evaluate(Date current);

        /**
         * Skips leading non-digits such as "@" or a sign, then splits on runs of non-digits:
         * "+1:30" gives [1, 30]. The sign is read separately. The text must contain at least one
         * digit.
         */
        int[] parse(String text) {
            String remaining = text;
            while (!remaining.matches("^\\d.*")) {
                remaining = remaining.substring(1);
            }
            String[] parts = remaining.split("[^\\d]+");
            int[] result = new int[parts.length];
            int i = 0;
            for (String part : parts) {
                result[i] = Integer.parseInt(part);
                i++;
            }
            return result;
        }

        long evaluate() {
            // The clock is read once, so the target date and the delay use the same instant.
            Date now = new Date();
            return delayInMillis(now, evaluate(now));
        }

        long delayInMillis(Date current, Date later) {
            // Clamped at zero, which also turns negative offsets into no delay.
            if (later.before(current)) {
                return 0; // e.g. next day wall clock time could be earlier than now
            } else {
                return later.getTime() - current.getTime();
            }
        }
    }

    static class AtWallclockTime extends StartDateExpression {
        int hours24;
        int minutes;
        int seconds;
        TimeZone timeZone = null;

        /**
         * Create instance for given timestamp.
         * <p>
         * Expects format '@HH:MM:SS z'.
         */
        public AtWallclockTime(String spec) {
            String[] parts = spec.split(" ");
            String time = parts[0];

            // Hours may have any number of digits, minutes and seconds exactly two. The values are
            // not range checked here.
            if (parts.length > 2 || !time.matches("^[@]\\d+:\\d{2}:\\d{2}$")) {
                throw new IllegalArgumentException("Expecting wall clock time in HH:mm:ss[ z] format");
            }

            int[] values = parse(time);
            hours24 = values[0];
            minutes = values[1];
            seconds = values[2];

            if (parts.length == 2) {
                String zone = parts[1];
                // Only IDs listed by TimeZone are accepted, because getTimeZone falls back to GMT
                // for an unknown ID instead of failing.
                if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(zone)) {
                    throw new IllegalArgumentException("Time zone '" + zone + "' not recognized");
                }
                timeZone = TimeZone.getTimeZone(zone);
            }
        }

        @Override
        public Date evaluate(Date current) {
            Calendar cal = Calendar.getInstance();
            if (timeZone != null) {
                cal.setTimeZone(timeZone);
            }
            cal.setTime(current);
            cal.set(Calendar.HOUR_OF_DAY, hours24);
            cal.set(Calendar.MINUTE, minutes);
            cal.set(Calendar.SECOND, seconds);
            // A time already passed today moves to the same time tomorrow, so the target lies at
            // most about one day ahead.
            if (cal.getTimeInMillis() < current.getTime()) {
                cal.add(Calendar.DATE, 1); // another day!
            }
            return cal.getTime();
        }

        /**
         * Returns trivial string representation to identify this instance for logging and debugging purposes.
         */
        public String toString() {
            // Zero-pads minutes and seconds to match the input form; the time zone is not
            // included.
            return "@" + hours24 + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
        }
    }

    static class Offset extends StartDateExpression {
        long offsetInMillis;

        /**
         * Creates instance for given offset.<br/>
         * Expects format +H:mm:ss.SSS.<br/>
         * For hour-minute only offsets, +H:mm is also accepted.
         */
        public Offset(String spec) {

            int hours = 0;
            int minutes = 0;
            int seconds = 0;
            int millis = 0;
            boolean matched = false;

            // Full form: "+1:30:00.250" gives hours 1, minutes 30, seconds 0, millis 250.
            if (spec.matches("^[+-]\\d+:\\d{2}:\\d{2}\\.\\d{3}$")) {
                matched = true;
                int[] values = parse(spec);
                hours = values[0];
                minutes = values[1];
                seconds = values[2];
                millis = values[3];
            }
            // Hours and minutes only: "+1:30" gives 5,400,000 ms.
            if (spec.matches("^[+-]\\d+:\\d{2}$")) {
                matched = true;
                int[] values = parse(spec);
                hours = values[0];
                minutes = values[1];
            }

            if (spec.matches("[+-]\\d+$")) { // a plain number is taken as milliseconds
                matched = true;
                int[] values = parse(spec);
                millis = values[0];
            }
            // The patterns exclude each other, so at most one branch sets the fields.
            if (!matched) {
                throw new IllegalArgumentException("Offset not recognized, use  +H:mm:ss.SSS | +H:mm | +S");
            }
            // Long arithmetic keeps large hour counts from overflowing int: "+1:30" gives
            // ((1*60+30)*60+0)*1000+0 = 5,400,000, "-0:01" gives -60,000.
            offsetInMillis = sign(spec) * (((hours * 60L + minutes) * 60L + seconds) * 1000L + millis);
        }

        private int sign(String spec) {
            // The patterns above require '+' or '-' as the first character; only '-' makes the
            // offset negative.
            char optionalSign = spec.charAt(0);
            if ('-' == optionalSign) {
                return -1;
            } else {
                return 1;
            }
        }

        @Override
        Date evaluate(Date current) {
            // create new instance because Date is mutable
            return new Date(current.getTime() + offsetInMillis);
        }

        public String toString() {
            // negative values already carry their own sign
            return (offsetInMillis < 0 ? "" : "+") + offsetInMillis;
        }
    }
}
