/*
 * Checked exception that wraps a token operation's failure as its cause.
 */
package com.allevia.Pkcs11Caller.exception;

public class Pkcs11Exception extends Exception {
  public Pkcs11Exception(Throwable cause) {
    super(cause);
  }
}
