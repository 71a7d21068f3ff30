/*
 * Keeps per-day upload and download totals in the private "platformvpn" preferences, with the
 * local calendar date built into each key. add folds new amounts into today's pair. The readers
 * take a day count back from now and return that day's totals or a short label, so today is always
 * index 0.
 */
package ir.welvavan.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Usage {
    private static final String PREFS = "platformvpn";

    private Usage() {}

    /**
     * Uses the default time zone, so keys roll over at local midnight; Locale.US keeps the digits
     * ASCII.
     */
    private static String dayKey(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(millis));
    }

    public static void add(Context c, long up, long down) {
        // Writes nothing when neither side is positive; a single negative side is clamped to zero
        // below.
        if (up <= 0 && down <= 0) return;
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String k = dayKey(System.currentTimeMillis());
        long u = p.getLong("usage_" + k + "_up", 0) + Math.max(0, up);
        long d = p.getLong("usage_" + k + "_down", 0) + Math.max(0, down);
        p.edit().putLong("usage_" + k + "_up", u).putLong("usage_" + k + "_down", d)
                .putBoolean("usage_seen", true).apply();
    }

    public static boolean seen(SharedPreferences p) {
        return p.getBoolean("usage_seen", false);
    }

    public static long[] dayTotals(SharedPreferences p, int daysAgo) {
        // Returns {down, up}, the reverse of add's argument order; daysAgo 1 reads the key for the
        // date 24 hours before now.
        String k = dayKey(System.currentTimeMillis() - daysAgo * 86_400_000L);
        return new long[]{p.getLong("usage_" + k + "_down", 0), p.getLong("usage_" + k + "_up", 0)};
    }

    public static String dayLabel(int daysAgo) {
        return String.valueOf(Jalali.dayOfMonth(System.currentTimeMillis() - daysAgo * 86_400_000L));
    }
}
