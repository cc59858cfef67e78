package com.ixretia.demos.simple;

import java.util.HashMap;
import java.util.LinkedList;

import org.idoox.webservice.CallContext;

/**
 * Sample Stock service
 */
public class StockService {
  /**
   *
   * Returns quote for stock.
   * @param symbol stock symbol
   * @return stock quote
   * @throws AuthException authentication failed
   */
  public double getQuote(String symbol) throws AuthException {
    //Get context and look for saved authentication information.
    HashMap context = CallContext.getInstance();
    String username = (String)  context.get(ServerAuthenticator.USERNAME);
    String authentication = (String)  context.get(ServerAuthenticator.AUTHENTICATION);
    
    //check for authenticity and return stock.
    System.err.println("Calling with username " + username + ".");
    if (!ServerAuthenticator.AUTHENTICATION_OK.equals(authentication) ||
      username == null || !username.equals("test")) {
      throw new AuthException("Authentication failed.");
    }

    if (symbol != null && symbol.equalsIgnoreCase("SUNW")) {
      return 10;
    } else if (symbol != null && symbol.equalsIgnoreCase("MSFT")) {
          return 50;
    } else if (symbol != null && symbol.equalsIgnoreCase("BEAS")) {
          return 11;
    }
    return 0;
  }

  /**
   *
   * Returns the symbols of the stocks that getQuote knows.
   * @return stock symbols
   */
  public LinkedList getAvailableStocks() {
    LinkedList stocks = new LinkedList();
    stocks.add("SUNW");
    stocks.add("MSFT");
    stocks.add("BEAS");
    return stocks;
  }

}
