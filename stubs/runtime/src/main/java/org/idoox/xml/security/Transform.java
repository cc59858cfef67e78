// Stand-in for the SOAP runtime's signature transform base class; the verifier stand-in applies the
// transforms named in the signature itself.
package org.idoox.xml.security;

public abstract class Transform {

    protected Transform(String algorithm) {
    }
}
