// Stand-in for the sing-box core library (libbox): the real one is a native Go AAR
// that no package registry serves and that cannot run on a JVM.
package io.nekohasekai.libbox;

public class StatusMessage {
    private final long uplinkTotal;
    private final long downlinkTotal;

    StatusMessage(long uplinkTotal, long downlinkTotal) {
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
    }

    /** Always true here: the stand-in always counts bytes. */
    public boolean getTrafficAvailable() { return true; }
    public long getUplinkTotal() { return uplinkTotal; }
    public long getDownlinkTotal() { return downlinkTotal; }
}
