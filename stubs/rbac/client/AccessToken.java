// Stand-in for the RBAC client library, a sign-in service that no registry serves: a token that carries only the
// name of its user. RbaReflectiveInvoker reaches it by reflection.
package rbac.client;

import java.io.Serializable;

public class AccessToken implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String userName;

    public AccessToken(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
