/*
 * Slash-form internal names of an instrumentation package and its class, as written in bytecode.
 */
package com.networkbench.agent.compile.utils;

public class NBSConstant {
    public static final String REPLACE_LOGIC_PACKAGENAME = "com/networkbench/agent/impl/instrumentation/";
    public static final String REPLACE_LOGIC_CLASSNAME = "NBSInstrumentation";
}
