/*
 * Checks SAMLResponse validity and its XML form. A response fails without its InResponseTo or
 * ResponseID, with a major version of 0, or without a status whose code has a value. Null
 * assertion entries are ignored, but a present assertion must be valid. In the XML, the
 * four-argument constructor's first string becomes InResponseTo and the second becomes ResponseID.
 */
package org.ixretia.card.saml.structure.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.ixretia.card.saml.structure.Assertion;
import org.junit.Test;

public class SAMLResponseTest {

    static Status status(String value) {
        Status status = new Status();
        status.setStatusCode(new StatusCode(value, null));
        return status;
    }

    @Test
    public void responseNeedsIdsMajorVersionValidStatusAndValidAssertions() {
        SAMLResponse response = new SAMLResponse("r");
        assertFalse(response.isValid());
        // A status without a code fails, and so does a code with a null value below.
        response.setStatus(new Status());
        assertFalse(response.isValid());
        response.setStatus(status(null));
        assertFalse(response.isValid());
        response.setStatus(status("samlp:Success"));
        assertTrue(response.isValid());
        response.setAssertions(new Assertion[] {null});
        assertTrue(response.isValid());
        // An assertion built without an issue instant is invalid, so the response is too.
        response.setAssertions(new Assertion[] {new Assertion("CARD")});
        assertFalse(response.isValid());

        SAMLResponse read = new SAMLResponse(null, "s", 1, 0);
        read.setStatus(status("samlp:Success"));
        assertFalse(read.isValid());
        read = new SAMLResponse("r", "s", 0, 0);
        read.setStatus(status("samlp:Success"));
        assertFalse(read.isValid());
    }

    @Test
    public void responseToXMLEscapesIdsAndStatus() throws Exception {
        SAMLResponse response = new SAMLResponse("r&", "s<", 1, 0);
        Status status = new Status();
        status.setStatusCode(new StatusCode("a\"b", "c'd"));
        status.setStatusMessages(new String[] {null, "x>y"});
        response.setStatus(status);
        response.setAssertions(new Assertion[] {null});
        StringWriter out = new StringWriter();
        response.toXML(out);
        // Attribute and message values are escaped, and SubStatusCode is written as an attribute
        // of StatusCode. Null message and assertion entries leave only their index comments.
        assertEquals("<samlp:Response ResponseID=\"s&lt;\" InResponseTo=\"r&amp;\" MajorVersion=\"1\" MinorVersion=\"0\">"
            + "<samlp:Status><samlp:StatusCode Value=\"a&quot;b\" SubStatusCode=\"c&apos;d\"/><!-- 0 --><!-- 1 -->"
            + "<samlp:StatusMessage>x&gt;y</samlp:StatusMessage></samlp:Status><!-- 0 --></samlp:Response>",
            out.toString());
    }
}
