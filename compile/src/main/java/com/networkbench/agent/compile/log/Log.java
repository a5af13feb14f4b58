package com.networkbench.agent.compile.log;

/**
 * The rewriter's log: the underscore forms are the ones kept quiet unless debug logging is on.
 */
public interface Log {
    void info(String msg);

    void _info(String msg);

    void debug(String msg);

    void _debug(String msg);

    void warning(String msg);

    void warning(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);
}
