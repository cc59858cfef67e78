// Stand-in for the SOAP runtime's token attribute: one attribute of a start tag.
package org.idoox.xml;

public class Attribute {
    public String qName;
    public String value;
    public String localName;
    /** Namespace URI, null for no namespace. */
    public String uri;
    /** Prefix, null for none. */
    public String prefix;
}
