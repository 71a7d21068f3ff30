/*
 * Base class for the Robolectric app tests that brings the app up as a real launch would. Before
 * each test it resets the static fields of PlatformVpnService, starts a PanelServer over a
 * temporary data file, and writes that server's address into the app's prefs. Subclasses then
 * launch MainActivity, log in, and hand each service start the app requests to runStartedService.
 * runStartedService records every controller so tearDown can destroy them before the panel stops.
 * waitFor idles the main looper while it polls, so background work that posts back to the UI can
 * finish. The other helpers read views, the TUN's far end and the service's private config.
 */
package ir.welvavan.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.welvavan.vpn.host.HostKeyStore;
import ir.welvavan.vpn.host.HostTun;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import panel.PanelServer;

/** Joins the app as the system would: the panel stand-in, the activity, the started service. */
public abstract class AppRun {
    /**
     * These are the demo account's links on the panel; tests compare saved and started links
     * against these exact strings.
     */
    static final String VLESS = "vless://11111111-2222-3333-4444-555555555555@vpn.example.com:443?security=tls&type=ws&path=%2Fws&host=vpn.example.com&sni=vpn.example.com#demo";
    static final String TROJAN = "trojan://demopass@vpn.example.com:443?security=tls&sni=vpn.example.com#demo-trojan";

    PanelServer panel;
    Application app;
    SharedPreferences prefs;
    ActivityController<MainActivity> activity;
    /**
     * Holds every service controller that runStartedService builds, so tearDown can destroy each
     * one.
     */
    final List<ServiceController<PlatformVpnService>> services = new ArrayList<>();

    /** The panel's data; tests may add lines before setUp runs. */
    String panelData() {
        // Each line is an account or a link entry. The grpc account's only link uses a transport
        // that ConnectTest expects the service to reject.
        return "account demo demo1234\nlink demo vless " + VLESS + "\nlink demo trojan " + TROJAN + "\n"
                + "account grpc pass\nlink grpc vless vless://11111111-2222-3333-4444-555555555555@g.example.com:443?security=tls&type=grpc\n";
    }

    /**
     * PlatformVpnService keeps its state in static fields that outlive a single test in the same
     * JVM, so they are cleared here first. The panel's real address is read back through baseUrl
     * and stored as api_base_override.
     */
    @Before public void setUpRun() throws Exception {
        HostKeyStore.install();
        PlatformVpnService.state = PlatformVpnService.STATE_OFF;
        PlatformVpnService.lastError = "";
        PlatformVpnService.connectStep = "";
        PlatformVpnService.restoredExternal = false;
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("platformvpn", Context.MODE_PRIVATE);
        Path data = Files.createTempFile("panel", ".txt");
        Files.writeString(data, panelData());
        panel = PanelServer.start(0, data);
        prefs.edit().putString("api_base_override", panel.baseUrl()).apply();
        // A null prepare result makes VpnService.prepare report that permission is already
        // granted, so no consent screen has to be handled.
        ShadowVpnService.setPrepareResult(null);
    }

    @After public void tearDownRun() {
        for (ServiceController<PlatformVpnService> s : services) s.destroy();
        panel.stop();
    }

    /** Logs in against the panel stand-in the way the login screen does, and keeps the token. */
    void saveToken(String user, String pass) throws Exception {
        // Points Api at the panel before posting. The token from the reply is saved with
        // config_source sub, the keys the app reads when it launches.
        Api.setBaseOverride(panel.baseUrl());
        String token = Api.post("/login", new org.json.JSONObject().put("username", user).put("password", pass)).json.getString("token");
        prefs.edit().putString("token", token).putString("config_source", "sub").apply();
    }

    /** Logs in on the login screen the account source opens, as a user types it, and waits for main. */
    static void logInOnScreen(MainActivity a, String user, String pass) throws InterruptedException {
        // Choosing the account source opens the login screen. findLoginViews fills these
        // one-element holders with the two inputs, the message view and the button.
        a.chooseSource("sub");
        android.widget.EditText[] in = new android.widget.EditText[2];
        TextView[] msg = new TextView[1];
        android.widget.Button[] button = new android.widget.Button[1];
        LoginTest.findLoginViews(a, in, msg, button);
        in[0].setText(user);
        in[1].setText(pass);
        button[0].performClick();
        waitFor("the main screen", () -> "main".equals(a.screen));
    }

    /** Launches MainActivity and taps through the splash. */
    MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume. The first child of the
        // content view is the splash, and clicking it moves on; idling then runs the UI work that
        // click posted.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity a = activity.get();
        ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        return a;
    }

    MainActivity launch() { return launch(new Intent(app, MainActivity.class)); }

    /**
     * Polls cond for up to ten seconds. Each pass idles the main looper so posted callbacks run,
     * then sleeps 20 ms so background threads make progress. On timeout the assertion names what
     * was being awaited.
     */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Waits for the app's next service start and runs it, as the system would. */
    PlatformVpnService runStartedService() throws InterruptedException {
        // Robolectric records a start request without running it. This takes that intent and
        // drives create and onStartCommand itself, using start id 1.
        waitFor("a service start", () -> shadowOf(app).peekNextStartedService() != null);
        Intent i = shadowOf(app).getNextStartedService();
        ServiceController<PlatformVpnService> s = Robolectric.buildService(PlatformVpnService.class, i).create().startCommand(0, 1);
        services.add(s);
        return s.get();
    }

    void awaitState(int state) throws InterruptedException {
        // On timeout it rethrows with the service's actual state and lastError added, so a failure
        // shows where the connect stopped.
        try { waitFor("state " + state, () -> PlatformVpnService.state == state); }
        catch (AssertionError e) { throw new AssertionError(e.getMessage() + "; state " + PlatformVpnService.state + " " + PlatformVpnService.lastError); }
    }

    /** Waits out one status tick (2 s) after the service is on, so daily usage has its baseline. */
    static void awaitUsageBaseline() throws InterruptedException { Thread.sleep(3000); }

    /** Writes a packet into the TUN's far end and reads the engine's echo back. */
    static void sendPacket(int size) throws Exception {
        // The buffer is zero-filled. Writing loops until every byte is accepted, then a read of
        // the same size loops until the whole echo is back, so the call returns only after size
        // bytes have gone each way.
        ByteBuffer out = ByteBuffer.allocate(size);
        while (out.hasRemaining()) HostTun.last.other.write(out);
        ByteBuffer in = ByteBuffer.allocate(size);
        while (in.hasRemaining()) HostTun.last.other.read(in);
    }

    /** Clicks the first view on the screen that shows exactly this text. */
    static void click(MainActivity a, String text) {
        // The search is depth-first from the decor view, so the first match in view order wins. It
        // needs an exact full-text match.
        View v = find(a.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text, v != null);
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The config the engine stand-in was last given by the service. */
    static String engineConfig(PlatformVpnService svc) throws Exception {
        // currentConfig is private, so it is read by reflection. Renaming that field breaks this
        // helper only at run time.
        java.lang.reflect.Field f = PlatformVpnService.class.getDeclaredField("currentConfig");
        f.setAccessible(true);
        return (String) f.get(svc);
    }

    /** All the text on the activity's screen, in view order. */
    static String screenText(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Each TextView's text ends with a newline, and group children are visited by index, which
        // gives depth-first order.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
