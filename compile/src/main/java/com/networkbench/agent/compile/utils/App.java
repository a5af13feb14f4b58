/*
 * Holds a process-wide App whose component list is merged from several sources, and from it
 * derives the set of activity class names. getInstance must run before mergeApp, because mergeApp
 * reads, and may replace, the static instance rather than this object.
 */
package com.networkbench.agent.compile.utils;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

public class App {

    private List<Component> comps = new ArrayList<Component>();
    private ImmutableSet<String> activityList;

    /**
     * Rebuilds the set on each call from the current components. For example, activity
     * "com.a.Main" becomes "com/a/Main", and repeated names collapse to one entry.
     */
    public ImmutableSet<String> getActivityList() {

        ImmutableSet.Builder<String> activitySetBuilder = ImmutableSet.builder();
        for (Component cmp : comps) {
            if (cmp.type == Component.Type.activity) {
                String activityName = cmp.name;
                activityName = activityName.replace(".", "/");
                activitySetBuilder.add(activityName);
            }
        }
        activityList = activitySetBuilder.build();

        return activityList;
    }

    public List<Component> components() {
        return comps;
    }

    public String toString(){
        StringBuilder builder = new StringBuilder("App : {\n");
        builder.append("comps : {\n");
        for(Component c : comps) {
            builder.append("\t" + c.toString() + "\n");
        }
        builder.append("}\n");
        builder.append("}");
        return builder.toString();
    }


    private static volatile App instance = null;

    /**
     * Uses double-checked locking; the volatile field makes the published instance visible to
     * other threads.
     */
    public static App getInstance() {
        if (instance == null) {
            synchronized (App.class) {
                if (instance == null) {
                    instance = new App();
                }
            }
        }
        return instance;
    }

    /**
     * If the instance has no components, the argument object itself becomes the instance.
     * Otherwise a component is appended only when no instance component shares its name. Because
     * the list grows during the loop, a name repeated within the argument is also added only once.
     */
    public void mergeApp(App app) {
        if (app == null || app.comps.size() < 1) {
            return;
        }
        if (instance.comps.size() < 1) {
            instance = app;
            return;
        }
        List<Component> list = app.comps;
        for (Component component : list) {
            boolean ifHas = false;
            for (Component component1 : instance.comps) {
                if (component.name.equals(component1.name)) {
                    ifHas = true;
                }
            }
            if (!ifHas) {
                instance.comps.add(component);
            }
        }

    }
}
