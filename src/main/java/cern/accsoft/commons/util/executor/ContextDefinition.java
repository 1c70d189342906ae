/*
 * Pairs two suppliers, asking the matching supplier again on every newContextForwarder or
 * newExecutionValidator call, so a supplier that builds new objects gives each caller its own
 * instance.
 */
package cern.accsoft.commons.util.executor;

import java.util.function.Supplier;

public class ContextDefinition {
    private final Supplier<ContextForwarder> contextForwarder;
    private final Supplier<ExecutionValidator> executionValidator;

    /**
     * @param contextForwarder the context forwarder
     */
    public ContextDefinition(Supplier<ContextForwarder> contextForwarder) {
        // Defaults to an anonymous validator whose methods are all the inherited empty defaults,
        // so it accepts everything.
        this(contextForwarder, () -> new ExecutionValidator() {});
    }

    public ContextDefinition(Supplier<ContextForwarder> contextForwarder, Supplier<ExecutionValidator> executionValidator) {
        this.contextForwarder = contextForwarder;
        this.executionValidator = executionValidator;
    }

    ContextForwarder newContextForwarder() {
        return contextForwarder.get();
    }
    
    ExecutionValidator newExecutionValidator() {
        return executionValidator.get();
    }
}
