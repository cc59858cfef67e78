// Stand-in for the SOAP runtime's stream tokenizer, over StAX: text coalesced, comments and processing
// instructions skipped. It stands on the document's first start tag when made.
package org.idoox.xml;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class StreamTokenizer implements Tokenizer {

    private static final XMLInputFactory FACTORY = XMLInputFactory.newInstance();
    static {
        FACTORY.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        FACTORY.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
    }

    private final XMLStreamReader reader;
    private byte state;

    public StreamTokenizer(InputStream in) throws TokenizerException {
        try {
            reader = FACTORY.createXMLStreamReader(in);
        } catch (XMLStreamException e) {
            throw new TokenizerException(e);
        }
        while (next() == 4) {
            // text before the first element
        }
    }

    public byte next() throws TokenizerException {
        if (state == 1) {
            throw new TokenizerException("Already at the end of document");
        }
        try {
            while (true) {
                switch (reader.next()) {
                    case XMLStreamConstants.START_ELEMENT:
                        return state = 2;
                    case XMLStreamConstants.END_ELEMENT:
                        return state = 3;
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.CDATA:
                    case XMLStreamConstants.SPACE:
                        return state = 4;
                    case XMLStreamConstants.END_DOCUMENT:
                        return state = 1;
                    default:
                        break;
                }
            }
        } catch (XMLStreamException e) {
            throw new TokenizerException(e);
        }
    }

    public byte currentState() {
        return state;
    }

    public void readToken(Token dst) throws TokenizerException {
        if (state != 2 && state != 3) {
            throw new TokenizerException("No token available");
        }
        dst.prefix = orNull(reader.getPrefix());
        dst.localName = reader.getLocalName();
        dst.uri = orNull(reader.getNamespaceURI());
        dst.type = state;
        dst.attEnd = 0;
        if (state == 2) {
            int count = reader.getAttributeCount();
            dst.ensureCapacity(count);
            for (int i = 0; i < count; i++) {
                Attribute att = dst.attArr[i];
                att.prefix = orNull(reader.getAttributePrefix(i));
                att.localName = reader.getAttributeLocalName(i);
                att.uri = orNull(reader.getAttributeNamespace(i));
                att.value = reader.getAttributeValue(i);
                att.qName = att.prefix == null ? att.localName : att.prefix + ":" + att.localName;
            }
            dst.attEnd = count;
        }
    }

    public String readContent() throws TokenizerException {
        if (state != 4) {
            throw new TokenizerException("No content available");
        }
        return reader.getText();
    }

    public String getLocalName() throws TokenizerException {
        if (state != 2 && state != 3) {
            throw new TokenizerException("No current element");
        }
        return reader.getLocalName();
    }

    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack prefixes) {
        if (prefixes == null || state != 2) {
            return 0;
        }
        int count = reader.getNamespaceCount();
        prefixes.enlarge(count);
        for (int i = 0; i < count; i++) {
            String prefix = reader.getNamespacePrefix(i);
            prefixes.prefixes[prefixes.used] = prefix == null ? "" : prefix;
            prefixes.prefixValues[prefixes.used++] = reader.getNamespaceURI(i);
        }
        return count;
    }

    private static String orNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }
}
