/*
 * Builds a SAML response with a status code and sub-code, two status messages, a status detail and
 * two assertion slots. It writes the response with SAMLSerializer into a string and reads that
 * string back with SAMLDeserializer. The XML check shows the DOM detail element copied verbatim
 * inside samlp:StatusDetail. The read-back checks show what survives the trip: both IDs, the
 * status code, the non-null message, and the single non-null assertion with its issue instant.
 */
package org.ixretia.card.saml.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.idoox.wasp.serialization.xsdbuiltin.DateTime;
import org.idoox.xml.TokenWriter;
import org.ixretia.card.saml.SAMLConstants;
import org.ixretia.card.saml.dsig.DOMTokenizerTest;
import org.ixretia.card.saml.structure.Assertion;
import org.ixretia.card.saml.structure.rpc.DOMStatusDetailElement;
import org.ixretia.card.saml.structure.rpc.SAMLResponse;
import org.ixretia.card.saml.structure.rpc.Status;
import org.ixretia.card.saml.structure.rpc.StatusCode;
import org.ixretia.card.saml.structure.rpc.StatusDetail;
import org.ixretia.card.saml.structure.rpc.StatusDetailElement;
import org.junit.Test;

public class SAMLSerializerTest {

    @Test
    public void responseWithStatusDetailReadsBack() throws Exception {
        // The constructor argument comes back as InResponseTo, while the ResponseID is generated
        // and only compared with the written one.
        SAMLResponse response = new SAMLResponse("r1");
        Status status = new Status();
        // The constant is written and read back as samlp:Receiver, with the second argument as the
        // sub-code.
        status.setStatusCode(new StatusCode(SAMLConstants.STATUS_CODE_Reciever, "TooManyResponses"));
        // The less-than sign has to be escaped on the way out and restored on the way in; the null
        // entry is absent after reading.
        status.setStatusMessages(new String[] {"a < b", null});
        DOMStatusDetailElement detail = new DOMStatusDetailElement();
        detail.setElement(DOMTokenizerTest.parse("<d:Info xmlns:d='urn:detail' d:code='7'>text<d:More/></d:Info>"));
        StatusDetail details = new StatusDetail();
        // The second, empty detail element writes nothing, since the StatusDetail holds only the
        // Info element.
        details.setStatusDetailElements(new StatusDetailElement[] {detail, new DOMStatusDetailElement()});
        status.setStatusDetail(details);
        response.setStatus(status);
        Assertion assertion = new Assertion("CARD");
        assertion.setIssueInstant(new DateTime("2026-01-01T00:00:00Z"));
        // Only the first assertion is read back; the null slot disappears.
        response.setAssertions(new Assertion[] {assertion, null});

        StringWriter xml = new StringWriter();
        SAMLSerializer.serializeResponse(response, new TokenWriter(xml), null);
        assertTrue(xml.toString(), xml.toString().contains(
            "<samlp:StatusDetail><d:Info xmlns:d=\"urn:detail\" d:code=\"7\">text<d:More/></d:Info></samlp:StatusDetail>"));

        SAMLResponse read = SAMLDeserializer.deserializeResponse(SAMLDeserializerTest.tokenize(xml.toString()));
        assertEquals(response.getResponseID(), read.getResponseID());
        assertEquals("r1", read.getInResponseTo());
        assertEquals("samlp:Receiver", read.getStatus().getStatusCode().getValue());
        assertEquals("TooManyResponses", read.getStatus().getStatusCode().getSubStatusCode());
        assertArrayEquals(new String[] {"a < b"}, read.getStatus().getStatusMessages());
        assertEquals(1, read.getAssertions().length);
        assertEquals(assertion.getAssertionID(), read.getAssertions()[0].getAssertionID());
        assertEquals("2026-01-01T00:00:00Z", read.getAssertions()[0].getIssueInstant().toString());
    }
}
