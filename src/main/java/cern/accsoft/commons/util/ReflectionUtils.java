package cern.accsoft.commons.util;

import java.lang.reflect.Method;

/**
 * Reflection helpers of this library, handed on to Spring's {@link org.springframework.util.ReflectionUtils}.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Invokes the method on the target. A {@link RuntimeException} or {@link Error} thrown by the method is rethrown
     * unchanged; a checked one is wrapped in an {@link java.lang.reflect.UndeclaredThrowableException}.
     */
    public static Object invokeMethod(Method method, Object target, Object... args) {
        return org.springframework.util.ReflectionUtils.invokeMethod(method, target, args);
    }
}
