/*
 * Robolectric tests that drive the quick-settings tile and the home-screen widget through connect,
 * disconnect, consent and failure, using AppRun's helpers and its shared app and prefs. The tile
 * or app is clicked, the queued service intent is run by hand, and the tile state or widget text
 * is checked against PlatformVpnService.state.
 */
package ir.welvavan.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TileWidgetTest extends AppRun {

    /**
     * Pops the next started-activity intent from Robolectric's queue, so each call consumes one;
     * it gives null when nothing was started.
     */
    private Intent startedActivity() { return shadowOf(app).getNextStartedActivity(); }

    @Test public void tileConnectsAndDisconnects() throws Exception {
        saveToken("demo", "demo1234");
        VpnTileService tile = Robolectric.setupService(VpnTileService.class);
        // With a token saved, the click only queues a start intent; Robolectric does not run it,
        // so runStartedService does that below.
        tile.onClick();
        PlatformVpnService svc = runStartedService();
        awaitState(PlatformVpnService.STATE_ON);
        waitFor("the saved link", () -> VLESS.equals(LinkVault.getLastLink(app)));
        // The tile is refreshed from the service state here, before its state and subtitle are
        // asserted.
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals(Lang.t("متصل"), tile.getQsTile().getSubtitle().toString());

        tile.onClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(PlatformVpnService.ACTION_STOP, stop.getAction());
        // The stop intent is handed to the same service instance by hand, which must turn the
        // state off, clear vpn_running and make the tile inactive.
        svc.onStartCommand(stop, 0, 2);
        assertEquals(PlatformVpnService.STATE_OFF, PlatformVpnService.state);
        assertFalse(prefs.getBoolean("vpn_running", true));
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test public void tileBranches() throws Exception {
        // The first click comes before any token or link is saved, and must open MainActivity
        // instead of starting the service.
        VpnTileService tile = Robolectric.setupService(VpnTileService.class);
        tile.onClick();
        assertEquals(MainActivity.class.getName(), startedActivity().getComponent().getClassName());

        LinkVault.addPersonalLink(app, TROJAN);
        prefs.edit().putString("config_source", "personal").apply();
        // On a locked device the click must end with the tile unlocked and the personal link,
        // chosen by config_source, passed in EXTRA_LINK.
        shadowOf(tile).setLocked(true);
        tile.onClick();
        assertFalse(tile.isLocked());
        assertEquals(TROJAN, shadowOf(app).getNextStartedService().getStringExtra(PlatformVpnService.EXTRA_LINK));

        // A non-null prepare intent means VPN consent is still needed, so the click must open
        // MainActivity and queue no service.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(new Intent("consent"));
        tile.onClick();
        assertEquals(MainActivity.class.getName(), startedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void widgetFollowsTheState() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A fresh widget instance shows the disconnected text before anything is started.
        int id = widgets.createWidget(VpnWidgetProvider.class, R.layout.widget_vpn);
        TextView text = widgets.getViewFor(id).findViewById(R.id.widget_status);
        assertEquals(Lang.t("قطع است"), text.getText().toString());

        saveToken("demo", "demo1234");
        MainActivity a = launch();
        a.pulse.performClick();
        PlatformVpnService svc = runStartedService();
        awaitState(PlatformVpnService.STATE_ON);
        awaitWidget(widgets, id, Lang.t("متصل است"));

        // Tapping the widget root must open MainActivity.
        widgets.getViewFor(id).findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(), startedActivity().getComponent().getClassName());

        // The widget is read right after the stop without waiting, so the stop path must refresh
        // it before onStartCommand returns, unlike the connect path, which refreshes it on another
        // thread and needs awaitWidget.
        svc.onStartCommand(new Intent(PlatformVpnService.ACTION_STOP), 0, 2);
        text = widgets.getViewFor(id).findViewById(R.id.widget_status);
        assertEquals(Lang.t("قطع است"), text.getText().toString());

        // These credentials must drive the connection to STATE_ERROR, and the widget must then
        // show the error text.
        saveToken("grpc", "pass");
        a.pulse.performClick();
        runStartedService();
        awaitState(PlatformVpnService.STATE_ERROR);
        awaitWidget(widgets, id, Lang.t("خطا در اتصال"));
    }

    /** Waits for the widget's text: the service refreshes it on its own thread after the state. */
    private static void awaitWidget(ShadowAppWidgetManager widgets, int id, String expected) throws InterruptedException {
        waitFor("the widget to show " + expected, () -> expected.equals(
                ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_status)).getText().toString()));
    }
}
