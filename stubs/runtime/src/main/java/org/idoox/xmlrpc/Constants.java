// Stand-in for the SOAP runtime's message part property names.
package org.idoox.xmlrpc;

public final class Constants {

    /** The part's local name. */
    public static final String NAME_PROPERTY = "name";
    /** The part's namespace URI. */
    public static final String NAMESPACE_PROPERTY = "namespace";

    private Constants() {
    }
}
