package com.networkbench.agent.compile.compile;

import com.networkbench.agent.compile.log.Log;

/**
 * Remapping settings of the rewrite; this version remaps nothing.
 */
public class NBSClassRemapperConfig {
    private final Log log;

    public NBSClassRemapperConfig(Log log) {
        this.log = log;
    }
}
