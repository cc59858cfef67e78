/*
 * Walks DOMTokenizer over small parsed documents to pin its state codes, namespace scoping and
 * attribute handling. The tokenizer starts on the root's start tag. As the traces show, next then
 * returns 2 at a start tag, 3 at an end tag, 4 at text and 1 after the root's end tag.
 * EnvelopedVerifierTest reuses the parse helper.
 */
package org.ixretia.card.saml.dsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.idoox.xml.DeclaredPrefixesStack;
import org.idoox.xml.Token;
import org.idoox.xml.TokenizerException;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class DOMTokenizerTest {

    public static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes the DOM nodes carry the namespace URIs that the tokenizer
        // reports.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    @Test
    public void prefixRedeclaredInChildIsRestoredAfterItsEndTag() throws Exception {
        // Prefix p is bound to urn:1 on a, rebound to urn:2 on b, and used again without rebinding
        // on c, so the binding must be scoped to b.
        DOMTokenizer tokenizer = new DOMTokenizer(parse("<p:a xmlns:p='urn:1'><p:b xmlns:p='urn:2'/><p:c/></p:a>"));
        Token token = new Token();
        tokenizer.readToken(token);
        assertEquals("urn:1", token.uri);
        assertEquals(2, tokenizer.next());
        tokenizer.readToken(token);
        assertEquals("urn:2", token.uri);
        // At b's end tag the token still reports b with urn:2; the rebinding is dropped only when
        // the tokenizer moves on.
        assertEquals(3, tokenizer.next());
        tokenizer.readToken(token);
        assertEquals("b", token.localName);
        assertEquals("urn:2", token.uri);
        assertEquals(2, tokenizer.next());
        tokenizer.readToken(token);
        assertEquals("c", token.localName);
        // On c the prefix resolves to urn:1 again, the binding restored from a.
        assertEquals("urn:1", token.uri);
        assertEquals(3, tokenizer.next());
        assertEquals(3, tokenizer.next());
        assertEquals("a", tokenizer.getLocalName());
        // After the root's end tag, next returns 1 once, and a further call throws.
        assertEquals(1, tokenizer.next());
        try {
            tokenizer.next();
            fail("read past the end of document");
        } catch (TokenizerException expected) {
        }
    }

    @Test
    public void defaultNamespaceAndDeclarationsOfEachStartTag() throws Exception {
        DOMTokenizer tokenizer = new DOMTokenizer(parse("<a xmlns='urn:d' xmlns:q='urn:q'>text<b/></a>"));
        Token token = new Token();
        tokenizer.readToken(token);
        // A default-namespace element has a null prefix but still gets the default URI.
        assertNull(token.prefix);
        assertEquals("urn:d", token.uri);
        DeclaredPrefixesStack prefixes = new DeclaredPrefixesStack();
        // Both the default declaration and q count, so the method returns 2 and raises used from 0
        // to 2.
        assertEquals(2, tokenizer.pushNewlyDeclaredPrefixes(prefixes));
        assertEquals(2, prefixes.used);
        assertEquals("urn:q", tokenizer.getNamespaceForPrefix("q"));
        assertEquals(4, tokenizer.next());
        assertEquals("text", tokenizer.readContent());
        assertEquals(2, tokenizer.next());
        tokenizer.readToken(token);
        assertEquals("urn:d", token.uri);
        // used is reset so the next count covers only b's own declarations, of which there are
        // none.
        prefixes.used = 0;
        assertEquals(0, tokenizer.pushNewlyDeclaredPrefixes(prefixes));
    }

    @Test
    public void attributesAfterNamespaceDeclarationsAreRead() throws Exception {
        DOMTokenizer tokenizer = new DOMTokenizer(parse("<a xmlns:p='urn:p' p:x='1' zz='2'/>"));
        Token token = new Token();
        tokenizer.readToken(token);
        // attEnd counts p:x and zz but not the xmlns:p declaration, so declarations stay out of
        // the attribute array.
        assertEquals(2, token.attEnd);
        assertEquals("1", token.getAttributeValue("urn:p", "x"));
        assertEquals("2", token.getAttributeValue(null, "zz"));
    }

    @Test
    public void unprefixedAttributeIsInNoNamespace() throws Exception {
        DOMTokenizer tokenizer = new DOMTokenizer(parse("<p:a xmlns:p='urn:p' p:x='1'><b xmlns='urn:d' y='2'/></p:a>"));
        Token token = new Token();
        tokenizer.readToken(token);
        assertEquals(2, tokenizer.next());
        tokenizer.readToken(token);
        assertEquals("urn:d", token.uri);
        // Even inside default namespace urn:d, the unprefixed y is found with a null namespace and
        // has a null prefix.
        assertEquals("2", token.getAttributeValue(null, "y"));
        assertNull(token.attArr[0].prefix);
    }
}
