/*
 * Tests the free source, where the app fills a pool of links from the panel and connects with the
 * pool's first entry. Every test gets pool entries p1 and p2. A test whose method name contains
 * "Dead" also gets d0 first, and d0's link uses the grpc transport. The service fails on that
 * link, after which d0 is removed and refilled at the end of the pool.
 */
package ir.welvavan.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FreeTest extends AppRun {
    static final String DEAD = "vless://11111111-2222-3333-4444-555555555555@dead.example.com:443?security=tls&type=grpc";

    /**
     * AppRun's setUp calls this, and the TestName rule has already recorded the method name by
     * then, so checking the name works here.
     */
    @Override String panelData() {
        return super.panelData() + (name.getMethodName().contains("Dead") ? "pool d0 donate " + DEAD + "\n" : "")
                + "pool p1 donate " + VLESS + "\npool p2 patterniha " + TROJAN + "\n";
    }

    @org.junit.Rule public org.junit.rules.TestName name = new org.junit.rules.TestName();

    @Test public void connectFillsThePoolAndUsesItsFirstEntry() throws Exception {
        MainActivity a = launch();
        a.chooseSource("free");
        assertTrue(prefs.getBoolean("free_mode", false));
        a.pulse.performClick();
        PlatformVpnService svc = runStartedService();
        awaitState(PlatformVpnService.STATE_ON);
        List<LinkVault.PoolEntry> pool = LinkVault.getPoolEntries(app);
        // Both pool lines are stored in panel order, and p1's link is the one saved as last.
        assertEquals(2, pool.size());
        assertEquals("p1", pool.get(0).id);
        waitFor("the saved link", () -> VLESS.equals(LinkVault.getLastLink(app)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The pool line shows host:port and the entry's source after the Lang.t prefix.
        assertEquals(Lang.t("سرور رایگان: ") + "vpn.example.com:443 • donate", a.poolLine.getText().toString());
    }

    @Test public void aDeadDonorIsRemovedAndRefilled() throws Exception {
        MainActivity a = launch();
        a.chooseSource("free");
        a.pulse.performClick();
        waitFor("a start", () -> shadowOf(app).peekNextStartedService() != null);
        // The first start carries the dead link, which confirms that d0 heads the pool.
        assertEquals(DEAD, shadowOf(app).peekNextStartedService().getStringExtra(PlatformVpnService.EXTRA_LINK));
        runStartedService();
        awaitState(PlatformVpnService.STATE_ERROR);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After the error, d0 is gone and p1 heads the two remaining entries.
        assertEquals("p1", LinkVault.getPoolEntries(app).get(0).id);
        assertEquals(2, LinkVault.getPoolEntries(app).size());

        a.pulse.performClick();
        waitFor("the refill and start", () -> shadowOf(app).peekNextStartedService() != null);
        // The next start uses p1's link, and the refill put d0 back at the end, index 2.
        assertEquals(VLESS, shadowOf(app).peekNextStartedService().getStringExtra(PlatformVpnService.EXTRA_LINK));
        assertEquals("d0", LinkVault.getPoolEntries(app).get(2).id);
    }
}
