/*
 * Defines log severity levels, each carrying an integer rank that rises from NONE at 0 to ERROR at
 * 4.
 */
package com.networkbench.agent.impl.pubapi;

public enum NBSLogLevel {
    NONE(0),
    DEBUG(1),
    INFO(2),
    WARNING(3),
    ERROR(4);


    private int level;

    NBSLogLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
