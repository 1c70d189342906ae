/*
 * Sets a context before a wrapped task runs and clears it afterwards.
 */
package cern.accsoft.commons.util.executor;

public interface ContextForwarder {
    void setContext();
    void clearContext();
}
