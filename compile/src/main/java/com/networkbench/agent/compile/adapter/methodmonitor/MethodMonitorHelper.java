/*
 * Builds fixed lookup tables once, in the static initializer. Each table maps a method key, the
 * method name followed directly by its JVM descriptor such as onClick(Landroid/view/View;)V, to a
 * MethodCells entry. That entry describes an entry call and an exit call into one of the
 * instrumentation classes named below. Each MethodCell gives a target method name, its descriptor,
 * its owner class, and two equal-length lists: load opcodes and the local-variable slots whose
 * values become the call's arguments. The visitors in this package look keys up as name + desc, so
 * keys must keep that exact form with no separator. Entries in the three MustExist tables also
 * carry a MethodInfo (name, descriptor, access flag, load opcodes) and a trailing number.
 */
package com.networkbench.agent.compile.adapter.methodmonitor;

import com.networkbench.agent.compile.adapter.replaceSuper.MethodInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Opcodes;

public class MethodMonitorHelper {

    /**
     * Owner classes of the injected calls, written in JVM internal form with slashes rather than
     * dots, which is the form ASM method-call instructions take for an owner.
     */
    private final static String TRACE_ACTION_METHOD_CLASSNAME = "com/networkbench/agent/impl/instrumentation/NBSActionInstrumentation";
    private final static String TRACE_REALWEBSOCKET_METHOD_CLASSNAME = "com/networkbench/agent/impl/instrumentation/NBSRealWebSocketInstrumentation";
    private final static String TRACE_APPLICATION_METHOD_CLASSNAME = "com/networkbench/agent/impl/instrumentation/NBSAppInstrumentation";
    private final static String TRACE_FRAGMENT_METHOD_CLASSNAME = "com/networkbench/agent/impl/instrumentation/NBSFragmentSession";
    private final static String TRACE_GESTURE_METHOD_CLASSNAME = "com/networkbench/agent/impl/instrumentation/NBSGestureInstrument";


    /**
     * These are public, mutable HashMaps filled only by the static block below, and every key is
     * name plus descriptor. hookMethods holds UI callbacks and hookMethodsRealWebSocket holds
     * websocket methods. The three MustExist maps hold lifecycle and input methods for
     * application, activity and fragment classes.
     */
    public final static Map<String, MethodCells> hookMethods = new HashMap<>();
    public final static Map<String, MethodCells> hookMethodsRealWebSocket = new HashMap<>();
    public final static Map<String, MethodCells> activityMethodMustExist = new HashMap<>();
    public final static Map<String, MethodCells> applicationMethodMustExist = new HashMap<>();
    public final static Map<String, MethodCells> fragmentMethodMustExist = new HashMap<>();


    static {
        // One MethodCells object is shared by the onClick and doClick keys, so a change to it
        // affects both. The entry call loads slot 1, the View argument, because slot 0 of an
        // instance method holds this. The exit cell passes nothing, matching its ()V descriptor.
        MethodCells clickMeths = new MethodCells(new MethodCell("onClickEventEnter",
                "(Landroid/view/View;)V",
                TRACE_ACTION_METHOD_CLASSNAME,
                Collections.singletonList(Opcodes.ALOAD),
                Collections.singletonList(1)
        ), new MethodCell("onClickEventExit",
                "()V",
                TRACE_ACTION_METHOD_CLASSNAME,
                new ArrayList<Integer>(),
                new ArrayList<Integer>()));

        hookMethods.put("onClick(Landroid/view/View;)V", clickMeths);
        hookMethods.put("doClick(Landroid/view/View;)V", clickMeths);

        // Worked slots for onItemClick(AdapterView, View, int, long): slot 0 is this, 1 the
        // AdapterView, 2 the View and 3 the int. So ALOAD 2 and ILOAD 3 feed the entry call's
        // (View, int) parameters, while the long in slots 4 and 5 is not passed.
        hookMethods.put("onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V", new MethodCells(new MethodCell("onItemClickEnter",
                "(Landroid/view/View;I)V",
                TRACE_ACTION_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD, Opcodes.ILOAD),
                Arrays.asList(2, 3)
        ), new MethodCell("onItemClickExit",
                "()V",
                TRACE_ACTION_METHOD_CLASSNAME,
                new ArrayList<Integer>(),
                new ArrayList<Integer>())));

        // Same slot layout as onItemClick: the View comes from slot 2 and the int from slot 3.
        hookMethods.put("onItemSelected(Landroid/widget/AdapterView;Landroid/view/View;IJ)V", new MethodCells(new MethodCell("onItemSelectedEnter",
                "(Landroid/view/View;I)V",
                TRACE_ACTION_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD, Opcodes.ILOAD),
                Arrays.asList(2, 3)
        ), new MethodCell("onItemSelectedExit",
                "()V",
                TRACE_ACTION_METHOD_CLASSNAME,
                new ArrayList<Integer>(),
                new ArrayList<Integer>())));


        // Shared by the onMenuItemClick and onNavigationItemSelected keys. The MenuItem in slot 1
        // is passed on, and the target descriptor widens it to Object.
        MethodCells onMenuItemClick = new MethodCells(new MethodCell("onMenuItemClickEnter",
                "(Ljava/lang/Object;)V",
                TRACE_ACTION_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD),
                Arrays.asList(1)
        ), new MethodCell("onMenuItemClickExit",
                "()V",
                TRACE_ACTION_METHOD_CLASSNAME,
                new ArrayList<Integer>(),
                new ArrayList<Integer>()));

        hookMethods.put("onMenuItemClick(Landroid/view/MenuItem;)Z", onMenuItemClick);
        hookMethods.put("onNavigationItemSelected(Landroid/view/MenuItem;)Z", onMenuItemClick);

        hookMethods.put("onOptionsItemSelected(Landroid/view/MenuItem;)Z", new MethodCells(new MethodCell("onOptionsItemSelectedEnter",
                "(Ljava/lang/Object;)V",
                TRACE_ACTION_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD),
                Arrays.asList(1)
        ), new MethodCell("onOptionsItemSelectedExit",
                "()V",
                TRACE_ACTION_METHOD_CLASSNAME,
                new ArrayList<Integer>(),
                new ArrayList<Integer>())));

        hookMethods.put("onLongClick(Landroid/view/View;)Z", new MethodCells(new MethodCell("onLongClickEventEnter",
                "(Landroid/view/View;)V",
                TRACE_ACTION_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD),
                Arrays.asList(1)
        ), new MethodCell("onLongClickEventExit",
                "()V",
                TRACE_ACTION_METHOD_CLASSNAME,
                new ArrayList<Integer>(),
                new ArrayList<Integer>())));

        // Here the opcode is written as a plain number instead of a named constant. The slot list
        // passes slot 1, the String argument, to match the (Ljava/lang/String;)V target.
        hookMethods.put("onTabChanged(Ljava/lang/String;)V", new MethodCells(new MethodCell("onTabChangedEnter",
                "(Ljava/lang/String;)V",
                TRACE_ACTION_METHOD_CLASSNAME,
                Arrays.asList(25),
                Arrays.asList(1)
        ), new MethodCell("onTabChangedExit",
                "()V",
                TRACE_ACTION_METHOD_CLASSNAME,
                new ArrayList<Integer>(),
                new ArrayList<Integer>())));

        // Entry-only cells: the suffix is null, so no exit call is configured. Slot 1 is the view
        // holder, passed as Object, and slot 2 is the int. One object serves both onBindViewHolder
        // overloads because both begin with (ViewHolder, int), so slots 1 and 2 mean the same in
        // each.
        MethodCells recycleview = new MethodCells(new MethodCell("setRowTagForList",
                "(Ljava/lang/Object;I)V",
                TRACE_ACTION_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD, Opcodes.ILOAD),
                Arrays.asList(1, 2)
        ), null);

        hookMethods.put("onBindViewHolder(Landroidx/recyclerview/widget/RecyclerView$ViewHolder;I)V", recycleview);
        hookMethods.put("onBindViewHolder(Landroidx/recyclerview/widget/RecyclerView$ViewHolder;ILjava/util/List;)V", recycleview);


        // Websocket hooks are entry-only. They pass this from slot 0 as the target's leading
        // Object parameter, followed by the hooked method's own arguments.
        hookMethodsRealWebSocket.put("onReadPong(Lokio/ByteString;)V", new MethodCells(new MethodCell("onReadPong",
                "(Ljava/lang/Object;Lokio/ByteString;)V",
                TRACE_REALWEBSOCKET_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD, Opcodes.ALOAD),
                Arrays.asList(0, 1)
        ), null));

        // send(ByteString, int) holds the ByteString in slot 1 and the int in slot 2, loaded with
        // ALOAD and ILOAD to match (Object, ByteString, I)V. The hooked method returns boolean,
        // but the target is void.
        hookMethodsRealWebSocket.put("send(Lokio/ByteString;I)Z", new MethodCells(new MethodCell("send",
                "(Ljava/lang/Object;Lokio/ByteString;I)V",
                TRACE_REALWEBSOCKET_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD, Opcodes.ALOAD, Opcodes.ILOAD),
                Arrays.asList(0, 1, 2)
        ), null));

        MethodCells writerPingFram = new MethodCells(new MethodCell("writePingFrame",
                "(Ljava/lang/Object;)V",
                TRACE_REALWEBSOCKET_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD),
                Arrays.asList(0)
        ), null);

        // Both key spellings share one MethodCells, so a class declaring the method under either
        // name gets the same writePingFrame call.
        hookMethodsRealWebSocket.put("writePingFrame()V", writerPingFram);
        hookMethodsRealWebSocket.put("writePingFrame$okhttp()V", writerPingFram);

        // In the MustExist form, the MethodInfo lists one load per slot of this plus the
        // parameters. The trailing number equals that slot count: onCreate()V has only this, so
        // one ALOAD and the number 1.
        applicationMethodMustExist.put("onCreate()V", new MethodCells(new MethodInfo("onCreate",
                "()V",
                Opcodes.ACC_PUBLIC,
                Arrays.asList(Opcodes.ALOAD)), new MethodCell("applicationCreateBeginIns",
                "()V",
                TRACE_APPLICATION_METHOD_CLASSNAME,
                new ArrayList<Integer>(),
                new ArrayList<Integer>()),
                new MethodCell("applicationCreateEndIns",
                        "()V",
                        TRACE_APPLICATION_METHOD_CLASSNAME,
                        new ArrayList<Integer>(),
                        new ArrayList<Integer>()),
                1
        ));

        // attachBaseContext is protected, unlike the other entries, which are public. Its
        // MethodInfo loads this and the Context with two ALOADs, giving the trailing 2, and the
        // entry cell forwards the Context from slot 1.
        applicationMethodMustExist.put("attachBaseContext(Landroid/content/Context;)V", new MethodCells(new MethodInfo("attachBaseContext",
                "(Landroid/content/Context;)V",
                Opcodes.ACC_PROTECTED,
                Arrays.asList(Opcodes.ALOAD, Opcodes.ALOAD)), new MethodCell("attachBaseContextBeginIns",
                "(Landroid/content/Context;)V",
                TRACE_APPLICATION_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD),
                Arrays.asList(1)),
                new MethodCell("attachBaseContextEndIns",
                        "()V",
                        TRACE_APPLICATION_METHOD_CLASSNAME,
                        new ArrayList<Integer>(),
                        new ArrayList<Integer>()),
                2
        ));

        // Activity callbacks call the application instrumentation class and pass this from slot 0
        // as Object. onCreate(Bundle) has this plus one reference parameter, so the count is 2.
        activityMethodMustExist.put("onCreate(Landroid/os/Bundle;)V", new MethodCells(new MethodInfo("onCreate",
                "(Landroid/os/Bundle;)V",
                Opcodes.ACC_PUBLIC,
                Arrays.asList(Opcodes.ALOAD, Opcodes.ALOAD)), new MethodCell("activityCreateBeginIns",
                "(Ljava/lang/Object;)V",
                TRACE_APPLICATION_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD),
                Arrays.asList(0)),
                new MethodCell("activityCreateEndIns",
                        "()V",
                        TRACE_APPLICATION_METHOD_CLASSNAME,
                        new ArrayList<Integer>(),
                        new ArrayList<Integer>()),
                2
        ));


        // onStart, onResume and onRestart share one shape: the entry call passes this, the exit
        // call takes no arguments, and the count is 1.
        activityMethodMustExist.put("onStart()V", new MethodCells(new MethodInfo("onStart",
                "()V",
                Opcodes.ACC_PUBLIC,
                Arrays.asList(Opcodes.ALOAD)), new MethodCell("activityStartBeginIns",
                "(Ljava/lang/Object;)V",
                TRACE_APPLICATION_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD),
                Arrays.asList(0)),
                new MethodCell("activityStartEndIns",
                        "()V",
                        TRACE_APPLICATION_METHOD_CLASSNAME,
                        new ArrayList<Integer>(),
                        new ArrayList<Integer>()),
                1
        ));

        activityMethodMustExist.put("onResume()V", new MethodCells(new MethodInfo("onResume",
                "()V",
                Opcodes.ACC_PUBLIC,
                Arrays.asList(Opcodes.ALOAD)), new MethodCell("activityResumeBeginIns",
                "(Ljava/lang/Object;)V",
                TRACE_APPLICATION_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD),
                Arrays.asList(0)),
                new MethodCell("activityResumeEndIns",
                        "()V",
                        TRACE_APPLICATION_METHOD_CLASSNAME,
                        new ArrayList<Integer>(),
                        new ArrayList<Integer>()),
                1
        ));


        activityMethodMustExist.put("onRestart()V", new MethodCells(new MethodInfo("onRestart",
                "()V",
                Opcodes.ACC_PUBLIC,
                Arrays.asList(Opcodes.ALOAD)), new MethodCell("activityRestartBeginIns",
                "(Ljava/lang/Object;)V",
                TRACE_APPLICATION_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD),
                Arrays.asList(0)),
                new MethodCell("activityRestartEndIns",
                        "()V",
                        TRACE_APPLICATION_METHOD_CLASSNAME,
                        new ArrayList<Integer>(),
                        new ArrayList<Integer>()),
                1
        ));

        // onStop configures only an entry call, activityStop; its suffix is null.
        activityMethodMustExist.put("onStop()V", new MethodCells(new MethodInfo("onStop",
                "()V",
                Opcodes.ACC_PUBLIC,
                Arrays.asList(Opcodes.ALOAD)), new MethodCell("activityStop",
                "(Ljava/lang/Object;)V",
                TRACE_APPLICATION_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD),
                Arrays.asList(0)),
                null,
                1
        ));

        // Count 3, worked: this is in slot 0, the int in slot 1 (hence ILOAD) and the KeyEvent in
        // slot 2. Only the int is forwarded, and it goes to the action class rather than the
        // application class.
        activityMethodMustExist.put("onKeyDown(ILandroid/view/KeyEvent;)Z", new MethodCells(new MethodInfo("onKeyDown",
                "(ILandroid/view/KeyEvent;)Z",
                Opcodes.ACC_PUBLIC,
                Arrays.asList(Opcodes.ALOAD, Opcodes.ILOAD, Opcodes.ALOAD)), new MethodCell("onKeyDownAction",
                "(I)V",
                TRACE_ACTION_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ILOAD),
                Arrays.asList(1)),
                null,
                3
        ));


        // Forwards only the MotionEvent from slot 1 to the gesture class. The target reuses the
        // hooked method's name, but its descriptor returns void instead of boolean.
        activityMethodMustExist.put("dispatchTouchEvent(Landroid/view/MotionEvent;)Z", new MethodCells(new MethodInfo("dispatchTouchEvent",
                "(Landroid/view/MotionEvent;)Z",
                Opcodes.ACC_PUBLIC,
                Arrays.asList(Opcodes.ALOAD, Opcodes.ALOAD)), new MethodCell("dispatchTouchEvent",
                "(Landroid/view/MotionEvent;)V",
                TRACE_GESTURE_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD),
                Arrays.asList(1)),
                null,
                2
        ));

        // This entry uses the constructor without a MethodInfo. Slots are 0 this, 1
        // LayoutInflater, 2 ViewGroup and 3 Bundle, so the count is 4. The entry call receives
        // this and the ViewGroup, and the exit call receives this again.
        fragmentMethodMustExist.put("onCreateView(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;", new MethodCells(new MethodCell("fragmentOnCreateViewBegin",
                "(Ljava/lang/Object;Ljava/lang/Object;)V",
                TRACE_FRAGMENT_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD, Opcodes.ALOAD),
                Arrays.asList(0, 2)), new MethodCell("fragmentOnCreateViewEnd",
                "(Ljava/lang/Object;)V",
                TRACE_FRAGMENT_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD),
                Arrays.asList(0)),
                4
        ));


        // Unlike the activity entries, fragment exit calls also receive this from slot 0.
        fragmentMethodMustExist.put("onStart()V", new MethodCells(new MethodInfo("onStart",
                "()V",
                Opcodes.ACC_PUBLIC,
                Arrays.asList(Opcodes.ALOAD)), new MethodCell("fragmentStartBegin",
                "(Ljava/lang/Object;)V",
                TRACE_FRAGMENT_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD),
                Arrays.asList(0)),
                new MethodCell("fragmentStartEnd",
                        "(Ljava/lang/Object;)V",
                        TRACE_FRAGMENT_METHOD_CLASSNAME,
                        Arrays.asList(Opcodes.ALOAD),
                        Arrays.asList(0)),
                1
        ));

        fragmentMethodMustExist.put("onResume()V", new MethodCells(new MethodInfo("onResume",
                "()V",
                Opcodes.ACC_PUBLIC,
                Arrays.asList(Opcodes.ALOAD)), new MethodCell("fragmentResumeBegin",
                "(Ljava/lang/Object;)V",
                TRACE_FRAGMENT_METHOD_CLASSNAME,
                Arrays.asList(Opcodes.ALOAD),
                Arrays.asList(0)),
                new MethodCell("fragmentResumeEnd",
                        "(Ljava/lang/Object;)V",
                        TRACE_FRAGMENT_METHOD_CLASSNAME,
                        Arrays.asList(Opcodes.ALOAD),
                        Arrays.asList(0)),
                1
        ));


    }

}
