/*
 * Keeps one process-wide registry of MBeans on the platform MBean server. Their names are
 * rewritten so that the application name becomes the JMX domain. Callers get the single instance
 * from get(), optionally set the application name, then register and unregister beans by string
 * name. Each string goes through createObjectName, which uses NameParser to restructure names
 * whose domain differs. Beans that register successfully are recorded in a concurrent map, so
 * unregisterAll can remove what this registry added. Failures are never thrown: they are logged to
 * the caller's logger, or to the class logger when none is given.
 */
package cern.accsoft.commons.util.jmx;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBeanRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(MBeanRegistry.class);

    /**
     * Created lazily in get(); the synchronized method makes concurrent first calls share one
     * instance.
     */
    private static MBeanRegistry instance = null;

    /**
     * @return the singleton instance of the MBeanRegistry
     */
    public synchronized static MBeanRegistry get() {
        if (instance == null) {
            instance = new MBeanRegistry();
        }
        return instance;
    }

    /**
     * Null means names are used as given; it is read on each createObjectName call, so changing it
     * affects only names created afterwards.
     */
    private String jmxAppName = null;
    /**
     * Keys are the rewritten names of beans this registry registered; a ConcurrentHashMap lets
     * unregisterAll iterate while entries are being removed.
     */
    private Map<ObjectName, Object> mBeans = new ConcurrentHashMap<ObjectName, Object>();

    private MBeanRegistry() {
    }

    public void setJmxAppName(String jmxAppName) {
        this.jmxAppName = jmxAppName;
    }

    /**
     * Returns the server's ObjectInstance, or null when the name is malformed, the bean is null or
     * registration fails; the name is checked before the bean.
     */
    public ObjectInstance registerMBean(String mBeanName, Object mBean, Logger logger) {
        Logger loggerToUse = getLoggerNotNull(logger);
        ObjectName objectName = safelyCreateObjectName(mBeanName, loggerToUse);
        if (objectName == null) {
            return null;
        }
        if (mBean == null) {
            loggerToUse.warn("MBean is not provided");
            return null;
        }
        return registerMBeanSafely(objectName, mBean, loggerToUse);
    }

    /**
     * Malformed names, and names this registry did not register, are only logged.
     */
    public void unregisterMBean(String mBeanName, Logger logger) {
        Logger loggerToUse = getLoggerNotNull(logger);
        ObjectName objectName = safelyCreateObjectName(mBeanName, loggerToUse);
        if (objectName != null) {
            unregisterMBeanSafely(objectName, loggerToUse);
        }
    }

    public ObjectName createObjectName(String objectName) throws MalformedObjectNameException {
        return createObjectName(objectName, jmxAppName);
    }

    public void unregisterAll(Logger logger) {
        Logger loggerToUse = getLoggerNotNull(logger);
        for (ObjectName mBeanName : mBeans.keySet()) {
            unregisterMBeanSafely(mBeanName, loggerToUse);
        }
    }

    /**
     * Creates an Object name, even if the name contains the context name or not.
     * 
     * @param mBeanName The name of the mbean to create the objectName for. Can contain the contextName already (will be
     *            kept then) or not (will be added)
     * @param contextName The name (and domain) of the contextName.
     * @return The ObjectName, with the contextname as domain.
     * @throws MalformedObjectNameException when this is not an possible Object name.
     */
    public static ObjectName createObjectName(String mBeanName, String contextName)
            throws MalformedObjectNameException {

        // Parsing first validates the name even when no context is set, so a malformed name throws
        // in every case.
        ObjectName beanName = new ObjectName(mBeanName);

        if (contextName == null) {
            return beanName;
        }

        if (contextName.equals(beanName.getDomain())) {
            return beanName;
        }

        NameParser.Name newName;
        NameParser.Name name = NameParser.parseName(mBeanName);

        // Example with context "app": ":type=Bar" becomes "app:type=Bar", while
        // "Foo:type=Bar,id=1" becomes "app:type=Foo,subtype=Bar,id=1".
        if (name.getDomainName().equals("")) { // If no domain, simply change the name to the new one.
            newName = new NameParser.Name(contextName, name.getProperties(), name.isPropertyListPattern());
        } else { // Move old type to "subtype" and insert old domain name as new type.
            Map<String, String> properties = name.getProperties();
            // Removing from the parsed Name's own map keeps "type" from being copied a second time
            // by putAll below.
            String oldType = properties.remove("type");
            // Insertion order puts type first and subtype second, then the remaining keys in their
            // parsed order.
            LinkedHashMap<String, String> newProperties = new LinkedHashMap<String, String>();
            newProperties.put("type", beanName.getDomain());
            if (null != oldType) {
                newProperties.put("subtype", oldType);
            }
            newProperties.putAll(properties);
            newName = new NameParser.Name(contextName, newProperties, name.isPropertyListPattern());
        }

        // Rebuilding through ObjectName validates the combined string; property values, including
        // any quotes, are carried over verbatim.
        return new ObjectName(newName.toString());
    }

    private ObjectName safelyCreateObjectName(String mBeanName, Logger logger) {
        try {
            // Catching Exception also covers a NullPointerException from a null name.
            return createObjectName(mBeanName);
        } catch (Exception ex) {
            logger.warn("Exception when creating ObjectName from \"" + mBeanName + "\"", ex);
            return null;
        }
    }

    private static Logger getLoggerNotNull(Logger clientLog) {
        return (clientLog == null) ? LOGGER : clientLog;
    }

    private ObjectInstance registerMBeanSafely(ObjectName mBeanName, Object mBean, Logger logger) {
        // The bean is non-null here because registerMBean checks it before calling.
        String mBeanDescription = mBean.getClass().getName();
        ObjectInstance objectInstance = null;
        try {
            logger.info("Registering " + mBeanDescription);
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            objectInstance = mbs.registerMBean(mBean, mBeanName);
            // Recorded only after the server accepts the bean, so a failed registration leaves the
            // map unchanged.
            mBeans.put(mBeanName, mBean);
        } catch (Throwable t) {
            logger.warn("Problem registering " + mBeanDescription, t);
        }
        return objectInstance;
    }

    private void unregisterMBeanSafely(ObjectName objectName, Logger logger) {
        try {
            String mBeanDescription;
            try {
                // Only beans recorded by this registry are unregistered; others are skipped even
                // if they exist on the server.
                Object mBean = mBeans.get(objectName);
                if (mBean == null) {
                    logger.warn("Unknown MBean " + objectName + ": ignoring JMX unregistration");
                    return;
                }
                mBeanDescription = mBean.getClass().getName();
            } catch (Throwable t) {
                // Falls back to the name itself when the class name cannot be read.
                mBeanDescription = objectName.toString();
            }
            logger.info("Unregistering " + mBeanDescription);
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            mbs.unregisterMBean(objectName);
            // Removed only after the server succeeds, so a bean that fails to unregister stays
            // recorded.
            mBeans.remove(objectName);
        } catch (Throwable t) {
            logger.warn("Problem unregistering " + objectName, t);
        }
    }
}
