/*
 * Checks TraceEngineAdapter's per-thread stacks of root and child units, and how
 * TraceEngineManager reports units to segments and flushes them. Each test makes its own adapter,
 * so no shared adapter is touched, but flush is static.
 */
package com.networkbench.agent.impl.asyncaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.networkbench.agent.impl.data.type.UnitType;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.networkbench.agent.impl.instrumentation.NBSUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Root and child units per thread, and segments told of them. */
@RunWith(RobolectricTestRunner.class)
public class TraceEngineTest {

    @Test
    public void rootAndChildUnitsNestPerThread() throws Exception {
        TraceEngineAdapter adapter = new TraceEngineAdapter();
        NBSTraceUnit outer = new NBSTraceUnit("outer", 0, 1, System.currentTimeMillis());
        NBSTraceUnit inner = new NBSTraceUnit("inner", 0, 1, System.currentTimeMillis() + 1);
        adapter.pushRootUnit(outer);
        // A root pushed while another is current takes that one as parent.
        adapter.pushRootUnit(inner);
        assertEquals(outer.myUUID, inner.parentUUID);

        // A child's parent is the innermost unit, and the child becomes current.
        NBSTraceUnit child = adapter.createChildUnit("child", 0, UnitType.ASYNC_UNIT);
        assertEquals(inner.myUUID, child.parentUUID);
        assertSame(child, adapter.getCurrentUnit());
        NBSUnit[] otherThread = new NBSUnit[1];
        // Another thread has its own stack, so it sees no current unit.
        Thread thread = new Thread(() -> otherThread[0] = adapter.getCurrentUnit());
        thread.start();
        thread.join();
        assertNull(otherThread[0]);

        // Finishing pops the child and makes the inner root current again.
        assertSame(child, adapter.finishCurrentUnit());
        assertSame(inner, adapter.getCurrentUnit());
        // Only removing the outermost root ends the thread's stack: inner gives false, while outer
        // gives true and clears it.
        assertFalse(adapter.removeRootUnit(inner));
        assertTrue(adapter.removeRootUnit(outer));
        assertNull(adapter.getCurrentUnit());
        // With no current unit there is no parent, so no child is made.
        assertNull(adapter.createChildUnit("orphan", 0, UnitType.ASYNC_UNIT));
    }

    @Test
    public void eachThreadEndsItsOwnOutermostRoot() throws Exception {
        TraceEngineAdapter adapter = new TraceEngineAdapter();
        NBSTraceUnit other = new NBSTraceUnit("other", 0, 1, System.currentTimeMillis());
        ExecutorService thread = Executors.newSingleThreadExecutor();
        // get() waits so the other thread's root is pushed before this thread's.
        thread.submit(() -> adapter.pushRootUnit(other)).get();
        NBSTraceUnit mine = new NBSTraceUnit("mine", 0, 1, System.currentTimeMillis());
        adapter.pushRootUnit(mine);
        assertTrue(adapter.removeRootUnit(mine));
        // Each root is removed on the thread that pushed it, here the executor's one thread.
        assertTrue(thread.submit(() -> adapter.removeRootUnit(other)).get());
        thread.shutdown();
    }

    @Test
    public void segmentsAreToldOfTheirUnitsAndFinishedOrStaleOnesAreFlushed() throws Exception {
        TraceEngineAdapter adapter = new TraceEngineAdapter();
        TraceEngineManager manager = new TraceEngineManager(adapter);
        Segment segment = new Segment(System.currentTimeMillis());
        // 30 seconds older than segment; the first flush drops it and keeps segment.
        Segment stale = new Segment(System.currentTimeMillis() - 30000);
        manager.addSegment(segment);
        manager.addSegment(stale);
        // Adding stale is expected to report its root to the segment added before it.
        assertTrue(segment.entered.contains(stale.root.myUUID));

        NBSTraceUnit child = new NBSTraceUnit("child", 0, 1, System.currentTimeMillis());
        // Its parent is segment's root, so the test expects segment, and not stale, to hear of it
        // even though it runs on another thread.
        child.parentUUID = segment.root.myUUID;
        Thread worker = new Thread(() -> {
            manager.enterMethod(child);
            manager.exitMethod(child);
        });
        worker.start();
        worker.join();
        assertTrue(segment.entered.contains(child.myUUID));
        // exitMethod leaves the unit complete.
        assertTrue(child.isComplete());
        assertFalse(stale.entered.contains(child.myUUID));

        TraceEngineManager.flush();
        // The instance's list is checked after the static flush, which acted on this manager.
        assertEquals(List.of(segment), manager.segments);
        segment.complete = true;
        TraceEngineManager.flush();
        assertTrue(manager.segments.isEmpty());
    }

    /** A segment that records the units it is told of. */
    private static class Segment extends NoOpTraceSegment {
        final NBSTraceUnit root;
        /**
         * Holds ids from both enter and exit calls, since exitUnit records through enterUnit;
         * containsUnit answers from it.
         */
        final List<UUID> entered = new ArrayList<>();
        /**
         * Set by the test to let flush drop the segment.
         */
        boolean complete;

        Segment(long entry) {
            root = new NBSTraceUnit("root", 0, 1, entry);
            entered.add(root.myUUID);
        }

        @Override
        public void enterUnit(NBSUnit unit) {
            entered.add(unit.myUUID);
        }

        @Override
        public void exitUnit(NBSUnit unit) {
            enterUnit(unit);
        }

        @Override
        public NBSTraceUnit getRootUnit() {
            return root;
        }

        @Override
        public boolean containsUnit(UUID traceUUID) {
            return entered.contains(traceUUID);
        }

        @Override
        public boolean isComplete() {
            return complete;
        }
    }
}
