/*
 * Checked exception for agent failures, offering the three standard constructors that take a
 * message, a cause, or both.
 */
package com.networkbench.agent.impl;

public class AgentException extends Exception {
  private static final long serialVersionUID = 2725421917845262499L;

  public AgentException(String message) {
    super(message);
  }

  public AgentException(Throwable throwable) {
    super(throwable);
  }

  public AgentException(String message, Throwable cause) {
    super(message, cause);
  }
}
