package ir.welvavan.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.CommandClientOptions;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.LogEntry;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.OutboundGroupItemIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * VPN service hosting the sing-box (libbox) core — PlatformInterface implementation,
 * command server handler and command client handler.
 *
 * Files written by this service use the "platformvpn" name (crash report source, prefs).
 */
public final class PlatformVpnService extends VpnService
        implements PlatformInterface, CommandServerHandler, CommandClientHandler {

    private static final String TAG = "PlatformVPN";

    public static final String ACTION_START = "ir.welvavan.vpn.START";
    public static final String ACTION_STOP  = "ir.welvavan.vpn.STOP";
    public static final String EXTRA_LINK   = "link";

    // Process-wide connection state (shared with the UI).
    public static final int STATE_OFF = 0, STATE_WORKING = 1, STATE_ON = 2, STATE_ERROR = 3;
    /**
     * Volatile because worker threads write these and the UI reads them from another thread.
     */
    public static volatile int     state = STATE_OFF;
    public static volatile String  lastError = "";
    public static volatile String  connectStep = "";   // human-readable phase label for UI
    public static volatile long    upBytes = 0, downBytes = 0;
    public static volatile long    upRateBps = 0, downRateBps = 0;   // bytes/sec, updated each writeStatus tick
    public static volatile long    connectedSinceMs = 0;             // session start (0 if not connected)
    public static volatile boolean restoredExternal = false;          // tunnel was already up before app launch

    private static final String NOTIF_CHANNEL = "vpn";
    private static final int    NOTIF_ID = 1;
    private static final String TUN_IP = "10.10.0.1";
    private static final int    TUN_MTU = 1400;
    // Crash report written by the Go core into the working dir (crash report source "platformvpn").
    private static final String CRASH_REPORT_NAME = "CrashReport-platformvpn.log";

    /**
     * Every flag this service reads or writes (vpn_running, connected_since, token, sleep
     * deadline, split settings) lives in this one private file.
     */
    private SharedPreferences prefs(){ return getSharedPreferences("platformvpn", MODE_PRIVATE); }

    private CommandServer  commandServer;
    private CommandClient  commandClient;
    private ParcelFileDescriptor tun;
    private boolean tunFdDetached;   // tun.detachFd() called — closing the PFD won't close the fd
    private String currentConfig;
    private volatile boolean processSearchEnabled;   // true when split-tunneling is active
    private int     boxLogLines;            // sing-box → CrashLog line counter (caps noise)
    private static boolean libboxSetupDone;

    @Override public void onCreate(){
        super.onCreate();
        CrashLog.install(this);
        Lang.init(this);
    CrashLog.mark(this, "service onCreate");
        // Re-apply the user-saved backend override for this process before anything connects.
        try { Api.setBaseOverride(prefs().getString("api_base_override", "")); } catch (Throwable ignored) {}
    }

    // ---- failover routes ----

    /** App-level failover policy: when the traffic counter stops growing for 15 s,
     *  switch to the next route; once the last route has been tried, stay on the current one. */
    private static final class FoRoute {
        final String name;    // "pool-N" | "pool-current" | "personal" | "subscription-vless" | "subscription-trojan" | "pool/personal"
        final String proto;   // "vless" | "trojan" | null (link-based)
        final String link;    // non-null for link-based routes; null → fetch by proto

        FoRoute(String name, String proto, String link) {
            this.name = name; this.proto = proto; this.link = link;
        }
    }

    private volatile List<FoRoute> foRoutes = new ArrayList<>();
    private volatile int foIndex;
    /**
     * -1 means no baseline yet; the first watchdog tick only records the total.
     */
    private volatile long foLastTotal = -1;       // traffic snapshot at last check
    private volatile long foLastProgressMs;       // last time traffic grew
    private volatile boolean foRun;
    private Thread foThread;
    /** Set once the last route has been reached; no further switching until reconnect. */
    private volatile boolean foExhausted;

    /** Free mode: one route per pool entry. Personal source: only the personal link.
     *  Subscription: vless, trojan, then the personal link if saved. Starts at the route in use. */
    private void buildFailoverRoutes(String currentLink) {
        List<FoRoute> rs = new ArrayList<>();
        int startIdx = 0;
        try {
            SharedPreferences p = prefs();
            boolean free = p.getBoolean("free_mode", false);
            boolean personal = !free && "personal".equals(p.getString("config_source", "sub"))
                    && LinkVault.hasPersonalLink(this);
            if (free) {
                // Each pool entry is a separate route. Starting point = the
                // currently-chosen link (if still in pool).
                List<LinkVault.PoolEntry> pool = LinkVault.getPoolEntries(this);
                int curIdx = -1;
                for (int i = 0; i < pool.size(); i++) {
                    rs.add(new FoRoute("pool-" + (i + 1), null, pool.get(i).link));
                    if (pool.get(i).link.equals(currentLink)) curIdx = i;
                }
                // If the link in use is not in the pool it is inserted as route 0 and becomes the
                // start, so every pool entry stays reachable; if it is in the pool, only entries
                // after it are tried, because switching only moves forward.
                if (curIdx < 0) { rs.add(0, new FoRoute("pool-current", null, currentLink)); curIdx = 0; }
                // Example: pool of 3 with the current link at entry 2 gives routes pool-1..pool-3,
                // start index 1, and only pool-3 left to try.
                startIdx = curIdx;
            } else if (personal) {
                rs.add(new FoRoute("personal", null, currentLink));
                startIdx = 0;
            } else {
                String primary = p.getString("proto", "vless");
                // Any proto other than vless/trojan (e.g. vlessfast) maps to the vless slot.
                if (!"vless".equals(primary) && !"trojan".equals(primary)) primary = "vless";
                rs.add(new FoRoute("subscription-vless", "vless", null));
                rs.add(new FoRoute("subscription-trojan", "trojan", null));
                // Example: primary "trojan" starts at index 1, so the only remaining route is
                // pool/personal, and without a saved personal link the list is exhausted from the
                // start.
                startIdx = "trojan".equals(primary) ? 1 : 0;
                String personalLink = LinkVault.getPersonalLink(this);
                if (personalLink != null && !personalLink.isEmpty()) {
                    rs.add(new FoRoute("pool/personal", null, personalLink));
                }
            }
        } catch (Throwable t) {
                CrashLog.failMark(this, "failover: route build failed", t);
            // On any failure the list is empty, which the size check below treats as exhausted, so
            // the watchdog never indexes into it.
            rs = new ArrayList<>();
        }
        foRoutes = rs;
        foIndex = startIdx;
        // Covers both an empty list and a single route.
        foExhausted = rs.size() <= 1;            // single route: nothing to switch to
        foLastTotal = -1;                        // reset growth snapshot
        foLastProgressMs = System.currentTimeMillis();
        CrashLog.mark(this, "failover: routes=" + rs.size() + " startIndex=" + startIdx);
    }

    /** Watchdog thread: every 5 s compares `upBytes+downBytes` with the last check; if the
     *  counter hasn't grown for 15 s and routes are not exhausted, reconnect using the next
     *  route. Crash recovery still runs via the sticky restart path (vpn_running prefs). */
    private static final long FO_CHECK_MS    = 5_000L;
    private static final long FO_IDLE_MS     = 15_000L;   // no growth for this long → switch

    private synchronized void startFailoverWatchdog() {
        stopFailoverWatchdog();
        foRun = true;
        foThread = new Thread(this::failoverLoop, "vpn-failover");
        foThread.start();
    }
    private synchronized void stopFailoverWatchdog() {
        foRun = false;
        if (foThread != null) { foThread.interrupt(); foThread = null; }
    }
    private void failoverLoop() {
        while (foRun) {
            try { Thread.sleep(FO_CHECK_MS); } catch (InterruptedException e) { return; }
            if (!foRun || state != STATE_ON || stopping) continue;
            // Smart-connect can be disabled by the user.
            boolean smartAllowed = false;
            try { smartAllowed = prefs().getBoolean("smart_connect", false); } catch (Throwable ignored) {}
            if (!smartAllowed) continue;
            // Stop checking until manual reconnect once all routes are used up.
            if (foExhausted) continue;
            long total = upBytes + downBytes;
            long now = System.currentTimeMillis();
            // A negative snapshot means a fresh baseline, so the first tick after a build or a
            // skipped route only records the total and never switches.
            if (foLastTotal < 0 || total > foLastTotal) {
                foLastTotal = total;
                foLastProgressMs = now;
                continue;
            }
            long idle = now - foLastProgressMs;
            // Progress is only sampled every 5 s, so a switch happens on roughly the third quiet
            // tick, about 15–20 s after the last observed growth.
            if (idle < FO_IDLE_MS) continue;
            // No growth >15s → try next route (or all exhausted).
            int next = foIndex + 1;
            if (next >= foRoutes.size()) {
                foExhausted = true;
                CrashLog.mark(this, "failover: all routes tried; staying on current route");
                continue;
            }
            // The index advances before the link is fetched, so an unavailable route is passed
            // over and the next idle period tries the one after it.
            foIndex = next;
            // Reaching the last index marks the list exhausted immediately; after a switch to it,
            // the watchdog stops switching until the user connects again and the routes are rebuilt.
            if (foIndex >= foRoutes.size() - 1) foExhausted = true;  // last route reached
            // Fetch the route's link then re-run startAll in a new thread.
            FoRoute route = foRoutes.get(next);
            CrashLog.mark(this, "failover: no traffic for 15s, switch -> " + route.name
                    + " at " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(now)));
            String link = resolveFailoverLink(route);
            if (link == null || link.isEmpty()) {
                CrashLog.mark(this, "failover: route " + route.name + " unavailable, skipped");
                // skip to next without reconnect (next idle tick will try the next one)
                foLastTotal = -1;
                foLastProgressMs = System.currentTimeMillis();
                continue;
            }
            // Set before the restart thread starts so the disconnected() callback fired by
            // startAll closing the old command client does not schedule a second restart.
            reconnecting = true;
            new Thread(() -> startAll(link), "vpn-failover-start").start();
            // The old watchdog exits here; startAll starts a fresh one through
            // startFailoverWatchdog once the new session is ON.
            return;   // this watchdog instance exits; new one starts inside startAll()
        }
    }
    private String resolveFailoverLink(FoRoute r) {
        if (r.link != null) return r.link;
        try {
            String token = prefs().getString("token", "");
            // Without a saved token no fetch is made and the route counts as unavailable.
            if (token == null || token.isEmpty()) return null;
            // The route's proto selects which subscription link the backend returns.
            Api.Result res = Api.get("/config?proto=" + r.proto, token);
            if (res.status == 200 && res.json != null) {
                String l = res.json.optString("link", "");
                // An empty link is returned as null so the caller treats it like a failed fetch.
                return l.isEmpty() ? null : l;
            }
        } catch (Throwable t) { CrashLog.failMark(this, "failover: config fetch failed", t); }
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            CrashLog.mark(this, "onStartCommand STOP");
            stopAll("ACTION_STOP");
            // START_NOT_STICKY after an explicit stop keeps the system from restarting the service
            // with a null intent.
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            String link = intent.getStringExtra(EXTRA_LINK);
            state = STATE_WORKING; lastError = ""; stopping = false;
            // An explicit start clears the auto-reconnect count and flag left by a previous
            // session.
            reconnectAttempts = 0; reconnecting = false;
            CrashLog.mark(this, "onStartCommand START");
            // Post the foreground notification immediately; startAll re-posts
            // "connected" once the core is up.
            try { startForegroundNotify(Lang.t("در حال اتصال…")); }
            catch (Throwable t) { CrashLog.failMark(this, "immediate startForeground failed", t); }
            // Core init + config build + TUN open are blocking — keep them off the main thread.
            new Thread(() -> startAll(link), "vpn-start").start();
            // START_STICKY lets the system recreate the service after a kill; that restart arrives
            // with a null intent and is handled below.
            return START_STICKY;
        }
        // System sticky restart (null intent): resume the last link if the tunnel was running.
        try {
            SharedPreferences p = prefs();
            // A sticky restart resumes only if the last session was still running and
            // auto_reconnect (default true) allows it; otherwise the service just ends.
            if (p.getBoolean("vpn_running", false) && p.getBoolean("auto_reconnect", true)) {
                String link = LinkVault.getLastLink(this);
                if (link != null && !link.isEmpty()) {
                    state = STATE_WORKING; lastError = ""; stopping = false;
                    CrashLog.mark(this, "onStartCommand sticky-restart -> resume");
                    // Post the foreground notification immediately here too.
                    try { startForegroundNotify(Lang.t("در حال اتصال…")); }
                    catch (Throwable t) {}
                    new Thread(() -> startAll(link), "vpn-resume").start();
                    return START_STICKY;
                }
            }
        } catch (Throwable t) { CrashLog.failMark(this, "sticky-restart check failed", t); }
        return START_NOT_STICKY;
    }

    private void fail(String msg) {
        fail(msg, null);
    }

    private void fail(String msg, Throwable t) {
        // Log full exception with stack trace.
        Log.e(TAG, msg, t);
        CrashLog.failMark(this, msg, t);
        AppLog.add(this, Lang.t("خطا: ") + msg);
        lastError = msg; state = STATE_ERROR;
        // stopAll receives "fail" so it skips the ordinary disconnect log line and keeps
        // STATE_ERROR.
        stopAll("fail");
    }

    // ---------------- core ----------------

    /** Working dir for libbox runtime files. */
    private File workingDir() {
        File d = new File(getFilesDir(), "working");
        d.mkdirs();
    return d;
    }

    /** Copy the tail (last ~6 KB) of the Go crash report from a prior process into CrashLog. */
    private void importPreviousGoCrash() {
        try {
            File f = new File(workingDir(), CRASH_REPORT_NAME);
            // Returns early when there is no crash report, or an empty one, from an earlier
            // process.
            if (!f.exists() || f.length() == 0) return;
            long len = f.length();
            // Example: a 10 000-byte report seeks to offset 4 000 and reads 6 000 bytes; a 2
            // 000-byte report is read whole. The tail may begin mid-line.
            int keep = (int) Math.min(len, 6000);
            byte[] buf = new byte[keep];
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                raf.seek(len - keep);
                raf.readFully(buf);
            }
            String tail = new String(buf, "UTF-8");
            CrashLog.mark(this, "prevGoCrash tail >>>");
            for (String line : tail.split("\n")) {
                if (!line.trim().isEmpty()) CrashLog.mark(this, "prevGoCrash: " + line);
            }
            CrashLog.mark(this, "prevGoCrash tail <<<");
        } catch (Throwable ignored) {}
    }

    private void startAll(String link) {
        CrashLog.mark(this, "STEP startAll begin");
        AppLog.add(this, Lang.t("شروع اتصال…"));
        // Set by a failover or auto-reconnect restart, which goes on with the routes in use.
        final boolean restart = reconnecting;
        try {
            // A reconnect or failover restart enters here with the old client and server still
            // open; they are closed first so the new session replaces them instead of stacking
            // beside them.
            if (commandClient != null) { try { commandClient.disconnect(); } catch (Throwable ignored) {} commandClient = null; }
            if (commandServer != null) {
                try { commandServer.closeService(); } catch (Throwable ignored) {}
                try { commandServer.close(); } catch (Throwable ignored) {}
                commandServer = null;
            }

            CrashLog.mark(this, "STEP parse >");
            String scheme = ProxyLink.schemeOf(link);
            String outbound;
            try {
                outbound = ProxyLink.outboundJson(link);
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the link parser carries the message shown to
                // the user; a generic text is used only when it has none.
                fail(e.getMessage() == null ? Lang.t("لینک سرور نامعتبر است.") : e.getMessage());
                return;
            }
            CrashLog.mark(this, "STEP parse < ok scheme=" + scheme);

            // fast-vless mode: add WebSocket early data to a vless outbound. Not applied to
            // free-mode or personal-link tunnels.
            if ("vless".equals(scheme)) {
                try {
                    SharedPreferences fp = prefs();
                    boolean free = fp.getBoolean("free_mode", false);
                    boolean personal = !free && "personal".equals(fp.getString("config_source", "sub"))
                            && LinkVault.hasPersonalLink(this);
                    // Early data is applied only to subscription configs whose proto is vlessfast;
                    // free mode and the personal source always get the plain outbound.
                    if (!free && !personal && "vlessfast".equals(fp.getString("proto", "vless"))) {
                        outbound = ProxyLink.withWsEarlyData(outbound);
                        CrashLog.mark(this, "STEP fast-vless early-data outbound");
                    }
                } catch (Throwable t) { CrashLog.failMark(this, "fast-vless: early-data wrap failed", t); }
            }

            // Foreground notification before the blocking core setup.
            CrashLog.mark(this, "STEP startForeground >");
            startForegroundNotify(Lang.t("در حال اتصال…"));
            CrashLog.mark(this, "STEP startForeground < ok");

            importPreviousGoCrash();

            CrashLog.mark(this, "STEP libboxSetup >");
            // Libbox.setup runs at most once per process because libboxSetupDone is static; later
            // services and reconnects reuse that setup.
            setupLibboxOnce();
            CrashLog.mark(this, "STEP libboxSetup < ok");

            CrashLog.mark(this, "STEP newCommandServer >");
            commandServer = Libbox.newCommandServer(this, this);
            CrashLog.mark(this, "STEP newCommandServer < ok");

            CrashLog.mark(this, "STEP commandServerStart >");
            commandServer.start();
            CrashLog.mark(this, "STEP commandServerStart < ok");

            currentConfig = buildClientConfig(outbound);
            CrashLog.mark(this, "STEP startOrReloadService >");
            commandServer.startOrReloadService(currentConfig, new OverrideOptions());
            CrashLog.mark(this, "STEP startOrReloadService-return");

            // Subscribe for live status (traffic counters → writeStatus) and box logs (→ writeLogs).
            startCommandClient();

            upBytes = 0; downBytes = 0;
            upRateBps = 0; downRateBps = 0;
            // Clear an already-expired sleep-timer deadline so it can't stop this new
            // session; a deadline still in the future is kept.
            try {
                long dl = prefs().getLong("sleep_deadline_ms", 0L);
                // Only a deadline already in the past is cleared; a future one still stops this
                // session from writeStatus.
                if (dl > 0L && dl < System.currentTimeMillis()) prefs().edit().putLong("sleep_deadline_ms", 0L).apply();
            } catch (Throwable ignored) {}
            // Resetting these to -1 makes the next status tick a baseline for both the speed and
            // the daily usage deltas.
            ratePrevUp = -1; ratePrevDown = -1; lastStatusUp = -1; lastStatusDown = -1;

            state = STATE_ON; AppLog.add(this, Lang.t("متصل شد ✅"));
            // reconnectAttempts is zeroed only once a session is fully up, so the auto-reconnect
            // limit applies per working session.
            connectedSinceMs = System.currentTimeMillis(); reconnectAttempts = 0; reconnecting = false;
            restoredExternal = false;  // our own managed connection now (not a resumed one)
            // Persistence is best-effort; a failure here must not fail a healthy session.
            try {
                // vpn_running is what lets a sticky restart resume and lets stopAll tear down an
                // orphan VPN after a process death.
                prefs().edit().putBoolean("vpn_running", true).putLong("connected_since", connectedSinceMs).apply();
                LinkVault.saveLastLink(this, link);   // for auto-reconnect and sticky restore
            } catch (Throwable ignored) {}
            CrashLog.mark(this, "STEP state=ON");
            // Update the home-screen widget (best-effort).
            try { VpnWidgetProvider.refresh(this); VpnTileService.requestRefresh(this); } catch (Throwable ignored) {}
            // Initialise failover routes and start the traffic watchdog
            // (no traffic growth for 15 s → next route).
            if (!restart || foRoutes.isEmpty()) buildFailoverRoutes(link);
            else foLastTotal = -1;               // fresh baseline for the new session's counters
            startFailoverWatchdog();
            // Heartbeat: marks at +500 ms and +1 000 ms, then every 2–3 s,
            // to detect "alive for N sec, then gone".
            CrashLog.mark(this, "ALIVE 0s");
            CrashLog.mark(this, "fg-connected >");
            startForegroundNotify(Lang.t("متصل است"));
            CrashLog.mark(this, "fg-connected < ok");
            CrashLog.mark(this, "heartbeat-start >");
            startHeartbeat();
        } catch (Throwable t) {
            Log.e(TAG, "start failed", t);
            fail(Lang.t("خطا در برقراری اتصال. دوباره تلاش کنید."), t);
        }
    }

    // One-time libbox setup per process; keeps up to 3000 log lines.
    private synchronized void setupLibboxOnce() throws Exception {
        if (libboxSetupDone) return;
        SetupOptions opts = new SetupOptions();
        opts.setBasePath(getFilesDir().getAbsolutePath());
        opts.setWorkingPath(workingDir().getAbsolutePath());
        opts.setTempPath(getCacheDir().getAbsolutePath());
        opts.setFixAndroidStack(true);
        opts.setCommandServerListenPort(0);
        opts.setCommandServerSecret("");
        opts.setLogMaxLines(3000L);
        opts.setDebug(true);
        // Our own crash-report file name.
        opts.setCrashReportSource("platformvpn");
        opts.setAppVersion("2.4.2");
        Libbox.setup(opts);
        libboxSetupDone = true;
    }

    /** Connect a CommandClient (commands 0 and 1) to capture live traffic and
     *  sing-box log output. Best-effort: if it fails the tunnel still works. */
    private void startCommandClient() {
        try {
            CrashLog.mark(this, "STEP commandClient >");
            CommandClientOptions opts = new CommandClientOptions();
            // Both commands run on one client; the status interval below sets how often
            // writeStatus is called.
            opts.addCommand(0);
            opts.addCommand(1);
            // Status is emitted every statusInterval ns (2 s).
            opts.setStatusInterval(2_000_000_000L);
            commandClient = Libbox.newCommandClient(this, opts);
            commandClient.connect();
            CrashLog.mark(this, "STEP commandClient < ok");
        } catch (Throwable t) {
            // Left null so stopAll and the next startAll skip disconnecting a client that never
            // connected.
            commandClient = null;
            // Non-fatal: tunnel keeps working; just no live traffic/log panel.
            CrashLog.failMark(this, "commandClient failed (ignored)", t);
        }
    }

    /**
     * Builds the sing-box config via ClientConfig.
     * Honors split tunneling, adblock_dns, share_hotspot and iran_bypass from prefs.
     */
    String buildClientConfig(String outboundJson) {
        ClientConfig.Opts o = new ClientConfig.Opts();
        o.tunIp = TUN_IP; o.tunMtu = TUN_MTU;
        o.ownPackage = getPackageName();
        try {
            SharedPreferences p = prefs();
            // Split mode defaults to 1 when unset; modes 2 and 3 use the selected package set.
            o.splitMode = p.getInt("split_mode", 1);
            o.splitPkgs = p.getStringSet("split_pkgs", null);
            o.adblockDns = p.getBoolean("adblock_dns", false);
            // Share-hotspot: inbound on sharePort, only enabled when a password
            // is set so it is never an open proxy.
            if (p.getBoolean("share_hotspot", false)) {
                String pass = p.getString("share_pass", "");
                // An empty or missing password leaves sharing off even when share_hotspot is set.
                if (pass != null && !pass.isEmpty()) {
                    o.shareInbound = true;
                    o.sharePort = 20808;
                    o.shareUser = p.getString("share_user", "plat");
                    o.sharePass = pass;
                }
            }
            if (p.getBoolean("iran_bypass", false)) {
                String dir = ensureRuleSets();
                if (dir != null) { o.iranBypass = true; o.iranDir = dir; }
                else CrashLog.mark(this, "iran bypass requested but rule sets missing");
            }
            List<String> pkgList = ClientConfig.splitPackageList(o);
            if ((o.splitMode == 2 || o.splitMode == 3) && o.splitPkgs != null && !o.splitPkgs.isEmpty()) {
                if (!pkgList.isEmpty()) CrashLog.mark(this, "split tunneling mode=" + o.splitMode + " pkgs=" + pkgList.size());
                else if (o.splitMode == 2) CrashLog.mark(this, "split mode=2 with empty selection -> all apps");
            }
            CrashLog.mark(this, "config opts: iran=" + o.iranBypass + " adblockDns=" + o.adblockDns + " killSwitch=" + p.getBoolean("kill_switch", false));
        } catch (Throwable t) { CrashLog.failMark(this, "config opts failed (defaults used)", t); }
        // Split tunneling active → findConnectionOwner reports unsupported.
        processSearchEnabled = !ClientConfig.splitPackageList(o).isEmpty();
        return ClientConfig.build(outboundJson, o);
    }

    /** Copy the bundled Iran rule-sets to the working dir (on every call) so sing-box
     *  can read them from disk. Returns the dir path, or null if a copy is missing/empty. */
    private String ensureRuleSets() {
        try {
            File dir = workingDir();
            String[] files = {"geoip-ir.srs", "geosite-ir.srs"};
            for (String f : files) {
                File out = new File(dir, f);
                // Overwrites the copies on every call, so the files always match the bundled
                // assets.
                try (InputStream in = getAssets().open(f); FileOutputStream fo = new FileOutputStream(out)) {
                    byte[] b = new byte[8192]; int n;
                    while ((n = in.read(b)) > 0) fo.write(b, 0, n);
                }
                // An empty copy counts as missing, so iran bypass is not enabled with a blank rule
                // set.
                if (!out.exists() || out.length() == 0) return null;
            }
            return dir.getAbsolutePath();
        } catch (Throwable t) {
            CrashLog.failMark(this, "ensureRuleSets failed", t);
            return null;
        }
    }

    // ---- heartbeat: alive marks at +0.5 s, +1 s, then every 2 s / 3 s (40 marks in total) ----
    private void startHeartbeat() {
        heartbeatRun = true;
        final long t0 = System.currentTimeMillis();
        heartbeatThread = new Thread(() -> {
            try {
                long[] gates = {500, 1000};
                int done = 0;
                long lastFired = 0;
                for (long gate : gates) {
                    if (!heartbeatRun) return;
                    // Gates are absolute offsets from t0, so each sleep is the gap to the next
                    // gate: 500 ms, then another 500 ms.
                    long wait = Math.max(0, gate - lastFired);
                    Thread.sleep(wait);
                    if (!heartbeatRun) return;
                    done++;
                    CrashLog.mark(this, aliveMark(t0));
                    lastFired = gate;
                }
                // Steady-state: every 2 s for the first 10 marks, every 3 s after.
                while (heartbeatRun && done < 40) {
                    Thread.sleep(done < 10 ? 2000 : 3000);
                    if (!heartbeatRun) return;
                    done++;
                    CrashLog.mark(this, aliveMark(t0));
                }
            } catch (InterruptedException ignored) {
                // stopped
            } catch (Throwable t) { CrashLog.failMark(this, "heartbeat failed", t); }
        }, "vpn-heartbeat");
        heartbeatThread.start();
    }
    /** Formats "ALIVE 0.5s" etc. */
    private static String aliveMark(long t0) {
        double d = (System.currentTimeMillis() - t0) / 1000.0;
        return "ALIVE " + String.format(Locale.US, "%.1f", d) + "s";
    }
    private volatile boolean heartbeatRun;
    private Thread heartbeatThread;
    private void stopHeartbeat() {
        heartbeatRun = false;
        Thread t = heartbeatThread;
        heartbeatThread = null;
        // Interrupting wakes the thread from sleep; heartbeatRun is cleared first so it exits
        // instead of marking again.
        if (t != null) t.interrupt();
    }

    // ---- foreground notification (shows live traffic while connected) ----
    private Notification buildNotification(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created once; later calls find it and skip creation.
        if (nm != null && nm.getNotificationChannel(NOTIF_CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(NOTIF_CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android; request code 0 keeps
        // this intent distinct from the stop action's code 1.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        // When connected show duration + total usage + live speed.
        if (state == STATE_ON) {
            long since = connectedSinceMs;
            // Falls back to the persisted start time when the in-memory value is 0.
            if (since <= 0) { try { since = prefs().getLong("connected_since", 0); } catch (Throwable ignored) {} }
            StringBuilder sb = new StringBuilder(Lang.t("متصل است"));
            if (since > 0) sb.append(Lang.t(" • مدت اتصال: ")).append(fmtDurationSvc(System.currentTimeMillis() - since));
            sb.append(Lang.t(" • دانلود: ")).append(fmtBytesSvc(downBytes));
            sb.append(Lang.t(" • آپلود: ")).append(fmtBytesSvc(upBytes));
            sb.append(Lang.t(" • سرعت: ↓ ")).append(fmtBytesSvc(downRateBps)).append(Lang.t("/ث • ↑ ")).append(fmtBytesSvc(upRateBps)).append(Lang.t("/ث"));
            text = sb.toString();
        }
        Notification.Builder b = new Notification.Builder(this, NOTIF_CHANNEL)
                .setContentTitle(Lang.t("پلتفرم"))
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.ic_stat_logo)
                .setContentIntent(pi)
                .setOngoing(true);
        // Quick-disconnect action in the notification — one-tap
        // stop without opening the app.
        if (state == STATE_WORKING || state == STATE_ON) {
            Intent stopIntent = new Intent(this, PlatformVpnService.class);
            stopIntent.setAction(ACTION_STOP);
            PendingIntent stopPi = PendingIntent.getService(this, 1, stopIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(android.R.drawable.ic_menu_close_clear_cancel, Lang.t("قطع اتصال"), stopPi);
        }
        return b.build();
    }
    private void startForegroundNotify(String text) {
        Notification n = buildNotification(text);
        // Start with the specialUse foreground-service type.
        try {
            // The three-argument startForeground exists only from API 29; on older platforms it
            // throws and the catch uses the two-argument form.
            startForeground(NOTIF_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } catch (Throwable t) {
            // Fallback: start without a service type.
            startForeground(NOTIF_ID, n);
        }
    }
    private void refreshForegroundNotify() {
        // Uses notify rather than startForeground, and only while ON and not stopping, so a tick
        // during teardown cannot repost the notification.
        if (state != STATE_ON || stopping) return;
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification(Lang.t("متصل است")));
        } catch (Throwable ignored) {}
    }
    static String fmtBytesSvc(long b) {
        if (b < 1024) return Ui.fa(b) + Lang.t(" بایت");
        double kb = b / 1024.0;
        // Example: 1 536 bytes gives "1.5" kilobytes; 5 368 709 120 bytes gives "5.00" gigabytes.
        if (kb < 1024) return Ui.fa(String.format(Locale.US, "%.1f", kb)) + Lang.t(" کیلوبایت");
        double mb = kb / 1024.0;
        if (mb < 1024) return Ui.fa(String.format(Locale.US, "%.1f", mb)) + Lang.t(" مگابایت");
        return Ui.fa(String.format(Locale.US, "%.2f", mb / 1024.0)) + Lang.t(" گیگابایت");
    }
    static String fmtDurationSvc(long ms) {
        // Example: 3 725 000 ms gives 01:02:05; hours do not wrap, so 100 hours prints
        // "100:00:00".
        long t = Math.max(0, ms / 1000);
        long h = t / 3600, m = (t % 3600) / 60, s = t % 60;
        return Ui.fa(String.format(Locale.US, "%02d:%02d:%02d", h, m, s));
    }

    // ---- teardown ----

    private int reconnectAttempts;
    private volatile boolean reconnecting;
    private volatile boolean stopping;  // reentrancy guard (avoid double-stop)

    /** Stops the session: closes the command client/server and TUN, clears the
     *  persisted running flag, and if a session was active (in-process or persisted)
     *  establishes and closes a replacement TUN so the system VPN is torn down. */
    private void stopAll(String reason) {
        CrashLog.mark(this, "stopAll " + reason);
        if (!"fail".equals(reason)) AppLog.add(this, Lang.t("اتصال قطع شد."));
        // The guard sits after the log lines so every stop request is still recorded; stopping
        // stays true until onStartCommand clears it, which also stops pending reconnect and
        // failover threads from starting a new session.
        if (stopping) return;     // reentrancy guard — teardown callbacks may call stopAll again
        stopping = true;
        stopFailoverWatchdog();
        boolean hadServer = commandServer != null || tun != null;
        // Also treat a persisted "tunnel was running" flag as evidence there is an
        // active system VPN to tear down, even if in-process handles are gone.
        boolean hadPersistedRun = false;
        try { hadPersistedRun = prefs().getBoolean("vpn_running", false); } catch (Throwable ignored) {}
        stopHeartbeat();
        try { if (commandClient != null) commandClient.disconnect(); } catch (Throwable ignored) {}
        commandClient = null;
        // 1. Tell the in-process box to shut down, then close the command server.
        try { if (commandServer != null) commandServer.closeService(); } catch (Throwable t) { CrashLog.failMark(this, "closeService failed", t); }
        try { if (commandServer != null) commandServer.close(); } catch (Throwable t) { CrashLog.failMark(this, "commandServer.close failed", t); }

        commandServer = null;
        currentConfig = null;
        // 2. Close our ParcelFileDescriptor (the fd itself was detached to the core).
        try { if (tun != null) tun.close(); } catch (Throwable ignored) {}
        tun = null;
        tunFdDetached = false;
        // STATE_ERROR set by fail() is kept through teardown so the UI can still show lastError.
        if (state != STATE_ERROR) state = STATE_OFF;
        connectedSinceMs = 0;
        restoredExternal = false;
        try { prefs().edit().putBoolean("vpn_running", false).apply(); } catch (Throwable ignored) {}
        try { VpnWidgetProvider.refresh(this); VpnTileService.requestRefresh(this); } catch (Throwable ignored) {}

        // 3. Final safety net — close any orphan system VPN. Entered when we
        // HAD an in-process server/tun, or a persisted "running" flag.
        if (hadServer || hadPersistedRun) {
            forceTeardownTun();
        }
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
        stopSelf();
    }

    /**
     * Orphan-TUN cleanup: `establish` replaces the existing VPN session of this
     * service, then we `close()` the returned PFD, dropping it.
     */
    private void forceTeardownTun() {
        try {
            CrashLog.mark(this, "forceTeardownTun >");
            Builder b = new Builder();
            b.setSession(Lang.t("پلتفرم"));
            // .establish() needs at least one address + route.
            b.addAddress(TUN_IP, 30);
            b.addRoute("0.0.0.0", 0);
            ParcelFileDescriptor replacement = b.establish();
            if (replacement != null) replacement.close();
            CrashLog.mark(this, "forceTeardownTun < ok");
        } catch (Throwable t) { CrashLog.failMark(this, "forceTeardownTun failed", t); }
    }

    @Override public void onDestroy() { CrashLog.mark(this, "onDestroy fired"); stopAll("onDestroy"); super.onDestroy(); }
    @Override public void onRevoke() { CrashLog.mark(this, "onRevoke fired"); stopAll("onRevoke"); super.onRevoke(); }

    // =====================================================================
    // PlatformInterface
    // =====================================================================

    @Override public boolean usePlatformAutoDetectInterfaceControl() { return true; }
    @Override public LocalDNSTransport localDNSTransport() { return null; }

    @Override public void autoDetectInterfaceControl(int fd) throws Exception {
        // protect() routes the core's own outbound sockets around the tunnel; if it fails the core
        // must not use the socket, or its traffic would loop back into the VPN.
        if (!protect(fd)) throw new Exception("VpnService.protect failed for fd " + fd);
    }

    @Override public int openTun(TunOptions options) throws Exception {
        CrashLog.mark(this, "STEP openTun-called");
        Builder b = new Builder();
        b.setSession(Lang.t("پلتفرم"));
        try {
            // The whole kill-switch block is best-effort; any failure leaves the tunnel opening
            // without it.
            if (prefs().getBoolean("kill_switch", false)) {
                CrashLog.mark(this, "openTun: kill switch ON");
                // Builder lockdown is looked up reflectively; not every platform has it.
                try {
                    // Called reflectively so builds without this Builder method still compile and
                    // run.
                    Builder.class.getMethod("setLockdownEnabled", boolean.class).invoke(b, Boolean.TRUE);
                    CrashLog.mark(this, "openTun: builder lockdown applied");
                } catch (Throwable t) { CrashLog.mark(this, "openTun: no builder lockdown API here"); }
                // isLockdownEnabled exists from API 29; the value is only logged.
                if (Build.VERSION.SDK_INT >= 29) {
                    CrashLog.mark(this, "openTun: system lockdown state=" + isLockdownEnabled());
                }
            }
        } catch (Throwable ignored) {}
        RoutePrefixIterator v4 = options.getInet4Address();
        boolean hasV4 = false;
        while (v4 != null && v4.hasNext()) {
            RoutePrefix p = v4.next();
            b.addAddress(p.address(), p.prefix());
            hasV4 = true;
        }
        RoutePrefixIterator v6 = options.getInet6Address();
        while (v6 != null && v6.hasNext()) {
            RoutePrefix p = v6.next();
            // IPv6 addresses the device rejects are skipped; an IPv4 address failure aborts
            // openTun instead.
            try { b.addAddress(p.address(), p.prefix()); } catch (Throwable ignored) {}
        }
        // Without an IPv4 address from the core, the fixed /30 tunnel address is used.
        if (!hasV4) b.addAddress(TUN_IP, 30);
        // An MTU of 0 or less from the core falls back to TUN_MTU.
        b.setMtu(options.getMTU() > 0 ? options.getMTU() : TUN_MTU);
        if (options.getAutoRoute()) {
            RoutePrefixIterator r4 = options.getInet4RouteAddress();
            boolean hasRoute = false;
            while (r4 != null && r4.hasNext()) {
                RoutePrefix p = r4.next();
                try { b.addRoute(p.address(), p.prefix()); hasRoute = true; } catch (Throwable ignored) {}
            }
            RoutePrefixIterator r6 = options.getInet6RouteAddress();
            while (r6 != null && r6.hasNext()) {
                RoutePrefix p = r6.next();
                try { b.addRoute(p.address(), p.prefix()); } catch (Throwable ignored) {}
            }
            // Without any accepted IPv4 route, all IPv4 traffic is routed into the tunnel.
            if (!hasRoute) b.addRoute("0.0.0.0", 0);
            boolean hasDns = false;
            try {
                StringIterator dns = options.getDNSServerAddress();
                while (dns != null && dns.hasNext()) {
                    String d = dns.next();
                    try { b.addDnsServer(d); hasDns = true; } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
            // Fallback resolvers are added only with auto-route and only when none from the core
            // were accepted.
            if (!hasDns) {
                b.addDnsServer("1.1.1.1");
                b.addDnsServer("8.8.8.8");
            }
        }
        try {
            StringIterator inc = options.getIncludePackage();
            while (inc != null && inc.hasNext()) {
                try { b.addAllowedApplication(inc.next()); } catch (Throwable ignored) {}
            }
            StringIterator exc = options.getExcludePackage();
            while (exc != null && exc.hasNext()) {
                try { b.addDisallowedApplication(exc.next()); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        // Keep our own traffic (API calls) outside the tunnel.
        try { b.addDisallowedApplication(getPackageName()); } catch (Throwable ignored) {}
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            if (cm != null) {
                ArrayList<Network> nets = physicalNetworks(cm);
                if (!nets.isEmpty()) {
                    // The first entry is the preferred uplink the system uses for this VPN's
                    // metering and reachability.
                    b.setUnderlyingNetworks(nets.toArray(new Network[0]));
                    CrashLog.mark(this, "openTun: underlying networks=" + nets.size());
                }
            }
        } catch (Throwable t) { CrashLog.failMark(this, "openTun underlying networks failed", t); }
        ParcelFileDescriptor pfd = b.establish();
        if (pfd == null) throw new Exception("VpnService.Builder.establish returned null");
        tun = pfd;
        // detachFd hands ownership of the descriptor to the core; from here on, closing the
        // ParcelFileDescriptor in stopAll does not close the tunnel fd, which is why tunFdDetached
        // is tracked.
        int fd = pfd.detachFd();
        tunFdDetached = true;
        CrashLog.mark(this, "STEP openTun < ok fd=" + fd);
        return fd;
    }

    @Override public ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                                         String destinationAddress, int destinationPort) throws Exception {
        // While split tunneling is on the core is told owner lookup is unsupported; otherwise it
        // gets a placeholder owner with user id -1 and empty name and path.
        if (processSearchEnabled) throw new Exception("findConnectionOwner unsupported");
        ConnectionOwner owner = new ConnectionOwner();
        owner.setUserId(-1);
        owner.setUserName("");
        owner.setProcessPath("");
        return owner;
    }

    /** Physical (non-VPN, internet-capable) networks, best score first:
     *  validated +4, Wi-Fi/Ethernet +2, cellular +1. */
    private ArrayList<Network> physicalNetworks(ConnectivityManager cm) {
        ArrayList<Network> out = new ArrayList<>();
        try {
            Network[] all = cm.getAllNetworks();
            if (all == null) return out;
            for (Network n : all) {
                try {
                    NetworkCapabilities c = cm.getNetworkCapabilities(n);
                    if (c == null) continue;
                    // VPN networks, including this service's own tunnel, are never offered as
                    // underlying networks.
                    if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                    if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                    int score = 0;
                    if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) score += 4;
                    if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) score += 2;
                    else if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) score += 1;
                    int i = 0;
                    while (i < out.size() && networkScore(cm, out.get(i)) >= score) i++;
                    out.add(i, n);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private int networkScore(ConnectivityManager cm, Network n) {
        try {
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            if (c == null) return -1;
            int score = 0;
            if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) score += 4;
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) score += 2;
            else if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) score += 1;
            return score;
        } catch (Throwable ignored) {}
        return -1;
    }

    // Re-report the best physical uplink whenever the network situation
    // changes (Wi-Fi↔cellular handover).
    private InterfaceUpdateListener interfaceListener;
    private ConnectivityManager.NetworkCallback defaultNetworkCallback;
    private String lastReportedIfName;
    private int lastReportedIfIndex = -1;

    /** Re-score live physical networks and report the best one on change. */
    private void refreshDefaultInterface() {
        if (interfaceListener == null) return;
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) return;
        ArrayList<Network> nets = physicalNetworks(cm);
        // During a handover gap nothing is reported, so the core keeps the last interface; the log
        // line is written once per gap.
        if (nets.isEmpty()) {
            // No physical network visible (e.g. brief handover gap). Keep the last
            // known interface instead of reporting empty.
            if (!physMissingMarked) {
                physMissingMarked = true;
                CrashLog.mark(this, "monitor: no physical network visible — keeping last default interface "
                        + lastReportedIfName + " (" + lastReportedIfIndex + ")");
            }
            return;
        }
        physMissingMarked = false;
        reportDefaultInterface(nets.get(0));
    }
    private boolean physMissingMarked;

    @Override public void startDefaultInterfaceMonitor(final InterfaceUpdateListener listener) {
        interfaceListener = listener;
        // Clearing the last-reported values makes the first report after a monitor start always
        // reach the listener.
        lastReportedIfName = null;
        lastReportedIfIndex = -1;
        physMissingMarked = false;
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) return;
        defaultNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { refreshDefaultInterface(); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { refreshDefaultInterface(); }
            @Override public void onLinkPropertiesChanged(Network network, android.net.LinkProperties lp) { refreshDefaultInterface(); }
            @Override public void onLost(Network network) { refreshDefaultInterface(); }
        };
        try { cm.registerDefaultNetworkCallback(defaultNetworkCallback); }
        catch (Throwable ignored) {}
        refreshDefaultInterface();   // initial report
    }

    /** Push (name, index) of `n` ONLY when it differs from what we last reported,
     *  since capability/link-property callbacks fire often without a real interface swap. */
    private void reportDefaultInterface(Network n) {
        InterfaceUpdateListener listener = interfaceListener;
        if (listener == null || n == null) return;
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            if (cm == null) return;
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return;
            android.net.LinkProperties lp = cm.getLinkProperties(n);
            String name = (lp != null) ? lp.getInterfaceName() : null;
            if (name == null || name.isEmpty()) return;
            int index = -1;
            try { java.net.NetworkInterface ni = java.net.NetworkInterface.getByName(name); if (ni != null) index = ni.getIndex(); } catch (Throwable ignored) {}
            // Interfaces without a resolvable index are not reported, since the core needs both
            // the name and the index.
            if (index < 0) return;
            boolean expensive = true;
            // Metered when capabilities lack NOT_METERED, and also when capabilities are
            // unavailable.
            if (caps != null) expensive = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            if (name.equals(lastReportedIfName) && index == lastReportedIfIndex) return; // no real change
            lastReportedIfName = name;
            lastReportedIfIndex = index;
            CrashLog.mark(this, "monitor: default interface -> " + name + " (" + index + ")");
            listener.updateDefaultInterface(name, index, expensive, false);
        } catch (Throwable ignored) {}
    }

    @Override public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null && defaultNetworkCallback != null) {
            try { cm.unregisterNetworkCallback(defaultNetworkCallback); }
            catch (Throwable ignored) {}
        }
        defaultNetworkCallback = null;
        interfaceListener = null;
    }

    @Override public NetworkInterfaceIterator getInterfaces() {
        ArrayList<io.nekohasekai.libbox.NetworkInterface> out = new ArrayList<>();

        // Each interface's own DNS servers from LinkProperties (non-VPN networks).
        java.util.Map<String,String[]> dnsFor = new java.util.HashMap<>();
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            if (cm != null) {
                for (Network n : cm.getAllNetworks()) {
                    try {
                        NetworkCapabilities c = cm.getNetworkCapabilities(n);
                        if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                        android.net.LinkProperties lp = cm.getLinkProperties(n);
                        if (lp == null || lp.getInterfaceName() == null || lp.getDnsServers() == null) continue;
                        ArrayList<String> ds = new ArrayList<>();
                        for (java.net.InetAddress a : lp.getDnsServers()) {
                            String h = a.getHostAddress();
                            if (h == null) continue;
                            int pct = h.indexOf('%');
                            // IPv6 host strings can carry a scope suffix, e.g. "fe80::1%wlan0"
                            // becomes "fe80::1".
                            if (pct >= 0) h = h.substring(0, pct);
                            ds.add(h);
                        }
                        // The map is keyed by interface name so the enumeration below can attach
                        // each interface's own resolvers.
                        if (!ds.isEmpty()) dnsFor.put(lp.getInterfaceName(), ds.toArray(new String[0]));
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        try {
            Enumeration<java.net.NetworkInterface> ifs = java.net.NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                java.net.NetworkInterface jni = ifs.nextElement();
                io.nekohasekai.libbox.NetworkInterface ni = new io.nekohasekai.libbox.NetworkInterface();
                ni.setIndex(jni.getIndex());
                ni.setMTU(jni.getMTU());
                ni.setName(jni.getName());
                ArrayList<String> addrs = new ArrayList<>();
                for (java.net.InterfaceAddress ia : jni.getInterfaceAddresses()) {
                    String s = ia.getAddress().getHostAddress();
                    int pct = s.indexOf('%');
                    if (pct >= 0) s = s.substring(0, pct);
                    addrs.add(s + "/" + ia.getNetworkPrefixLength());
                }
                ni.setAddresses(new StrItr(addrs.toArray(new String[0])));
                int f = 0;
                if (jni.isUp()) f |= 0x1;        // up
                if (jni.isLoopback()) f |= 0x8; // loopback
                if (jni.isPointToPoint()) f |= 0x10; // point-to-point
                if (jni.supportsMulticast()) f |= 0x1000; // multicast
                ni.setFlags(f);
                String n = jni.getName();
                // Type is taken only from the interface name prefix; unmatched names keep 3.
                int t = 3; // other
                if (n.startsWith("wlan")) t = 0;
                else if (n.startsWith("rmnet") || n.startsWith("ccmni")) t = 1;
                else if (n.startsWith("eth")) t = 2;
                ni.setType(t);
                String[] dns = dnsFor.get(n);
                ni.setDNSServer(dns != null ? new StrItr(dns) : new StrItr());
                ni.setGateway(new StrItr());
                ni.setMetered(false);
                out.add(ni);
            }
        } catch (Throwable ignored) { /* best-effort — never crash over interface enumeration */ }
        return new NetItr(out.toArray(new io.nekohasekai.libbox.NetworkInterface[0]));
    }

    @Override public boolean underNetworkExtension() { return false; }
    @Override public boolean includeAllNetworks() { return false; }
    @Override public WIFIState readWIFIState() {
        return Libbox.newWIFIState("", "");
    }

    @Override public void clearDNSCache() {}
    @Override public void sendNotification(io.nekohasekai.libbox.Notification n) {}
    @Override public void cancelNotification(String id, int typeId) {}
    @Override public void startNeighborMonitor(NeighborUpdateListener listener) {}
    @Override public void closeNeighborMonitor(NeighborUpdateListener listener) {}
    @Override public void registerMyInterface(String name) {}
    @Override public boolean usePlatformShell() { return false; }

    @Override public void checkPlatformShell() throws Exception { throw new Exception("platform shell unsupported"); }
    @Override public ShellSession openShellSession(PlatformUser user, String term, StringIterator env, String pwd, int width, int height) throws Exception { throw new Exception("platform shell unsupported"); }
    @Override public PlatformUser lookupUser(String name) throws Exception { throw new Exception("lookupUser unsupported"); }
    @Override public String lookupSFTPServer() throws Exception { throw new Exception("lookupSFTPServer unsupported"); }
    @Override public String readSystemSSHHostKey() throws Exception { throw new Exception("readSystemSSHHostKey unsupported"); }
    @Override public String tailscaleHostname() { return ""; }
    @Override public boolean usePlatformBridge() { return false; }
    @Override public BridgeSession createBridge(BridgeOptions options) throws Exception { throw new Exception("platform bridge unsupported"); }

    @Override public void writeStatus(StatusMessage st) {
        // Sleep-timer watchdog, run first on every status tick while connected.
        try {
            long dl = prefs().getLong("sleep_deadline_ms", 0L);
            if (dl > 0L && System.currentTimeMillis() >= dl) {
                // The deadline is cleared before stopping so a later session does not stop itself
                // on the same past deadline.
                prefs().edit().putLong("sleep_deadline_ms", 0L).apply();
                stopAll("sleep-timer");
                return;
            }
        } catch (Throwable ignored) {}
        if (st == null) return;
        // Store the cumulative traffic totals into the process-wide counters read by
        // the notification and the UI.
        if (!st.getTrafficAvailable()) return;
        upBytes = st.getUplinkTotal();
        downBytes = st.getDownlinkTotal();
        // Instantaneous speed = Δ(total)/Δt since the previous status tick.
        try {
            long now = System.currentTimeMillis();
            // The first tick after a session starts has ratePrevUp at -1 and reports zero speed
            // instead of dividing the whole session total by an arbitrary interval.
            if (ratePrevUp >= 0 && ratePrevDown >= 0 && ratePrevMs > 0 && now > ratePrevMs) {
                long du = upBytes - ratePrevUp, dd = downBytes - ratePrevDown;
                long dtMs = now - ratePrevMs;
                // Example: 300 000 bytes more over a 2 000 ms tick gives 150 000 B/s; a counter
                // that went backwards, as after a core restart, yields 0 rather than a negative
                // speed.
                upRateBps   = du < 0 ? 0 : (du * 1000 / dtMs);
                downRateBps = dd < 0 ? 0 : (dd * 1000 / dtMs);
            } else { upRateBps = 0; downRateBps = 0; }
            ratePrevUp = upBytes; ratePrevDown = downBytes; ratePrevMs = now;
        } catch (Throwable ignored) {}
        try {
            // The first tick after startAll only sets the baseline, so totals from a new session
            // are not added to the daily usage as if they were a delta.
            if (lastStatusUp >= 0 && lastStatusDown >= 0)
                Usage.add(this, upBytes - lastStatusUp, downBytes - lastStatusDown);
            lastStatusUp = upBytes; lastStatusDown = downBytes;
        } catch (Throwable ignored) {}
        refreshForegroundNotify();
    }

    // rate + daily-usage deltas (writeStatus state across ticks)
    private long ratePrevUp = -1, ratePrevDown = -1, ratePrevMs = 0, lastStatusUp = -1, lastStatusDown = -1;
    @Override public void writeGroups(OutboundGroupIterator groups) {}
    @Override public void writeOutbounds(OutboundGroupItemIterator items) {}
    @Override public void initializeClashMode(StringIterator modes, String cur) {}
    @Override public void updateClashMode(String mode) {}
    @Override public void writeConnectionEvents(ConnectionEvents e) {}

    @Override public void triggerNativeCrash() throws Exception { throw new Exception("triggerNativeCrash unsupported"); }
    @Override public void writeDebugMessage(String s) { CrashLog.mark(this, "boxDebug: " + s); }
    @Override public int connectSSHAgent() throws Exception { throw new Exception("connectSSHAgent unsupported"); }

    // ---- CommandServerHandler ----
    @Override public void serviceStop() { CrashLog.mark(this, "handler serviceStop"); stopAll("commandServer"); }
    @Override public void serviceReload() throws Exception {
        CrashLog.mark(this, "handler serviceReload");
        // Reload reuses the config built at the last start, so preference changes are not picked
        // up until a full restart.
        if (commandServer != null && currentConfig != null) commandServer.startOrReloadService(currentConfig, new OverrideOptions());
    }
    @Override public SystemProxyStatus getSystemProxyStatus() {
        SystemProxyStatus s = new SystemProxyStatus();
        // No system proxy is offered on this platform; both values are always false.
        s.setAvailable(false); s.setEnabled(false);
        return s;
    }
    @Override public void setSystemProxyEnabled(boolean enabled) {}

    // ---- CommandClientHandler ----
    @Override public void connected() { CrashLog.mark(this, "commandClient connected"); }
    @Override public void disconnected(String message) {
        CrashLog.mark(this, "commandClient disconnected: " + message);
        // Restart the tunnel once after a command-client disconnect; with Kill-Switch
        // enabled keep retrying with a growing delay.
        boolean killSwitch = false;
        try { killSwitch = prefs().getBoolean("kill_switch", false); } catch (Throwable ignored) {}
        // Without the kill switch only one restart is made per working session; with it, restarts
        // continue until one succeeds or the service stops.
        if (state == STATE_ON && !stopping && !reconnecting && (killSwitch || reconnectAttempts < 1)) {
            try {
                if (!prefs().getBoolean("auto_reconnect", true)) return;
                String link = LinkVault.getLastLink(this);
                if (link == null || link.isEmpty()) return;
                // Switching to STATE_WORKING stops the failover watchdog and blocks another
                // restart from this callback while the delay runs.
                reconnectAttempts++; reconnecting = true; state = STATE_WORKING;
                // Example with the kill switch: attempt 1 waits 3 s, attempt 4 waits 12 s, attempt
                // 10 and later wait 30 s.
                final long delay = killSwitch
                        ? Math.min(3000L * reconnectAttempts, 30000)   // deeper backoff under Kill-Switch (cap 30s)
                        : 3000;
                CrashLog.mark(this, "auto-reconnect: restart scheduled attempt=" + reconnectAttempts + " killSwitch=" + killSwitch);
                new Thread(() -> {
                    try { Thread.sleep(delay); } catch (InterruptedException ignored) {}
                    // If a stop or a new start arrived during the delay the restart is dropped and the
                    // flag cleared so later disconnects are handled again.
                    if (!stopping && reconnecting) startAll(link); else reconnecting = false;
                }, "vpn-reconnect").start();
            } catch (Throwable t) { reconnecting = false; CrashLog.failMark(this, "auto-reconnect failed", t); }
        }
    }
    // sing-box log lines → CrashLog. After 150 lines, entries below level 3 are dropped.
    @Override public void setDefaultLogLevel(int level) {}
    @Override public void clearLogs() {}
    @Override public void writeLogs(LogIterator messageList) {
        try {
            while (messageList != null && messageList.hasNext()) {
                LogEntry e = messageList.next();
                if (e == null) continue;
                boxLogLines++;
                long lvl = e.getLevel();
                // The first 150 entries of any level are kept; after that, levels below 3 are
                // dropped. The counter lives on the service instance and is not reset per session.
                if (lvl < 3 && boxLogLines > 150) continue;
                CrashLog.mark(this, "box[" + lvl + "]: " + e.getMessage());
            }
        } catch (Throwable ignored) {}
    }

    /** Fixed array of strings as a libbox StringIterator. */
    static final class StrItr implements StringIterator {
        private int index;
        private final String[] items;

        /**
         * A null array becomes empty so hasNext is simply false.
         */
        StrItr(String... items) { this.items = items == null ? new String[0] : items; }

        @Override public boolean hasNext() { return index < items.length; }
        /**
         * Past the end, next returns an empty string rather than throwing.
         */
        @Override public String next() { return index < items.length ? items[index++] : ""; }
        /**
         * len counts only the items not yet returned.
         */
        @Override public int len() { return items.length - index; }
    }

    /** Fixed array of libbox network interfaces as a NetworkInterfaceIterator. */
    static final class NetItr implements NetworkInterfaceIterator {
        private int index;
        private final io.nekohasekai.libbox.NetworkInterface[] items;

        NetItr(io.nekohasekai.libbox.NetworkInterface[] items) { this.items = items; }

        @Override public boolean hasNext() { return index < items.length; }
        /**
         * Past the end, next returns null rather than throwing.
         */
        @Override public io.nekohasekai.libbox.NetworkInterface next() { return index < items.length ? items[index++] : null; }
    }
}
