/*
 * Sends each call to the android.util.Log level of the same name, under a tag that starts as
 * "NBSAgent" and can be changed; the overloads that take params format the message first.
 */
package com.networkbench.agent.impl.logging;

import android.util.Log;

/**
 * Prints through android.util.Log under its current tag. Parameters are put into the message with
 * String.format.
 */
public class LogPrinter implements Logger {
    /**
     * Read on every call, so setTag affects only messages logged after it.
     */
    private String tag = "NBSAgent";

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void debug(String message) {
        Log.d(tag, message);
    }

    @Override
    public void debug(String message, Object... params) {
        // message must be a valid format string for params; otherwise String.format throws
        // IllegalFormatException here instead of logging.
        Log.d(tag, String.format(message, params));
    }

    @Override
    public void info(String message) {
        Log.i(tag, message);
    }

    @Override
    public void info(String message, Object... params) {
        Log.i(tag, String.format(message, params));
    }

    @Override
    public void verbose(String message) {
        Log.v(tag, message);
    }

    @Override
    public void warning(String message) {
        Log.w(tag, message);
    }

    @Override
    public void error(String message) {
        Log.e(tag, message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
