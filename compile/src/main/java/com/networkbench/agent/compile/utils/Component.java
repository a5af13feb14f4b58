package com.networkbench.agent.compile.utils;

/**
 * One component of a manifest, with its full class name.
 */
public class Component {
    public enum Type {
        activity
    }

    public Type type;
    public String name;

    public Component(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public String toString() {
        return type + " : " + name;
    }
}
