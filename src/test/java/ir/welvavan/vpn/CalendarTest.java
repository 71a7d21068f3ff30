/*
 * Checks two date-based helpers: Jalali.dayOfMonth on fixed instants in the Asia/Tehran zone, and
 * Usage's per-day traffic counters in the platformvpn prefs. The day helper turns a local
 * wall-clock time into epoch millis using the JVM default zone, so the zone is set before the
 * calls and restored afterwards.
 */
package ir.welvavan.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private static int day(String localTime) {
        // The text is read as wall-clock time in whatever the JVM default zone is at the moment of
        // the call.
        return Jalali.dayOfMonth(LocalDateTime.parse(localTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    @Test public void jalaliDayOfMonthOnKnownDates() {
        TimeZone saved = TimeZone.getDefault();
        // This changes the default zone for the whole JVM, which is why the finally block restores
        // it for the tests that run later.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        try {
            assertEquals(1, day("2025-03-21T12:00"));  // Nowruz, 1 Farvardin 1404
            assertEquals(1, day("2024-03-20T12:00"));  // 1 Farvardin 1403
            assertEquals(30, day("2025-03-20T12:00")); // 30 Esfand of leap year 1403
            assertEquals(31, day("2025-09-22T12:00")); // 31 Shahrivar 1404
            // The 23:30 and 00:30 pair checks that the day turns at Tehran midnight. The 00:30
            // instant still falls on the previous day in UTC.
            assertEquals(30, day("2025-03-20T23:30"));
            assertEquals(1, day("2025-03-21T00:30"));  // still 20 March in UTC
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test public void usageAddsTodaysTrafficPerDay() {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences p = c.getSharedPreferences("platformvpn", Context.MODE_PRIVATE);
        // A negative value adds nothing, so no usage counts as seen yet.
        Usage.add(c, -1, 0);
        assertFalse(Usage.seen(p));

        Usage.add(c, 10, 200);
        Usage.add(c, -5, 100);
        assertTrue(Usage.seen(p));
        // Negatives are skipped field by field. The third argument sums to 200+100=300 and the
        // second keeps only 10, so the totals come back as {300, 10}.
        assertArrayEquals(new long[]{300, 10}, Usage.dayTotals(p, 0));

        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(System.currentTimeMillis() - 86_400_000L));
        // Keys use the local date as yyyy-MM-dd. dayTotals with 1 reads the day before, and a
        // missing key counts as 0, which gives {42, 0}.
        p.edit().putLong("usage_" + yesterday + "_down", 42).commit();
        assertArrayEquals(new long[]{42, 0}, Usage.dayTotals(p, 1));
    }
}
