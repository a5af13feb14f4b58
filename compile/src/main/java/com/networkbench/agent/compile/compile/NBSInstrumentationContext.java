/*
 * Holds the per-class state that the visitors of one rewrite share: the visit callbacks of the
 * prefilter and context-initialization visitors fill in the class and superclass names, the
 * prefilter adds annotation tags, and any visitor that changes code calls markModified.
 * newClassData then pairs the output bytes with that flag. reset clears all of it, so one context
 * can serve the next class.
 */
package com.networkbench.agent.compile.compile;

import com.networkbench.agent.compile.log.Log;
import com.networkbench.agent.compile.replace.ClassData;

import java.util.HashSet;
import java.util.Set;

/**
 * State of the class being rewritten: its name and superclass (slash form), the instrumentation
 * tags it carries and whether any visitor changed it.
 */
public class NBSInstrumentationContext {
    private final NBSClassRemapperConfig config;
    private final Log log;
    private final Set<String> tags = new HashSet<>();
    private String className;
    private String superClassName;
    /**
     * Stays false until some visitor calls markModified, and newClassData reads it when called, so
     * call that only after every visitor has run.
     */
    private boolean classModified;

    public NBSInstrumentationContext(NBSClassRemapperConfig config, Log log) {
        this.config = config;
        this.log = log;
    }

    public void reset() {
        className = null;
        superClassName = null;
        classModified = false;
        tags.clear();
    }

    public Log getLog() {
        return log;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getSuperClassName() {
        return superClassName;
    }

    public void setSuperClassName(String superClassName) {
        this.superClassName = superClassName;
    }

    /** The class name with dots, as a reader writes it. */
    public String getFriendlyClassName() {
        // For example "com/app/Main" gives "com.app.Main"; null before any visit has set the name.
        return className == null ? null : className.replace('/', '.');
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    /**
     * Works like addTag: the set keeps one copy of a tag, so adding it again changes nothing.
     */
    public void addUniqueTag(String tag) {
        tags.add(tag);
    }

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    public void markModified() {
        classModified = true;
    }

    public boolean isClassModified() {
        return classModified;
    }

    public ClassData newClassData(byte[] bytes) {
        return new ClassData(bytes, classModified);
    }
}
