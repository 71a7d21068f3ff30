// Stand-in for the sing-box core library (libbox): the real one is a native Go AAR
// that no package registry serves and that cannot run on a JVM.
package io.nekohasekai.libbox;

public class LogEntry {
    private final long level;
    private final String message;

    LogEntry(long level, String message) {
        this.level = level;
        this.message = message;
    }

    public long getLevel() { return level; }
    public String getMessage() { return message; }
}
