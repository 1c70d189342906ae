/*
 * Sets or clears a list of context forwarders for the task wrappers, setting them in list order
 * and clearing them in reverse, so the last context set is the first cleared. A forwarder that
 * throws is logged as a warning and skipped, so the remaining forwarders and the task still run.
 */
package cern.accsoft.commons.util.executor;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WrapperUtils {
    private static final String SETTING_CONTEXT = "Setting context";
    private static final String CLEARING_CONTEXT = "Clearing context";

    private static final Logger LOGGER = LoggerFactory.getLogger(WrapperUtils.class);

    static void forwardContexts(List<ContextForwarder> contextForwarders) {
        contextForwarders.forEach(contextForwarder -> tryAndLogException(contextForwarder::setContext, SETTING_CONTEXT));
    }

    private static void tryAndLogException(Runnable runnable, String logMsg) {
        try {
            runnable.run();
        } catch (Exception exception) {
            // SLF4J treats the trailing exception as the throwable and logs its stack trace rather
            // than filling a placeholder.
            LOGGER.warn("Exception while {}", logMsg, exception);
        }
    }

    static void clearContexts(List<ContextForwarder> contextForwarders) {
        reversed(contextForwarders).forEach(contextForwarder -> tryAndLogException(contextForwarder::clearContext, CLEARING_CONTEXT));
    }

    private static <T> Stream<T> reversed(List<T> list) {
        if (list == null || list.isEmpty()) {
            return Stream.empty();
        }
        // For a list of size 3, num is 2, and indices 0, 1, 2 map to elements 2, 1, 0.
        var num = list.size() - 1;
        return IntStream.rangeClosed(0, num)
                .mapToObj(i -> list.get(num - i));
    }
}
