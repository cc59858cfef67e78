// Stand-in for the SOAP runtime's message part: one element of a SOAP header or body, kept as XML text.
package org.idoox.xmlrpc;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import org.idoox.xml.StreamTokenizer;
import org.idoox.xml.Token;
import org.idoox.xml.TokenWriter;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.TokenizerException;

public class MessagePart {

    private final StringWriter content = new StringWriter();
    private Tokenizer tokenizer;
    private Token start;

    MessagePart(String xml) {
        content.write(xml);
    }

    /** A writer for the part's element. */
    public TokenWriter getContentTokenWriter() {
        return new TokenWriter(content);
    }

    /** The part's tokenizer, the same on every call, made standing on the part's start tag. */
    public Tokenizer getTokenizer() throws TokenizerException {
        if (tokenizer == null) {
            tokenizer = open();
        }
        return tokenizer;
    }

    /**
     * NAME_PROPERTY is the part's local name, NAMESPACE_PROPERTY its namespace URI, and a QName the part's
     * attribute of that name.
     */
    public Object getPartProperty(Object key) {
        try {
            if (start == null) {
                Token token = new Token();
                open().readToken(token);
                start = token;
            }
        } catch (TokenizerException e) {
            throw new IllegalStateException("The part is not well formed: " + e.getMessage(), e);
        }
        if (Constants.NAME_PROPERTY.equals(key)) {
            return start.localName;
        }
        if (Constants.NAMESPACE_PROPERTY.equals(key)) {
            return start.uri;
        }
        if (key instanceof QName) {
            QName name = (QName) key;
            String uri = name.getNamespaceURI();
            return start.getAttributeValue(uri.length() == 0 ? null : uri, name.getLocalPart());
        }
        return null;
    }

    /** The part's XML text. */
    public String toString() {
        return content.toString();
    }

    private StreamTokenizer open() throws TokenizerException {
        return new StreamTokenizer(new ByteArrayInputStream(toString().getBytes(StandardCharsets.UTF_8)));
    }
}
