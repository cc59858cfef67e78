// Stand-in for the SOAP runtime's token: a start tag (type 2) with its attributes, or an end tag (type 3).
package org.idoox.xml;

public class Token {
    public String prefix;
    public String localName;
    public String uri;
    public byte type;
    public Attribute[] attArr = new Attribute[0];
    /** Number of attributes in attArr that belong to this token. */
    public int attEnd;

    /** Makes attArr hold at least count attributes. */
    public void ensureCapacity(int count) {
        if (attArr.length < count) {
            int old = attArr.length;
            attArr = java.util.Arrays.copyOf(attArr, count);
            for (int i = old; i < count; i++) {
                attArr[i] = new Attribute();
            }
        }
    }

    /** The value of the attribute, a null uri meaning no namespace; null where there is none. */
    public String getAttributeValue(String uri, String localName) {
        for (int i = 0; i < attEnd; i++) {
            Attribute att = attArr[i];
            if (localName.equals(att.localName) && (uri == null ? att.uri == null : uri.equals(att.uri))) {
                return att.value;
            }
        }
        return null;
    }

    public String getLocalName() {
        return localName;
    }

    public int getAttributeCount() {
        return attEnd;
    }
}
