/*
 * Routes static log calls to one shared LogPrinter: each method sets the printer's tag, then
 * forwards the message at its level, so the tag in effect is whichever the latest call set.
 */
package com.networkbench.agent.impl.util;

import androidx.annotation.VisibleForTesting;
import com.networkbench.agent.impl.logging.LogPrinter;

public class Logger {

    /**
     * Public and reassignable so tests can swap in another printer; every method reads this field
     * at call time.
     */
    @VisibleForTesting
    public static LogPrinter log = new LogPrinter();

    public static void debug(String tag, String message) {
        log.setTag(tag);
        log.debug(message);
    }


    /**
     * Params go to the printer unchanged alongside the message.
     */
    public static void debug(String tag, String message, Object... params) {
        log.setTag(tag);
        log.debug(message, params);

    }

    public static void info(String tag, String message) {
        log.setTag(tag);
        log.info(message);
    }

    public static void info(String tag, String message, Object... params) {
        log.setTag(tag);
        log.info(message, params);

    }

    public static void verbose(String tag, String message) {
        log.setTag(tag);
        log.verbose(message);
    }


    public static void error(String tag, String message) {
        log.setTag(tag);
        log.error(message);
    }

    /**
     * The throwable is forwarded with the message.
     */
    public static void error(String tag, String message, Throwable throwable) {
        log.setTag(tag);
        log.error(message, throwable);
    }

    public static void warning(String tag, String message) {
        log.setTag(tag);
        log.warning(message);
    }

}
