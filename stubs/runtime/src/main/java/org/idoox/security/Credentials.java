// Stand-in for the SOAP runtime's credentials (a sign-in service: plain stand-in).
package org.idoox.security;

public class Credentials {
    public final String principal;

    public Credentials(String principal) {
        this.principal = principal;
    }
}
