package com.networkbench.agent.impl.instrumentation;

import java.util.Stack;

/**
 * A thread's stack of open units.
 */
public class TraceStack<T> extends Stack<T> {
    private static final long serialVersionUID = 1L;
}
