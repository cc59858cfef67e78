// Stand-in for the SOAP runtime's signature exception.
package org.idoox.xml.security;

public class SignatureException extends Exception {

    public SignatureException(String message) {
        super(message);
    }
}
