/*
 * Unchecked exception that visitClassBytes prints and rethrows, rather than falling back to the
 * unmodified bytes.
 */
package com.networkbench.agent.compile;

public class HaltBuildException extends RuntimeException {
    private static final long serialVersionUID = 733389939567828767L;

    public HaltBuildException(String message) {
        super(message);
    }
}
