package cern.accsoft.commons.util;

/**
 * The operating system this JVM runs on, as told by the "os.name" system property.
 */
public final class OSUtils {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static final boolean IS_LINUX = OS_NAME.startsWith("linux");

    public static final boolean IS_WINDOWS = OS_NAME.startsWith("windows");

    private OSUtils() {
    }
}
