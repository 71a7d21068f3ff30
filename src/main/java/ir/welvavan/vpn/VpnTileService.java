package ir.welvavan.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

// QS tile so the user can connect/disconnect the VPN right from Quick Settings,
// without opening the app. The tile reflects the service state
// (see PlatformVpnService.state).
public final class VpnTileService extends TileService {

    private SharedPreferences prefs() {
        // This file name matches the one Usage and VpnWidgetProvider use, so all three see the
        // same flags.
        return getSharedPreferences("platformvpn", MODE_PRIVATE);
    }

    // True when the service reports connected, or when the persisted running
    // flag is set and the active network is a VPN.
    private boolean vpnRunning() {
        if (PlatformVpnService.state == PlatformVpnService.STATE_ON) return true;
        try {
            // The flag alone can be stale after the process dies, so the active network must also
            // carry the VPN transport. Any failure reads as off.
            if (!prefs().getBoolean("vpn_running", false)) return false;
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            if (cm == null) return false;
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Throwable ignored) { return false; }
    }

    // Mirror the current VPN state on the tile.
    private void refreshTile() {
        Tile tile = getQsTile();
        if (tile == null) return;
        boolean on = vpnRunning();
        tile.setState(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel(Lang.t("پلتفرم"));
        // Tile subtitles exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            tile.setSubtitle(Lang.t(on ? "متصل" : "قطع"));
        tile.updateTile();
    }

    // Ask Android to rebind the tile so it refreshes its state.
    public static void requestRefresh(Context c) {
        try {
            TileService.requestListeningState(c, new ComponentName(c, VpnTileService.class));
        } catch (Throwable ignored) {}
    }

    @Override public void onStartListening() {
        super.onStartListening();
        refreshTile();
    }

    @Override public void onTileAdded() {
        super.onTileAdded();
        refreshTile();
    }

    @Override public void onClick() {
        super.onClick();

        if (vpnRunning()) {
            // Connected -> disconnect. Saved token and config source are kept.
            prefs().edit().putBoolean("vpn_running", false).apply();
            Intent stop = new Intent(this, PlatformVpnService.class);
            stop.setAction(PlatformVpnService.ACTION_STOP);
            startService(stop);
            Tile tile = getQsTile();
            if (tile != null) {
                tile.setState(Tile.STATE_INACTIVE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.setSubtitle(Lang.t("قطع"));
                tile.updateTile();
            }
            return;
        }

        // Disconnected -> connect. If the system VPN permission is still
        // needed, open the app instead.
        try {
            // A non-null intent means user consent is still needed, and only an activity can show
            // that dialog.
            if (VpnService.prepare(this) != null) {
                openApp();
                return;
            }
        } catch (Throwable t) {
            openApp();
            return;
        }

        // On a locked device, the system asks for unlock before the start runs.
        if (isLocked()) unlockAndRun(this::startFromTile);
        else startFromTile();
    }

    private void startFromTile() {
        // PERSONAL source: connect with the saved personal link directly.
        String source = prefs().getString("config_source", "sub");
        if ("personal".equals(source)) {
            String link = LinkVault.getPersonalLink(this);
            if (link != null && !link.isEmpty()) startVpn(link);
            else openApp();
            return;
        }
        // Otherwise fetch the config from the panel with the saved token.
        String token = prefs().getString("token", "");
        if (token == null || token.isEmpty()) {
            openApp();
            return;
        }
        String proto = prefs().getString("proto", "vless");
        // Apply the saved API base override before the request is made.
        Api.setBaseOverride(prefs().getString("api_base_override", ""));
        // The network call runs off the main thread. proto and token are captured as read above.
        new Thread(() -> {
            String link = null;
            try {
                Api.Result r = Api.get("/config?proto=" + proto, token);
                // Only a 200 with a JSON body counts, and a missing link field reads as empty. Any
                // failure ends in openApp().
                if (r != null && r.status == 200 && r.json!=null) link = r.json.optString("link", "");
            } catch (Throwable ignored) {}
            if (link == null || link.isEmpty()) {
                openApp();
                return;
            }
            startVpn(link);
        }, "tile-config").start();
    }

    private void startVpn(String link) {
        // This is set before the start, so the UI can show this step while the tunnel comes up.
        PlatformVpnService.connectStep = Lang.t("برقراری تونل…");
        Intent start = new Intent(this, PlatformVpnService.class);
        start.setAction(PlatformVpnService.ACTION_START);
        start.putExtra(PlatformVpnService.EXTRA_LINK, link);
        // A foreground-service start obliges the service to call startForeground promptly. If the
        // start itself throws, the app opens instead.
        try { startForegroundService(start); }
        catch (Throwable t) { openApp(); return; }
        // The tile is marked active before the service confirms. The next refreshTile() re-reads
        // the real state.
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(Tile.STATE_ACTIVE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.setSubtitle(Lang.t("متصل"));
            tile.updateTile();
        }
    }

    private void openApp() {
        Intent app = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses a running MainActivity, and startActivityAndCollapse also closes the
        // Quick Settings shade.
        app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityAndCollapse(app);
    }
}
