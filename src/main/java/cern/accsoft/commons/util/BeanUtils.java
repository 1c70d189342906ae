package cern.accsoft.commons.util;

import java.lang.reflect.Method;

/**
 * Bean helpers of this library, handed on to Spring's {@link org.springframework.beans.BeanUtils}.
 */
public final class BeanUtils {

    private BeanUtils() {
    }

    /**
     * Finds the method with the given name and the fewest parameters among the public ones, inherited ones included.
     * Only where no public method has that name, it looks among the protected, package and private ones declared on
     * the class, then, where the class declares none of that name, on each superclass in turn.
     *
     * @return the method, or null when there is none
     * @throws IllegalArgumentException if several methods with that name have the fewest parameters
     */
    public static Method findMethodWithMinimalParameters(Class<?> clazz, String methodName) {
        return org.springframework.beans.BeanUtils.findMethodWithMinimalParameters(clazz, methodName);
    }
}
