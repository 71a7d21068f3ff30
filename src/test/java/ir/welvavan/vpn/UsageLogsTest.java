/*
 * Drives MainActivity under Robolectric through the AppRun helpers it inherits. One test logs in,
 * connects until the service reports STATE_ON and sends a 3000-byte packet, then checks that the
 * stored day total, the chart's private arrays and the today label all show it. The other connects
 * with an account that ends in STATE_ERROR, opens the logs screen, checks its text and then clears
 * both logs.
 */
package ir.welvavan.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UsageLogsTest extends AppRun {

    /**
     * Reads a private field by reflection. getDeclaredField only sees fields declared on the
     * object's own class, so a field inherited by the chart's class would throw
     * NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test public void trafficShowsInTodaysChart() throws Exception {
        saveToken("demo", "demo1234");
        MainActivity a = launch();
        a.pulse.performClick();
        runStartedService();
        awaitState(PlatformVpnService.STATE_ON);
        awaitUsageBaseline();
        sendPacket(3000);
        waitFor("today's usage", () -> Usage.dayTotals(prefs, 0)[0] == 3000);
        // Runs main-looper tasks posted up to one second ahead, so work queued after the usage
        // total changed has run before the chart and the label are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3000L, ((long[]) field(a.chart, "down"))[0]);
        assertEquals(Usage.dayLabel(0), ((String[]) field(a.chart, "labels"))[0]);
        assertTrue(a.usageToday.getText().toString().contains(PlatformVpnService.fmtBytesSvc(3000)));
    }

    @Test public void logsScreenShowsAndClearsTheLogs() throws Exception {
        saveToken("grpc", "pass");
        MainActivity a = launch();
        a.pulse.performClick();
        runStartedService();
        awaitState(PlatformVpnService.STATE_ERROR);
        a.onBackPressed();
        click(a, Lang.t("گزارش‌ها"));
        String shown = screenText(a);
        assertTrue(shown, shown.contains(Lang.t("شروع اتصال…")));
        assertTrue(shown.contains("STEP startAll begin"));
        assertTrue(shown.contains(Lang.t("خالی است.")));
        click(a, Lang.t("پاک کردن گزارش‌ها"));
        assertTrue(AppLog.read(app).isEmpty());
        assertEquals("", CrashLog.read(app, "last-run.txt"));
        assertFalse(screenText(a).contains(Lang.t("شروع اتصال…")));
    }
}
