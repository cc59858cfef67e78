// Stand-in for the SOAP runtime's sign-in result (a sign-in service: plain stand-in).
package org.idoox.security;

public class AuthResult {
    public int resultCode;
    public Credentials creds;

    public AuthResult(int resultCode, Credentials creds) {
        this.resultCode = resultCode;
        this.creds = creds;
    }
}
