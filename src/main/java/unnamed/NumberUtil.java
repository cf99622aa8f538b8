package unnamed;

/**
 * Number helpers for the screens: the stats page's time and the sway of animations.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    /** Minutes and seconds, e.g. 75000 ms gives "1:15". */
    public static String formatTime(long ms) {
        // Minutes are not wrapped into hours, e.g. 3600000 ms gives "60:00".
        long seconds = ms / 1000 % 60;
        return (ms / 60000) + (seconds < 10 ? ":0" : ":") + seconds;
    }

    /** The sine of angle degrees scaled to -10000..10000. */
    public static int wave(int angle) {
        // The cast truncates toward zero, so wave(30) gives 4999 or 5000 depending on rounding in
        // sin.
        return (int) (Math.sin(Math.toRadians(angle)) * 10000);
    }
}
