/*
 * Checks that both logging paths reach android.util.Log under their tags, and when
 * HandlerInstrumenter attaches a handler. The handler test changes AgentCore's started flag and
 * pushes a root on TraceEngineAdapter's shared instance, so tearDown and the finally block undo
 * those.
 */
package com.networkbench.agent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.networkbench.agent.impl.asyncaction.HandlerInstrumenter;
import com.networkbench.agent.impl.asyncaction.NBSRunnableHandler;
import com.networkbench.agent.impl.asyncaction.TraceEngineAdapter;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInspect;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.networkbench.agent.impl.logging.CrashListener;
import com.networkbench.agent.impl.logging.LoggerFactory;
import com.networkbench.agent.impl.util.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingAndHandlerTest {

    @After
    public void tearDown() {
        // Resets the shared started flag so it does not carry into other tests.
        AgentCore.getInstance().setStarted(false);
    }

    @Test
    public void bothLoggersReachAndroidLogWithTheirTag() {
        // With no logger set, the factory's logger writes nothing.
        LoggerFactory.setLogger(null);
        LoggerFactory.getLogger().info("before");
        assertTrue(ShadowLog.getLogsForTag("NBSAgent").isEmpty());

        LoggerFactory.setLogger(new CrashListener());
        // The logger set here prints under the default "NBSAgent" tag and formats its params;
        // util.Logger takes its tag from each call.
        LoggerFactory.getLogger().info("started %s", "now");
        Logger.warning("NBSAgent.Caller", "careful");
        assertEquals("started now", ShadowLog.getLogsForTag("NBSAgent").get(0).msg);
        assertEquals("careful", ShadowLog.getLogsForTag("NBSAgent.Caller").get(0).msg);
    }

    /** The shape the rewriter gives an instrumented object. */
    public static class Instrumented {
        /**
         * Public field of the type the instrumenter fills in; it stays null when no handler is
         * attached.
         */
        public NBSRunnableInspect nbsHandler;
    }

    @Test
    public void handlerIsAttachedOnlyWithUiTracingOnAndACurrentUnit() throws Exception {
        TraceEngineAdapter adapter = TraceEngineAdapter.getInstance();
        NBSTraceUnit root = new NBSTraceUnit("root", 0, 1, System.currentTimeMillis());
        adapter.pushRootUnit(root);
        try {
            Instrumented target = new Instrumented();
            // Not attached while the agent is stopped, even with a current unit.
            new HandlerInstrumenter().instrument(target);
            assertNull(target.nbsHandler);

            AgentCore.getInstance().setStarted(true);
            new HandlerInstrumenter().instrument(target);
            assertTrue(target.nbsHandler instanceof NBSRunnableHandler);
            // The handler's parent is the unit current on the calling thread.
            assertSame(root, target.nbsHandler.getParentUnit());
        } finally {
            adapter.removeRootUnit(root);
        }
        // Started, but with the root removed there is no current unit, so again no handler.
        Instrumented noUnit = new Instrumented();
        new HandlerInstrumenter().instrument(noUnit);
        assertNull(noUnit.nbsHandler);
    }
}
