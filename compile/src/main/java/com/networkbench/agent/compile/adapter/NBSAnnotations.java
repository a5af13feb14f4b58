/*
 * Descriptor constants and a prefix test for annotations in the agent's instrumentation package.
 */
package com.networkbench.agent.compile.adapter;

public final class NBSAnnotations {

    public static final String INSTRUMENTED = "Lcom/networkbench/agent/impl/instrumentation/NBSInstrumented;";

    /**
     * This is a prefix test, so INSTRUMENTED itself also matches.
     */
    public static boolean isNBSApplication(String descriptor) {
        return descriptor.startsWith("Lcom/networkbench/agent/impl/instrumentation/");
    }

}
