/*
 * An immutable metric: a name paired with a double value.
 */
package com.networkbench.agent.impl.data;

/**
 * A named value.
 */
public class MetricData {
    private final String name;
    private final double value;

    public MetricData(String name, double value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        // For example, coldStart=350.0.
        return name + "=" + value;
    }
}
