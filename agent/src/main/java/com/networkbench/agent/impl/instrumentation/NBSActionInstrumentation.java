/*
 * Turns UI action hooks into timed action events. Each ...Enter builds a root unit named
 * action:target and pushes it both on the trace engine and on a per-thread stack. The matching
 * ...Exit pops the latest unit, removes it from the engine, completes it and records an action
 * event with its name, duration and current screen. Key presses skip the units and record a key
 * event at once. setRowTagForList supplies the row numbers that target names show.
 */
package com.networkbench.agent.impl.instrumentation;

import android.view.MenuItem;
import android.view.View;

import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.asyncaction.TraceEngineAdapter;
import com.networkbench.agent.impl.data.EventData;
import com.networkbench.agent.impl.data.type.UnitType;
import com.networkbench.agent.impl.harvest.ScreenNameManager;
import com.networkbench.agent.impl.util.ReflectionUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Action hooks. Each ...Enter opens a root unit named after the action and its target, current
 * while the action runs; each ...Exit closes the latest open one and records an action event with
 * its duration and screen.
 */
public class NBSActionInstrumentation {
    public static final String ACTION_EVENT = "action";
    public static final String KEY_EVENT = "key";

    /**
     * Kept per thread, so an exit closes only actions opened on its own thread; push and poll both
     * work at the head, so nested actions close innermost first.
     */
    private static final ThreadLocal<Deque<NBSTraceUnit>> openActions = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Weak keys let views be collected once they are gone; access is synchronized on the map
     * because WeakHashMap is not thread-safe.
     */
    private static final Map<View, Integer> rows = new WeakHashMap<>();

    public static void onClickEventEnter(View view) {
        enter("onClick", target(view));
    }

    public static void onClickEventExit() {
        exit();
    }

    public static void onLongClickEventEnter(View view) {
        enter("onLongClick", target(view));
    }

    public static void onLongClickEventExit() {
        exit();
    }

    public static void onItemClickEnter(View view, int position) {
        // The adapter position follows the target, for example android.widget.ListView#id/7#3 for
        // position 3.
        enter("onItemClick", target(view) + "#" + position);
    }

    public static void onItemClickExit() {
        exit();
    }

    public static void onItemSelectedEnter(View view, int position) {
        enter("onItemSelected", target(view) + "#" + position);
    }

    public static void onItemSelectedExit() {
        exit();
    }

    public static void onMenuItemClickEnter(Object item) {
        enter("onMenuItemClick", menuTarget(item));
    }

    public static void onMenuItemClickExit() {
        exit();
    }

    public static void onOptionsItemSelectedEnter(Object item) {
        enter("onOptionsItemSelected", menuTarget(item));
    }

    public static void onOptionsItemSelectedExit() {
        exit();
    }

    public static void onTabChangedEnter(String tabId) {
        enter("onTabChanged", String.valueOf(tabId));
    }

    public static void onTabChangedExit() {
        exit();
    }

    /** Remembers the row a list item view shows, for the target name of its clicks. */
    public static void setRowTagForList(Object viewHolder, int position) {
        try {
            // Reads the holder's itemView field by reflection; an object without that field throws
            // and is skipped.
            Object itemView = ReflectionUtils.getFieldObject(viewHolder, "itemView");
            if (itemView instanceof View) {
                synchronized (rows) {
                    rows.put((View) itemView, position);
                }
            }
        } catch (Exception ignored) {
            // not a view holder
        }
    }

    public static void onKeyDownAction(int keyCode) {
        NBSAgent.addEvent(new EventData(KEY_EVENT).addAttribute("keyCode", keyCode)
                .addAttribute("screen", ScreenNameManager.getCurrentScreenName()));
    }

    /** The view's class, its id when it has one, and its row when it shows a list row. */
    private static String target(View view) {
        // A null view yields the text null rather than failing.
        if (view == null) {
            return "null";
        }
        StringBuilder target = new StringBuilder(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            target.append("#id/").append(view.getId());
        }
        Integer row;
        synchronized (rows) {
            row = rows.get(view);
        }
        if (row != null) {
            // For example, android.widget.Button#id/12#row/3 for a button with id 12 in the view
            // shown for row 3.
            target.append("#row/").append(row);
        }
        return target.toString();
    }

    private static String menuTarget(Object item) {
        if (item instanceof MenuItem) {
            // For example, menu/5#Save for item id 5 titled Save; any other object uses its string
            // form.
            return "menu/" + ((MenuItem) item).getItemId() + "#" + ((MenuItem) item).getTitle();
        }
        return String.valueOf(item);
    }

    private static void enter(String action, String target) {
        // Scope 0 and threadFlag 1, the flag for a unit on its parent's thread.
        NBSTraceUnit unit = new NBSTraceUnit(action + ":" + target, 0, 1, System.currentTimeMillis());
        unit.unitType = UnitType.ACTION_ROOT_UNIT;
        TraceEngineAdapter.getInstance().pushRootUnit(unit);
        openActions.get().push(unit);
    }

    private static void exit() {
        NBSTraceUnit unit = openActions.get().poll();
        // An exit without a matching enter on this thread does nothing.
        if (unit == null) {
            return;
        }
        TraceEngineAdapter.getInstance().removeRootUnit(unit);
        // complete sets the exit time only once, so an action entered at 1000 and exited at 1250
        // reports a duration of 250 ms.
        unit.complete();
        NBSAgent.addEvent(new EventData(ACTION_EVENT)
                .addAttribute("name", unit.metricName)
                .addAttribute("duration", unit.exitTimestamp - unit.entryTimestamp)
                .addAttribute("screen", ScreenNameManager.getCurrentScreenName()));
    }
}
