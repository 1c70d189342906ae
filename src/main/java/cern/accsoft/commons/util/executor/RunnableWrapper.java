/*
 * Runs a runnable between setting and clearing each context forwarder, the same as CallableWrapper
 * but for tasks with no result.
 */
package cern.accsoft.commons.util.executor;

import java.util.List;

final class RunnableWrapper implements Runnable {
    private final Runnable runnable;
    private final List<ContextForwarder> contextForwarders;

    RunnableWrapper(Runnable runnable, List<ContextForwarder> contextForwarders) {
        this.runnable = runnable;
        this.contextForwarders = contextForwarders;
    }

    @Override
    public void run() {
        WrapperUtils.forwardContexts(contextForwarders);
        try {
            runnable.run();
        } finally {
            // In finally so contexts are cleared even when run throws; the exception still
            // propagates.
            WrapperUtils.clearContexts(contextForwarders);
        }
    }
}
