/*
 * Eight logging calls at five levels; the params overloads take a format string, and one error
 * overload carries a throwable.
 */
package com.networkbench.agent.impl.logging;

/**
 * The agent's one logger type.
 */
public interface Logger {
    void debug(String message);

    void debug(String message, Object... params);

    void info(String message);

    void info(String message, Object... params);

    void verbose(String message);

    void warning(String message);

    void error(String message);

    void error(String message, Throwable throwable);
}
