package cern.accsoft.commons.util.proc;

import cern.accsoft.commons.util.OSUtils;
import cern.accsoft.commons.util.jmx.MBeanRegistry;

import java.awt.Window;
import java.io.File;
import java.net.InetAddress;

import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helps to find out some high level information about the running process. The <tt>ProcUtils</tt> is a singleton.
 */
public class ProcUtils {
    /**
     * The name of the remote JMX port system property.
     */
    private static final String SYSPROP_JMX_REMOTE_PORT = "com.sun.management.jmxremote.port";

    private static final Logger LOG = LoggerFactory.getLogger(ProcUtils.class);

    // full name of the system property to get the application name
    public static final String SYSPROP_APP_NAME = "app.name";

    // full name of the system property to get the version
    public static final String SYSPROP_APP_VERSION = "app.version";

    public static final String UNKNOWN_PROCNAME = "unknown-process";

    public static final int INVALID_PID = -1;

    // singleton instance
    private static ProcUtils singleton;

    private ProcOsUtils procOsUtils;

    private final Jps jps;

    // unique process info
    private ProcessInfo processInfo;

    // static application name, if applicable
    private static String APP_NAME = null;

    // static application version string, if applicable
    private static String APP_VERSION = null;

    /**
     * Read only when the process info is built. Cached info keeps the old name until
     * getProcessInfo(true).
     */
    final static void setAppName(String appName) {
        APP_NAME = appName;
    }

    static String getAppName() {
        return APP_NAME;
    }

    static void setAppVersion(String appVersion) {
        APP_VERSION = appVersion;
    }

    static String getAppVersion() {
        return APP_VERSION;
    }

    /**
     * @return singleton instance
     */
    public synchronized static ProcUtils get() {
        // Created once, lazily, with JMX registration. close() clears it, so the next call creates
        // and registers a new one.
        if (singleton == null) {
            singleton = new ProcUtils();
        }
        return singleton;
    }

    /**
     * Returns the singleton, or creates a new instance w/o JMX registration.
     *
     * @return already initialized singleton, or new instance w/o JMX registration
     */
    public synchronized static ProcUtils getNoJmxInit() {
        // The new instance is not stored. Each call builds another one, and a later get() still
        // creates and registers the singleton.
        if (singleton != null) {
            return singleton;
        }
        return new ProcUtils(false);
    }

    ProcUtils() {
        this(true);
    }

    ProcUtils(boolean initJmx) {
        this(findProcOsUtils(), JpsImpl.get(), initJmx);
    }

    ProcUtils(ProcOsUtils procOsUtils, JpsImpl jps) {
        this(procOsUtils, jps, true);
    }

    ProcUtils(ProcOsUtils procOsUtils, Jps jps, boolean initJmx) {
        this.procOsUtils = procOsUtils;
        this.jps = jps;
        if (initJmx) {
            initJmx();
        }
    }

    /**
     * @return the details
     */
    public ProcessInfo getProcessInfo() {
        return getProcessInfo(false);
    }

    /**
     * @param refresh set to true to force the full refresh of the process info
     * @return the details
     */
    public synchronized ProcessInfo getProcessInfo(boolean refresh) {
        // Built on the first call and rebuilt on refresh. The instance lock keeps concurrent
        // callers from building it twice.
        if (refresh || processInfo == null) {
            initProcessInfo();
        }
        return processInfo;
    }

    /**
     * @return the process id, or unknown pid == -1
     */
    public static int getPid() {
        // Any failure, including one during initialization, yields INVALID_PID instead of
        // propagating.
        try {
            Integer pid = get().getProcessInfo().getPid();
            return (pid != null) ? pid.intValue() : INVALID_PID;
        } catch (Exception ex) {
            // ignore
        }
        return INVALID_PID;
    }

    /**
     * Returns application name (as defined in system property <tt>app.name</tt>, jnlp, window title, os process name
     * etc..)
     *
     * @return application name
     */
    public static String getApplicationName() {
        try {
            String procName = get().getProcessInfo().getApplicationName();
            // An unknown name is replaced by the pid as text, e.g. "4242", or "-1" if the pid is
            // unknown too.
            if (!UNKNOWN_PROCNAME.equals(procName)) {
                return procName;
            }
            // map unknown process name to pid
            return Integer.toString(getPid());
        } catch (Exception ex) {
            return "unknown application name: " + ex.getMessage();
        }
    }

    /**
     * @return full application identification string (contains pid, application name etc..)
     */
    public static String getOfficialApplicationId() {
        try {
            return get().getProcessInfo().getOfficialApplicationId();
        } catch (Exception ex) {
            return "unknown application id: " + ex.getMessage();
        }
    }

    /**
     * Builds a fresh object, so references returned earlier keep their old values. Order matters:
     * the pid feeds the main class lookup, and the OS values, window title and main class must all
     * be set before the application name, which must come before the composed id. Without OS
     * helpers, pid, user, JNLP URL and OS process name stay null, and so does the main class name.
     */
    final void initProcessInfo() {
        LOG.debug("Start of initProcessInfo()");
        processInfo = new ProcessInfo();
        processInfo.setSystemProperties(System.getProperties());
        processInfo.setJmxPort(findJmxPort());
        processInfo.setJnlp(findIsJnlp());
        processInfo.setVersion(findVersion());
        if (procOsUtils != null) {
            LOG.debug("calling procOsUtils.findPid()");
            processInfo.setPid(procOsUtils.findPid());
            LOG.debug("calling procOsUtils.findUserName()");
            processInfo.setUserId(procOsUtils.findUserName());
            LOG.debug("calling procOsUtils.findJnlpUrl()");
            processInfo.setJnlpUrl(procOsUtils.findJnlpUrl());
            LOG.debug("calling procOsUtils.findPid()");
            processInfo.setOsProcessName(procOsUtils.findProcessName());
        }
        LOG.debug("calling findMainClassName(processInfo.getPid())");
        processInfo.setMainClassName(findMainClassName(processInfo.getPid(), jps));

        LOG.debug("calling findWinTitle()");
        processInfo.setWindowTitle(findWinTitle());
        LOG.debug("calling findHostName()");
        processInfo.setHostName(findHostName());
        LOG.debug("calling findApplicationName()");
        processInfo.setApplicationName(findApplicationName(processInfo, procOsUtils));
        LOG.debug("calling composeOfficialApplicationId()");
        processInfo.setOfficialApplicationId(composeOfficialApplicationId(processInfo));
        LOG.debug("End of initProcessInfo(), officialApplicationId={} ", processInfo.getOfficialApplicationId());
    }

    /**
     * Null when either the pid or the lookup is missing.
     */
    static String findMainClassName(Integer pid, Jps jps) {
        if (pid != null && jps != null) {
            return jps.findMainClassName(pid);
        }
        return null;
    }

    // find OS specific utils
    static ProcOsUtils findProcOsUtils() {
        // Returns null on other systems. Callers then skip every OS-specific value.
        if (OSUtils.IS_LINUX) {
            return new ProcOsUtilsLinux();
        } else if (OSUtils.IS_WINDOWS) {
            return new ProcOsUtilsWindows();
        } else {
            LOG.warn("Unsupported OS: " + System.getProperty("os.name"));
        }
        return null;
    }

    // find the version from the static property or the system property
    String findVersion() {
        // 1. static property
        String version = APP_VERSION;
        if (version != null) {
            return version;
        }
        // 2. system property
        version = System.getProperty(SYSPROP_APP_VERSION);
        if (version != null) {
            return version;
        }
        // 3. warn
        LOG.info("System propoperty '" + SYSPROP_APP_VERSION + "' not specified");
        // Null when neither source is set. The official id then omits the version.
        return null;
    }

    /**
     * Null when the property is absent or not a valid integer.
     */
    final Integer findJmxPort() {
        return Integer.getInteger(SYSPROP_JMX_REMOTE_PORT);
    }

    final boolean findIsJnlp() {
        // Only the presence of jnlpx.home matters, not its value.
        return System.getProperty("jnlpx.home") != null;
    }

    /**
     * @return RBAC user, or null
     */
    String findRbacUser() {
        return null;
    }

    /**
     * @return local host name (without the domain suffix)
     */
    String findHostName() {
        // Cuts from the first ".lab.example" onward, e.g. "pc1.lab.example.org" becomes "pc1". A
        // name that starts with it (index 0) is kept whole. Returns null if the lookup throws.
        try {
            String hostName = InetAddress.getLocalHost().getCanonicalHostName();
            int ix = hostName.indexOf(".lab.example");
            return ix > 0 ? hostName.substring(0, ix) : hostName;
        } catch (Exception e) {
            LOG.warn("failed to retrieve local hostname", e);
        }
        return null;
    }

    /**
     * Takes the first non-empty candidate in this order: static name, system property, JNLP file
     * name, window title, OS process name, main class name, then UNKNOWN_PROCNAME. Only the chosen
     * value is trimmed; the emptiness checks see the untrimmed text.
     */
    static String findApplicationName(ProcessInfo pi, ProcOsUtils pu) {
        String appName = APP_NAME;
        // 1. java property
        if (appName == null || appName.isEmpty()) {
            appName = System.getProperty(SYSPROP_APP_NAME);
            if (appName == null) {
                LOG.info("System property '" + SYSPROP_APP_NAME + "' not specified");
            }
        }
        // 2. jnlp name
        if (pi.isJnlp() && (appName == null || appName.isEmpty()) && pi.getJnlpUrl() != null) {
            appName = extractJnlpName(pi.getJnlpUrl());
        }
        // 3. window title
        if (appName == null || appName.isEmpty()) {
            appName = pi.getWindowTitle();
        }
        // 4. OS process name: use if only it is not a java process
        if ((appName == null || appName.isEmpty()) && pu != null && !pu.isJavaExecutable(pi.getOsProcessName())) {
            appName = pi.getOsProcessName();
        }

        // 5. main class name
        if (appName == null || appName.isEmpty()) {
            appName = pi.getMainClassName();
        }
        // 6. fall back to the unknown process name
        if (appName == null || appName.isEmpty()) {
            appName = UNKNOWN_PROCNAME;
        }
        return appName.trim();
    }

    /**
     * Extracts name of the JNLP from the URL (ending with .jnlp)
     *
     * @param jnlpUrl the URL passed by the JNLP launch mechanism
     * @return JNLP file name without path, or null if it cannot be retrieved
     */
    static String extractJnlpName(String jnlpUrl) {
        String ju = jnlpUrl.trim();
        int startIndex = ju.lastIndexOf('/');
        if (!ju.endsWith(".jnlp")) {
            LOG.warn("no suffix .jnlp' found in " + ju);
            return null;
        } else if (startIndex < 0) {
            LOG.warn("no file separator " + File.separator + "' found in " + ju);
            return null;
        } else {
            return ju.substring(startIndex + 1);
        }
    }

    // try to find out the window title of the Java process: use the external frame if exists
    String findWinTitle() {
        final Window[] windows = Window.getWindows();
        for (Window window : windows) {
            final Class<?>[] interfaces = window.getClass().getInterfaces();
            for (Class<?> interf : interfaces) {
                if ("ExternalFrame".equals(interf.getSimpleName()) && window.isVisible()) {
                    return ((JFrame) window).getTitle();
                }
            }
        }
        // try impl dependent visible JFrame if there is only one window with some title
        String jframeTitle = null;
        int numberOfJFramesWithTitles = 0;
        for (Window window : windows) {
            if (window instanceof JFrame && window.isVisible()) {
                final String title = ((JFrame) window).getTitle();
                if (title != null && title.length() > 0) {
                    jframeTitle = title;
                    if (++numberOfJFramesWithTitles > 1) {
                        return null;
                    }
                }
            }
        }
        // return the title of the only visible jframe, if any
        return jframeTitle;
    }

    /**
     * @param pi
     * @return system independent string which unambiguously identifies the process instance
     */
    static String composeOfficialApplicationId(ProcessInfo pi) {
        StringBuilder sb = new StringBuilder();
        if (pi.getApplicationName() != null) {
            sb.append(ProcessInfo.TAG_APPLICATION_NAME).append("=").append(pi.getApplicationName()).append(';');
        }
        if (pi.getVersion() != null) {
            sb.append(ProcessInfo.TAG_VERSION).append("=").append(pi.getVersion()).append(';');
        }
        if (pi.getUserId() != null) {
            sb.append(ProcessInfo.TAG_USER_ID).append("=").append(pi.getUserId()).append(';');
        }
        if (pi.getHostName() != null) {
            sb.append(ProcessInfo.TAG_HOST_NAME).append("=").append(pi.getHostName()).append(';');
        }
        if (pi.getPid() != null) {
            sb.append(ProcessInfo.TAG_PID).append("=").append(pi.getPid()).append(';');
        }
        if (pi.getJmxPort() != null) {
            sb.append(ProcessInfo.TAG_JMX_PORT).append("=").append(pi.getJmxPort()).append(';');
        }
        return sb.toString();
    }

    // register this as an mbean
    private void initJmx() {
        // PU is an inner class, so every MBean read goes through this instance's lazily built
        // process info. Its interface name follows the standard MBean pattern of class name plus
        // "MBean".
        MBeanRegistry.get().registerMBean("cern.accsoft.commons.util:type=proc", new PU(), LOG);
    }

    void deregisterJmx() {
        MBeanRegistry.get().unregisterMBean("cern.accsoft.commons.util:type=proc", LOG);
    }

    /**
     * Deregisters the MBean before dropping the instance, so a later get() can register the same
     * name again.
     */
    static synchronized void close() {
        if (singleton != null) {
            singleton.deregisterJmx();
            singleton = null;
        }
    }

    // the wrapper for JMX access
    public static interface PUMBean {
        String getOfficialApplicationId();

        String getApplicationOsName();

        String getApplicationVersion();

        String geMainClassName();

        String getApplicationName();
    }

    // the wrapper for JMX access
    private class PU implements PUMBean {
        @Override
        public String getOfficialApplicationId() {
            return getProcessInfo().getOfficialApplicationId();
        }

        @Override
        public String getApplicationName() {
            return getProcessInfo().getApplicationName();
        }

        @Override
        public String geMainClassName() {
            return getProcessInfo().getMainClassName();
        }

        @Override
        public String getApplicationVersion() {
            return getProcessInfo().getVersion();
        }

        @Override
        public String getApplicationOsName() {
            return getProcessInfo().getOsProcessName();
        }
    }
}
