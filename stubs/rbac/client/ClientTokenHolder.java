// Stand-in for the RBAC client library, a sign-in service that no registry serves: holds the token of the client
// application, as a login would leave it.
package rbac.client;

public final class ClientTokenHolder {
    private static volatile AccessToken token;

    private ClientTokenHolder() {
    }

    public static AccessToken getToken() {
        return token;
    }

    public static void setToken(AccessToken clientToken) {
        token = clientToken;
    }
}
