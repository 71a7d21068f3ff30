// Stand-in for the sing-box core library (libbox): the real one is a native Go AAR
// that no package registry serves and that cannot run on a JVM.
package io.nekohasekai.libbox;

/** What the engine asks of the app. Only openTun is called by the stand-in. */
public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();
    LocalDNSTransport localDNSTransport();
    void autoDetectInterfaceControl(int fd) throws Exception;
    int openTun(TunOptions options) throws Exception;
    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    NetworkInterfaceIterator getInterfaces();
    boolean underNetworkExtension();
    boolean includeAllNetworks();
    WIFIState readWIFIState();
    void clearDNSCache();
    void sendNotification(Notification notification);
    void cancelNotification(String id, int typeId);
    void startNeighborMonitor(NeighborUpdateListener listener);
    void closeNeighborMonitor(NeighborUpdateListener listener);
    void registerMyInterface(String name);
    boolean usePlatformShell();
    void checkPlatformShell() throws Exception;
    ShellSession openShellSession(PlatformUser user, String term, StringIterator env, String pwd,
                                  int width, int height) throws Exception;
    PlatformUser lookupUser(String name) throws Exception;
    String lookupSFTPServer() throws Exception;
    String readSystemSSHHostKey() throws Exception;
    String tailscaleHostname();
    boolean usePlatformBridge();
    BridgeSession createBridge(BridgeOptions options) throws Exception;
    int connectSSHAgent() throws Exception;
}
