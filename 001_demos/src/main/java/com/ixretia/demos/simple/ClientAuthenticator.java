/*
 * Adds a sign-in token header to each outgoing call on the client side. processOutput reads the
 * name, the password and any cached token from the call context map. When no token is there yet,
 * it signs in through CardHelper, takes the token from the response and stores it under TOKEN, so
 * later calls through the same context skip the sign-in. It then sends "name:token" in a DOM
 * header element wrapped in a DOMTokenizer. Callers must put the name and password into the
 * context before the first call; the three other directions always throw.
 */
package com.ixretia.demos.simple;

import com.ixretia.demos.DemoProperties;

import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.idoox.webservice.CallContext;
import org.idoox.xmlrpc.Message;
import org.idoox.xmlrpc.header.HeaderProcessingException;
import org.idoox.xmlrpc.header.HeaderProcessor;
import org.ixretia.card.CardHelper;
import org.ixretia.card.saml.dsig.DOMTokenizer;
import org.ixretia.card.saml.structure.rpc.SAMLResponse;
import org.w3c.dom.Element;

/**
 * Client authentication header processor
 */
public class ClientAuthenticator implements HeaderProcessor {

  //keys
  public static String USERNAME = "USERNAME";
  public static String PASSWORD = "PASSWORD";
  /**
   * Only processOutput writes this key; a value already present under it is sent without any
   * sign-in.
   */
  public static String TOKEN = "TOKEN";

  /**
   *
   * Signs in at the CARD with the name and password of the call context
   * (once, the token is kept in the context for the next calls)
   * and puts the authentication token into the SSO header.
   *
   * @param outMessage outgoing message
   */
  public void processOutput(Message outMessage) throws HeaderProcessingException {
    HashMap context = CallContext.getInstance();
    String name = (String) context.get(USERNAME);
    String token = (String) context.get(TOKEN);

    try {
      // Only the first call with a given context signs in; later calls send the stored token
      // unchanged, with no check of its age here.
      if (token == null) {
        SAMLResponse response = CardHelper.authenticate(
          DemoProperties.getProperty("wasp.server.url") + "/waspcard/samlrpc/",
          name, (String) context.get(PASSWORD));
        // A refused sign-in stores no token, so the next call tries again; StockClientTest sees
        // this message reach the client inside a SoapFaultException.
        if (!CardHelper.isSuccessful(response)) {
          throw new HeaderProcessingException("Authentication failed.");
        }
        // The token is the confirmation data of the first subject of the first authentication
        // statement of the first assertion; if any of these is absent, the general handler below
        // turns the failure into "Auth subsystem error".
        token = response.getAssertions()[0].getAuthenticationStatements()[0].getSubject()
          .getSubjectContents()[0].getSubjectConfirmation().getSubjectConfirmationData();
        context.put(TOKEN, token);
      }

      Element header = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        .createElement("a:AuthenticationInfo");
      header.setAttribute("xmlns:a", "urn:WaspCard.AuthToken");
      // Name and token are joined by a colon: name "test" with token "T1" gives "test:T1".
      header.setAttribute("a:AuthToken", name + ":" + token);
      outMessage.addHeader(new DOMTokenizer(header));
    } catch (HeaderProcessingException e) {
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
      throw new HeaderProcessingException("Auth subsystem error: " + e);
    }
  }

  /**
   * Unsupported
   */
  public void processInput(Message message) throws HeaderProcessingException {
    throw new HeaderProcessingException("Unsupported direction");
  }

  /**
   * Unsupported
   */
  public void processInputFault(Message message) throws HeaderProcessingException {
    throw new HeaderProcessingException("Unsupported direction");
  }

  /**
   * Unsupported
   */
  public void processOutputFault(Message message) throws HeaderProcessingException {
    throw new HeaderProcessingException("Unsupported direction");
  }
}
