package com.ixretia.demos.simple;

import com.ixretia.demos.DemoProperties;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.wsdl.QName;

import org.idoox.security.AuthResult;
import org.idoox.security.Credentials;
import org.idoox.security.client.Current;
import org.idoox.wasp.Context;
import org.idoox.webservice.CallContext;
import org.idoox.webservice.client.WebServiceLookup;
import org.idoox.xmlrpc.Constants;
import org.idoox.xmlrpc.Message;
import org.idoox.xmlrpc.MessagePart;
import org.idoox.xmlrpc.header.HeaderProcessingException;
import org.idoox.xmlrpc.header.HeaderProcessor;
import org.ixretia.card.AuthenticationIface;

/**
 * Authentication header processor
 */
public class ServerAuthenticator implements HeaderProcessor {
  //cache for authentication: the time each token was verified at, shared by the server's threads
  private static Map validTokens = Collections.synchronizedMap(new HashMap());
  //a cached token is verified again after this many milliseconds
  private static long CACHE_TIMEOUT = 60000;

  //keys
  public static String AUTHENTICATION = "AUTH";
  public static String AUTHENTICATION_OK = "OK";
  public static String AUTHENTICATION_FAIL = "FAIL";
  public static String USERNAME = "USERNAME";

  /**
   *
   * Authenticates using the SSO header
   * and stores information into the call context
   * for later evaluation.
   *
   * @param inMessage incoming message
   */
  public void processInput(Message inMessage) throws HeaderProcessingException {

    MessagePart authHeader = null;
    int max = inMessage.getHeaderCount();
    
    //find header by namespace and element name
    for (int i = 0; i < max; i++) {
      MessagePart header = inMessage.getHeaderAsPart(i);
      String namespace = (String) header.getPartProperty(Constants.NAMESPACE_PROPERTY);
      String elementName = (String) header.getPartProperty(Constants.NAME_PROPERTY);
      if (namespace.equals("urn:WaspCard.AuthToken") && elementName.equals("AuthenticationInfo")) {
        authHeader = header;
        break;
      }
    }

    //authenticate if present
    if (authHeader != null) {
      HashMap context = CallContext.getInstance();

      String tokenAndName = (String) authHeader.getPartProperty(
        new QName("urn:WaspCard.AuthToken", "AuthToken"));

      String name = null;
      int separator = tokenAndName.indexOf(':');
      if (separator >= 0) {
        name = tokenAndName.substring(0, separator);
        tokenAndName = tokenAndName.substring(separator+1);
      }
      
      if (name != null)
       context.put(USERNAME, name);

     // Verify token, unless it is cached and not timed out
     long now = System.currentTimeMillis();
     Long verified = (Long) validTokens.get(tokenAndName);
     if (verified == null || now - verified.longValue() > CACHE_TIMEOUT) {
       synchronized (validTokens) {
         for (Iterator i = validTokens.values().iterator(); i.hasNext();) {
           if (now - ((Long) i.next()).longValue() > CACHE_TIMEOUT) {
             i.remove();
           }
         }
       }
       try {
         verify(tokenAndName.getBytes());
         validTokens.put(tokenAndName, Long.valueOf(now));
         context.put(AUTHENTICATION, AUTHENTICATION_OK);
       } catch (AuthException e) {
         e.printStackTrace();
         context.put(AUTHENTICATION, AUTHENTICATION_FAIL);
       }
     } else {
       System.err.println("Cached token found.");
       context.put(AUTHENTICATION, AUTHENTICATION_OK);
     }
    }
  }

  /**
   * Verifies auth token by calling server.
   * @param authToken auth token.
   * @throws AuthException authentication failed
   */
  public void verify(byte[] authToken) throws AuthException {
    try {
      System.out.print("Validating auth token ");
      for (int i = 0; i < Math.min(authToken.length, 10); i++) {
        System.out.print(authToken[i]);
      }
      System.out.print("...\n\n");

      // Set the client configuration.
      // Really would have to do by -Dwasp.config.include on command line
      System.setProperty("wasp.config.include",
         DemoProperties.getProperty("demo.home") + "/config/client.xml");

      // create lookup
      WebServiceLookup lookup =
        (WebServiceLookup) Context.getInstance(
           "org.idoox.webservice.client.WebServiceLookup");

      // Get the current security context
      Current current = Current.getInstance();

      AuthResult result = current.getAuthenticator().
        authenticate("WASP", "changeit".getBytes());

      if(result.resultCode != 0) {
        System.err.println("Unable to authenticate");
        throw new AuthException("Unable to authenticate");
      }

      // Store the credentials in the current thread
      current.setCredentials(new Credentials[] { result.creds });

      // Get the server authentication Iface
      AuthenticationIface auth = (AuthenticationIface)
          lookup.lookup(DemoProperties.getProperty("wasp.server.url") +
                        "/waspcard/authentication/", AuthenticationIface.class);

      //authenticate
      if (auth.verifyAuthenticationToken(authToken) == AuthenticationIface.VER_FAILURE) {
        throw new AuthException("Authentication failed.");
      }

    } catch (AuthException e) {
      e.printStackTrace();
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
      throw new AuthException("Auth subsystem error: " + e);
    }
  }

  /**
   * Unsupported
   */
  public void processOutput(Message message) throws HeaderProcessingException {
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
