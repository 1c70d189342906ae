/*
 * Logs remote invocations through a named slf4j logger. Before the call it stores the start time
 * as an invocation attribute and logs the method with its formatted arguments at INFO. After
 * success (INFO) or failure (ERROR) it reads that attribute back to log the elapsed milliseconds.
 * beforeInvocation must therefore run first on the same invocation object. Arguments that are
 * String or Named arrays are cut to ten elements by format.
 */
package cern.accsoft.commons.util.remoting.instrumentation;

import cern.accsoft.commons.util.Named;

import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.support.RemoteInvocation;

/**
 * A remote invocation instrumentation using slf4j for logging the invocations' name and arguments at INFO log level and
 * failures at ERROR log level.
 * 
 */
public class Slf4jRmiLogger implements RemoteInvocationInstrumentation {

    private static final Function<String, String> STRING_IDENTITY = Function.identity();
    private static final Function<Named, String> NAME_TO_STRING_MAPPER = Named::getName;

    /**
     * Attribute key for the start time in milliseconds; beforeInvocation writes it and both after
     * hooks read it.
     */
    private static final String TIME_START_KEY = Slf4jRmiLogger.class.getName().toLowerCase() + ".time.start";

    protected final Logger logger;

    public Slf4jRmiLogger(String loggerName) {
        logger = LoggerFactory.getLogger(loggerName);
    }

    @Override
    public void beforeInvocation(RemoteInvocation invocation, Object targetObject) {
        // Stored even when INFO is off, because the failure hook may still log at ERROR and needs
        // the start time.
        invocation.addAttribute(TIME_START_KEY, System.currentTimeMillis());
        if (logger.isInfoEnabled()) {
            try {
                logger.info(formatMethodCall(invocation, targetObject));
            } catch (Exception e) {
                // formatting the call must not prevent the invocation
                logger.warn("Exception when formatting RemoteInvocation: {}, attr={}", invocation,
                        invocation.getAttributes(), e);
            }
        }
    }

    @Override
    public void afterInvocationSuccess(RemoteInvocation invocation, Object targetObject, Object result) {
        if (logger.isInfoEnabled()) {
            // Needs the attribute set by beforeInvocation on this same invocation; if it is
            // absent, unboxing the null Long throws NullPointerException.
            long execTimeMs = System.currentTimeMillis() - (Long) invocation.getAttribute(TIME_START_KEY);
            logger.info("Return " + getMethodSignature(invocation, targetObject) + " after " + execTimeMs + "ms");
        }
    }

    @Override
    public void afterInvocationFailure(RemoteInvocation invocation, Object targetObject, Exception exception) {
        if (logger.isErrorEnabled()) {
            long execTimeMs = System.currentTimeMillis() - (Long) invocation.getAttribute(TIME_START_KEY);
            logger.error("Call failed " + getMethodSignature(invocation, targetObject) + " after " + execTimeMs + "ms",
                    exception);
        }
    }

    private static String formatMethodCall(RemoteInvocation invocation, Object targetObject) {
        StringBuilder sb = new StringBuilder("Call ");
        sb.append(getMethodSignature(invocation, targetObject));
        sb.append('(');
        Object[] args = invocation.getArguments();
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String[]) {
                sb.append(format((String[]) args[i], /* maxSize= */ 10, STRING_IDENTITY));
            } else if (args[i] instanceof Named) {
                sb.append(((Named) args[i]).getName());
            } else if (args[i] instanceof Named[]) {
                sb.append(format((Named[]) args[i], /* maxSize= */ 10, NAME_TO_STRING_MAPPER));
            } else {
                // Any other argument goes through StringBuilder.append, so a null argument prints
                // as "null" and arguments are separated by commas without spaces.
                sb.append(args[i]);
            }
            if (i < args.length - 1) {
                sb.append(',');
            }
        }
        sb.append(") from ");

        // The message ends as "from rbacUser=<user>;<clientId>", where a missing user gives
        // "Unknown" and a missing client id gives an empty tail.
        sb.append("rbacUser=").append(RemoteInstrumentationUtils.getRbacUser()).append(';');
        sb.append(RemoteInstrumentationUtils.getClientId(invocation));
        return sb.toString();
    }

    private static String getMethodSignature(RemoteInvocation invocation, Object targetObject) {
        return RemoteInstrumentationUtils.getClassForLogging(targetObject).getSimpleName() + '.'
                + invocation.getMethodName();
    }

    static <T> String format(T[] inputElements, int maximumElementsToConcat, Function<T, String> toStringMapper) {
        if (inputElements == null) {
            return "null";
        }
        // Truncation only happens when there are strictly more elements than the maximum. For 12
        // elements and a maximum of 10, the first 10 are mapped and followed by "(2) more..",
        // giving "[e1, ..., e10, (2) more..]". With exactly 10 elements, the full list is joined
        // below.
        if (maximumElementsToConcat < inputElements.length) {
            return Stream
                    .concat(
                            Stream.of(inputElements).map(toStringMapper).limit(maximumElementsToConcat),
                            Stream.of(formatNumberOfRemainingElements(inputElements.length, maximumElementsToConcat)))
                    .collect(Collectors.joining(", ", "[", "]"));
        }

        return Stream
                .of(inputElements)
                .map(toStringMapper)
                .collect(Collectors.joining(", ", "[", "]"));
    }

    private static String formatNumberOfRemainingElements(int inputElementsLength, int maximumElementsToConcat) {
        return "(" + (inputElementsLength - maximumElementsToConcat) + ") more..";
    }
}
