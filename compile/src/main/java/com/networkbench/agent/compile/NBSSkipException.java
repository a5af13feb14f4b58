package com.networkbench.agent.compile;

/**
 * Thrown to leave one class out of the rewrite; visitClassBytes then returns null for it.
 */
public class NBSSkipException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NBSSkipException(String message) {
        super(message);
    }
}
