package com.networkbench.agent.impl.util;

public class StackTraceUtil {

    /** The calling thread's stack frames, up to depth of them, one a line. */
    public static String getStackTrace(int depth) {
        StringBuilder builder = new StringBuilder();
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        for (int i = 0; i < frames.length && i < depth; i++) {
            builder.append(frames[i]).append('\n');
        }
        return builder.toString();
    }
}
