/*
 * Drives MainActivity under Robolectric through a full run while the agent records it, then checks
 * the recorded metrics, events and instrumentation. The activity is set up and both buttons are
 * clicked. It is then tapped three times in quick succession, connected to a local echo websocket,
 * stopped and restarted, and the agent is started a second time. Results are printed before the
 * assertions, so a failing run still shows what was recorded.
 */
package com.example.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.NBSAppAgent;
import com.networkbench.agent.impl.data.EventData;
import com.networkbench.agent.impl.data.MetricData;
import com.networkbench.agent.impl.harvest.ScreenNameManager;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInspect;
import com.networkbench.agent.impl.instrumentation.NBSUnit;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The example app as the host runs it: start, clicks, three taps, a runnable, a websocket, stop and
 * restart; then it prints what the agent recorded and checks it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleAppTest {

    @Test
    public void theAgentRecordsTheAppsRun() throws Exception {
        // setup() takes the activity through create, start and resume, and the screen name is read
        // right after, while ListFragment is shown.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String screenWithFragment = ScreenNameManager.getCurrentScreenName();

        // performClick runs the lambda synchronously, so work is already set when it is joined.
        activity.lambdaButton.performClick();
        // Waiting for the Work thread makes its unit finish before isComplete is asserted.
        activity.work.join();
        activity.innerButton.performClick();
        // Three down/up pairs at nearly the same spot, (200,300) to (202,301), each 20 ms long;
        // the assertions expect exactly one angryClick event from them.
        for (int i = 0; i < 3; i++) {
            long now = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 202, 301, 0));
        }
        EchoListener listener = websocket();
        controller.pause().stop();
        // The first setup is expected to give coldStart, and this restart after stop to give
        // hotStart.
        controller.restart().resume();
        // A second start; its "already running" log line under the NBSAgent tag is printed below,
        // or "-" when there is none.
        NBSAppAgent.setLicenseKey("again").start(activity.getApplication());

        List<EventData> events = NBSAgent.getEvents();
        List<MetricData> metrics = NBSAgent.getMetrics();
        System.out.println("current screen: " + ScreenNameManager.getCurrentScreenName());
        System.out.println("metrics: " + metrics);
        events.forEach(e -> System.out.println("event: " + e));
        System.out.println("second start: " + ShadowLog.getLogsForTag("NBSAgent").stream()
                .filter(l -> l.msg.contains("already running")).map(l -> l.msg).findFirst().orElse("-"));

        // Exactly two metrics, in this order.
        assertEquals(List.of("coldStart", "hotStart"), metrics.stream().map(MetricData::getName).collect(Collectors.toList()));
        assertEquals(ListFragment.class.getName(), screenWithFragment);
        assertEquals(2, activity.clicks);
        List<String> actions = values(events, "action", "name");
        // Only the lambda button has an id, so its action name ends in "#id/1001"; the inner
        // button's name is just the class.
        assertEquals("onClick:android.widget.Button#id/" + MainActivity.LAMBDA_BUTTON, actions.get(0));
        assertEquals("onClick:android.widget.Button", actions.get(1));
        assertEquals(1, events.stream().filter(e -> e.getName().equals("angryClick")).count());
        // Work declares no nbsHandler field of its own, so this reflective lookup succeeds only
        // when the agent's instrumentation has added one.
        NBSUnit clickUnit = ((NBSRunnableInspect) activity.task.getClass().getField("nbsHandler").get(activity.task)).getParentUnit();
        assertEquals(MainActivity.Work.class.getName(), clickUnit.children.get(0).metricName);
        assertTrue(clickUnit.children.get(0).isComplete());
        // containsAll ignores order and repeats, so several pings or pongs still pass.
        assertTrue(values(events, "websocket", "action").containsAll(List.of("open", "send", "message", "ping", "pong", "closing", "closed")));
        // The server echoes "hello" as "echo: hello", and EchoListener closes on that message.
        assertEquals(List.of("open", "echo: hello", "closed"), listener.received);
    }

    /** Talks to a local mock server that echoes, with pings on, until the socket is closed. */
    private static EchoListener websocket() throws Exception {
        // try-with-resources shuts the server down once the client has seen the close.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    webSocket.send("echo: " + text);
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    // Answering the client's close completes the handshake, so the client's
                    // onClosed fires.
                    webSocket.close(code, reason);
                }
            }));
            // A 200 ms ping interval lets ping and pong events appear within the wait below.
            OkHttpClient client = new OkHttpClient.Builder().pingInterval(200, TimeUnit.MILLISECONDS).build();
            EchoListener listener = new EchoListener();
            WebSocket socket = client.newWebSocket(new Request.Builder().url(server.url("/ws")).build(), listener);
            // Waits up to 100 × 50 ms, about 5 s, for a recorded pong before sending, because the
            // reply closes the socket straight away.
            for (int i = 0; i < 100 && !values(NBSAgent.getEvents(), "websocket", "action").contains("pong"); i++) {
                Thread.sleep(50);
            }
            // The echo comes back, and EchoListener then closes the socket.
            socket.send("hello");
            // Same 5 s bound for onClosed; on timeout the loop just ends and the assertions report
            // the gap.
            for (int i = 0; i < 100 && !listener.received.contains("closed"); i++) {
                Thread.sleep(50);
            }
            // Shuts down the client's dispatcher executor so it does not keep running after the
            // test.
            client.dispatcher().executorService().shutdown();
            return listener;
        }
    }

    /**
     * One attribute from every event with the given name, in recorded order.
     */
    private static List<String> values(List<EventData> events, String name, String attribute) {
        return events.stream().filter(e -> e.getName().equals(name)).map(e -> e.getAttributes().get(attribute))
                .collect(Collectors.toList());
    }
}
