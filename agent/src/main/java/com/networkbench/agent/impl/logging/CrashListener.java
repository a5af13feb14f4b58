package com.networkbench.agent.impl.logging;

/**
 * The logger the agent sets when it starts: it prints under the agent's tag.
 */
public class CrashListener extends LogPrinter {
}
