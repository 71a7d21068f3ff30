// Stand-in for the sing-box core library (libbox): the real one is a native Go AAR
// that no package registry serves and that cannot run on a JVM.
package io.nekohasekai.libbox;

/** App callbacks for commands arriving at the command server. The stand-in calls none of them. */
public interface CommandServerHandler {
    void serviceStop();
    void serviceReload() throws Exception;
    SystemProxyStatus getSystemProxyStatus();
    void setSystemProxyEnabled(boolean enabled);
    void triggerNativeCrash() throws Exception;
    void writeDebugMessage(String message);
}
