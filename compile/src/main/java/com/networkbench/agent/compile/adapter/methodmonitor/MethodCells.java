/*
 * Read-only holder for two MethodCell values, prefMethodCell and suffMethodCell, plus a
 * destination MethodInfo and a parameter count. Every shorter constructor chains to the
 * four-argument one, filling in defaults for the values it omits.
 */
package com.networkbench.agent.compile.adapter.methodmonitor;

import com.networkbench.agent.compile.adapter.replaceSuper.MethodInfo;

public class MethodCells {
    private MethodCell prefMethodCell;
    private MethodCell suffMethodCell;
    private MethodInfo dest;
    private int allParamsCount;

    public MethodCells(MethodCell prefMethodCell, MethodCell suffMethodCell) {
        // With no MethodInfo given, a fresh MethodInfo("", "") is stored, so getDest returns an
        // object rather than null.
        this(new MethodInfo("", ""), prefMethodCell, suffMethodCell, 0);
    }

    public MethodCells(MethodCell prefMethodCell, MethodCell suffMethodCell, int allParamsCount) {
        this(new MethodInfo("", ""), prefMethodCell, suffMethodCell, allParamsCount);
    }

    public MethodCells(MethodInfo methodInfo, MethodCell prefMethodCell, MethodCell suffMethodCell) {
        // The parameter count defaults to 0 when omitted.
        this(methodInfo, prefMethodCell, suffMethodCell, 0);
    }

    public MethodCells(MethodInfo methodInfo, MethodCell prefMethodCell, MethodCell suffMethodCell, int allParamsCount) {
        this.prefMethodCell = prefMethodCell;
        this.suffMethodCell = suffMethodCell;
        this.dest = methodInfo;
        this.allParamsCount = allParamsCount;
    }

    public MethodInfo getDest() {
        return dest;
    }

    public MethodCell getPrefMethodCell() {
        return prefMethodCell;
    }

    public MethodCell getSuffMethodCell() {
        return suffMethodCell;
    }

    /**
     * Returns allParamsCount, the count set at construction, or 0 by default.
     */
    public int getMaxParams() {
        return allParamsCount;
    }
}
