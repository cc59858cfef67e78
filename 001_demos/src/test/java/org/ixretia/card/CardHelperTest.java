/*
 * Calls CardHelper against the running demo server's SAML endpoint and checks both sign-in
 * variants. The plain and the SHA-1 password sign-in each succeed for the test user with the
 * matching authentication method, and each is refused for a wrong password. For the SHA-1 refusal
 * the test also pins the Sender status and the absence of assertions.
 */
package org.ixretia.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixretia.demos.DemoServer;

import org.ixretia.card.saml.SAMLConstants;
import org.ixretia.card.saml.structure.AuthenticationStatement;
import org.ixretia.card.saml.structure.rpc.SAMLResponse;
import org.junit.BeforeClass;
import org.junit.Test;

public class CardHelperTest {

    private static final String CARD = "http://localhost:6060/waspcard/samlrpc/";

    @BeforeClass
    public static void startServer() throws Exception {
        DemoServer.start();
    }

    @Test
    public void authenticateWithPassword() throws Exception {
        SAMLResponse response = CardHelper.authenticate(CARD, "test", "password");
        assertTrue(CardHelper.isSuccessful(response));
        AuthenticationStatement statement = response.getAssertions()[0].getAuthenticationStatements()[0];
        assertEquals(SAMLConstants.CONFIRM_METHOD_PASSWORD, statement.getAuthenticationMethod());
        // The subject's first name identifier carries the name that was sent.
        assertEquals("test", statement.getSubject().getSubjectContents()[0].getNameIdentifier().getName());
        assertFalse(CardHelper.isSuccessful(CardHelper.authenticate(CARD, "test", "wrong")));
    }

    @Test
    public void authenticateWithSHA1Password() throws Exception {
        SAMLResponse response = CardHelper.authenticateSHA1(CARD, "test", "password");
        assertTrue(CardHelper.isSuccessful(response));
        assertEquals(SAMLConstants.CONFIRM_METHOD_PASSWORD_SHA1,
            response.getAssertions()[0].getAuthenticationStatements()[0].getAuthenticationMethod());
        SAMLResponse refused = CardHelper.authenticateSHA1(CARD, "test", "wrong");
        assertFalse(CardHelper.isSuccessful(refused));
        assertEquals(SAMLConstants.STATUS_CODE_Sender, refused.getStatus().getStatusCode().getValue());
        // A refused response holds null, not an empty array, for its assertions.
        assertNull(refused.getAssertions());
    }
}
