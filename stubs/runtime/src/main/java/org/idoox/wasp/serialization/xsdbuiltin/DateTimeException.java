// Stand-in for the SOAP runtime's exception for text that is not an xsd:dateTime.
package org.idoox.wasp.serialization.xsdbuiltin;

public class DateTimeException extends Exception {

    public DateTimeException(String message) {
        super(message);
    }
}
