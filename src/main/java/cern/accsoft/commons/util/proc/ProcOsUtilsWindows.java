package cern.accsoft.commons.util.proc;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.commons.util.FileUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows specific access to useful process parameters from the OS.
 *
 */
class ProcOsUtilsWindows implements ProcOsUtils {

    /**
     * the tasklist command needed to list all details 
     * for the process with the given {@code $PID}.
     */
    private static String WIN_TASKLIST_CMD = "tasklist /V /NH /FO csv /FI \"pid eq $PID\"";

    /** Runtime MX bean, its name has the form "pid@hostname". */
    private static final RuntimeMXBean JMX_RT_BEAN = ManagementFactory.getRuntimeMXBean();

    private static final Logger LOG = LoggerFactory.getLogger(ProcOsUtilsWindows.class);

    /**
     * A null result is not kept, so a failed lookup is retried on every findPid() call.
     */
    private Integer pid = null;

    @Override
    public String findJnlpUrl() {
        return MISSING_RESULT;
    }

    @Override
    public String findUserName() {
        return System.getProperty("user.name");
    }

    @Override
    public String findProcessName() {

        Integer p = this.findPid();
        if (p == null) {
            return MISSING_RESULT;
        }
        // For pid 4242 the filter becomes "pid eq 4242".
        String taskListCmd = WIN_TASKLIST_CMD.replace("$PID", "" + p);

        try {
            Process process = Runtime.getRuntime().exec(taskListCmd);
            String allLines = FileUtils.readAllText(process.getInputStream());
            process.getErrorStream().close();
            process.getOutputStream().close();
            // An assertion failure is caught below like any other exception and gives
            // MISSING_RESULT.
            Assert.isTrue(allLines != null && !allLines.isEmpty(), "must be a valid String, not '"
                    + allLines + "'");
            // /NH suppresses the header row, so the text starts with the process row, whose first
            // CSV column is the image name.
            return extractProcessName(allLines);
        } catch (Exception e) {
            LOG.warn("Failed to determine process name for process with PID=" + p, e);
            return MISSING_RESULT;
        }
    }

    /**
     * The PID of the current process.
     *
     * @return the PID if available or null otherwise.
     */
    @Override
    public final Integer findPid() {
        if (this.pid == null) {
            this.pid = tryFindingPid();
        }
        return this.pid;
    }

    @Override
    public boolean isJavaExecutable(final String osProcessName) {
        if (osProcessName == null) {
            return false;
        }
        String opn = osProcessName.trim();
        return opn.endsWith("java.exe") || opn.endsWith("javaw.exe");
    }

    Integer tryFindingPid() {

        String jmxName = "unknown";
        try {
            jmxName = JMX_RT_BEAN.getName();
            // For "13233@host" this gives 13233. A NumberFormatException is a RuntimeException and
            // yields null.
            return new Integer(extractPid(jmxName));
        } catch (RuntimeException ex) {
            LOG.warn("Couldn't find pid in String '" + jmxName
                    + "', was expecting format pid@hostname, e.g. 13233@buildhost.example");
            return null;
        }
    }

    /**
     * @param line the last column may be the windowTitle;
     *             a STATUS could be N/A, the process name seems to be the safest alternative.
     *
     * @return String can be null
     */
    static String extractNiceProcessName(final String line) {
        String[] lineElements = line.split(",");
        String windowTitle = lineElements[lineElements.length - 1];
        // The window title column is compared with its quotes, as tasklist writes "N/A".
        if ("\"N/A\"".equals(windowTitle)) {
            return trimOffQuotes(lineElements[0]);
        } else {
            return trimOffQuotes(windowTitle);
        }
    }

    /**
     * @param line the first column seems to be the process name
     * @return String can be null
     */
    static String extractProcessName(final String line) {
        String[] lineElements = line.split(",");
        return trimOffQuotes(lineElements[0]);
    }

    /**
     * @param input such as {@code "java.exe"}
     * @return String such as or {@code java.exe} without quotes.
     */
    static String trimOffQuotes(String input) {
        String str = input;

        // The input must have at least one character left after a leading quote is removed.
        // Otherwise charAt throws, e.g. for "" or a lone quote.
        if (str.charAt(0) == '\"') {
            str = str.substring(1);
        }
        final int posLastChar = str.length() - 1;
        if (str.charAt(posLastChar) == '\"') {
            str = str.substring(0, posLastChar);
        }

        return str;
    }

    /**
     * @param jmxName String
     * @return integer
     * @throws NumberFormatException when the input string is not in expected pid format.
     */
    static int extractPid(final String jmxName) throws RuntimeException {
        // JMX name is formatted as "pid@hostname"
        return Integer.parseInt(jmxName.split("@")[0]);
    }
}
