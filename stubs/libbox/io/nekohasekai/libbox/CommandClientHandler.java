// Stand-in for the sing-box core library (libbox): the real one is a native Go AAR
// that no package registry serves and that cannot run on a JVM.
package io.nekohasekai.libbox;

/** App callbacks of a command client. The stand-in calls connected, disconnected, writeStatus and writeLogs. */
public interface CommandClientHandler {
    void connected();
    void disconnected(String message);
    void setDefaultLogLevel(int level);
    void clearLogs();
    void writeLogs(LogIterator logs);
    void writeStatus(StatusMessage status);
    void writeGroups(OutboundGroupIterator groups);
    void writeOutbounds(OutboundGroupItemIterator items);
    void initializeClashMode(StringIterator modes, String current);
    void updateClashMode(String mode);
    void writeConnectionEvents(ConnectionEvents events);
}
