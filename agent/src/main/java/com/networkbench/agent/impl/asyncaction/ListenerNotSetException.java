package com.networkbench.agent.impl.asyncaction;

/**
 * The calling thread has no metric listener.
 */
public class ListenerNotSetException extends Exception {
    private static final long serialVersionUID = 1L;

    public ListenerNotSetException(String message) {
        super(message);
    }
}
