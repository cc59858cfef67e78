/*
 * Checks SAMLRequest validity and its XML form. A request fails without an ID, with a major
 * version of 0, or without an authentication query whose subject is valid. toXML escapes the ID
 * and the RespondWith values. Its two-argument form with true also declares the saml and samlp
 * namespaces on the root, and the one-argument form leaves them out.
 */
package org.ixretia.card.saml.structure.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.ixretia.card.saml.structure.NameIdentifier;
import org.ixretia.card.saml.structure.Subject;
import org.ixretia.card.saml.structure.SubjectConfirmation;
import org.junit.Test;

public class SAMLRequestTest {

    /**
     * Builds a query whose subject has a name identifier without a security domain and one
     * confirmation method, which is enough for validity.
     */
    static AuthenticationQuery query() {
        SubjectConfirmation confirmation = new SubjectConfirmation();
        confirmation.setConfirmationMethods(new String[] {"m"});
        AuthenticationQuery query = new AuthenticationQuery();
        query.setSubject(new Subject(new NameIdentifier("n", null), confirmation));
        return query;
    }

    @Test
    public void requestNeedsIdMajorVersionAndValidQuery() {
        SAMLRequest request = new SAMLRequest();
        assertFalse(request.isValid());
        AuthenticationQuery query = new AuthenticationQuery();
        request.setAuthenticationQuery(query);
        // A query without a subject keeps the request invalid.
        assertFalse(request.isValid());
        request.setAuthenticationQuery(query());
        assertTrue(request.isValid());
        String id = request.getRequestID();
        // regenerate yields a request whose ID differs from the one read before.
        assertNotEquals(id, request.regenerate().getRequestID());

        SAMLRequest read = new SAMLRequest(null, 1, 0);
        read.setAuthenticationQuery(query());
        assertFalse(read.isValid());
        read = new SAMLRequest("r", 0, 0);
        read.setAuthenticationQuery(query());
        assertFalse(read.isValid());
    }

    @Test
    public void requestToXMLEscapesIdAndRespondWith() throws Exception {
        // The ID holds all five characters that XML escapes, and each is replaced by its entity in
        // the output.
        SAMLRequest request = new SAMLRequest("a<\"b'&>", 1, 0);
        // The null entry is dropped without an index comment, unlike null entries in the structure
        // arrays.
        request.setRespondWiths(new String[] {null, "x&y"});
        StringWriter out = new StringWriter();
        request.toXML(out, true);
        assertEquals("<samlp:Request RequestID=\"a&lt;&quot;b&apos;&amp;&gt;\" MajorVersion=\"1\" MinorVersion=\"0\""
            + " xmlns:saml=\"http://www.oasis-open.org/committees/security/docs/draft-sstc-schema-assertion-25.xsd\""
            + " xmlns:samlp=\"http://www.oasis-open.org/committees/security/docs/draft-sstc-schema-protocol-25.xsd\">"
            + "<samlp:RespondWith>x&amp;y</samlp:RespondWith></samlp:Request>", out.toString());

        request.setRespondWiths(null);
        // A query with no subject still writes an empty AuthenticationQuery element.
        request.setAuthenticationQuery(new AuthenticationQuery());
        out = new StringWriter();
        request.toXML(out);
        assertEquals("<samlp:Request RequestID=\"a&lt;&quot;b&apos;&amp;&gt;\" MajorVersion=\"1\" MinorVersion=\"0\">"
            + "<samlp:AuthenticationQuery></samlp:AuthenticationQuery></samlp:Request>", out.toString());
    }
}
