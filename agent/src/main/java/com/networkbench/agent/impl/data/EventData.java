/*
 * An event record whose time is fixed when it is built and whose attributes are strings kept in
 * insertion order.
 */
package com.networkbench.agent.impl.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named event with its attributes and the time it happened.
 */
public class EventData {
    private final String name;
    private final long timestamp;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public EventData(String name) {
        this.name = name;
        this.timestamp = System.currentTimeMillis();
    }

    public EventData addAttribute(String key, Object value) {
        // String.valueOf turns null into the text null and numbers into their text; returning this
        // allows chaining.
        attributes.put(key, String.valueOf(value));
        return this;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        // The live map, so callers such as AgentConfig.addEvent change the event itself.
        return attributes;
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
