package ir.welvavan.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import ir.welvavan.vpn.host.HostTun;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppRun {

    /** Connects with the account from the main screen and returns the running service. */
    private PlatformVpnService connect() throws Exception {
        MainActivity a = activity == null ? launch() : activity.get();
        if (!"main".equals(a.screen)) a.onBackPressed();
        a.pulse.performClick();
        PlatformVpnService svc = runStartedService();
        awaitState(PlatformVpnService.STATE_ON);
        return svc;
    }

    @Test public void configOptionsReachTheEngine() throws Exception {
        saveToken("demo", "demo1234");
        MainActivity a = launch();
        click(a, Lang.t("تنظیمات"));
        assertEquals("settings", a.screen);
        click(a, Lang.t("VLESS سریع"));
        click(a, Lang.t("DNS ضدتبلیغ"));
        click(a, Lang.t("عبور مستقیم سایت‌های ایرانی"));
        click(a, Lang.t("اشتراک با هات‌اسپات (پورت ۲۰۸۰۸)"));
        click(a, Lang.t("فقط برنامه‌های انتخابی"));
        assertEquals("vlessfast", prefs.getString("proto", ""));
        prefs.edit().putString("share_pass", "s3cret")
                .putStringSet("split_pkgs", new HashSet<>(Arrays.asList("org.example.mail", app.getPackageName()))).apply();
        String config = engineConfig(connect());
        assertTrue(config.contains("\"max_early_data\":2048"));
        assertTrue(config.contains("dns.adguard-dns.com\",\"server_port\":443,\"path\":\"/dns-query\",\"detour\":\"proxy\",\"domain_resolver\":\"bootstrap\""));
        assertTrue(config.contains("{\"rule_set\":[\"geoip-ir\",\"geosite-ir\"],\"outbound\":\"direct\"}"));
        assertTrue(new File(app.getFilesDir(), "working/geoip-ir.srs").length() > 0);
        assertTrue(config.contains("\"listen_port\":20808,\"users\":[{\"username\":\"plat\",\"password\":\"s3cret\"}]"));
        assertTrue(config.contains("\"include_package\":[\"org.example.mail\"]"));
        assertEquals(Arrays.asList("org.example.mail"), HostTun.last.allowed);
        assertEquals(Arrays.asList(app.getPackageName()), HostTun.last.disallowed);
    }

    @Test public void smartConnectSwitchesOnlyWhenTheTunnelIsIdle() throws Exception {
        saveToken("demo", "demo1234");
        prefs.edit().putBoolean("smart_connect", true).apply();
        connect();
        waitFor("the saved link", () -> VLESS.equals(LinkVault.getLastLink(app)));
        HostTun.Builder first = HostTun.last;
        for (int i = 0; i < 12; i++) { sendPacket(100); Thread.sleep(2000); }
        assertSame(first, HostTun.last);
        long end = System.currentTimeMillis() + 30_000;
        while (!TROJAN.equals(LinkVault.getLastLink(app)) && System.currentTimeMillis() < end) Thread.sleep(200);
        assertEquals(TROJAN, LinkVault.getLastLink(app));
        assertNotSame(first, HostTun.last);
        // The last route stays in use however long the tunnel is idle.
        HostTun.Builder last = HostTun.last;
        Thread.sleep(27_000);
        assertSame(last, HostTun.last);
    }

    @Test public void autoReconnectAfterTheEngineStopsAndTheStickyRestart() throws Exception {
        saveToken("demo", "demo1234");
        PlatformVpnService svc = connect();
        waitFor("the saved link", () -> VLESS.equals(LinkVault.getLastLink(app)));
        HostTun.Builder first = HostTun.last;
        first.other.close();
        long end = System.currentTimeMillis() + 8000;
        while (HostTun.last == first && System.currentTimeMillis() < end) Thread.sleep(100);
        assertNotSame(first, HostTun.last);
        awaitState(PlatformVpnService.STATE_ON);

        prefs.edit().putBoolean("auto_reconnect", false).apply();
        HostTun.Builder second = HostTun.last;
        second.other.close();
        Thread.sleep(5000);
        assertSame(second, HostTun.last);

        svc.onStartCommand(new Intent(PlatformVpnService.ACTION_STOP), 0, 3);
        prefs.edit().putBoolean("auto_reconnect", true).putBoolean("vpn_running", true).apply();
        svc.onStartCommand(null, 0, 4);
        awaitState(PlatformVpnService.STATE_ON);
        assertTrue(engineConfig(svc).contains("\"server\":\"vpn.example.com\""));
    }

    @Test public void sleepTimerStopsTheService() throws Exception {
        saveToken("demo", "demo1234");
        MainActivity a = launch();
        click(a, Lang.t("تنظیمات"));
        click(a, "15" + Lang.t(" دقیقه"));
        long deadline = prefs.getLong("sleep_deadline_ms", 0);
        assertTrue(Math.abs(deadline - System.currentTimeMillis() - 15 * 60_000L) < 5000);
        prefs.edit().putLong("sleep_deadline_ms", System.currentTimeMillis() + 5000).apply();
        connect();
        awaitState(PlatformVpnService.STATE_OFF);
        assertEquals(0, prefs.getLong("sleep_deadline_ms", -1));
    }

    @Test public void themeAccentAndPanelAddress() throws Exception {
        prefs.edit().remove("api_base_override").apply();
        MainActivity a = launch();
        click(a, Lang.t("تنظیمات"));
        click(a, Lang.t("پوستهٔ تیره"));
        click(a, Ui.ACCENT_NAMES[2]);
        assertTrue(Ui.isDark());
        assertEquals(Ui.accentMain(2), Ui.BLUE);
        Ui.applyTheme(false);
        Ui.applyAccent(0);
        a = launch();
        assertTrue(Ui.isDark());
        assertEquals(Ui.accentMain(2), Ui.BLUE);

        click(a, Lang.t("تنظیمات"));
        EditText address = (EditText) findByHint(a, Config.BASE_URL);
        address.setText(panel.baseUrl());
        Ui.applyTheme(false);
        Ui.applyAccent(0);
        assertEquals(200, Api.post("/login", new org.json.JSONObject().put("username", "demo").put("password", "demo1234")).status);
        address.setText("");
        assertFalse(prefs.getString("api_base_override", "x").length() > 0);
    }

    private static android.view.View findByHint(MainActivity a, String hint) {
        java.util.ArrayDeque<android.view.View> q = new java.util.ArrayDeque<>();
        q.add(a.getWindow().getDecorView());
        while (!q.isEmpty()) {
            android.view.View v = q.poll();
            if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return v;
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) q.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        return null;
    }
}
