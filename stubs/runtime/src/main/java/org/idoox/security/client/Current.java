// Stand-in for the SOAP runtime's security context, a sign-in service: plain stand-in. Every sign-in
// succeeds with result code 0, and nothing checks the credentials kept.
package org.idoox.security.client;

import org.idoox.security.AuthResult;
import org.idoox.security.Credentials;

public class Current {

    private static final ThreadLocal<Current> CURRENT = ThreadLocal.withInitial(Current::new);

    private Credentials[] credentials;

    public static Current getInstance() {
        return CURRENT.get();
    }

    public Authenticator getAuthenticator() {
        return new Authenticator();
    }

    public void setCredentials(Credentials[] credentials) {
        this.credentials = credentials;
    }

    public static class Authenticator {
        public AuthResult authenticate(String principal, byte[] password) {
            return new AuthResult(0, new Credentials(principal));
        }
    }
}
