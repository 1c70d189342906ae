package cern.accsoft.commons.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Locates installed JDKs. A folder counts as a JDK when it holds the javac compiler in its bin folder.
 */
public final class JdkUtils {

    /** The folder under which JDKs are installed by default. */
    public static final String JDK_PATH_DEFAULT = OSUtils.IS_WINDOWS ? "C:\\Program Files\\Java" : "/usr/lib/jvm";

    private JdkUtils() {
    }

    /**
     * The JDK that java.home belongs to: java.home itself (JDK 9 and later), or its parent when java.home is the jre
     * folder of a JDK 8.
     *
     * @return the absolute path of the JDK folder, or null when java.home belongs to no JDK
     */
    public static String findCurrentJdkDir() {
        File javaHome = new File(System.getProperty("java.home"));
        for (File dir : new File[] { javaHome, javaHome.getParentFile() }) {
            if (dir != null && isJdkDir(dir)) {
                return dir.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * @return the absolute paths of the JDK folders directly under {@link #JDK_PATH_DEFAULT}, sorted by name; empty
     *         when there are none
     */
    public static List<String> findStandardJdkDirs() {
        List<String> jdkDirs = new ArrayList<>();
        File[] dirs = new File(JDK_PATH_DEFAULT).listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                if (isJdkDir(dir)) {
                    jdkDirs.add(dir.getAbsolutePath());
                }
            }
        }
        return jdkDirs;
    }

    private static boolean isJdkDir(File dir) {
        return new File(dir, OSUtils.IS_WINDOWS ? "bin/javac.exe" : "bin/javac").isFile();
    }
}
