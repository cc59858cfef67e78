/*
 * Checks CardHelper's helpers that need no server: SHA-1 digests of a string's UTF-8 bytes, Base64
 * of strings and bytes, the success check on a response, and request serialization with and
 * without namespace declarations.
 */
package org.ixretia.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import org.ixretia.card.saml.structure.rpc.SAMLRequest;
import org.ixretia.card.saml.structure.rpc.SAMLResponse;
import org.ixretia.card.saml.structure.rpc.Status;
import org.ixretia.card.saml.structure.rpc.StatusCode;
import org.junit.Test;

public class CardHelperTest {

    @Test
    public void digestAndBase64() throws Exception {
        // Non-ASCII text pins the UTF-8 encoding: another charset would give other bytes and so
        // another digest.
        assertArrayEquals(MessageDigest.getInstance("SHA1").digest("pässword".getBytes("UTF-8")),
            CardHelper.toSHA1("pässword"));
        // null is hashed as the empty string.
        assertArrayEquals(CardHelper.toSHA1(""), CardHelper.toSHA1(null));
        assertEquals("cMOkc3N3b3Jk", new String(CardHelper.toBase64("pässword")));
        // Three bytes exactly fill one four-character group, so bytes 0, 1, 2 encode to four
        // characters with no padding.
        assertEquals("AAEC", new String(CardHelper.toBase64(new byte[] {0, 1, 2})));
    }

    @Test
    public void successOnlyForSuccessStatus() {
        // Success needs a response, a status and a status code whose value is exactly
        // samlp:Success; each missing link gives false rather than an exception.
        assertFalse(CardHelper.isSuccessful(null));
        SAMLResponse response = new SAMLResponse("r");
        assertFalse(CardHelper.isSuccessful(response));
        Status status = new Status();
        response.setStatus(status);
        assertFalse(CardHelper.isSuccessful(response));
        status.setStatusCode(new StatusCode("samlp:Sender", null));
        assertFalse(CardHelper.isSuccessful(response));
        status.setStatusCode(new StatusCode("samlp:Success", null));
        assertTrue(CardHelper.isSuccessful(response));
    }

    @Test
    public void toXMLWithAndWithoutNamespaces() {
        SAMLRequest request = new SAMLRequest("r", 1, 0);
        // Without namespaces the root is written with its prefix, its three attributes in this
        // order, and an explicit end tag even when empty.
        assertEquals("<samlp:Request RequestID=\"r\" MajorVersion=\"1\" MinorVersion=\"0\"></samlp:Request>",
            CardHelper.toXML(request));
        assertTrue(CardHelper.toXML(request, true).contains(" xmlns:samlp="));
        // A response whose first constructor argument is null serializes to an empty string
        // instead of failing.
        assertEquals("", CardHelper.toXML(new SAMLResponse(null, "s", 1, 0)));
    }
}
