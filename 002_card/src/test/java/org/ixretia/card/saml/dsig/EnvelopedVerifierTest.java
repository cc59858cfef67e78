/*
 * Pins how EnvelopedVerifier finds and checks signatures that are direct children of a DOM
 * element. It uses one document with two direct signatures and one nested deeper. It covers
 * counting, fetching by position, the certificate lookup and the exception for each bad argument.
 * It also checks that a failed verification leaves the signature where it was.
 */
package org.ixretia.card.saml.dsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.w3c.dom.Element;

public class EnvelopedVerifierTest {

    /**
     * No whitespace between tags, so the root's child nodes are exactly b at 0, a signature at 1,
     * c at 2 and the certificate-carrying signature at 3.
     */
    private static final String SIGNED = "<a xmlns:ds='http://www.w3.org/2000/09/xmldsig#'><b/><ds:Signature/>"
        + "<c><ds:Signature/></c><ds:Signature><ds:KeyInfo><ds:X509Data><ds:X509Certificate/></ds:X509Data>"
        + "</ds:KeyInfo></ds:Signature></a>";

    @Test
    public void countsAndFindsDirectChildSignaturesOnly() throws Exception {
        Element element = DOMTokenizerTest.parse(SIGNED);
        // The signature nested inside c is not counted; null counts as zero signatures.
        assertEquals(2, EnvelopedVerifier.getCountOfSignatures(element));
        assertEquals(0, EnvelopedVerifier.getCountOfSignatures(null));
        // Positions are 1-based among direct child signatures, so 1 maps to child 1 and 2 to child
        // 3, while 0 and 3 give null.
        assertSame(element.getChildNodes().item(1), EnvelopedVerifier.getEnvelopedSignature(element, 1));
        assertSame(element.getChildNodes().item(3), EnvelopedVerifier.getEnvelopedSignature(element, 2));
        assertNull(EnvelopedVerifier.getEnvelopedSignature(element, 3));
        assertNull(EnvelopedVerifier.getEnvelopedSignature(element, 0));
    }

    @Test
    public void certificateFoundOnlyInKeyInfoX509Data() throws Exception {
        Element element = DOMTokenizerTest.parse(SIGNED);
        // Only the full KeyInfo, X509Data, X509Certificate path counts; a KeyInfo holding just a
        // KeyName does not.
        assertTrue(EnvelopedVerifier.containsX509Certificate(EnvelopedVerifier.getEnvelopedSignature(element, 2)));
        assertFalse(EnvelopedVerifier.containsX509Certificate(EnvelopedVerifier.getEnvelopedSignature(element, 1)));
        assertFalse(EnvelopedVerifier.containsX509Certificate(DOMTokenizerTest.parse(
            "<ds:Signature xmlns:ds='http://www.w3.org/2000/09/xmldsig#'><ds:KeyInfo><ds:KeyName/></ds:KeyInfo></ds:Signature>")));
    }

    @Test
    public void verifyRefusesWrongArguments() throws Exception {
        Element element = DOMTokenizerTest.parse(SIGNED);
        try {
            EnvelopedVerifier.verifyElement(DOMTokenizerTest.parse("<a><b/></a>"));
            fail("verified an element without signature");
        } catch (NullPointerException expected) {
        }
        // null is refused with IllegalArgumentException.
        try {
            EnvelopedVerifier.verifyElement(null);
            fail("verified null");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Child 2 is c, so its first child is the nested signature, which is refused because
            // it is not a direct child of element.
            EnvelopedVerifier.verifyElement(element, (Element) element.getChildNodes().item(2).getFirstChild());
            fail("verified with a signature that is not a child");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void signatureWithoutValueDoesNotVerifyAndIsPutBack() throws Exception {
        Element element = DOMTokenizerTest.parse(SIGNED);
        Element signature = EnvelopedVerifier.getEnvelopedSignature(element, 1);
        // A signature with no content verifies as false rather than throwing.
        assertFalse(EnvelopedVerifier.verifyElement(element, signature));
        // The same signature node sits at index 1 afterwards, so any change made to the tree while
        // verifying is undone in place.
        assertSame(signature, element.getChildNodes().item(1));
    }
}
