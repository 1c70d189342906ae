package cern.accsoft.commons.util.proc;

import cern.accsoft.commons.util.FileUtils;
import cern.accsoft.commons.util.JdkUtils;
import cern.accsoft.commons.util.OSUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Implementation of {@link Jps}, uses the jps utility shipped with JDK to get some process information
 *
 */
public class JpsImpl implements Jps {

    private static final Logger LOGGER = LoggerFactory.getLogger(JpsImpl.class);

    /**
     * Created once, under the class lock in get(). If jps was not found, it holds a null command.
     */
    private static Jps singleton;

    private final String jpsCmd;

    /**
     * A null result is not kept, so each call to findJpsExePath() after a failed search searches
     * again.
     */
    private static String jpsExe;

    /**
     * API to access some process information relative to the executing jvm.
     *
     * synchronized getter, because we don't want this to be created too many times
     *
     * @return the {@link Jps} instance.
     */
    public static synchronized Jps get() {
        if (singleton == null) {
            singleton = new JpsImpl(findJpsExePath());
        }
        return singleton;
    }

    /**
     * Finds the JDK {@literal jps} executable, below java.home or in the standard JDK directories.
     *
     * @return the path to the JDK {@literal jps} executable or null if not found.
     */
    static String findJpsExePath() {
        LOGGER.debug("Beginning of findJpsExePath()");

        if (jpsExe == null) {
            String javaHomeJdkDir = JdkUtils.findCurrentJdkDir();
            // The JDK that java.home points to takes precedence. The standard JDK directories are
            // searched only when it is not found.
            List<String> jdkDirs =
                    javaHomeJdkDir != null ? Arrays.asList(new String[] { javaHomeJdkDir }) : JdkUtils
                            .findStandardJdkDirs();
            jpsExe = findJpsInJdkDir(jdkDirs);
        }

        if (jpsExe == null) {
            LOGGER.info("Could not find jps executable under " + JdkUtils.JDK_PATH_DEFAULT
                    + " and below java.home (" + System.getProperty("java.home") + ")"
                    + " Maybe only JRE (no JDK) is installed?");
        }
        LOGGER.debug("End of findJpsExePath(), returns {} ", jpsExe);
        return jpsExe;
    }

    /**
     * @param jpsCmd the jpsCmd can be null
     */
    JpsImpl(String jpsCmd) {
        // -l makes jps print the full main class name
        this.jpsCmd = jpsCmd == null ? null : jpsCmd + " -l";
    }

    @Override
    public String findMainClassName(int pid) {
        String mainClassName = null;

        if (this.jpsCmd == null) {
            // or throw exception with nice message?
            LOGGER.info("cannot determine mainClassName because 'jps' utility program was not found."
                        + " Maybe only JRE (no JDK) is installed?");
        } else {
            try {
                LOGGER.debug("Calling " + this.jpsCmd);
                // "jps -l" lists every local JVM, so the output is filtered by pid afterwards.
                Process process = Runtime.getRuntime().exec(this.jpsCmd);

                List<String> allLines = FileUtils.readAllLines(process.getInputStream());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("jps returned: \n\t{}", String.join("\n\t", allLines));
                }

                if (allLines.isEmpty()) {
                    LOGGER.warn("No Java process found for pid " + pid);
                } else {
                    mainClassName = extractMainClass(allLines, Integer.toString(pid));
                }
            } catch (IOException e) {
                LOGGER.warn("Failed to determine main class executing '" + this.jpsCmd + "'", e);
            }
        }

        // Null when jps is missing, the command fails, or the pid is not listed.
        return mainClassName;
    }

    /**
     * Extracts the main class name of the given pid from the jps output.
     *
     * @param allLines List of String's
     * @param pid String
     * @return the main class name from the jps string
     */
    protected String extractMainClass(final List<String> allLines, final String pid) {

        // The first whitespace-separated token must equal the pid exactly. For example, "28920
        // profanity.jar" with pid "28920" gives "profanity.jar". Lines with only a pid are
        // skipped.
        for (String line : allLines) {
            //  28920 profanity.jar
            String[] elements = line.split("\\s+");

            if (elements.length >= 2) {
                // PID?
                if (elements[0].equals(pid)) {
                    return elements[1].trim();
                }
            }
        } // end of for loop.

        // not found
        return null;
    }

    /**
     * @param jdkDirs list of JDK directories
     * @return the absolute path of the jps executable or null if not found
     */
    private static String findJpsInJdkDir(final List<String> jdkDirs) {
        LOGGER.debug("Start of findJpsInJdkDir({})", jdkDirs);

        for (String jdkd : jdkDirs) {
            String jpsString;
            // Any OS other than Linux gets the Windows executable name.
            if (OSUtils.IS_LINUX) {
                jpsString = jdkd + "/bin/jps";
            } else {
                // Windows
                jpsString = jdkd + "/bin/jps.exe";
            }
            File jpsFile = new File(jpsString);
            // The first directory in list order with an existing executable jps wins.
            if (jpsFile.exists() && jpsFile.canExecute()) {
                LOGGER.debug("End of findJpsInJdkDir(), returns {}", jpsFile.getAbsolutePath());
                return jpsFile.getAbsolutePath();
            }
        }

        LOGGER.debug("End of findJpsInJdkDir(), returns null");
        return null;
    }

}
