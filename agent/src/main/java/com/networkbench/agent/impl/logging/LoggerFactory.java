/*
 * Hands out one fixed logger that forwards each call to the logger last passed to setLogger, and
 * drops the call while none is set. A caller may keep the result of getLogger from any time, since
 * the target is looked up again on every call.
 */
package com.networkbench.agent.impl.logging;

/**
 * getLogger() gives a logger that writes through whatever setLogger last set; until then it
 * writes nothing.
 */
public class LoggerFactory {
    /**
     * Volatile so a logger set on one thread is seen by calls on others; setting null turns output
     * off again.
     */
    private static volatile Logger current;

    private static final Logger DELEGATE = new Logger() {
        @Override
        public void debug(String message) {
            if (current != null) current.debug(message);
        }

        @Override
        public void debug(String message, Object... params) {
            if (current != null) current.debug(message, params);
        }

        @Override
        public void info(String message) {
            if (current != null) current.info(message);
        }

        @Override
        public void info(String message, Object... params) {
            if (current != null) current.info(message, params);
        }

        @Override
        public void verbose(String message) {
            if (current != null) current.verbose(message);
        }

        @Override
        public void warning(String message) {
            if (current != null) current.warning(message);
        }

        @Override
        public void error(String message) {
            if (current != null) current.error(message);
        }

        @Override
        public void error(String message, Throwable throwable) {
            if (current != null) current.error(message, throwable);
        }
    };

    public static Logger getLogger() {
        // Always the same delegate instance, never the current logger itself.
        return DELEGATE;
    }

    public static void setLogger(Logger logger) {
        current = logger;
    }
}
