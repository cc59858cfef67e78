/*
 * Checks the header path for SAML assertions. DOM assertions placed in an OutputSAMLProfile are
 * stored for the call context through CurrentProfile, and processOutput writes them as message
 * headers. processInput then reads those headers back into the context's InputSAMLProfile. The
 * steps must run in this order, because each one works from what the previous step left in the
 * context or the message.
 */
package org.ixretia.card.saml.encoding.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.idoox.webservice.CallContext;
import org.idoox.xmlrpc.Message;
import org.ixretia.card.saml.dsig.DOMTokenizerTest;
import org.junit.Test;
import org.w3c.dom.Element;

public class SAMLProfileProcessorTest {

    @Test
    public void assertionsGoOutAsHeadersAndComeInAsProfile() throws Exception {
        CallContext context = CallContext.getInstance();
        assertEquals(0, CurrentProfile.getIn(context).getAssertionCount());

        OutputSAMLProfile out = new OutputSAMLProfile();
        out.addDOMAssertion(DOMTokenizerTest.parse("<saml:Assertion xmlns:saml='urn:s' Issuer='i'><saml:x/></saml:Assertion>"));
        // The null is ignored while the Other element is counted, so three of the four calls
        // count. Yet only the two Assertion elements, with or without a namespace, become headers.
        out.addDOMAssertion(null);
        out.addDOMAssertion(DOMTokenizerTest.parse("<Other/>"));
        out.addDOMAssertion(DOMTokenizerTest.parse("<Assertion Issuer='j'/>"));
        assertEquals(3, out.getAssertionCount());
        CurrentProfile.setOut(out, context);
        assertSame(out, CurrentProfile.getOut());

        Message message = new Message(null);
        new SAMLProfileProcessor().processOutput(message);
        assertEquals(2, message.getHeaderCount());
        new SAMLProfileProcessor().processInput(message);

        InputSAMLProfile in = CurrentProfile.getIn(context);
        assertEquals(2, in.getAssertionCount());
        // The read-back element keeps its prefix, its namespace declaration as an attribute, its
        // other attributes and its child.
        Element first = in.getDOMAssertion(0);
        assertEquals("saml:Assertion", first.getNodeName());
        assertEquals("urn:s", first.getAttribute("xmlns:saml"));
        assertEquals("i", first.getAttribute("Issuer"));
        assertEquals("saml:x", first.getFirstChild().getNodeName());
        assertEquals("j", in.getDOMAssertion(1).getAttribute("Issuer"));
        // Indexes past the end or below zero give null rather than an exception.
        assertNull(in.getDOMAssertion(2));
        assertNull(in.getDOMAssertion(-1));

        // Passing null resets to an empty profile instead of leaving null behind, for both the
        // output and the input side.
        CurrentProfile.setOut(null, context);
        assertEquals(0, CurrentProfile.getOut().getAssertionCount());
        CurrentProfile.setIn(null);
        assertEquals(0, CurrentProfile.getIn(context).getAssertionCount());
    }
}
