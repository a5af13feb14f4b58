/*
 * A checked exception carrying only a message, thrown by the reflection helpers.
 */
package com.networkbench.agent.impl.socket.reflect;

public class ReflectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReflectionException(String message) {
        super(message);
    }
}
