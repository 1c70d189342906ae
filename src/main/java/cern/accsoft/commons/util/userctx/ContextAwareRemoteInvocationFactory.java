/*
 * Builds the Spring RemoteInvocation for each outgoing remote call and attaches context to it: the
 * process's application id, an RBA token when one is found, a trace id, then entries from each
 * configured provider, and finally the static map. Any failure while adding attributes is logged,
 * and the invocation is still returned. The provider list and static map are set through setters
 * and are read again on every call.
 */
package cern.accsoft.commons.util.userctx;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.commons.util.proc.ProcUtils;
import cern.accsoft.commons.util.proc.ProcessInfo;
import cern.accsoft.commons.util.rba.RbaReflectiveInvoker;
import cern.accsoft.commons.util.traceid.TraceIds;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationFactory;

/**
 * creates a {@link RemoteInvocation} and enriches it with the following attributes:
 * <ul>
 * <li> CTX_CLIENT_ID = name of the calling application (= the application instance) </li>
 * <li> CTX_RBA_TOKEN = a token containing the user credentials (if there is a user) </li>
 * <li> traceId = the trace ID of the thread that invokes the remote call </li>
 * </ul>
 */
public class ContextAwareRemoteInvocationFactory implements RemoteInvocationFactory {

    private static final Logger LOG = LoggerFactory.getLogger(ContextAwareRemoteInvocationFactory.class);

    /**
     * Static, so one invoker is shared by all factory instances.
     */
    private static final RbaReflectiveInvoker rbaReflectiveInvoker = new RbaReflectiveInvoker();

    /**
     * Resolved once per instance; if it is null, invocations carry no CTX_CLIENT_ID.
     */
    private ProcessInfo pi = ProcUtils.get().getProcessInfo();

    /**
     * map for user-defined static information that gets added to each {@link RemoteInvocation}-object
     */
    private Map<String, Serializable> staticInvocationContext;

    /**
     * list of providers for arbitrary invocation information
     */
    private List<InvocationContextProvider> invocationContextProviders;

    @Override
    public RemoteInvocation createRemoteInvocation(MethodInvocation methodInvocation) {
        RemoteInvocation ri = new RemoteInvocation(methodInvocation);
        // An exception from any step, including a failed Assert on a null provider or a null map,
        // skips the remaining steps, but attributes already added stay on the invocation.
        try {
            addApplicationId(ri);
            addRbaToken(ri);
            addTraceId(ri);

            // add user-configured data to the remote invocation object
            List<InvocationContextProvider> iaps = getInvocationContextProviders();
            if (iaps != null) {
                for (InvocationContextProvider iap : iaps) {
                    Assert.notNull(iap, "null InvocationContextProvider");
                    Map<String, Serializable> attrMap = iap.getAttributeMap();
                    Assert.notNull(attrMap, iap + " returned null map");
                    Set<String> keys = attrMap.keySet();
                    for (String key : keys) {
                        try {
                            // Spring's addAttribute throws IllegalStateException when the key is
                            // already bound, so the first value wins. For example, a provider
                            // returning "traceId" keeps the trace id added earlier, and the
                            // remaining keys are still added.
                            ri.addAttribute(key, attrMap.get(key));
                        } catch (IllegalStateException ex) {
                            // swallow exception.
                            LOG.warn("Failed to add value as attribute to RemoteInvocation object", ex);
                        }
                    }
                }
            }
            // Static entries are added after the providers' entries, so a static key never
            // replaces a provider key or a built-in key.
            if (staticInvocationContext != null) {

                Set<String> keys = staticInvocationContext.keySet();
                for (String key : keys) {
                    try {
                        ri.addAttribute(key, staticInvocationContext.get(key));
                    } catch (IllegalStateException ex) {
                        // swallow exception.
                        LOG.warn("Failed to add value as attribute to RemoteInvocation object", ex);
                    }
                }
            }
        } catch (Exception ex) {
            // swallow exception.
            LOG.warn("Failed to add value as attribute to RemoteInvocation object", ex);
        }
        return ri;
    }

    private void addApplicationId(RemoteInvocation ri) {
        if (pi != null) {
            ri.addAttribute("CTX_CLIENT_ID", pi.getOfficialApplicationId());
        }
    }

    private void addRbaToken(RemoteInvocation ri) {
        // When no token is returned, CTX_RBA_TOKEN is left out instead of being set to null.
        final Serializable token = rbaReflectiveInvoker.findRbaToken();
        if (token != null) {
            ri.addAttribute("CTX_RBA_TOKEN", token);
        }
    }

    private void addTraceId(RemoteInvocation ri) {
    	String traceId = TraceIds.setNewTraceIdIfMissing();
        ri.addAttribute("traceId", traceId);
    }

    public final Map<String, Serializable> getStaticInvocationContext() {
        return staticInvocationContext;
    }

    /**
     * The map is kept by reference, so later changes to it show up in later invocations.
     */
    public final void setStaticInvocationContext(Map<String, Serializable> staticInvocationContext) {
        this.staticInvocationContext = staticInvocationContext;
    }

    public final List<InvocationContextProvider> getInvocationContextProviders() {
        return invocationContextProviders;
    }

    /**
     * The list is kept by reference, and null disables provider attributes.
     */
    public final void setInvocationContextProviders(List<InvocationContextProvider> iaps) {
        invocationContextProviders = iaps;
    }

}
