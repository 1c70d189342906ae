/*
 * Runs a callable with its context forwarders applied: WrapperUtils sets every context before the
 * call and clears them afterwards, so the result or exception passes through unchanged.
 */
package cern.accsoft.commons.util.executor;

import java.util.List;
import java.util.concurrent.Callable;

final class CallableWrapper<T> implements Callable<T> {
    private final Callable<T> callable;
    private final List<ContextForwarder> contextForwarders;

    CallableWrapper(Callable<T> callable, List<ContextForwarder> contextForwarders) {
        this.callable = callable;
        this.contextForwarders = contextForwarders;
    }

    @Override
    public T call() throws Exception {
        WrapperUtils.forwardContexts(contextForwarders);
        try {
            return callable.call();
        } finally {
            // Clearing sits in finally so contexts are removed even when the callable throws.
            WrapperUtils.clearContexts(contextForwarders);
        }
    }
}
