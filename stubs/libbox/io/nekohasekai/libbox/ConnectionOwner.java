// Stand-in for the sing-box core library (libbox): the real one is a native Go AAR
// that no package registry serves and that cannot run on a JVM.
package io.nekohasekai.libbox;

public class ConnectionOwner {
    private int userId;
    private String userName;
    private String processPath;

    public void setUserId(int userId) { this.userId = userId; }
    public void setUserName(String userName) { this.userName = userName; }
    public void setProcessPath(String processPath) { this.processPath = processPath; }
}
