/*
 * Builds a Spring context holding a plain Settings bean and the application MBean exporter,
 * configured with a map from object name to bean name, and checks that the bean is exported
 * renamed under the registry's application name and removed when the context closes. Settings has
 * no MBean interface; the test reads its getter as attribute Limit through the exporter.
 */
package cern.accsoft.commons.util.jmx.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.accsoft.commons.util.jmx.MBeanRegistry;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

class ApplicationMBeanExporterTest {

    public static class Settings {
        public int getLimit() {
            return 42;
        }
    }

    @Test
    void exportsBeansRenamedUnderTheApplicationUntilTheContextCloses() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // Set before refresh, since the name is rewritten when the exporter registers the bean.
        MBeanRegistry.get().setJmxAppName("springApp");
        // Trace of "config:name=settings": with no type key the domain config becomes type and
        // springApp the domain.
        ObjectName name = new ObjectName("springApp:type=config,name=settings");
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            context.registerBean("settings", Settings.class);
            context.registerBean(ApplicationMBeanExporter.class,
                    exporter -> exporter.getPropertyValues().add("beans", Map.of("config:name=settings", "settings")));
            context.refresh();

            assertEquals(42, mbs.getAttribute(name, "Limit"));
            // Lookups of an unregistered name through the exporter's server fail with
            // InstanceNotFoundException.
            MBeanServer exporterServer = context.getBean(ApplicationMBeanExporter.class).getServer();
            assertThrows(InstanceNotFoundException.class,
                    () -> exporterServer.getAttribute(new ObjectName("springApp:name=missing"), "Limit"));
        } finally {
            // Restores the shared registry for other tests.
            MBeanRegistry.get().setJmxAppName(null);
        }
        // Closing the context at the end of the try block is expected to have unexported the bean.
        assertFalse(mbs.isRegistered(name));
    }
}
