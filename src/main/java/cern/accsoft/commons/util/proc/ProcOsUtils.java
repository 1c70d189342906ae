package cern.accsoft.commons.util.proc;

/**
 * Part of {@link ProcUtils} that is OS dependenant.
 * 
 *
 */
interface ProcOsUtils {

    /** Pattern  for .jnlp ending = {@value} .*/
    String JNLP_SUFFIX = ".jnlp";

    /** The value returned when a result cannot be determined. */
    String MISSING_RESULT = null;

    /**
     * Determines a command line usually starting with {@code javaws -wait http://}. For management of Java WebStart
     * applications.
     *
     * @return the command line of the current process if detected or MISSING_RESULT otherwise.
     */
    String findJnlpUrl();

    /**
     * @return the user name of the current process.
     */
    String findUserName();

    /**
     * Determines the command line string how this process has been launched.
     * <p>
     * For check that a stand alone application is already running and managing Java {@link Process} treatments.
     *
     * @return the command line of the current process if detected or MISSING_RESULT otherwise.
     */
    String findProcessName();

    /**
     * The PID of the current process (Java or not).
     *
     * @return the PID if available of null otherwise.
     */
    Integer findPid();

    /**
     * Tells whether the given OS process name denotes a java executable.
     *
     * @param osProcessName String, can be from command line {@code ps -ef | grep foo} or {@code tasklist /V}
     * @return true when osProcessName specifies a java process.
     */
    boolean isJavaExecutable(String osProcessName);
}
