/*
 * Runs an embedded Jetty server whose context carries an "app.id" init parameter, the JMX servlet
 * context listener, and a second listener that registers a Status bean at startup as the web
 * application would. The test expects that bean to be readable, renamed under the app id, while
 * the server runs, and nothing to remain under that domain once the server stops.
 */
package cern.accsoft.commons.util.jmx.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.accsoft.commons.util.jmx.MBeanRegistry;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

class JmxServletContextListenerTest {

    public interface StatusMBean {
        String getStatus();
    }

    public static class Status implements StatusMBean {
        @Override
        public String getStatus() {
            return "up";
        }
    }

    @Test
    void webApplicationRegistersUnderItsAppIdUntilShutdown() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the OS choose a free port, and the host keeps the server on loopback.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.setInitParameter("app.id", "webApp");
        // Added before the registering listener; contextInitialized runs in registration order, so
        // the app id is in effect when the bean is registered.
        context.addEventListener(new JmxServletContextListener());
        // what the web application itself registers at its start
        context.addEventListener(new ServletContextListener() {
            @Override
            public void contextInitialized(ServletContextEvent event) {
                MBeanRegistry.get().registerMBean("web:type=Status", new Status(), null);
            }
        });
        server.setHandler(context);

        server.start();
        // Trace of "web:type=Status": the domain web becomes type, Status becomes subtype, and
        // webApp becomes the domain.
        ObjectName name = new ObjectName("webApp:type=web,subtype=Status");
        try {
            assertEquals("up", mbs.getAttribute(name, "Status"));
        } finally {
            server.stop();
            // Clears the application name the listener left on the shared registry.
            MBeanRegistry.get().setJmxAppName(null);
        }
        // Stopping the context is expected to remove the bean, and the domain query shows nothing
        // else was left behind.
        assertFalse(mbs.isRegistered(name));
        assertTrue(mbs.queryNames(new ObjectName("webApp:*"), null).isEmpty());
    }
}
