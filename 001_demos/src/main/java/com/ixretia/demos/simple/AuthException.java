/*
 * Checked exception signalling failed authentication, thrown by token verification and by the
 * quote service.
 */
package com.ixretia.demos.simple;

/**
 * Authentication exception
 */
public class AuthException extends Exception {
  public AuthException() {
    super();
  }

  public AuthException(String message) {
    super(message);
  }
}
