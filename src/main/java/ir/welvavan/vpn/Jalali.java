package ir.welvavan.vpn;

import java.util.Calendar;

/** Solar Hijri (Persian) calendar arithmetic. */
public final class Jalali {
    private Jalali() {}

    // Days before each Gregorian month in a common year.
    private static final int[] G_DAYS = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    /** Day of the Solar Hijri month of the instant, in the default time zone. */
    public static int dayOfMonth(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int gy = c.get(Calendar.YEAR), gm = c.get(Calendar.MONTH) + 1, gd = c.get(Calendar.DAY_OF_MONTH);
        // Days since the Solar Hijri epoch, counted through the Gregorian leap rules.
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + G_DAYS[gm - 1];
        // 12053 days make 33 Solar Hijri years, 1461 days four.
        days %= 12053;
        days %= 1461;
        if (days > 365) days = (days - 1) % 365;
        // The first six months have 31 days, the next five 30 and Esfand 29 or 30.
        return (int) (days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30);
    }
}
