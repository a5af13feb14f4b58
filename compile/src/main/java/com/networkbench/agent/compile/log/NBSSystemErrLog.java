/*
 * Prints tagged log lines to the console: info and the debug family go to standard out, while
 * warnings and errors go to standard error. The debug, _debug and _info methods print only when
 * the options map holds "debug" set to "1", but info always prints.
 */
package com.networkbench.agent.compile.log;

import java.util.Map;

public class NBSSystemErrLog implements Log {

    private final Map<String, String> agentOptions;

    /**
     * The map must be non-null before debug, _debug or _info is called, because each of them reads
     * it on every call.
     */
    public NBSSystemErrLog(Map<String, String> agentOptions) {
        this.agentOptions = agentOptions;
    }

    public void info(String msg) {
        System.out.println("[NBSAgent.info] " + msg);
    }

    public void _info(String msg) {
        String debugOption = agentOptions.get("debug");
        if (debugOption != null) {
            if (debugOption.equals("1")) {
                System.out.println("[NBSAgent.info] " + msg);
            }
            return;
        }
    }

    public void debug(String msg) {
        String debugOption = agentOptions.get("debug");
        if (debugOption != null) {
            if (debugOption.equals("1")) {
                System.out.println("[NBSAgent.debug] " + msg);
            }
            return;

        }
    }

    public void _debug(String msg) {
        String debugOption = agentOptions.get("debug");
        if (debugOption != null) {
            if (debugOption.equals("1")) {
                System.out.println("[NBSAgent.debug] " + msg);
            }
            return;
        }
    }

    public void warning(String msg) {
        System.err.println("[NBSAgent.warn] " + msg);
    }

    /**
     * Prints the message only; unlike error(msg, t), no stack trace is written.
     */
    public void warning(String msg, Throwable t) {
        System.err.println("[NBSAgent.warn] " + msg);

    }

    public void error(String msg) {
        System.err.println("[NBSAgent.error] " + msg);
    }

    /**
     * The Throwable must be non-null, since its stack trace is printed right after the message.
     */
    public void error(String msg, Throwable t) {
        System.err.println("[NBSAgent.error] " + msg);
        t.printStackTrace(System.err);
    }
}
