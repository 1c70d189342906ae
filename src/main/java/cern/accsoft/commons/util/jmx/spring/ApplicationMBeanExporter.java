/*
 * Routes Spring's MBean export through MBeanRegistry. Object names get the application-name
 * rewrite, and the exporter's server is always the platform server wrapped in a dynamic proxy. The
 * proxy sends registerMBean and unregisterMBean calls whose arguments include an ObjectName to the
 * registry, and forwards every other call to the platform server. Names from getObjectName are
 * already in the application domain, so the registry leaves them unchanged when it registers them.
 */
package cern.accsoft.commons.util.jmx.spring;

import cern.accsoft.commons.util.jmx.MBeanRegistry;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.jmx.export.MBeanExporter;
import org.springframework.jmx.support.JmxUtils;

/**
 * An extension to {@link MBeanExporter} that renames exported beans with the application name and registers them
 * through the {@link MBeanRegistry}.
 */
public class ApplicationMBeanExporter extends MBeanExporter {

    private final MBeanRegistry beanRegistry;

    public ApplicationMBeanExporter() {
        // The located server is ignored by the setServer override below.
        setServer(JmxUtils.locateMBeanServer());
        beanRegistry = MBeanRegistry.get();
    }

    @Override
    protected ObjectName getObjectName(Object bean, String beanKey) throws MalformedObjectNameException {
        // Starts from Spring's usual name, then applies the registry's domain rewrite.
        String name = super.getObjectName(bean, beanKey).toString();
        return beanRegistry.createObjectName(name);
    }

    @Override
    public void setServer(MBeanServer server) {
        // Assigning the inherited field first lets getServer() hand the raw platform server to the
        // handler before super.setServer stores the proxy.
        this.server = ManagementFactory.getPlatformMBeanServer();
        Object proxiedServer = Proxy.newProxyInstance(this.getClass().getClassLoader(),
                new Class<?>[] { MBeanServer.class }, createHandler(getServer()));
        super.setServer((MBeanServer) proxiedServer);
    }

    private InvocationHandler createHandler(final MBeanServer target) {

        return new InvocationHandler() {

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String methodName = method.getName();
                // The registry returns null instead of throwing on failure, so Spring sees a null
                // ObjectInstance rather than an exception.
                if ("registerMBean".equals(methodName) && args.length == 2 && args[0] != null
                        && args[1] instanceof ObjectName) {
                    Object bean = args[0];
                    String beanName = String.valueOf(args[1]);
                    return beanRegistry.registerMBean(beanName, bean, null);
                }
                if ("unregisterMBean".equals(methodName) && args.length == 1 && args[0] instanceof ObjectName) {
                    String beanName = String.valueOf(args[0]);
                    // unregisterMBean returns void, so the proxy returns null.
                    beanRegistry.unregisterMBean(beanName, null);
                    return null;
                }
                try {
                    // Unwrapping makes callers see the server's own exception rather than an
                    // InvocationTargetException.
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
        };
    }
}
