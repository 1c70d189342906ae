package cern.accsoft.commons.util.proc;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Linux specific access to useful process parameters from the OS.
 *
 */
class ProcOsUtilsLinux implements ProcOsUtils {
  
    /** Used for when the command line reading from /proc/self/cmdline failed. */
    static final String FAILURE = "Error: Failed to read /proc/self/cmdline";

    private static final Logger LOG = LoggerFactory.getLogger(ProcOsUtilsLinux.class);

    /** Pseudo folder with information about the current process. */
    private static final String PROC_SELF = "/proc/self";

    /** Filename containing 0-separated command line args. */
    private static final String PROC_CMDLINE = PROC_SELF + "/cmdline";

    /**
     * Read once, at construction. It may hold FAILURE text instead of a command line.
     */
    private final String cmdLine;

    /**
     * Reads the command line of the current process from /proc/self/cmdline.
     */
    public ProcOsUtilsLinux() {
        this(ProcOsUtilsLinux.readProcCmdLine());
    }

    /**
     *
     * @return the command line or a FAILURE message
     */
    private static String readProcCmdLine() {
        try {
            return FileUtils.readAllText(PROC_CMDLINE);
        } catch (IOException ex) {
            // A read error is not thrown. The FAILURE text is stored instead, and
            // extractProcName() recognises it by its prefix.
            return FAILURE + ": " + ex.getMessage();
        }
    }

    /**
     * Uses the given command line instead of reading it from /proc/self/cmdline.
     *
     * @param cmdl String, command line.
     */
    ProcOsUtilsLinux(final String cmdl) {
        this.cmdLine = cmdl;
    }

    /**
     * @param procCmdLine as read from /proc/self/cmdline
     *                    for unit testing easier to handle as a String then to handle as a list of arguments.
     * @return String or null when no command line found.
     */
    static String extractJnlpUrl(final String procCmdLine) {
        // An empty or null command line fails this assertion.
        Assert.isTrue(procCmdLine != null && !procCmdLine.isEmpty(), "procCmdLine must be a valid String not '"
                + procCmdLine + "'");
        // e.g. "xterm\000-e\000vim\000/proc/self/cmdline\000"
        String[] cmdElements = procCmdLine.split(Character.toString('\0'));

        // split() drops trailing empty strings, so the final NUL adds no empty element. For
        // example, "javaws\0a.jnlp\0" gives ["javaws", "a.jnlp"].
        if (cmdElements.length > 0) {
            // only the last argument is checked for a .jnlp
            String psLine = cmdElements[cmdElements.length - 1];
            // Any last argument containing ".jnlp" anywhere counts, not only one ending with it.
            if (psLine.contains(JNLP_SUFFIX)) {
                return psLine;
            }
        }

        return MISSING_RESULT;
    }

    /**
     * @param procCmdLine as read from /proc/self/cmdline
     * @return String or null when no command line found.
     */
    static String extractProcName(final String procCmdLine) {
        Assert.isTrue(procCmdLine != null && !procCmdLine.isEmpty(), "procCmdLine must be a valid String not '"
                + procCmdLine + "'");

        // The FAILURE text is returned as the process name so callers see the read error.
        if (procCmdLine.startsWith(FAILURE)) {
            return procCmdLine;
        }

        // the first argument is taken as the process name
        String[] cmdElements = procCmdLine.split(Character.toString('\0'));
        return cmdElements.length > 0 ? cmdElements[0] : MISSING_RESULT;
    }

    @Override
    public String findJnlpUrl() {
        return this.cmdLine != null ? extractJnlpUrl(this.cmdLine) : MISSING_RESULT;
    }

    @Override
    public String findUserName() {
        return System.getProperty("user.name");
    }

    @Override
    public String findProcessName() {
        return this.cmdLine != null ? extractProcName(this.cmdLine) : MISSING_RESULT;
    }
    
    @Override
    public Integer findPid() {
        // The filename /proc/self is in fact a link
        // to the current processes PID command line args directory.
        try {
            // The canonical file of /proc/self is /proc/<pid>, so its name is the pid. A
            // non-numeric name throws and is caught below.
            String pid = new File(PROC_SELF).getCanonicalFile().getName();
            return new Integer(pid);
        } catch (Exception e) {
            LOG.warn("unable to determine PID by looking at /proc/self", e);
            return null;
        }
    }

    @Override
    public boolean isJavaExecutable(final String osProcessName) {
        if (osProcessName == null) {
            return false;
        }
        String opn = osProcessName.trim();
        // Only a path ending in "/java" matches. A bare "java" with no directory does not.
        return opn.endsWith("/java");
    }

}
