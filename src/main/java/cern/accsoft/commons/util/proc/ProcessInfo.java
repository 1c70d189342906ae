package cern.accsoft.commons.util.proc;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The unique details of the process.
 *
 */
public class ProcessInfo implements Serializable {
    static final String PROP_HOST_NAME = "hostName";
    static final String TAG_HOST_NAME = "host";
    static final String PROP_JMX_PORT = "jmxPort";
    static final String TAG_JMX_PORT = "jmx";
    static final String PROP_JNLP = "jnlp";
    static final String TAG_JNLP = "jnlp";
    static final String PROP_JNLP_URL = "jnlpUrl";
    static final String PROP_MAIN_CLASS_NAME = "mainClassName";
    static final String PROP_APPLICATION_NAME = "applicationName";
    static final String TAG_APPLICATION_NAME = "app";
    static final String PROP_OFFICIAL_APPLICATION_ID = "officialApplicationId";
    static final String PROP_OS_PROCESS_NAME = "osProcessName";
    static final String PROP_USER_ID = "userId";
    static final String TAG_USER_ID = "uid";
    static final String PROP_PID = "pid";
    static final String TAG_PID = "pid";
    static final String PROP_SYSTEM_PROPERTIES = "systemProperties";
    static final String PROP_VERSION = "version";
    static final String TAG_VERSION = "ver";
    static final String PROP_WINDOW_TITLE = "windowTitle";

    static final long serialVersionUID = 1L;

    // FIELDS ---------------------------------------------------------------------------------------------------------

    private String hostName;

    private Integer jmxPort;

    private boolean jnlp;

    private String jnlpUrl;

    private String mainClassName;

    private String applicationName;

    private String officialApplicationId;

    private String osProcessName;

    private String userId;

    private Integer pid;

    /**
     * Transient, so it is null after deserialization. getAsMap still includes it.
     */
    private transient Properties systemProperties;

    private String version;

    private String windowTitle;

    // HELPER METHODS ---------------------------------------------------------------------------------------------------------

    static boolean isSerializable(Class<?> type) {
        // Arrays are judged by their component type, recursively; e.g. int[][] counts as
        // serializable.
        if (type.isArray()) {
            return isSerializable(type.getComponentType());
        }
        return type.isPrimitive() || Serializable.class.isAssignableFrom(type);
    }

    // PUBLIC METHODS -------------------------------------------------------------------------------------------------

    /**
     * @return all properties as map
     */
    public Map<String, Object> getAsMap() {
        // Absent values become null entries, and jnlp is boxed to Boolean.
        Map<String, Object> map = new HashMap<String, Object>(16);
        map.put(PROP_HOST_NAME, getHostName());
        map.put(PROP_JMX_PORT, getJmxPort());
        map.put(PROP_JNLP, isJnlp());
        map.put(PROP_JNLP_URL, getJnlpUrl());
        map.put(PROP_MAIN_CLASS_NAME, getMainClassName());
        map.put(PROP_APPLICATION_NAME, getApplicationName());
        map.put(PROP_OFFICIAL_APPLICATION_ID, getOfficialApplicationId());
        map.put(PROP_OS_PROCESS_NAME, getOsProcessName());
        map.put(PROP_USER_ID, getUserId());
        map.put(PROP_PID, getPid());
        map.put(PROP_SYSTEM_PROPERTIES, getSystemProperties());
        map.put(PROP_VERSION, getVersion());
        map.put(PROP_WINDOW_TITLE, getWindowTitle());
        return map;
    }

    /**
     * Restore values into this object from the map passed.
     *
     * @param map
     */
    public void restoreFromMap(Map<String, Object> map) throws IllegalArgumentException {
        // Only the keys listed here are read. A missing or null entry leaves the current value
        // unchanged. The stored official id is copied, not recomposed.
        setProperty(PROP_HOST_NAME, String.class, map);
        setProperty(PROP_JMX_PORT, Integer.class, map);
        setProperty(PROP_JNLP, boolean.class, map);
        setProperty(PROP_JNLP_URL, String.class, map);
        setProperty(PROP_MAIN_CLASS_NAME, String.class, map);
        setProperty(PROP_APPLICATION_NAME, String.class, map);
        setProperty(PROP_OFFICIAL_APPLICATION_ID, String.class, map);
        setProperty(PROP_OS_PROCESS_NAME, String.class, map);
        setProperty(PROP_USER_ID, String.class, map);
        setProperty(PROP_PID, Integer.class, map);
        setProperty(PROP_SYSTEM_PROPERTIES, Properties.class, map);
        setProperty(PROP_VERSION, String.class, map);
        setProperty(PROP_WINDOW_TITLE, String.class, map);
    }

    // helper method to set property from map
    private void setProperty(String propName, Class<?> clazz, Map<String, Object> map) throws IllegalArgumentException {
        // A value of the wrong type makes the reflective call throw IllegalArgumentException.
        final Object value = map.get(propName);
        if (value != null) {
            final Method setter = getSetterMethod(propName, clazz);
            try {
                setter.invoke(this, value);
            } catch (IllegalAccessException ex) {
                throw new IllegalArgumentException("failed to use " + setter + " to set property " + propName, ex);
            } catch (InvocationTargetException ex) {
                throw new IllegalArgumentException("failed to use " + setter + " to set property " + propName, ex
                        .getCause());
            }
        }
    }

    /**
     * Builds the setter name by capitalising the first letter, e.g. "jmxPort" gives "setJmxPort".
     * getDeclaredMethod also finds the package-private setters, but it needs the exact parameter
     * type. That is why jnlp is looked up with boolean.class; invoke then unboxes the Boolean
     * value.
     */
    private static Method getSetterMethod(String propName, Class<?> clazz) {
        final char[] chars = propName.toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);
        final String method = "set" + new String(chars);
        try {
            return ProcessInfo.class.getDeclaredMethod(method, clazz);
        } catch (Exception ex) {
            throw new IllegalArgumentException("no setter method found " + method + "(" + clazz.getName() + ")");
        }
    }

    /**
     * @return the hostName
     */
    public final String getHostName() {
        return hostName;
    }

    /**
     * @return jmxPort - defined by system property "com.sun.management.jmxremote.port", or null
     */
    public Integer getJmxPort() {
        return jmxPort;
    }

    /**
     * @return url of the jnlp launch mechanism which started the application or null
     */
    public String getJnlpUrl() {
        return jnlpUrl;
    }

    /**
     * @return mainClassName - as returned by <tt>jps</tt> tool
     */
    public String getMainClassName() {
        return mainClassName;
    }

    /**
     * @return applicationName - any unique user friendly name found
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * @param applicationName the applicationName to set
     */
    public final void setApplicationName(String applicationName) {
        // Does not update the official id. Call reComposeOfficialApplicationId afterwards.
        this.applicationName = applicationName;
    }

    /**
     * @return assign process instance an unique id - an unambiguous string containing other useful fields
     */
    public String getOfficialApplicationId() {
        return officialApplicationId;
    }

    /**
     * @return the process name running on the OS; that is, java for java processes
     */
    public String getOsProcessName() {
        return osProcessName;
    }

    /**
     * @return the user id
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public final void setUserId(String userId) {
        // Does not update the official id. Call reComposeOfficialApplicationId afterwards.
        this.userId = userId;
    }

    /**
     * @return pid
     */
    public Integer getPid() {
        return pid;
    }

    /**
     * @return system properties of JVM
     */
    public Properties getSystemProperties() {
        return systemProperties;
    }

    /**
     * @return application version, or null
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return visible window title, if there are JFrames available
     */
    public String getWindowTitle() {
        return windowTitle;
    }

    /**
     * @return true if JVM started with jnlp
     */
    public boolean isJnlp() {
        return jnlp;
    }

    @Override
    public String toString() {
        // Null until the official id has been set.
        return getOfficialApplicationId();
    }

    /**
     * Recomposes the official application id from the current values.
     */
    public void reComposeOfficialApplicationId() {
        // Uses the current field values, so changes made through the public setters show up in the
        // id.
        this.officialApplicationId = ProcUtils.composeOfficialApplicationId(this);
    }

    // SETTERS, TO BE USED BY THE CREATOR ONLY ------------------------------------------------------------------------

    /**
     * @param hostName the hostName to set
     */
    final void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * @param jmxPort the jmxPort to set
     */
    final void setJmxPort(Integer jmxPort) {
        this.jmxPort = jmxPort;
    }

    /**
     * @param jnlp the jnlp to set
     */
    final void setJnlp(boolean jnlp) {
        this.jnlp = jnlp;
    }

    /**
     * @param jnlpUrl the jnlpUrl to set
     */
    final void setJnlpUrl(String jnlpUrl) {
        this.jnlpUrl = jnlpUrl;
    }

    /**
     * @param mainClass the mainClassName to set
     */
    final void setMainClassName(String mainClass) {
        this.mainClassName = mainClass;
    }

    /**
     * @param officialApplicationId the officialApplicationId to set
     */
    final void setOfficialApplicationId(String officialApplicationId) {
        this.officialApplicationId = officialApplicationId;
    }

    /**
     * @param osProcessName the osProcessName to set
     */
    final void setOsProcessName(String osProcessName) {
        this.osProcessName = osProcessName;
    }

    /**
     * @param pid the pid to set
     */
    final void setPid(Integer pid) {
        this.pid = pid;
    }

    /**
     * @param sysProps the systemProperties to set
     */
    final void setSystemProperties(Properties sysProps) {
        this.systemProperties = sysProps;
    }

    /**
     * @param version the version to set
     */
    final void setVersion(String version) {
        this.version = version;
    }

    /**
     * @param winTitle the windowTitle to set
     */
    final void setWindowTitle(String winTitle) {
        this.windowTitle = winTitle;
    }
}
