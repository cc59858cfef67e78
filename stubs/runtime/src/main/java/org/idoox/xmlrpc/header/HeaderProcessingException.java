// Stand-in for the SOAP runtime's header processing exception.
package org.idoox.xmlrpc.header;

public class HeaderProcessingException extends Exception {

    public HeaderProcessingException(String message) {
        super(message);
    }
}
