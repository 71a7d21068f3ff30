// Stand-in for the sing-box core library (libbox): the real one is a native Go AAR
// that no package registry serves and that cannot run on a JVM.
package io.nekohasekai.libbox;

public class NetworkInterface {
    private int index;
    private int mtu;
    private String name;
    private StringIterator addresses;
    private int flags;
    private int type;
    private StringIterator dnsServer;
    private StringIterator gateway;
    private boolean metered;

    public void setIndex(int index) { this.index = index; }
    public void setMTU(int mtu) { this.mtu = mtu; }
    public void setName(String name) { this.name = name; }
    public void setAddresses(StringIterator addresses) { this.addresses = addresses; }
    public void setFlags(int flags) { this.flags = flags; }
    public void setType(int type) { this.type = type; }
    public void setDNSServer(StringIterator dnsServer) { this.dnsServer = dnsServer; }
    public void setGateway(StringIterator gateway) { this.gateway = gateway; }
    public void setMetered(boolean metered) { this.metered = metered; }
}
