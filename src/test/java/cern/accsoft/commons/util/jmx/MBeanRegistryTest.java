/*
 * Checks the singleton registry that registers MBeans on the platform MBean server under a name
 * rewritten for the current application name, and removes them again by their original name. Every
 * test shares that singleton and the platform server, so the after-each hook clears the
 * application name; without it a name set in one test would rename the beans of the next. Results
 * are checked both through the returned ObjectInstance and by reading attributes straight from the
 * platform server.
 */
package cern.accsoft.commons.util.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MBeanRegistryTest {

    /**
     * Standard MBean interface: the JMX naming rule of interface = class name + "MBean" makes
     * getCount appear as attribute "Count".
     */
    public interface CounterMBean {
        int getCount();
    }

    public static class Counter implements CounterMBean {
        @Override
        public int getCount() {
            // A fixed value lets the test read attribute Count through the server and compare it
            // with 7.
            return 7;
        }
    }

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private final MBeanRegistry registry = MBeanRegistry.get();

    @AfterEach
    void resetAppName() {
        // Resets the shared singleton so a later test registers under its plain name.
        registry.setJmxAppName(null);
    }

    @Test
    void registersRenamedUnderTheApplicationAndUnregisters() throws Exception {
        registry.setJmxAppName("registryApp");
        ObjectInstance instance = registry.registerMBean("metrics:type=Counter,name=hits", new Counter(), null);
        // Trace: the former domain "metrics" becomes type, the former type "Counter" becomes
        // subtype, name=hits is kept, and the domain becomes the application name.
        ObjectName expected = new ObjectName("registryApp:type=metrics,subtype=Counter,name=hits");

        assertEquals(expected, instance.getObjectName());
        assertEquals(7, server.getAttribute(expected, "Count"));
        // a second bean under the same name, or a malformed name, gives null
        assertNull(registry.registerMBean("metrics:type=Counter,name=hits", new Counter(), null));
        assertNull(registry.registerMBean("no-colon", new Counter(), null));
        // A null bean also yields null instead of an exception.
        assertNull(registry.registerMBean("metrics:type=Other", null, null));

        // Unregistering takes the name as given at registration, not the renamed one.
        registry.unregisterMBean("metrics:type=Counter,name=hits", null);
        assertFalse(server.isRegistered(expected));
        // unknown to the registry: ignored
        registry.unregisterMBean("metrics:type=Counter,name=hits", null);
    }

    @Test
    void unregisterAllRemovesEveryRecordedBean() throws Exception {
        registry.registerMBean("plainDomain:type=A", new Counter(), null);
        registry.registerMBean("plainDomain:type=B", new Counter(), null);
        // No application name is set here, so both beans stay in plainDomain, and the wildcard
        // query below shows every one of them is gone.
        registry.unregisterAll(null);
        assertTrue(server.queryNames(new ObjectName("plainDomain:*"), null).isEmpty());
    }

    @Test
    void createObjectNameMovesTheDomainUnderTheApplication() throws Exception {
        // An empty domain gets the application as domain and no type key is added.
        assertEquals("app:type=Foo,name=x", MBeanRegistry.createObjectName(":type=Foo,name=x", "app").toString());
        // An existing type moves to subtype behind the new type=dom, ahead of name, whatever order
        // the input used.
        assertEquals("app:type=dom,subtype=Foo,name=x",
                MBeanRegistry.createObjectName("dom:name=x,type=Foo", "app").toString());
        assertEquals("app:type=dom,name=x", MBeanRegistry.createObjectName("dom:name=x", "app").toString());
        // A quoted value containing a comma stays whole and the pattern wildcard is kept.
        assertEquals("app:type=dom,k=\"a,b\",*",
                MBeanRegistry.createObjectName("dom:k=\"a,b\",*", "app").toString());
        // A domain equal to the application name is left as it is.
        assertEquals("app:type=Foo", MBeanRegistry.createObjectName("app:type=Foo", "app").toString());
        // With a null application name the name is returned unchanged.
        assertEquals("dom:type=Foo", MBeanRegistry.createObjectName("dom:type=Foo", null).toString());
        // A string without a colon has no domain part and is rejected.
        assertThrows(MalformedObjectNameException.class, () -> MBeanRegistry.createObjectName("dom", "app"));
    }
}
