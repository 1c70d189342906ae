// Stand-in for the RBAC client library, a sign-in service that no registry serves: holds the middle-tier token of
// each thread, the token of the client that a server thread works for.
package rbac.client;

public final class ThreadTokenHolder {
    private static final ThreadLocal<AccessToken> TOKEN = new ThreadLocal<>();

    private ThreadTokenHolder() {
    }

    public static AccessToken get() {
        return TOKEN.get();
    }

    public static void set(AccessToken token) {
        TOKEN.set(token);
    }

    public static void clear() {
        TOKEN.remove();
    }
}
