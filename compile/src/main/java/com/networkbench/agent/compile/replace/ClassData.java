package com.networkbench.agent.compile.replace;

/**
 * The bytes visitClassBytes gives back, and whether the rewrite changed the class.
 */
public class ClassData {
    private final byte[] classBytes;
    private final boolean modified;

    public ClassData(byte[] classBytes, boolean modified) {
        this.classBytes = classBytes;
        this.modified = modified;
    }

    public byte[] getClassBytes() {
        return classBytes;
    }

    public boolean isModified() {
        return modified;
    }
}
