package com.ixretia.demos.simple;

import java.util.HashMap;

import org.idoox.security.AuthResult;
import org.idoox.security.Credentials;
import org.idoox.security.client.Current;
import org.idoox.wasp.Context;
import org.idoox.webservice.client.WebServiceHelper;
import org.idoox.webservice.client.WebServiceLookup;

/**
 * Simple client that gets stock quote from a webservice.
 */
public final class StockClient {

  public static void main(String[] args) throws Exception {
    String name = "test";
    String password = "password";
    
    // Look for the arguments
    if (args.length > 0 && args[0] != null) name = args[0];
    if (args.length > 1 && args[1] != null) password = args[1];
    
    // Create a lookup
    WebServiceLookup lookup =
        (WebServiceLookup) Context.getInstance(
            "org.idoox.webservice.client.WebServiceLookup");

    // Get the current security context
    Current current = Current.getInstance();

    // Authenticate
    AuthResult result = current.getAuthenticator().authenticate(name, password.getBytes());
    if(result.resultCode != 0) {
      System.err.println("Unable to authenticate");
      return;
    }

    // Store the credentials in the current thread
    current.setCredentials(new Credentials[] { result.creds });

    // Lookup the WebService
    String serviceURL = "http://localhost:6060/SimpleSSO/";
    StockProxy proxy = (StockProxy) lookup.lookup(serviceURL, StockProxy.class);
    
    //set authentication info
    HashMap callContext = WebServiceHelper.getCallContext(proxy);
    
    callContext.put(ClientAuthenticator.USERNAME, name);
    callContext.put(ClientAuthenticator.PASSWORD, password);
    
    //Invoke the WebService
    System.out.println("Getting SUNW quote");
    System.out.println("------------------\n\n");
    System.out.println("SUNW " + proxy.getQuote("SUNW"));
    System.out.println("BEAS " + proxy.getQuote("BEAS"));
    System.out.println("");
   
  }
 
}
