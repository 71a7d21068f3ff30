// Stand-in for the sing-box core library (libbox): the real one is a native Go AAR
// that no package registry serves and that cannot run on a JVM.
package io.nekohasekai.libbox;

public class SetupOptions {
    private String basePath;
    private String workingPath;
    private String tempPath;
    private boolean fixAndroidStack;
    private int commandServerListenPort;
    private String commandServerSecret;
    private long logMaxLines;
    private boolean debug;
    private String crashReportSource;
    private String appVersion;

    public void setBasePath(String basePath) { this.basePath = basePath; }
    public void setWorkingPath(String workingPath) { this.workingPath = workingPath; }
    public void setTempPath(String tempPath) { this.tempPath = tempPath; }
    public void setFixAndroidStack(boolean fixAndroidStack) { this.fixAndroidStack = fixAndroidStack; }
    public void setCommandServerListenPort(int port) { this.commandServerListenPort = port; }
    public void setCommandServerSecret(String secret) { this.commandServerSecret = secret; }
    public void setLogMaxLines(long logMaxLines) { this.logMaxLines = logMaxLines; }
    public void setDebug(boolean debug) { this.debug = debug; }
    public void setCrashReportSource(String source) { this.crashReportSource = source; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    /** Used by the engine to cap its log buffer; 0 or less means no cap. */
    long logMaxLines() { return logMaxLines; }
}
