// Stand-in for the sing-box core library (libbox): the real one is a native Go AAR
// that no package registry serves and that cannot run on a JVM.
package io.nekohasekai.libbox;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Follows the command server that was started when connect() ran: every status interval it
 * sends the traffic totals and, with command 1, the engine's new log lines.
 */
public class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private final Object lock = new Object();
    private final AtomicBoolean reported = new AtomicBoolean();   // disconnected() sent
    private final long[] logCursor = {0};
    private CommandServer server;
    private Thread thread;
    private boolean stop;              // guarded by lock
    private String serverStopReason;   // guarded by lock

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() {
        synchronized (lock) {
            if (thread != null || stop) return;
            server = Libbox.currentServer();
            if (server != null) serverStopReason = server.attach(this);
            thread = new Thread(this::loop, "libbox-command-client");
            thread.setDaemon(true);
        }
        handler.connected();
        thread.start();
    }

    public void disconnect() {
        Thread t;
        synchronized (lock) {
            stop = true;
            t = thread;
            lock.notifyAll();
        }
        if (server != null) server.detach(this);
        if (!reported.compareAndSet(false, true)) return;
        if (t != null && t != Thread.currentThread()) {
            try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        handler.disconnected("disconnected");
    }

    /** Called by the server when its service stopped on its own. */
    void serverStopped(String reason) {
        synchronized (lock) {
            if (serverStopReason == null) serverStopReason = reason;
            lock.notifyAll();
        }
    }

    private void loop() {
        long nanos = options.statusInterval();
        long waitMs = nanos > 0 ? Math.max(1, nanos / 1_000_000L) : 1000;
        while (true) {
            String reason;
            synchronized (lock) {
                if (stop) return;
                reason = serverStopReason;
            }
            tick();
            if (reason != null) {
                // One last status and log batch, then report the end once.
                if (server != null) server.detach(this);
                if (reported.compareAndSet(false, true)) handler.disconnected(reason);
                return;
            }
            synchronized (lock) {
                try {
                    if (!stop && serverStopReason == null) lock.wait(waitMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void tick() {
        CommandServer s = server;
        try {
            long up = s == null ? 0 : s.uplinkTotal();
            long down = s == null ? 0 : s.downlinkTotal();
            handler.writeStatus(new StatusMessage(up, down));
            if (s != null && options.has(1)) {
                List<LogEntry> fresh = s.logsSince(logCursor);
                if (!fresh.isEmpty()) handler.writeLogs(Libbox.logs(fresh));
            }
        } catch (RuntimeException ignored) {
            // a failing callback must not end the status stream
        }
    }
}
