// Stand-in for the sing-box core library (libbox): the real one is a native Go AAR
// that no package registry serves and that cannot run on a JVM.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public class CommandClientOptions {
    private final List<Integer> commands = new ArrayList<>();
    private long statusInterval;

    /** 0 = status, 1 = logs. The status stream is sent whatever is added. */
    public void addCommand(int command) { commands.add(command); }
    /** Nanoseconds between two status messages. */
    public void setStatusInterval(long nanos) { this.statusInterval = nanos; }

    boolean has(int command) { return commands.contains(command); }
    long statusInterval() { return statusInterval; }
}
