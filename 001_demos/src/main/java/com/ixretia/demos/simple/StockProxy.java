/*
 * Client-side interface mirroring the stock service's methods, used as the remote proxy type for
 * lookup.
 */
package com.ixretia.demos.simple;

import java.util.LinkedList;

public interface StockProxy {
  public LinkedList getAvailableStocks();
  public double getQuote(String symbol);
}
