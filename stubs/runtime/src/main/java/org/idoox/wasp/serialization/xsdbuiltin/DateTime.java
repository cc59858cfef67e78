// Stand-in for the SOAP runtime's xsd:dateTime value, handing on to javax.xml.datatype.
package org.idoox.wasp.serialization.xsdbuiltin;

import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class DateTime {

    private static final DatatypeFactory FACTORY;
    static {
        try {
            FACTORY = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final String text;
    private final XMLGregorianCalendar value;

    public DateTime(String text) throws DateTimeException {
        try {
            value = FACTORY.newXMLGregorianCalendar(text);
            if (!DatatypeConstants.DATETIME.equals(value.getXMLSchemaType())) {
                throw new DateTimeException("Not an xsd:dateTime: " + text);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new DateTimeException("Not an xsd:dateTime: " + text);
        }
        this.text = text;
    }

    public Date toJavaUtilDate() {
        return value.toGregorianCalendar().getTime();
    }

    /** The text it was made from. */
    public String toString() {
        return text;
    }
}
