// Stand-in for the SOAP runtime's signature factory.
package org.idoox.xml.security;

public class SignatureFactory {

    private static final SignatureFactory INSTANCE = new SignatureFactory();

    public static SignatureFactory getInstance() {
        return INSTANCE;
    }

    public SignatureVerifier getSignatureVerifier() {
        return new SignatureVerifier();
    }
}
