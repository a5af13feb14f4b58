/*
 * Calls the agent's instrumentation hooks directly under Robolectric, in the same order a
 * rewritten app class would, and checks the metrics, events, screen names and trace units they
 * leave behind. setUp starts the agent before each test, and results are read back through
 * NBSAgent.getEvents, NBSAgent.getMetrics, ScreenNameManager and the current unit of
 * TraceEngineAdapter. Nested classes stand in for app classes as the rewriter leaves them: Task
 * and GenericTask carry an nbsHandler field and wrap their bodies in the run hooks, and
 * AppListener extends NBSWebSocketListener and calls super first. The assertions read events and
 * metrics by position, so they expect those lists to hold only the current test's entries, in the
 * order they were produced.
 */
package com.networkbench.agent.impl.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.networkbench.agent.impl.AgentConfig;
import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.NBSAppAgent;
import com.networkbench.agent.impl.asyncaction.TraceEngineAdapter;
import com.networkbench.agent.impl.data.EventData;
import com.networkbench.agent.impl.data.MetricData;
import com.networkbench.agent.impl.fragmentadapt.FragmentLifecycleCallbacks;
import com.networkbench.agent.impl.fragmentadapt.FragmentTrackHelper;
import com.networkbench.agent.impl.harvest.ScreenNameManager;
import com.networkbench.agent.impl.okhttp3.websocket.NBSWebSocketListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.internal.concurrent.TaskRunner;
import okhttp3.internal.ws.RealWebSocket;
import okio.ByteString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDisplay;

/** The hooks, called the way rewritten app classes call them. */
@RunWith(RobolectricTestRunner.class)
public class HooksTest {

    /**
     * Plain objects stand in for activities, since the hooks take the activity as an Object; the
     * screen name expected from them is the binary class name, e.g.
     * com.networkbench.agent.impl.instrumentation.HooksTest$MainActivity.
     */
    static class MainActivity {
    }

    static class OtherActivity {
    }

    /**
     * Runs before each test, so every hook below is called on an agent already started on the
     * Robolectric application, with AgentConfig loaded from that same application.
     */
    @Before
    public void setUp() {
        NBSAppAgent.setLicenseKey("key").start(RuntimeEnvironment.getApplication());
        AgentConfig.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void coldStartThenHotStartOnlyAfterAllActivitiesStopped() {
        // Two activities are needed because a hot start is expected only once neither of them is
        // started any more.
        MainActivity main = new MainActivity();
        OtherActivity other = new OtherActivity();
        // The application-create hooks run first, as in a real launch, before any activity hook.
        NBSAppInstrumentation.applicationCreateBeginIns();
        NBSAppInstrumentation.applicationCreateEndIns();
        NBSAppInstrumentation.activityCreateBeginIns(main);
        NBSAppInstrumentation.activityStartBeginIns(main);
        // Resuming the first activity makes it the screen, and once the resume ends the test
        // expects exactly one metric: the cold start.
        NBSAppInstrumentation.activityResumeBeginIns(main);
        NBSAppInstrumentation.activityResumeEndIns();
        assertEquals(MainActivity.class.getName(), ScreenNameManager.getCurrentScreenName());
        assertEquals(List.of(NBSAppInstrumentation.COLD_START), metricNames());

        // The other activity starts before main stops, so one activity is still started;
        // restarting and resuming main here must not add a hot start, and the metric list stays at
        // the cold start alone.
        NBSAppInstrumentation.activityStartBeginIns(other);
        NBSAppInstrumentation.activityStop(main);
        NBSAppInstrumentation.activityRestartBeginIns(main);
        NBSAppInstrumentation.activityResumeEndIns();
        assertEquals(List.of(NBSAppInstrumentation.COLD_START), metricNames());

        // Now the other activity stops as well and none is left started, so the next restart,
        // start and resume of main is expected to append HOT_START after COLD_START.
        NBSAppInstrumentation.activityStop(other);
        NBSAppInstrumentation.activityRestartBeginIns(main);
        NBSAppInstrumentation.activityRestartEndIns();
        NBSAppInstrumentation.activityStartBeginIns(main);
        NBSAppInstrumentation.activityResumeBeginIns(main);
        NBSAppInstrumentation.activityResumeEndIns();
        assertEquals(List.of(NBSAppInstrumentation.COLD_START, NBSAppInstrumentation.HOT_START), metricNames());
    }

    /**
     * A minimal row holder with an itemView field; after setRowTagForList(row, 3), a long click on
     * that view is expected to be named onLongClick:android.view.View#row/3 rather than by id.
     */
    static class Holder {
        View itemView;
    }

    @Test
    public void actionsNestAndEachRecordsItsEvent() {
        // Events take the screen name set here, which is checked on the click event below.
        ScreenNameManager.setCurrentActivityName("Screen");
        View button = new View(RuntimeEnvironment.getApplication());
        // With id 7 the click is expected to be named by its id, as
        // onClick:android.view.View#id/7.
        button.setId(7);
        Holder row = new Holder();
        row.itemView = new View(RuntimeEnvironment.getApplication());
        NBSActionInstrumentation.setRowTagForList(row, 3);

        // Enter and exit calls nest like a stack: the long click entered inside the click becomes
        // a unit whose parentUUID is the click's myUUID, its exit makes the click current again,
        // and the click's exit leaves no current unit.
        NBSActionInstrumentation.onClickEventEnter(button);
        NBSUnit outer = TraceEngineAdapter.getInstance().getCurrentUnit();
        NBSActionInstrumentation.onLongClickEventEnter(row.itemView);
        NBSUnit inner = TraceEngineAdapter.getInstance().getCurrentUnit();
        assertEquals(outer.myUUID, inner.parentUUID);
        NBSActionInstrumentation.onLongClickEventExit();
        assertSame(outer, TraceEngineAdapter.getInstance().getCurrentUnit());
        NBSActionInstrumentation.onClickEventExit();
        assertNull(TraceEngineAdapter.getInstance().getCurrentUnit());
        // A key down is recorded at once, with no enter and exit pair; its keyCode is stored as
        // the string "4".
        NBSActionInstrumentation.onKeyDownAction(4);

        // Events appear in the order the actions end: the inner long click ends first, so it is
        // index 0, the click is index 1 and the key down is index 2.
        List<EventData> events = NBSAgent.getEvents();
        assertEquals("onLongClick:android.view.View#row/3", events.get(0).getAttributes().get("name"));
        assertEquals("onClick:android.view.View#id/7", events.get(1).getAttributes().get("name"));
        assertEquals("Screen", events.get(1).getAttributes().get("screen"));
        // The duration is stored as a string and parsed here; the test only requires that it is
        // not negative.
        assertTrue(Long.parseLong(events.get(1).getAttributes().get("duration")) >= 0);
        assertEquals("4", events.get(2).getAttributes().get("keyCode"));
    }

    @Test
    public void fragmentLifecycleSetsTheScreenAndTellsCallbacksOnce() {
        List<String> told = new ArrayList<>();
        // Each callback only appends its name, so the final list shows which callbacks were told,
        // how often and in what order.
        FragmentLifecycleCallbacks callbacks = new FragmentLifecycleCallbacks() {
            public void onFragmentViewCreated(Object f, View view, Bundle state) {
                told.add("created");
            }

            public void onFragmentResumed(Object f) {
                told.add("resumed");
            }

            public void onFragmentPaused(Object f) {
                told.add("paused");
            }

            public void onUserVisibleHint(Object f, boolean visible) {
                told.add("hint");
            }

            public void onHiddenChanged(Object f, boolean hidden) {
                told.add("hidden");
            }
        };
        // The callbacks are registered globally, so the finally block removes them and clears the
        // fragment screen name, keeping later tests unaffected.
        FragmentTrackHelper.addFragmentCallbacks(callbacks);
        try {
            Fragment fragment = new Fragment();
            ScreenNameManager.setCurrentActivityName("Host");
            // A null view and a null bundle are enough for the view-created callback to be told.
            FragmentTrackHelper.onFragmentViewCreated(fragment, null, null);
            // The resume reaches the callbacks only through NBSFragmentSession, and once it ends,
            // the fragment's class name is the screen.
            NBSFragmentSession.fragmentResumeBegin(fragment);
            NBSFragmentSession.fragmentResumeEnd(fragment);
            assertEquals(Fragment.class.getName(), ScreenNameManager.getCurrentScreenName());
            // Pausing the fragment that is the screen falls back to the host activity's name set
            // above.
            FragmentTrackHelper.trackFragmentPause(fragment);
            assertEquals("Host", ScreenNameManager.getCurrentScreenName());
            // A visible hint of true makes the fragment the screen again.
            FragmentTrackHelper.trackFragmentSetUserVisibleHint(fragment, true);
            assertEquals(Fragment.class.getName(), ScreenNameManager.getCurrentScreenName());
            FragmentTrackHelper.trackOnHiddenChanged(fragment, false);
            // Each of the five callbacks is expected exactly once, in the order of the calls
            // above.
            assertEquals(List.of("created", "resumed", "paused", "hint", "hidden"), told);
        } finally {
            FragmentTrackHelper.removeFragmentCallbacks(callbacks);
            ScreenNameManager.clearCurrentFragmentName();
        }
    }

    /**
     * Two distinct subclasses, so that the two fragments have different screen names.
     */
    public static class ListFragment extends Fragment {
    }

    public static class DetailFragment extends Fragment {
    }

    @Test
    public void anotherFragmentsPauseKeepsTheScreenAndAnActivityResumeStartsWithoutAFragment() {
        // After the activity resumes, the detail fragment and then the list fragment are resumed,
        // which leaves the list fragment as the screen.
        NBSAppInstrumentation.activityResumeBeginIns(new MainActivity());
        DetailFragment detail = new DetailFragment();
        NBSFragmentSession.fragmentResumeBegin(detail);
        NBSFragmentSession.fragmentResumeBegin(new ListFragment());
        // Pausing the detail fragment, which is no longer the screen, leaves the list fragment as
        // the screen.
        FragmentTrackHelper.trackFragmentPause(detail);
        assertEquals(ListFragment.class.getName(), ScreenNameManager.getCurrentScreenName());
        // the list fragment is then hidden and removed: its pause is not forwarded
        NBSAppInstrumentation.activityResumeBeginIns(new OtherActivity());
        // A new activity's resume replaces the screen with the activity name even though the list
        // fragment was never paused, so no stale fragment name carries over.
        assertEquals(OtherActivity.class.getName(), ScreenNameManager.getCurrentScreenName());
    }

    @Test
    public void threeQuickTapsInOneSpotMakeOneAngryClickWithTheDisplaysRotation() throws Exception {
        // The display rotation is set to 90 before any tap; the angry-click event is expected to
        // store it with each tap as "or":90.
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The tap at 100,100 is far from the others; the taps at 300,300 and 300,310 make no angry
        // click yet, and the third nearby tap at 310,300 makes exactly one.
        tap(100, 100);
        tap(300, 300);
        tap(300, 310);
        assertEquals(0, angryClicks());
        tap(310, 300);
        assertEquals(1, angryClicks());
        // Splitting the taps attribute on "or":90 gives one piece more than there are matches:
        // three matches inside the string give four pieces, and 4 - 1 = 3 taps carry the rotation.
        assertEquals(3, NBSAgent.getEvents().get(0).getAttributes().get("taps").split("\"or\":90").length - 1);

        // Three taps land on one spot, but the 350 ms pause after the first is expected to break
        // the run, so the count stays at 1.
        tap(500, 500);
        Thread.sleep(350);
        tap(500, 500);
        tap(500, 500);
        assertEquals(1, angryClicks());
    }

    /**
     * A Runnable as the rewriter leaves it: a public nbsHandler field, and the body wrapped
     * between the pre-run and post-run hooks.
     */
    static class Task implements Runnable {
        public NBSRunnableInspect nbsHandler = new NBSRunnableInspect();
        /**
         * The unit that is current inside run, between the two hooks.
         */
        NBSUnit seen;

        @Override
        public void run() {
            NBSRunnableInstrumentation.preRunMethod(this);
            seen = TraceEngineAdapter.getInstance().getCurrentUnit();
            NBSRunnableInstrumentation.sufRunMethod(this);
        }
    }

    @Test
    public void runnableBuiltInAnActionRunsInAChildUnitOnAnyThread() throws Exception {
        // The task is built between the click's enter and exit, but it runs only after the click
        // has ended.
        NBSActionInstrumentation.onClickEventEnter(new View(RuntimeEnvironment.getApplication()));
        NBSUnit action = TraceEngineAdapter.getInstance().getCurrentUnit();
        Task task = new Task();
        NBSActionInstrumentation.onClickEventExit();

        NBSUnit[] after = new NBSUnit[1];
        // Single-element arrays let the lambda hand results back, because captured locals must be
        // effectively final.
        Thread worker = new Thread(() -> {
            task.run();
            after[0] = TraceEngineAdapter.getInstance().getCurrentUnit();
        });
        worker.start();
        // join makes the worker's writes to task.seen and to after visible to this thread.
        worker.join();
        // The run is expected to happen in a child of the click unit, to be the click's only
        // child, to be complete after the post-run hook, and to leave no current unit on the
        // worker thread.
        assertEquals(action.myUUID, task.seen.parentUUID);
        assertEquals(List.of(task.seen), action.children);
        assertTrue(task.seen.isComplete());
        assertNull(after[0]);
    }

    /** A callable whose run hooks nest, as a rewritten call() override calling a rewritten super.call() does. */
    static class GenericTask implements Callable<NBSUnit> {
        public NBSRunnableInspect nbsHandler = new NBSRunnableInspect();

        @Override
        public NBSUnit call() {
            NBSRunnableInstrumentation.preRunMethod(this);
            NBSUnit seen = TraceEngineAdapter.getInstance().getCurrentUnit();
            NBSRunnableInstrumentation.sufRunMethod(this);
            return seen;
        }

        /**
         * Calls the pre-run hook, then call(), which calls the pre-run and post-run hooks again,
         * then the post-run hook, so the hooks nest two deep on one object.
         */
        Object overridingCall() {
            NBSRunnableInstrumentation.preRunMethod(this);
            Object result = call();
            NBSRunnableInstrumentation.sufRunMethod(this);
            return result;
        }
    }

    @Test
    public void genericCallableHookedTwiceMakesOneChildUnitAndLeavesNoCurrentUnit() throws Exception {
        NBSActionInstrumentation.onClickEventEnter(new View(RuntimeEnvironment.getApplication()));
        NBSUnit action = TraceEngineAdapter.getInstance().getCurrentUnit();
        GenericTask task = new GenericTask();
        NBSActionInstrumentation.onClickEventExit();

        Object[] seen = new Object[2];
        Thread worker = new Thread(() -> {
            seen[0] = task.overridingCall();
            seen[1] = TraceEngineAdapter.getInstance().getCurrentUnit();
        });
        worker.start();
        worker.join();
        // The nested hooks must still give the click exactly one child unit, the one seen inside
        // call(); it must be complete, with no current unit left afterwards.
        assertEquals(List.of(seen[0]), action.children);
        assertTrue(action.children.get(0).isComplete());
        assertNull(seen[1]);
    }

    /** An app listener as the rewriter leaves it: under NBSWebSocketListener, calling super first. */
    static class AppListener extends NBSWebSocketListener {
        /**
         * Records the app-side calls in order, to check that the app still receives each callback
         * it overrides.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            calls.add("open");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            calls.add("message");
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            calls.add("closed");
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            calls.add("failure");
        }
    }

    @Test
    public void websocketCallbacksBecomeEventsAndTheAppStillGetsThem() {
        Request request = new Request.Builder().url("http://localhost/ws").build();
        AppListener listener = new AppListener();
        // The socket is created but never connected; it only serves as the WebSocket passed to the
        // listener and to the static hooks.
        RealWebSocket socket = new RealWebSocket(TaskRunner.INSTANCE, request, listener, new Random(), 0, null, 0);
        Response response = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(101).message("").build();

        listener.onOpen(socket, response);
        listener.onMessage(socket, "hello");
        // Pong, send and ping go through the static hooks on the socket, not through the listener.
        NBSRealWebSocketInstrumentation.onReadPong(socket, ByteString.of((byte) 1));
        NBSRealWebSocketInstrumentation.send(socket, ByteString.encodeUtf8("hi"), 1);
        NBSRealWebSocketInstrumentation.writePingFrame(socket);
        // AppListener does not override onClosing, so this call reaches NBSWebSocketListener
        // alone.
        listener.onClosing(socket, 1000, "bye");
        listener.onClosed(socket, 1000, "bye");
        listener.onFailure(socket, new java.io.IOException(), null);

        // One event per callback or hook, in call order, each identified by its action attribute.
        assertEquals(List.of("open", "message", "pong", "send", "ping", "closing", "closed", "failure"),
                NBSAgent.getEvents().stream().map(e -> e.getAttributes().get("action")).collect(Collectors.toList()));
        // The app sees only its four overrides; onClosing is missing because AppListener does not
        // override it.
        assertEquals(List.of("open", "message", "closed", "failure"), listener.calls);
    }

    @NBSInstrumented
    static class Tagged {
    }

    @Test
    public void instrumentedTagIsVisibleAtRunTime() {
        // isAnnotationPresent can find the annotation only if it is retained at run time.
        assertTrue(Tagged.class.isAnnotationPresent(NBSInstrumented.class));
    }

    /**
     * One tap: a down and an up at the same point, the up 10 ms after the down, both timed from
     * the current uptime.
     */
    private static void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        NBSGestureInstrument.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        NBSGestureInstrument.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Counts the recorded events whose name marks an angry click.
     */
    private static long angryClicks() {
        return NBSAgent.getEvents().stream().filter(e -> e.getName().equals(NBSGestureInstrument.ANGRY_CLICK_EVENT)).count();
    }

    /**
     * Metric names in the order the agent holds them.
     */
    private static List<String> metricNames() {
        return NBSAgent.getMetrics().stream().map(MetricData::getName).collect(Collectors.toList());
    }
}
