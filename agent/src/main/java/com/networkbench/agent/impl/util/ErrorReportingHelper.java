package com.networkbench.agent.impl.util;

public class ErrorReportingHelper {
    private static final String TAG = "NBSAgent.ErrorReportingHelper";

    /** Logs a reflection object that is missing. */
    public static void reportException(Object reflected) {
        if (reflected == null) {
            Logger.warning(TAG, "reflection object is null");
        }
    }
}
