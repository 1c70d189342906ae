package cern.accsoft.commons.util;

import java.lang.reflect.Method;

/**
 * Bean helpers of this library, handed on to Spring's {@link org.springframework.beans.BeanUtils}.
 */
public final class BeanUtils {

    private BeanUtils() {
    }

    /**
     * Finds the method with the given name and the fewest parameters, public or not, declared on the class or one of
     * its superclasses.
     *
     * @return the method, or null when there is none
     * @throws IllegalArgumentException if several methods with that name have the fewest parameters
     */
    public static Method findMethodWithMinimalParameters(Class<?> clazz, String methodName) {
        return org.springframework.beans.BeanUtils.findMethodWithMinimalParameters(clazz, methodName);
    }
}
