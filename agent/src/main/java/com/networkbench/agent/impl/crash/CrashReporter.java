package com.networkbench.agent.impl.crash;

import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.data.EventData;

/**
 * Records an uncaught exception on any thread as a crash event and flushes it to the cache, then
 * hands the exception to the handler that was there before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final ReportInfo info;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashReporter(ReportInfo info, Thread.UncaughtExceptionHandler previous) {
        this.info = info;
        this.previous = previous;
    }

    public static void initialize(ReportInfo info) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(info, Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            NBSAgent.addEvent(new EventData("crash")
                    .addAttribute("exception", throwable.getClass().getName())
                    .addAttribute("message", throwable.getMessage())
                    .addAttribute("thread", thread.getName())
                    .addAttribute("packageName", info.getPackageName()));
            NBSAgent.flushData();
        } catch (Throwable ignored) {
            // the app's own handler still runs
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
