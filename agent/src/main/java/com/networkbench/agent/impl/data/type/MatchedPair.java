/*
 * Keeps the latest two candidate strings and remembers the first one as confirmed whenever both
 * are non-blank and equal.
 */
package com.networkbench.agent.impl.data.type;

import com.networkbench.agent.impl.util.StringUtils;

public class MatchedPair {
    public String confirmedValue = "";
    public String firstValue = "";
    public String secondValue = "";

    public void update(String first, String second) {
        this.firstValue = first;
        this.secondValue = second;
        if (isNonEmptyMatch(first, second)) {
            this.confirmedValue = first;
        }
    }

    /**
     * A pair counts as valid when it currently matches or when nothing has been confirmed yet. For
     * example, after confirming "a", update("a","b") makes it invalid.
     */
    public boolean isValid() {
        if (isNonEmptyMatch(this.firstValue, this.secondValue)) {
            return true;
        } else {
            return StringUtils.isBlank(this.confirmedValue);
        }
    }

    private boolean isNonEmptyMatch(String first, String second) {
        return !StringUtils.isBlank(first) && first.equals(second);
    }

    public void reset() {
        this.firstValue = "";
        this.secondValue = "";
        this.confirmedValue = "";
    }
}
