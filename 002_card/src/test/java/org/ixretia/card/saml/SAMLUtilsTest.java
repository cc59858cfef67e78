/*
 * Pins the lookup tables and checks in SAMLUtils and the shape of IDGenerator's ids. It covers
 * dotted IPv4 parsing, processing-message texts by code, and the validity window set by an
 * assertion's conditions. It also covers which status, sub-status and respond-with values are
 * known.
 */
package org.ixretia.card.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.idoox.wasp.serialization.xsdbuiltin.DateTime;
import org.ixretia.card.saml.structure.Assertion;
import org.ixretia.card.saml.structure.Conditions;
import org.junit.Test;

public class SAMLUtilsTest {

    @Test
    public void ipAddresses() {
        // An address needs exactly four dot-separated parts of one to three digits, each at most
        // 255; an empty or non-digit part fails.
        assertTrue(SAMLUtils.isIPAddress("127.0.0.1"));
        assertTrue(SAMLUtils.isIPAddress("255.255.255.255"));
        assertFalse(SAMLUtils.isIPAddress(null));
        assertFalse(SAMLUtils.isIPAddress("256.0.0.1"));
        assertFalse(SAMLUtils.isIPAddress("1.2.3"));
        assertFalse(SAMLUtils.isIPAddress("1.2.3.4.5"));
        assertFalse(SAMLUtils.isIPAddress("1..2.3"));
        assertFalse(SAMLUtils.isIPAddress(".1.2.3"));
        // A four-digit part is refused even though its value is 1, so leading zeros count toward
        // the length limit.
        assertFalse(SAMLUtils.isIPAddress("0001.2.3.4"));
        assertFalse(SAMLUtils.isIPAddress("1.2.3.a"));
        assertFalse(SAMLUtils.isIPAddress("1111.222.333.4444"));
    }

    @Test
    public void processingMessageDescriptions() {
        // Each description ends with a single space; code 1 is the schema check, 2 the missing ID,
        // 100 the major version and 126 the request ID.
        assertEquals("Message is not valid according to its xml schema. ", SAMLUtils.getProcessingMessageDesc(1).toString());
        assertEquals("Required attribute of type saml:IDType is missing or it is empty. ",
            SAMLUtils.getProcessingMessageDesc(2).toString());
        assertEquals("Wrong SAML RPC major version. ", SAMLUtils.getProcessingMessageDesc(100).toString());
        assertEquals("Wrong saml:Request/saml:RequestID. ", SAMLUtils.getProcessingMessageDesc(126).toString());
        // Codes with no entry, such as 127 or 3, fall back to an internal-error text that names
        // the code in parentheses after two spaces.
        assertEquals("Internal error: Unknown type of processing instruction  (127). ",
            SAMLUtils.getProcessingMessageDesc(127).toString());
        assertTrue(SAMLUtils.getProcessingMessageDesc(3).toString().startsWith("Internal error"));
    }

    @Test
    public void validityTime() throws Exception {
        // A null assertion is never in its validity time.
        assertFalse(SAMLUtils.isInValidityTime(null));
        Assertion assertion = new Assertion("issuer");
        // An assertion without conditions has no bounds and counts as valid.
        assertTrue(SAMLUtils.isInValidityTime(assertion));
        Conditions conditions = new Conditions();
        assertion.setConditions(conditions);
        Instant now = Instant.now();
        conditions.setNotBefore(new DateTime(now.minusSeconds(60).toString()));
        conditions.setNotOnOrAfter(new DateTime(now.plusSeconds(60).toString()));
        assertTrue(SAMLUtils.isInValidityTime(assertion));
        // A NotBefore 30 seconds ahead makes it not yet valid, even though NotOnOrAfter is still a
        // minute ahead.
        conditions.setNotBefore(new DateTime(now.plusSeconds(30).toString()));
        assertFalse(SAMLUtils.isInValidityTime(assertion));
        // With NotBefore cleared, only the upper bound applies; a NotOnOrAfter one second in the
        // past makes it expired.
        conditions.setNotBefore(null);
        conditions.setNotOnOrAfter(new DateTime(now.minusSeconds(1).toString()));
        assertFalse(SAMLUtils.isInValidityTime(assertion));
    }

    @Test
    public void statusSubStatusAndRespondWithTables() {
        // Status code values must carry the samlp prefix; the bare name and null are unknown.
        assertTrue(SAMLUtils.isStatusCodeValueSupported("samlp:Sender"));
        assertFalse(SAMLUtils.isStatusCodeValueSupported("Sender"));
        assertFalse(SAMLUtils.isStatusCodeValueSupported(null));
        assertEquals("The request succeeded.", SAMLUtils.getStatusCodeValueDesc("samlp:Success"));
        assertNull(SAMLUtils.getStatusCodeValueDesc("samlp:Other"));

        // Sub-status values go the other way: null counts as supported, and the bare name is known
        // while the prefixed form is not.
        assertTrue(SAMLUtils.isSubStatusCodeValueSupported(null));
        assertTrue(SAMLUtils.isSubStatusCodeValueSupported("TooManyResponses"));
        assertFalse(SAMLUtils.isSubStatusCodeValueSupported("samlp:TooManyResponses"));
        assertNull(SAMLUtils.getSubStatusCodeValueDesc("Other"));

        // Of the respond-with values tried, only AuthenticationStatement is known, and unknown
        // values have no description.
        assertTrue(SAMLUtils.isRespondWithValueSupported("AuthenticationStatement"));
        assertFalse(SAMLUtils.isRespondWithValueSupported("AttributeStatement"));
        assertFalse(SAMLUtils.isRespondWithValueSupported(null));
        assertNull(SAMLUtils.getRespondWithValueDesc("AttributeStatement"));
    }

    @Test
    public void generatedIdsDiffer() {
        String id = IDGenerator.nextId();
        // Ids are 28 characters long, and two consecutive calls give different ids.
        assertEquals(28, id.length());
        assertNotEquals(id, IDGenerator.nextId());
    }
}
