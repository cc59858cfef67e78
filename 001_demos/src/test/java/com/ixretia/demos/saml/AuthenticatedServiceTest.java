/*
 * Shows that a signed assertion stops counting once altered. An assertion fetched from the demo
 * server's SAML endpoint verifies, and changing its first NameIdentifier's Name attribute makes
 * EnvelopedVerifier reject it. The SAML-protected service, sent that altered assertion as the
 * outgoing profile of a proxy call, answers false.
 */
package com.ixretia.demos.saml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixretia.demos.DemoServer;

import org.idoox.webservice.client.WebServiceHelper;
import org.idoox.webservice.client.WebServiceLookup;
import org.ixretia.card.CardHelper;
import org.ixretia.card.saml.dsig.EnvelopedVerifier;
import org.ixretia.card.saml.encoding.header.CurrentProfile;
import org.ixretia.card.saml.encoding.header.OutputSAMLProfile;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

public class AuthenticatedServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DemoServer.start();
    }

    @Test
    public void assertionChangedAfterSigningIsRefused() throws Exception {
        Element assertion = CardHelper.authenticate("http://localhost:6060/waspcard/samlrpc/", "test", "password")
            .getDomAssertions()[0];
        assertTrue(EnvelopedVerifier.verifyElement(assertion));

        ((Element) assertion.getElementsByTagName("saml:NameIdentifier").item(0)).setAttribute("Name", "admin");
        assertFalse(EnvelopedVerifier.verifyElement(assertion));

        OutputSAMLProfile profile = new OutputSAMLProfile();
        profile.addDOMAssertion(assertion);
        AuthenticatedServiceProxy service = (AuthenticatedServiceProxy) new WebServiceLookup()
            .lookup("http://localhost:6060/SAMLSSO/", AuthenticatedServiceProxy.class);
        // CurrentProfile.setOut attaches the profile to this proxy's call context, so it goes out
        // with the next call made through the proxy.
        CurrentProfile.setOut(profile, WebServiceHelper.getCallContext(service));
        assertFalse(service.verifySAMLProfile());
    }
}
