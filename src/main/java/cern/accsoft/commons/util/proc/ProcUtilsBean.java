/*
 * Exposes ProcUtils' static application name and version and the singleton's cached process
 * details through instance getters and setters.
 */
package cern.accsoft.commons.util.proc;

/**
 * A bean wrapper for easy access and remote access.
 */
public class ProcUtilsBean {
    // underlying object
    private ProcUtils procUtils = ProcUtils.get();

    /**
     * Already cached details keep the old name until getProcessInfo(true) rebuilds them, because
     * the name is only read during that rebuild.
     */
    public void setAppName(String appName) {
        ProcUtils.setAppName(appName);
    }

    public String getAppName() {
        return ProcUtils.getAppName();
    }

    public void setAppVersion(String appVersion) {
        ProcUtils.setAppVersion(appVersion);
    }

    public String getAppVersion() {
        return ProcUtils.getAppVersion();
    }

    public ProcessInfo getProcessInfo() {
        return procUtils.getProcessInfo();
    }

    /**
     * Passing true rebuilds the details, picking up a name or version set above.
     */
    public ProcessInfo getProcessInfo(boolean refresh) {
        return procUtils.getProcessInfo(refresh);
    }
}
