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

    /** the jps command line to be used (e.g., /user/local/jdk1.6.0/bin/jps) */
    private final String jpsCmd;

    /**
     * A null result is not kept, so each call to findJpsExePath() after a failed search searches
     * again.
     */
    private static String jpsExe;

    /**
     * Lazy singleton; the jps search runs only when the first instance is created.
     * <p>
     * API to access some process information relative to the executing jvm.
     *
     * synchronized getter, because we don't want this to be created too many times
     *
     * @return the {@link Jps} instance.
     */
    public synchronized static Jps get() {
	if (singleton == null) {
	    singleton = new JpsImpl(findJpsExePath());
	}
	return singleton;
    }

    /**
     * Careful: Called in static context (because singleton initialization)
     * <p>
     * Finds the JDK {@literal jps} executable, below java.home or in the standard JDK directories.
     *
     * @return the path to the JDK {@literal jps} executable or null if not found.
     */
    static String findJpsExePath() {
	LOGGER.debug("Beginning of findJpsExePath()");
	// Only a found path is cached; a null result means the search runs again on the next call.
	if (jpsExe == null) {
	    String javaHomeJdkDir = JdkUtils.findCurrentJdkDir();
	    // If a JDK is found for the running Java home, only that JDK is searched and the standard
	    // directories are skipped.
	    List<String> jdkDirs = javaHomeJdkDir != null ? 
		    Arrays.asList(new String[]{javaHomeJdkDir}) : 
		    JdkUtils.findStandardJdkDirs();
	    jpsExe = findJpsInJdkDir(jdkDirs);
	}

	if (jpsExe == null) {
	    LOGGER.info("Could not find jps executable under " + JdkUtils.JDK_PATH_DEFAULT + " and below java.home ("
		    + System.getProperty("java.home") + ") Maybe only JRE (no JDK) is installed?");
	}
	LOGGER.debug("End of findJpsExePath(), returns {} ", jpsExe);

	return jpsExe;
    }

    /**
     * @param jpsCmd the jpsCmd can be null
     */
    JpsImpl(String jpsCmd) {
	// A null command marks jps as not found.
	this.jpsCmd = jpsCmd;
    }

    /**
     * Null when jps is missing, the command fails, or the pid is not listed.
     */
    @Override
    public String findMainClassName(int pid) {
	if (jpsCmd == null) {
	    LOGGER.info("cannot determine mainClassName because 'jps' utility program was not found. Maybe only JRE (no JDK) is installed?");
	    return null;
	}
	try {
	    LOGGER.debug("Calling " + jpsCmd);
	    // "jps -l" lists every local JVM, so the output is filtered by pid afterwards.
	    // The -l flag makes jps print the full main class name or jar path.
	    Process process = Runtime.getRuntime().exec(new String[] { jpsCmd, "-l" });
	    final List<String> allLines = FileUtils.readAllLines(process.getInputStream());
	    process.getErrorStream().close();
	    process.getOutputStream().close();
	    if (LOGGER.isDebugEnabled()) {
		LOGGER.debug("jps returned: \n\t{}", String.join("\n\t", allLines));
	    }
	    if (allLines.isEmpty()) {
		LOGGER.warn("No Java process found for pid " + pid);
		return null;
	    } else {
		// The pid is compared as text against the first column of each jps line.
		return extractMainClass(allLines, Integer.toString(pid));
	    }
	} catch (IOException e) {
	    LOGGER.warn("Failed to determine main class executing '" + jpsCmd + "'", e);
	    return null;
	}
    }

    /**
     * Finds the right line corresponding the the searched pid and extracts the main class name.
     *
     * @param allLines List of String's
     * @param pid String
     * @return the main class name from the jps string
     */
    protected String extractMainClass(List<String> allLines, String pid) {
	for (String line : allLines) {
	    // Expects lines like "1234 com.example.Main", which give "com.example.Main" for pid 1234;
	    // a line that has only a pid is skipped. The first token must equal the pid exactly.
	    //  28920 profanity.jar
	    String[] elements = line.split("\\s+");
	    if (elements.length >= 2 && elements[0].equals(pid)) {
		return elements[1].trim();
	    }
	}
	return null;
    }
    
    /**
     * Tries to find the jps utility program in a variety of JDK installations
     * 
     * @param jdkDirs list of JDK directories
     * @return the absolute path of the jps executable or null if not found
     */
    private static String findJpsInJdkDir(List<String> jdkDirs) {
	LOGGER.debug("Start of findJpsInJdkDir({})", jdkDirs);
	for (String jdkd : jdkDirs) {
	    // Any OS not flagged as Linux gets the .exe name.
	    String jpsString = OSUtils.IS_LINUX ? (jdkd + "/bin/jps") : (jdkd + "/bin/jps.exe");
	    File jpsFile = new File(jpsString);
	    // The first existing executable in list order wins.
	    if (jpsFile.exists() && jpsFile.canExecute()) {
		LOGGER.debug("End of findJpsInJdkDir(), returns {}", jpsFile.getAbsolutePath());
		return jpsFile.getAbsolutePath();
	    }
	}
	
	LOGGER.debug("End of findJpsInJdkDir(), returns null");
	return null;
    }

}
