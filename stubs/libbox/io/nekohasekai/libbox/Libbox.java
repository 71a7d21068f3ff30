// Stand-in for the sing-box core library (libbox): the real one is a native Go AAR
// that no package registry serves and that cannot run on a JVM.
package io.nekohasekai.libbox;

import java.util.List;

/** Entry point. One process runs one engine, so the started command server is kept here. */
public final class Libbox {
    private static volatile SetupOptions setupOptions;
    private static volatile CommandServer currentServer;

    private Libbox() {}

    public static void setup(SetupOptions options) { setupOptions = options; }

    /**
     * The handler is ignored in this stub, so no CommandServerHandler callback ever runs, whereas
     * the real library passes commands such as service stop and reload to it.
     */
    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(platform);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }

    public static WIFIState newWIFIState(String ssid, String bssid) { return new WIFIState(ssid, bssid); }

    // ---- package-private plumbing ----

    static long logMaxLines() {
        SetupOptions o = setupOptions;
        return o == null ? 0 : o.logMaxLines();
    }

    static CommandServer currentServer() { return currentServer; }

    static synchronized void setCurrentServer(CommandServer server) { currentServer = server; }

    static synchronized void clearCurrentServer(CommandServer server) {
        if (currentServer == server) currentServer = null;
    }

    static StringIterator strings(final List<String> items) {
        return new StringIterator() {
            private int i;
            @Override public boolean hasNext() { return items != null && i < items.size(); }
            @Override public String next() { return items.get(i++); }
            @Override public int len() { return items == null ? 0 : items.size() - i; }
        };
    }

    static RoutePrefixIterator prefixes(final List<RoutePrefix> items) {
        return new RoutePrefixIterator() {
            private int i;
            @Override public boolean hasNext() { return items != null && i < items.size(); }
            @Override public RoutePrefix next() { return items.get(i++); }
        };
    }

    static LogIterator logs(final List<LogEntry> items) {
        return new LogIterator() {
            private int i;
            @Override public boolean hasNext() { return items != null && i < items.size(); }
            @Override public LogEntry next() { return items.get(i++); }
        };
    }
}
