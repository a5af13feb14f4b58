/*
 * Checks start, sessions, the record buffer, the cache file and the crash path. Most tests use the
 * agent on the test's class path, started in setUp. The rest load a separate copy through
 * freshAgent and drive it by reflection, so that copy's statics start empty and the setUp start
 * does not reach it.
 */
package com.networkbench.agent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.networkbench.agent.impl.crash.CrashReporter;
import com.networkbench.agent.impl.crash.ReportInfo;
import com.networkbench.agent.impl.data.EventData;
import com.networkbench.agent.impl.data.MetricData;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The agent's start, its records and the crash reporter, on the rewritten agent. */
@RunWith(RobolectricTestRunner.class)
public class AgentStartTest {
    private Context context;

    /**
     * The start comes before AgentConfig.init, which, as the flush test shows, reads back a cache
     * file left by an earlier flush or crash.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        NBSAppAgent.setLicenseKey("key").withCrashReportEnabled(true).start(context);
        AgentConfig.init(context);
    }

    @Test
    public void startsWhenRewritten() {
        assertTrue(NBSAgent.isRunning());
        assertNotNull(NBSAgent.getSessionId());
        assertNotNull(NBSAgent.getAgentId());
    }

    @Test
    public void notRewrittenAgentStartsNothing() throws Exception {
        // target/classes holds the agent without the rewriter's changes: even at a full ratio it
        // starts no session and logs "NBSAgent not enabled.".
        ClassLoader loader = freshAgent("target/classes");
        start(loader, 100);
        assertNull(call(loader, "NBSAgent", "getSessionId"));
        assertTrue(ShadowLog.getLogsForTag("NBSAgent").stream().anyMatch(l -> l.msg.equals("NBSAgent not enabled.")));
    }

    @Test
    public void sampleRatioZeroSkipsTheStartAndAFullRatioStarts() throws Exception {
        ClassLoader loader = freshAgent("target/rewritten-classes");
        // Ratio 0 leaves the copy off; started again at 100, the same copy gets a session, so a
        // sampled-out start does not block a later one.
        start(loader, 0);
        assertNull(call(loader, "NBSAgent", "getSessionId"));
        start(loader, 100);
        assertNotNull(call(loader, "NBSAgent", "getSessionId"));
    }

    @Test
    public void eventsAreDroppedBeforeStartAndKeptAfter() throws Exception {
        ClassLoader loader = freshAgent("target/rewritten-classes");
        Class<?> event = loader.loadClass("com.networkbench.agent.impl.data.EventData");
        Object click = event.getConstructor(String.class).newInstance("click");
        Class<?> agent = loader.loadClass("com.networkbench.agent.impl.NBSAgent");
        // Before the start, addEvent returns false and keeps nothing, so afterwards the buffer
        // holds only the event added then.
        assertEquals(false, agent.getMethod("addEvent", event).invoke(null, click));
        start(loader, 100);
        assertEquals(true, agent.getMethod("addEvent", event).invoke(null, click));
        assertEquals(1, ((List<?>) agent.getMethod("getEvents").invoke(null)).size());
    }

    @Test
    public void sessionsAttributesSizesAndVersion() {
        String first = NBSAgent.getSessionId();
        NBSAgent.endSession();
        assertFalse(NBSAgent.isRunning());
        NBSAgent.startSession();
        assertNotEquals(first, NBSAgent.getSessionId());

        // An attribute set once is expected on events added after it.
        NBSAgent.setAttribute("user", "u1");
        NBSAgent.addEvent(new EventData("click"));
        assertEquals("u1", NBSAgent.getEvents().get(0).getAttributes().get("user"));
        NBSAgent.addMetric(new MetricData("fps", 60));
        assertEquals(60, NBSAgent.getMetrics().get(0).getValue(), 0);

        assertEquals(1024, NBSAgent.getMaxBufferSize());
        assertEquals(1024, NBSAgent.getMaxCacheSize());
        assertEquals("1.1.4", NBSAgent.getVersion());
    }

    @Test
    public void flushMovesRecordsToTheCacheAndTheNextStartReadsThemBack() {
        NBSAgent.addEvent(new EventData("click"));
        NBSAgent.addMetric(new MetricData("coldStart", 120));
        // flushData empties the in-memory events into CACHE_FILE in the app's files dir; init then
        // loads them back and deletes the file, so they are read only once.
        NBSAgent.flushData();
        assertTrue(NBSAgent.getEvents().isEmpty());
        assertTrue(new File(context.getFilesDir(), AgentConfig.CACHE_FILE).exists());

        AgentConfig.init(context);
        assertEquals("click", NBSAgent.getEvents().get(0).getName());
        assertEquals("coldStart", NBSAgent.getMetrics().get(0).getName());
        assertFalse(new File(context.getFilesDir(), AgentConfig.CACHE_FILE).exists());
    }

    @Test
    public void crashAfterAFullBufferIsCachedAndReadBackAndAFullReadBackStillRecords() throws Exception {
        // Fills the buffer to its limit, 1024 per the test above.
        for (int i = 0; i < NBSAgent.getMaxBufferSize(); i++) {
            NBSAgent.addEvent(new EventData("e" + i));
        }
        List<Throwable> previous = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Set before CrashReporter.initialize so the reporter finds it as the prior handler; the
        // test expects the crash still to reach it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        try {
            ReportInfo info = new ReportInfo();
            info.setPackageName(context.getPackageName());
            CrashReporter.initialize(info);
            Thread worker = new Thread(() -> {
                // Thrown on its own thread so only that thread dies; join returns after the
                // uncaught handler has run there.
                throw new IllegalStateException("boom");
            });
            worker.start();
            worker.join();
        } finally {
            // Restored so later tests run without the recording handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("boom", previous.get(0).getMessage());
        // The crash moves the buffered events out of memory and into the cache file.
        assertTrue(NBSAgent.getEvents().isEmpty());
        File cache = new File(context.getFilesDir(), AgentConfig.CACHE_FILE);
        assertTrue(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8).contains("\"crash\""));

        AgentConfig.init(context);
        List<EventData> readBack = NBSAgent.getEvents();
        // 1024 buffered events plus the crash make 1025 records, yet the read-back is capped at
        // the cache size of 1024, with the crash last and naming the thrown class.
        assertEquals(NBSAgent.getMaxCacheSize(), readBack.size());
        EventData crash = readBack.get(readBack.size() - 1);
        assertEquals("crash", crash.getName());
        assertEquals(IllegalStateException.class.getName(), crash.getAttributes().get("exception"));
        // A full read-back still accepts a new event, after which the buffer holds only that one.
        assertTrue(NBSAgent.addEvent(new EventData("after")));
        assertEquals(List.of("after"), NBSAgent.getEvents().stream().map(EventData::getName).collect(Collectors.toList()));
    }

    /** A copy of the agent's classes from dir, with its own state, as a new app process has it. */
    private static ClassLoader freshAgent(String dir) throws Exception {
        // Child-first for the agent's package only: those classes are defined from dir by
        // findClass, so their statics are new. Android and JUnit classes come from the parent,
        // which keeps Context one class on both sides for getMethod("start", Context.class).
        return new URLClassLoader(new URL[] {new File(dir).toURI().toURL()}, AgentStartTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.networkbench.agent.impl.")) {
                    return super.loadClass(name, resolve);
                }
                // The per-name lock and findLoadedClass keep a class from being defined twice
                // here, which would throw LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
    }

    private void start(ClassLoader loader, int ratio) throws Exception {
        // Reflection is needed because this copy's classes are distinct from the ones the test
        // compiled against. The result of withSampleRatio is dropped; start runs on the object
        // setLicenseKey returned.
        Class<?> appAgent = loader.loadClass("com.networkbench.agent.impl.NBSAppAgent");
        Object agent = appAgent.getMethod("setLicenseKey", String.class).invoke(null, "key");
        appAgent.getMethod("withSampleRatio", int.class).invoke(agent, ratio);
        appAgent.getMethod("start", Context.class).invoke(agent, context);
    }

    private static Object call(ClassLoader loader, String type, String method) throws Exception {
        return loader.loadClass("com.networkbench.agent.impl." + type).getMethod(method).invoke(null);
    }
}
