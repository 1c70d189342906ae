/*
 * Checks that a client's user context travels with a remote call: the client-side invocation
 * factory puts the client id, trace id, RBA token and provider and static entries into the
 * RemoteInvocation, and the server side makes them visible to the service for the call only. The
 * first test runs a real RMI export and proxy on loopback with a logging hook and reads both the
 * context the service saw and the log lines; the second drives factory and executor directly. The
 * after-each hook clears the client token and trace id so one test's identity does not carry into
 * the next.
 */
package cern.accsoft.commons.util.userctx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.accsoft.commons.util.proc.ProcUtils;
import cern.accsoft.commons.util.rba.RbaReflectiveInvoker;
import cern.accsoft.commons.util.remoting.instrumentation.InstrumentationRemoteInvocationExecutor;
import cern.accsoft.commons.util.remoting.instrumentation.Slf4jRmiLogger;
import cern.accsoft.commons.util.traceid.TraceIds;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;
import org.springframework.remoting.rmi.RmiServiceExporter;
import org.springframework.remoting.support.RemoteInvocation;

import rbac.client.AccessToken;
import rbac.client.ClientTokenHolder;

class ContextAwareRemotingTest {

    public interface Probe {
        Map<String, Serializable> seen(String[] names);

        void fail();
    }

    /**
     * The served object: answers what the server-side context holds during the call.
     */
    public static class ProbeService implements Probe {
        @Override
        public Map<String, Serializable> seen(String[] names) {
            // Copies the context in effect during the call, then adds the trace id and RBA user as
            // seen on the serving thread.
            Map<String, Serializable> seen = new HashMap<>(ThreadLocalUserContext.get());
            seen.put("seenTraceId", TraceIds.getTraceId());
            seen.put("seenUser", new RbaReflectiveInvoker().getUserName());
            return seen;
        }

        @Override
        public void fail() {
            throw new IllegalStateException("failed on purpose");
        }
    }

    /**
     * Listens on the loopback address only.
     */
    static class LoopbackSocketFactory implements RMIServerSocketFactory, RMIClientSocketFactory, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            // Backlog of 50, bound to the loopback address.
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return new Socket(host, port);
        }
    }

    @AfterEach
    void clearClientContext() {
        ClientTokenHolder.setToken(null);
        TraceIds.clearTraceId();
    }

    private static int freePort() throws IOException {
        // Asks the OS for a free port and releases it at once so the exporter can bind its
        // registry to it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    void remoteCallCarriesTheClientContextThroughRmi() throws Exception {
        // Captures what the Slf4jRmiLogger below writes to logger "rmi.calls".
        Logger callLog = (Logger) LoggerFactory.getLogger("rmi.calls");
        callLog.setLevel(Level.INFO);
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        callLog.addAppender(logged);

        int port = freePort();
        LoopbackSocketFactory loopback = new LoopbackSocketFactory();
        RmiServiceExporter exporter = new RmiServiceExporter();
        exporter.setService(new ProbeService());
        exporter.setServiceInterface(Probe.class);
        exporter.setServiceName("probe");
        exporter.setRegistryPort(port);
        // Registry and service both use the loopback factory.
        exporter.setRegistryClientSocketFactory(loopback);
        exporter.setClientSocketFactory(loopback);
        exporter.setRemoteInvocationExecutor(
                new InstrumentationRemoteInvocationExecutor(List.of(new Slf4jRmiLogger("rmi.calls"))));
        // Creates the registry and binds the service under "probe".
        exporter.afterPropertiesSet();
        try {
            ContextAwareRemoteInvocationFactory invocationFactory = new ContextAwareRemoteInvocationFactory();
            // The provider adds a per-call entry; the static map adds a fixed one.
            invocationFactory.setInvocationContextProviders(List.of(() -> Map.of("screen", "main")));
            invocationFactory.setStaticInvocationContext(Map.of("site", "control-room"));
            RmiProxyFactoryBean proxy = new RmiProxyFactoryBean();
            proxy.setServiceUrl("rmi://127.0.0.1:" + port + "/probe");
            proxy.setServiceInterface(Probe.class);
            proxy.setRemoteInvocationFactory(invocationFactory);
            proxy.afterPropertiesSet();
            Probe probe = (Probe) proxy.getObject();

            ClientTokenHolder.setToken(new AccessToken("alice"));
            TraceIds.setTraceId("trace-rmi");
            // Twelve names, so the logged call cuts after ten and counts "(2) more..".
            String[] names = IntStream.rangeClosed(1, 12).mapToObj(i -> "n" + i).toArray(String[]::new);
            Map<String, Serializable> seen = probe.seen(names);

            String clientId = ProcUtils.getOfficialApplicationId();
            // The client's official application id arrives as CTX_CLIENT_ID.
            assertEquals(clientId, seen.get("CTX_CLIENT_ID"));
            assertEquals("trace-rmi", seen.get("traceId"));
            assertEquals("trace-rmi", seen.get("seenTraceId"));
            // The server-side user comes from the client's token.
            assertEquals("alice", seen.get("seenUser"));
            assertEquals("main", seen.get("screen"));
            assertEquals("control-room", seen.get("site"));

            IllegalStateException failure = assertThrows(IllegalStateException.class, probe::fail);
            assertEquals("failed on purpose", failure.getMessage());

            List<String> lines = logged.list.stream().map(ILoggingEvent::getFormattedMessage)
                    .collect(Collectors.toList());
            // Format: "Call Interface.method(args) from rbacUser=<user>;" followed by the client
            // id.
            assertEquals("Call Probe.seen([n1, n2, n3, n4, n5, n6, n7, n8, n9, n10, (2) more..]) from rbacUser=alice;"
                    + clientId, lines.get(0));
            assertTrue(lines.get(1).matches("Return Probe\\.seen after \\d+ms"), lines.get(1));
            assertEquals("Call Probe.fail() from rbacUser=alice;" + clientId, lines.get(2));
            assertTrue(lines.get(3).startsWith("Call failed Probe.fail after "), lines.get(3));
            // A failed call is logged at ERROR.
            assertEquals(Level.ERROR, logged.list.get(3).getLevel());
        } finally {
            // Unexports the service and detaches the capturing appender.
            exporter.destroy();
            callLog.detachAppender(logged);
        }
    }

    @Test
    void executorSetsTheContextForTheCallOnlyAndFactoryKeepsBuiltInKeys() throws Exception {
        ContextAwareRemoteInvocationFactory factory = new ContextAwareRemoteInvocationFactory();
        // The provider tries to override traceId, but the factory keeps the client's value, while
        // its "k" wins over the static map.
        factory.setInvocationContextProviders(List.of(() -> Map.of("k", "provider", "traceId", "hijacked")));
        factory.setStaticInvocationContext(Map.of("k", "static", "s", "static"));
        RemoteInvocation invocation = factory.createRemoteInvocation(new SeenInvocation());
        // Read after building the invocation, as the trace id it carries.
        String clientTraceId = TraceIds.getTraceId();
        // the client has no RBA token, so the server's user comes from the token the call carries
        assertNull(invocation.getAttribute("CTX_RBA_TOKEN"));
        invocation.addAttribute("CTX_RBA_TOKEN", new AccessToken("bob"));
        // Cleared so any trace id seen on the server can only come from the invocation.
        TraceIds.clearTraceId();

        Map<?, ?> seen = (Map<?, ?>) new ContextAwareRemoteInvocationExecutor().invoke(invocation,
                new ProbeService());

        assertEquals(clientTraceId, seen.get("traceId"));
        assertEquals(clientTraceId, seen.get("seenTraceId"));
        assertEquals("provider", seen.get("k"));
        assertEquals("static", seen.get("s"));
        assertEquals("bob", seen.get("seenUser"));
        // After the call no user context, trace id or RBA user remains on this thread.
        assertNull(ThreadLocalUserContext.get());
        assertNull(TraceIds.getTraceId());
        assertNull(new RbaReflectiveInvoker().getUserName());

        // Carries only a trace id; the failure arrives wrapped and the context is still cleared.
        RemoteInvocation failing = new RemoteInvocation("fail", new Class<?>[0], new Object[0]);
        failing.addAttribute("traceId", "t");
        assertThrows(java.lang.reflect.InvocationTargetException.class,
                () -> new ContextAwareRemoteInvocationExecutor().invoke(failing, new ProbeService()));
        assertNull(ThreadLocalUserContext.get());
        assertNull(TraceIds.getTraceId());
    }

    /**
     * A client-side call of Probe.seen, as the proxy hands it to the invocation factory.
     */
    private static class SeenInvocation implements org.aopalliance.intercept.MethodInvocation {
        /**
         * Only the method and its arguments are read by the factory; proceed throws, so the
         * factory must not call the target.
         */
        @Override
        public java.lang.reflect.Method getMethod() {
            try {
                return Probe.class.getMethod("seen", String[].class);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Object[] getArguments() {
            return new Object[] { new String[0] };
        }

        @Override
        public Object proceed() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getThis() {
            return null;
        }

        @Override
        public java.lang.reflect.AccessibleObject getStaticPart() {
            return getMethod();
        }
    }
}
