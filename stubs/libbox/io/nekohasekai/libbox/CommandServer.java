// Stand-in for the sing-box core library (libbox): the real one is a native Go AAR
// that no package registry serves and that cannot run on a JVM.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The "engine". It checks the config, opens the TUN through the platform and then serves
 * the descriptor: every chunk read from it (upload) is written straight back (download).
 * Nothing is relayed to any network.
 */
public class CommandServer {
    private static final long INFO = 3, ERROR = 4;   // log levels used by this stand-in

    private final PlatformInterface platform;
    private final List<CommandClient> clients = new CopyOnWriteArrayList<>();
    private final List<LogEntry> log = new ArrayList<>();   // guarded by itself
    private long logDropped;                                 // guarded by log
    private volatile Session session;                        // written under this; kept after a stop for the totals
    private String selfStopReason;                           // guarded by this

    CommandServer(PlatformInterface platform) { this.platform = platform; }

    /**
     * Only registers this server for Libbox.currentServer and opens no socket, while sing-box's
     * command server listens for its clients on a socket.
     */
    public void start() { Libbox.setCurrentServer(this); }

    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        closeService();
        session = null;
        JSONObject root;
        try {
            root = new JSONObject(config);
        } catch (Exception e) {
            log(ERROR, "decode config: " + e.getMessage());
            throw new Exception("decode config: " + e.getMessage(), e);
        }
        // Only an outbound or endpoint tagged proxy is required here; sing-box itself needs no tag
        // of that name.
        if (!hasProxy(root.optJSONArray("outbounds")) && !hasProxy(root.optJSONArray("endpoints"))) {
            log(ERROR, "no outbound or endpoint tagged proxy");
            throw new Exception("config has no outbound or endpoint tagged \"proxy\"");
        }
        log(INFO, "config loaded");
        JSONObject tun = findTun(root.optJSONArray("inbounds"));
        if (tun == null) {
            log(INFO, "no tun inbound");
            return;
        }
        int fd = platform.openTun(tunOptions(tun));
        log(INFO, "tun opened fd=" + fd);
        session = new Session(toFileDescriptor(fd));
        Thread t = new Thread(session, "libbox-tun");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void closeService() {
        selfStopReason = null;
        if (session != null && session.close()) log(INFO, "stopped");
    }

    public void close() {
        closeService();
        Libbox.clearCurrentServer(this);
    }

    // ---- used by CommandClient ----

    long uplinkTotal() { Session s = session; return s == null ? 0 : s.up; }

    long downlinkTotal() { Session s = session; return s == null ? 0 : s.down; }

    /** Registers a client; returns the reason if the service already stopped on its own, else null. */
    synchronized String attach(CommandClient client) {
        clients.add(client);
        return selfStopReason;
    }

    void detach(CommandClient client) { clients.remove(client); }

    /** Log entries from cursor[0] on; moves cursor[0] past them. */
    List<LogEntry> logsSince(long[] cursor) {
        synchronized (log) {
            int from = (int) (Math.max(cursor[0], logDropped) - logDropped);
            List<LogEntry> out = new ArrayList<>(log.subList(Math.min(from, log.size()), log.size()));
            cursor[0] = logDropped + log.size();
            return out;
        }
    }

    // ---- internals ----

    private void log(long level, String message) {
        synchronized (log) {
            log.add(new LogEntry(level, message));
            long max = Libbox.logMaxLines();
            while (max > 0 && log.size() > max) { log.remove(0); logDropped++; }
        }
    }

    private static boolean hasProxy(JSONArray items) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o != null && "proxy".equals(o.optString("tag"))) return true;
        }
        return false;
    }

    private static JSONObject findTun(JSONArray inbounds) {
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject o = inbounds.optJSONObject(i);
            if (o != null && "tun".equals(o.optString("type"))) return o;
        }
        return null;
    }

    private static TunOptions tunOptions(JSONObject tun) throws Exception {
        List<RoutePrefix> v4 = new ArrayList<>(), v6 = new ArrayList<>();
        for (String a : stringList(tun, "address")) {
            int slash = a.indexOf('/');
            if (slash < 0) throw new Exception("tun address without prefix length: " + a);
            RoutePrefix p = new RoutePrefix(a.substring(0, slash), Integer.parseInt(a.substring(slash + 1)));
            if (a.indexOf(':') >= 0) v6.add(p); else v4.add(p);
        }
        // Only address, mtu, auto_route, include_package and exclude_package are read. Other tun
        // fields such as stack or route_address are ignored here, though sing-box applies them.
        return new TunOptions(v4, v6, tun.optInt("mtu", 0), tun.optBoolean("auto_route", false),
                stringList(tun, "include_package"), stringList(tun, "exclude_package"));
    }

    /** A JSON array of strings, or a single string, as a list. */
    private static List<String> stringList(JSONObject o, String key) {
        List<String> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        if (a != null) {
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        } else if (o.has(key)) {
            out.add(o.optString(key));
        }
        return out;
    }

    /** Wraps a raw descriptor number; needs --add-opens java.base/java.io=ALL-UNNAMED on a JVM. */
    private static FileDescriptor toFileDescriptor(int fd) throws Exception {
        FileDescriptor d = new FileDescriptor();
        Field f = FileDescriptor.class.getDeclaredField("fd");
        try {
            f.setAccessible(true);
        } catch (RuntimeException e) {
            throw new Exception("cannot set FileDescriptor.fd; run with --add-opens java.base/java.io=ALL-UNNAMED", e);
        }
        f.setInt(d, fd);
        return d;
    }

    /** One run of the service on one descriptor. */
    private final class Session implements Runnable {
        private final FileInputStream in;
        private final FileOutputStream out;
        private final AtomicBoolean closed = new AtomicBoolean();
        volatile long up, down;

        Session(FileDescriptor fd) {
            in = new FileInputStream(fd);
            out = new FileOutputStream(fd);
        }

        @Override public void run() {
            // Channels of the streams: closing them wakes a thread blocked in read or write.
            FileChannel reader = in.getChannel(), writer = out.getChannel();
            ByteBuffer buf = ByteBuffer.allocate(65536);
            String reason = "end of stream";
            try {
                while (!closed.get()) {
                    buf.clear();
                    int n = reader.read(buf);
                    if (n < 0) break;
                    up += n;
                    buf.flip();
                    while (buf.hasRemaining()) down += writer.write(buf);
                }
            } catch (IOException e) {
                reason = "i/o failed: " + e;
            }
            if (!close()) return;   // stopped by closeService
            log(reason.startsWith("i/o") ? ERROR : INFO, "stopped: " + reason);
            synchronized (CommandServer.this) {
                if (session == this) selfStopReason = "service stopped: " + reason;
            }
            for (CommandClient c : clients) c.serverStopped("service stopped: " + reason);
        }

        /** Closes the streams and the descriptor; true only for the first caller. */
        boolean close() {
            if (!closed.compareAndSet(false, true)) return false;
            try { in.close(); } catch (IOException ignored) {}
            try { out.close(); } catch (IOException ignored) {}
            return true;
        }
    }
}
