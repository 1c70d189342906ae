package cern.accsoft.commons.util.userctx;

import cern.accsoft.commons.util.rba.RbaReflectiveInvoker;
import cern.accsoft.commons.util.traceid.TraceIds;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationExecutor;

/**
 * Sets up the server-side thread-local user context, RBA token and trace id from the attributes
 * of the incoming invocation for the duration of the call, and clears them afterwards.
 * 
 * @see InvocationContextProvider
 */
public class ContextAwareRemoteInvocationExecutor implements RemoteInvocationExecutor {

	/**
	 * The logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(ContextAwareRemoteInvocationExecutor.class);

	private static final RbaReflectiveInvoker rbaReflectiveInvoker = new RbaReflectiveInvoker();

	/**
	 * Is called by spring to execute the actual method call on the server.
	 * 
	 * @see org.springframework.remoting.support.RemoteInvocationExecutor#invoke(org.springframework.remoting.support.RemoteInvocation,
	 *      java.lang.Object)
	 */
	public final Object invoke(final RemoteInvocation invocation, final Object targetObject) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		// copy the incoming user context
		ThreadLocalUserContext.set(invocation.getAttributes());
		// Set before the call and cleared in the finally below, like the user context, for this
		// invocation only.
		rbaReflectiveInvoker.setMiddleTierRbaToken(invocation.getAttribute("CTX_RBA_TOKEN"));
		TraceIds.setTraceId((String) invocation.getAttribute("traceId"));

		if (LOG.isDebugEnabled()) {
			LOG.debug("Set server-side thread-local context to " + invocation.getAttributes());
			LOG.debug("Invoking " + targetObject.getClass().getSimpleName() + "." + invocation.getMethodName() + "(...) from "
					+ invocation.getAttribute("CTX_CLIENT_ID"));
		}
		try {
			return doInvoke(invocation, targetObject);
		} catch (InvocationTargetException ex) {
			// log the cause together with its stack trace
			LOG.warn("Exception in " + invocation.getMethodName() + ": " + ex.getCause().getMessage(), ex.getCause());
			// Rethrown unchanged so the target's exception still reaches the caller; only its
			// cause is logged here.
			throw ex;
		} finally {
			// clear the thread-local user context after the invocation has
			// finished
			ThreadLocalUserContext.clear();
			// Cleared in finally because server threads are reused; a leftover token or trace id
			// would carry into the next invocation on that thread.
			rbaReflectiveInvoker.clearMiddleTierRbaToken();
			TraceIds.clearTraceId();

			if (LOG.isDebugEnabled()) {
				LOG.debug("Cleared server-side thread-local context");

			}
		}
	}
	
	/**
	 * Subclass hook for the actual call; the user context, token and trace id are already set when
	 * it runs.
	 */
	protected Object doInvoke(final RemoteInvocation invocation, final Object targetObject)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return invocation.invoke(targetObject);
	}
}
