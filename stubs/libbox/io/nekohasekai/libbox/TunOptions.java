// Stand-in for the sing-box core library (libbox): the real one is a native Go AAR
// that no package registry serves and that cannot run on a JVM.
package io.nekohasekai.libbox;

import java.util.List;

/** Filled by the engine from the "tun" inbound of the config. */
public class TunOptions {
    private final List<RoutePrefix> inet4Address;
    private final List<RoutePrefix> inet6Address;
    private final int mtu;
    private final boolean autoRoute;
    private final List<String> includePackage;
    private final List<String> excludePackage;

    TunOptions(List<RoutePrefix> inet4Address, List<RoutePrefix> inet6Address, int mtu, boolean autoRoute,
               List<String> includePackage, List<String> excludePackage) {
        this.inet4Address = inet4Address;
        this.inet6Address = inet6Address;
        this.mtu = mtu;
        this.autoRoute = autoRoute;
        this.includePackage = includePackage;
        this.excludePackage = excludePackage;
    }

    public RoutePrefixIterator getInet4Address() { return Libbox.prefixes(inet4Address); }
    public RoutePrefixIterator getInet6Address() { return Libbox.prefixes(inet6Address); }
    public int getMTU() { return mtu; }
    public boolean getAutoRoute() { return autoRoute; }
    /** The stand-in adds no routes of its own: always empty. */
    public RoutePrefixIterator getInet4RouteAddress() { return Libbox.prefixes(List.of()); }
    /** The stand-in adds no routes of its own: always empty. */
    public RoutePrefixIterator getInet6RouteAddress() { return Libbox.prefixes(List.of()); }
    /** The stand-in adds no DNS servers of its own: always empty. */
    public StringIterator getDNSServerAddress() { return Libbox.strings(List.of()); }
    public StringIterator getIncludePackage() { return Libbox.strings(includePackage); }
    public StringIterator getExcludePackage() { return Libbox.strings(excludePackage); }
}
