/*
 * End-to-end connect tests built on AppRun. A test logs in, taps the pulse button, runs the
 * started service and then checks the state, the TUN setup, the saved link, the notification, the
 * traffic counters and the stop path. Other cases cover an expired token sending the user back to
 * login, a link the service rejects, start and stop shortcuts sent to the activity as intents, and
 * a tunnel still up from before launch.
 */
package ir.welvavan.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import ir.welvavan.vpn.host.HostTun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends AppRun {

    private MainActivity loggedIn() throws Exception {
        MainActivity a = launch();
        logInOnScreen(a, "demo", "demo1234");
        return a;
    }

    @Test public void connectCountsPacketsAndDisconnects() throws Exception {
        MainActivity a = loggedIn();
        a.pulse.performClick();
        PlatformVpnService svc = runStartedService();
        awaitState(PlatformVpnService.STATE_ON);
        // The service built its TUN with a single /30 address and an MTU of 1400.
        assertEquals("[10.10.0.1/30]", HostTun.last.addresses.toString());
        assertEquals(1400, HostTun.last.mtu);
        waitFor("the saved link", () -> VLESS.equals(LinkVault.getLastLink(app)));
        assertTrue(prefs.getBoolean("vpn_running", false));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(1);
        // Notification id 1 carries the Lang.t disconnect label on its first action.
        assertEquals(Lang.t("قطع اتصال"), n.actions[0].title.toString());

        awaitUsageBaseline();
        sendPacket(1000);
        // Every packet is echoed, so 1000 bytes out counts as 1000 each way. After the second
        // packet the day's totals are 1000+500=1500 in each direction.
        waitFor("traffic in the status", () -> PlatformVpnService.downBytes == 1000 && PlatformVpnService.upBytes == 1000);
        sendPacket(500);
        waitFor("today's usage", () -> Usage.dayTotals(prefs, 0)[0] == 1500 && Usage.dayTotals(prefs, 0)[1] == 1500);
        // Advancing the main looper by one second lets the activity refresh its status before the
        // text checks.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(a.status.getText().toString().contains(PlatformVpnService.fmtBytesSvc(1500)));
        assertTrue(shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT).contains(PlatformVpnService.fmtBytesSvc(1500)));
        // Pulse state 2 is what the button shows while connected; the restored-tunnel test checks
        // the same value.
        assertEquals(2, a.pulse.getState());

        // The builder is kept before stopping so its far end can still be read after teardown.
        HostTun.Builder tun = HostTun.last;
        a.pulse.performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(PlatformVpnService.ACTION_STOP, stop.getAction());
        // The recorded stop intent is not run on its own, so it is delivered by hand to the same
        // service instance, with start id 2.
        svc.onStartCommand(stop, 0, 2);
        assertEquals(PlatformVpnService.STATE_OFF, PlatformVpnService.state);
        assertFalse(prefs.getBoolean("vpn_running", true));
        assertNull(shadowOf(nm).getNotification(1));
        // A read of -1 means the far end reached end of stream, so stopping closed the tunnel.
        assertEquals(-1, tun.other.read(java.nio.ByteBuffer.allocate(1)));
    }

    @Test public void unauthorizedConfigReturnsToLogin() throws Exception {
        // With an expired token the config request fails. The app must clear the token, show login
        // and start no service.
        prefs.edit().putString("token", "expired").putString("config_source", "sub").apply();
        MainActivity a = launch();
        a.pulse.performClick();
        waitFor("the login screen", () -> "login".equals(a.screen));
        assertEquals("", prefs.getString("token", ""));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test public void rejectedLinkEndsInErrorWithItsMessage() throws Exception {
        saveToken("grpc", "pass");
        MainActivity a = launch();
        a.pulse.performClick();
        runStartedService();
        awaitState(PlatformVpnService.STATE_ERROR);
        String message = Lang.t("این کانفیگ از انتقال gRPC استفاده می‌کند و پشتیبانی نمی‌شود.");
        assertEquals(message, PlatformVpnService.lastError);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(a.status.getText().toString().contains(message));
    }

    @Test public void shortcutsConnectAndDisconnect() throws Exception {
        saveToken("demo", "demo1234");
        // An ACTION_START intent sent to the activity starts the service without any tap.
        launch(new Intent(PlatformVpnService.ACTION_START).setClass(app, MainActivity.class));
        PlatformVpnService svc = runStartedService();
        awaitState(PlatformVpnService.STATE_ON);
        // newIntent hands ACTION_STOP to the activity that is already running, as a shortcut
        // would.
        activity.newIntent(new Intent(PlatformVpnService.ACTION_STOP).setClass(app, MainActivity.class));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(PlatformVpnService.ACTION_STOP, stop.getAction());
        svc.onStartCommand(stop, 0, 2);
        assertEquals(PlatformVpnService.STATE_OFF, PlatformVpnService.state);
    }

    @Test public void tunnelLeftUpShowsConnectedAndStopTearsItDown() throws Exception {
        // The vpn_running flag together with an active network that has the VPN transport makes
        // the app treat the tunnel as still up.
        prefs.edit().putBoolean("vpn_running", true).apply();
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        MainActivity a = launch();
        assertTrue(PlatformVpnService.restoredExternal);
        assertEquals(2, a.pulse.getState());
        a.pulse.performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(PlatformVpnService.ACTION_STOP, stop.getAction());
        // A fresh service instance handles the stop, with no earlier start in this run. It must
        // still clear restoredExternal and vpn_running.
        org.robolectric.Robolectric.buildService(PlatformVpnService.class, stop).create().startCommand(0, 1);
        assertFalse(PlatformVpnService.restoredExternal);
        assertFalse(prefs.getBoolean("vpn_running", true));
        assertEquals("[10.10.0.1/30]", HostTun.last.addresses.toString());
    }
}
