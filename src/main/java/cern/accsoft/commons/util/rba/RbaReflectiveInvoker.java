package cern.accsoft.commons.util.rba;

import java.io.Serializable;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reaches the RBAC client library by reflection, so that this library needs it neither to compile nor to run. Where
 * the RBAC client library is absent, every method answers null or does nothing; this is logged once, at debug level.
 */
public class RbaReflectiveInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(RbaReflectiveInvoker.class);

    /** The serializable RBA token, which carries the user name. */
    static final String RBA_TOKEN_CLASS = "rbac.client.AccessToken";

    /** Holds the token of the client application, once its user has logged in. */
    static final String CLIENT_TOKEN_HOLDER_CLASS = "rbac.client.ClientTokenHolder";

    /** Holds the middle-tier token of each thread: the token of the client that a server thread works for. */
    static final String MIDDLE_TIER_TOKEN_HOLDER_CLASS = "rbac.client.ThreadTokenHolder";

    private static final RbaMethods RBA = RbaMethods.find();

    /**
     * @return the current token of the client, or null if there is none
     */
    public Serializable findRbaToken() {
        return RBA == null ? null : (Serializable) invoke(RBA.getClientToken, null);
    }

    /**
     * Makes the token the middle-tier token of the current thread.
     *
     * @param token the RBA token; null clears the middle-tier token
     */
    public void setMiddleTierRbaToken(Object token) {
        if (token == null) {
            clearMiddleTierRbaToken();
        } else if (RBA != null) {
            invoke(RBA.setMiddleTierToken, null, token);
        }
    }

    public void clearMiddleTierRbaToken() {
        if (RBA != null) {
            invoke(RBA.clearMiddleTierToken, null);
        }
    }

    /**
     * @return the user name of the middle-tier token of the current thread, else of the client's token, else null
     */
    public String getUserName() {
        if (RBA == null) {
            return null;
        }
        Object token = invoke(RBA.getMiddleTierToken, null);
        if (token == null) {
            token = invoke(RBA.getClientToken, null);
        }
        return token == null ? null : (String) invoke(RBA.getUserName, token);
    }

    /**
     * A failing call is logged and answers null, so RBA problems never break the caller.
     */
    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            LOG.warn("Failed to call " + method + " of the RBAC client library", e);
            return null;
        }
    }

    /**
     * The methods of the RBAC client library that are called.
     */
    private static final class RbaMethods {
        private final Method getClientToken;
        private final Method getMiddleTierToken;
        private final Method setMiddleTierToken;
        private final Method clearMiddleTierToken;
        private final Method getUserName;

        private RbaMethods(Class<?> tokenClass, Class<?> clientHolder, Class<?> middleTierHolder)
                throws NoSuchMethodException {
            this.getClientToken = clientHolder.getMethod("getToken");
            this.getMiddleTierToken = middleTierHolder.getMethod("get");
            this.setMiddleTierToken = middleTierHolder.getMethod("set", tokenClass);
            this.clearMiddleTierToken = middleTierHolder.getMethod("clear");
            this.getUserName = tokenClass.getMethod("getUserName");
        }

        /**
         * @return the methods, or null where the RBAC client library is absent
         */
        static RbaMethods find() {
            try {
                return new RbaMethods(Class.forName(RBA_TOKEN_CLASS), Class.forName(CLIENT_TOKEN_HOLDER_CLASS),
                        Class.forName(MIDDLE_TIER_TOKEN_HOLDER_CLASS));
            } catch (ReflectiveOperationException | LinkageError e) {
                LOG.debug("RBAC client library not found, RBA tokens are not handled: {}", e.toString());
                return null;
            }
        }
    }
}
