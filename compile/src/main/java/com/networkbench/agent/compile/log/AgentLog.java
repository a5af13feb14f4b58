/*
 * Logging contract with debug, info, verbose and warning levels, plus error with an optional
 * Throwable.
 */
package com.networkbench.agent.compile.log;

public interface AgentLog {
    public void debug(String msg);

    public void info(String msg);

    public void verbose(String msg);

    public void error(String msg);

    public void error(String string, Throwable e);

    public void warning(String msg);
}
