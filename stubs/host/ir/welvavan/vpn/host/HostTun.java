// Stand-in for the phone's TUN device, for the host (Robolectric) only: tests and the start use
// it, main code never does. Robolectric runs the real VpnService.Builder, whose addAddress dies on
// the JVM, and ParcelFileDescriptor.detachFd, which dies too. These shadows record what openTun
// sets and hand out one end of a local socket pair as the TUN; a run writes packets into the
// other end and reads what the engine sends back.
package ir.welvavan.vpn.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class HostTun {
    private HostTun() {}

    /** The builder that established the newest TUN. */
    public static volatile Builder last;
    // Each TUN's wrapper and the raw descriptor detachFd hands out for it.
    private static final Map<ParcelFileDescriptor, Integer> TUN_FDS = new WeakHashMap<>();
    // The engine's ends stay referenced, so their descriptors are never collected under the engine.
    private static final List<SocketChannel> ENGINE_ENDS = new ArrayList<>();

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject private VpnService.Builder real;
        public String session;
        public int mtu;
        public final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(),
                dnsServers = new ArrayList<>(), allowed = new ArrayList<>(), disallowed = new ArrayList<>();
        /** The run's end of the TUN, set by establish. */
        public SocketChannel other;

        @Implementation protected VpnService.Builder setSession(String s) { session = s; return real; }
        @Implementation protected VpnService.Builder setMtu(int m) { mtu = m; return real; }
        /**
         * Any string is recorded here, while the real Builder rejects a malformed address or
         * prefix length with IllegalArgumentException.
         */
        @Implementation protected VpnService.Builder addAddress(String a, int prefix) { addresses.add(a + "/" + prefix); return real; }
        @Implementation protected VpnService.Builder addRoute(String a, int prefix) { routes.add(a + "/" + prefix); return real; }
        @Implementation protected VpnService.Builder addDnsServer(String a) { dnsServers.add(a); return real; }
        @Implementation protected VpnService.Builder addAllowedApplication(String p) { allowed.add(p); return real; }
        @Implementation protected VpnService.Builder addDisallowedApplication(String p) { disallowed.add(p); return real; }

        /**
         * Always hands out a descriptor, while the real establish returns null when the app has
         * not been prepared through VpnService.prepare.
         */
        @Implementation protected ParcelFileDescriptor establish() throws Exception {
            Path dir = Files.createTempDirectory("tun");
            UnixDomainSocketAddress at = UnixDomainSocketAddress.of(dir.resolve("s"));
            SocketChannel engine;
            try (ServerSocketChannel srv = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                srv.bind(at);
                other = SocketChannel.open(at);
                engine = srv.accept();
            }
            Files.delete(dir.resolve("s"));
            Files.delete(dir);
            Method fdVal = engine.getClass().getMethod("getFDVal");
            fdVal.setAccessible(true);
            File wrapper = File.createTempFile("tun", ".pfd");
            wrapper.deleteOnExit();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(wrapper, ParcelFileDescriptor.MODE_READ_WRITE);
            synchronized (TUN_FDS) {
                ENGINE_ENDS.add(engine);
                TUN_FDS.put(pfd, (Integer) fdVal.invoke(engine));
            }
            last = this;
            return pfd;
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Pfd extends ShadowParcelFileDescriptor {
        @RealObject private ParcelFileDescriptor real;

        /** A TUN's socket descriptor, or the descriptor of the file behind any other wrapper. */
        @Implementation protected int detachFd() throws IOException {
            Integer fd;
            synchronized (TUN_FDS) { fd = TUN_FDS.remove(real); }
            // For a TUN this returns the engine's socket descriptor rather than the descriptor of
            // the wrapped temporary file, which the real detachFd would give.
            return fd != null ? fd : getFd();
        }
    }
}
