/*
 * Checks process identification: the pid, application name, version, user, host and main class
 * gathered into a ProcessInfo, the official application id string composed from them, and the JMX
 * bean that publishes them. ProcUtils keeps the application name and version in static state, so
 * the after-each hook clears both. Other tests feed OS-specific helpers fixed command lines or
 * Windows tasklist lines to check the fallback order for the application name, the map round trip
 * of ProcessInfo and the string parsing.
 */
package cern.accsoft.commons.util.proc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.accsoft.commons.util.jmx.MBeanRegistry;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcUtilsTest {

    @AfterEach
    void resetApplication() {
        ProcUtils.setAppName(null);
        ProcUtils.setAppVersion(null);
    }

    @Test
    void knowsThisProcess(@TempDir Path dir) throws Exception {
        // Clears shared state other tests may have set before the info below is gathered.
        MBeanRegistry.get().setJmxAppName(null);
        ProcUtils.close();
        ProcUtilsBean bean = new ProcUtilsBean();
        long pid = ProcessHandle.current().pid();
        String before = bean.getProcessInfo().getOfficialApplicationId();
        // The id holds ";uid=<user>;host=" and ends with ";pid=<pid>;".
        assertTrue(before.contains(";uid=" + System.getProperty("user.name") + ";host="), before);
        assertTrue(before.endsWith(";pid=" + pid + ";"), before);

        bean.setAppName("procTestApp");
        bean.setAppVersion("1.2");
        // The no-argument call still returns the earlier id; only getProcessInfo(true) below
        // reflects the new name and version.
        assertEquals(before, bean.getProcessInfo().getOfficialApplicationId());
        ProcessInfo info = bean.getProcessInfo(true);

        assertEquals(pid, ProcUtils.getPid());
        assertEquals("procTestApp", ProcUtils.getApplicationName());
        // With a name and version set the id starts "app=procTestApp;ver=1.2;uid=".
        assertTrue(info.getOfficialApplicationId().startsWith("app=procTestApp;ver=1.2;uid="),
                info.getOfficialApplicationId());
        assertEquals(info.getOfficialApplicationId(), ProcUtils.getOfficialApplicationId());
        // jps names the main class, or the jar, that this JVM was started with
        assertEquals(System.getProperty("sun.java.command").split(" ")[0], info.getMainClassName());
        // jps is reached through a symlink in a directory whose path holds a space, so the lookup
        // must cope with such paths.
        Path jpsInDirWithSpace = Files.createDirectories(dir.resolve("jdk home/bin")).resolve("jps");
        Files.createSymbolicLink(jpsInDirWithSpace, Path.of(JpsImpl.findJpsExePath()));
        assertEquals(info.getMainClassName(), new JpsImpl(jpsInDirWithSpace.toString()).findMainClassName((int) pid));
        // The OS process name is the path of the java launcher.
        assertTrue(info.getOsProcessName().endsWith("/java"), info.getOsProcessName());

        // With no JMX application name the bean sits under this fixed name, not renamed.
        ObjectName mbean = new ObjectName("cern.accsoft.commons.util:type=proc");
        assertEquals(info.getOfficialApplicationId(),
                ManagementFactory.getPlatformMBeanServer().getAttribute(mbean, "OfficialApplicationId"));
        assertEquals("procTestApp",
                ManagementFactory.getPlatformMBeanServer().getAttribute(mbean, "ApplicationName"));
    }

    @Test
    void applicationNameFallsBackThroughItsSources() {
        // The command line is given NUL-separated, as Linux /proc cmdline stores it.
        ProcOsUtils linux = new ProcOsUtilsLinux("/usr/bin/java\0-jar\0app.jar\0");
        ProcessInfo info = new ProcessInfo();
        // With nothing known the result is UNKNOWN_PROCNAME.
        assertEquals(ProcUtils.UNKNOWN_PROCNAME, ProcUtils.findApplicationName(info, linux));

        info.setMainClassName("org.example.Main");
        info.setOsProcessName(linux.findProcessName());
        // The process name here is the java executable, so the main class is used.
        assertEquals("org.example.Main", ProcUtils.findApplicationName(info, linux));

        info.setOsProcessName("/opt/tools/launcher");
        // A process name that is not java wins over the main class.
        assertEquals("/opt/tools/launcher", ProcUtils.findApplicationName(info, linux));

        info.setWindowTitle(" Console ");
        // A window title wins over both and is trimmed.
        assertEquals("Console", ProcUtils.findApplicationName(info, linux));

        info.setJnlp(true);
        info.setJnlpUrl(new ProcOsUtilsLinux("javaws\0http://host/apps/viewer.jnlp\0").findJnlpUrl());
        // A JNLP launch wins and yields the last path segment of its URL.
        assertEquals("viewer.jnlp", ProcUtils.findApplicationName(info, linux));

        ProcUtils.setAppName("fixedName");
        // An explicitly set name wins over every other source.
        assertEquals("fixedName", ProcUtils.findApplicationName(info, linux));
        // A command line without a JNLP URL yields null.
        assertNull(linux.findJnlpUrl());
    }

    @Test
    void processInfoRoundTripsThroughItsMap() {
        ProcessInfo info = ProcUtils.getNoJmxInit().getProcessInfo();
        ProcessInfo copy = new ProcessInfo();
        copy.restoreFromMap(info.getAsMap());

        assertEquals(info.getAsMap(), copy.getAsMap());
        // The copy's toString gives the official application id.
        assertEquals(info.getOfficialApplicationId(), copy.toString());
        copy.setUserId("someoneElse");
        // Changing a field does not update the id until it is recomposed.
        copy.reComposeOfficialApplicationId();
        assertTrue(copy.getOfficialApplicationId().contains(";uid=someoneElse;"));
        // A non-numeric pid in the map is rejected.
        assertThrows(IllegalArgumentException.class, () -> copy.restoreFromMap(Map.of("pid", "not a number")));
    }

    @Test
    void windowsTaskListAndJmxNamesAreParsed() {
        // The process name is the first quoted field of a tasklist CSV line.
        assertEquals("java.exe", ProcOsUtilsWindows.extractProcessName("\"java.exe\",\"4242\",\"Console\",\"N/A\""));
        // The third field is used unless it is N/A, then the process name is returned.
        assertEquals("java.exe", ProcOsUtilsWindows.extractNiceProcessName("\"java.exe\",\"4242\",\"N/A\""));
        assertEquals("My App", ProcOsUtilsWindows.extractNiceProcessName("\"java.exe\",\"4242\",\"My App\""));
        // Reads the pid before the "@" of a "pid@host" name; no number gives
        // NumberFormatException.
        assertEquals(13233, ProcOsUtilsWindows.extractPid("13233@buildhost"));
        assertThrows(NumberFormatException.class, () -> ProcOsUtilsWindows.extractPid("host"));
        // A path without an .exe suffix is not taken as the Java executable on Windows.
        assertFalse(new ProcOsUtilsWindows().isJavaExecutable("C:\\bin\\java"));
    }
}
