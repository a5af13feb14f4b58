/*
 * Checked exception that wraps a message and/or cause, thrown by the reflection helpers.
 */
package com.networkbench.agent.impl.util;

public class CustomException
        extends Exception {

  private static final long serialVersionUID = 4511293437269420307L;
  
  public CustomException(String msg, Throwable t) {
    super(msg, t);
  }

  public CustomException(String msg) {
    // Delegates with a null cause.
    this(msg, null);
  }

  public CustomException(Throwable t) {
    super(t);
  }
}
