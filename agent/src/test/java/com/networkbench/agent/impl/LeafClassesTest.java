/*
 * Checks one small class or pair per test: header packing, range fallback, replay state moves,
 * mask geometry, network callbacks, task matching, screen names, the executor's restart, JSON
 * output and reflection lookup. Private fields are read through ReflectionUtils, whose own rules
 * are checked last.
 */
package com.networkbench.agent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.google.gson.JsonParser;
import com.networkbench.agent.impl.data.type.MatchedPair;
import com.networkbench.agent.impl.floatbtnmanager.NBSThreadExecutor;
import com.networkbench.agent.impl.harvest.ScreenNameManager;
import com.networkbench.agent.impl.monitor.session.NBSSessionConfig;
import com.networkbench.agent.impl.nbsapi.netdiagnosis.NBSDiagnosisTaskScene;
import com.networkbench.agent.impl.nbsapi.netdiagnosis.NBSTaskCondition;
import com.networkbench.agent.impl.pbtransform.NBSMagicBytes;
import com.networkbench.agent.impl.plugin.logtrack.LogCallBackBean;
import com.networkbench.agent.impl.session.network.NBSNetworkCallbackManager;
import com.networkbench.agent.impl.session.screen.NBSMaskViewRect;
import com.networkbench.agent.impl.session.screen.NBSMaskViewType;
import com.networkbench.agent.impl.session.screen.NBSReplayManager;
import com.networkbench.agent.impl.session.screen.NBSWebViewItem;
import com.networkbench.agent.impl.socket.reflect.ReflectionException;
import com.networkbench.agent.impl.util.ReflectionUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the agent's leaf classes. */
@RunWith(RobolectricTestRunner.class)
public class LeafClassesTest {

    @Test
    public void magicBytesPackAndUnpackTheHeader() {
        // By their distinct values, the six arguments land in compressType, encryptMode,
        // acceptedCompressType, contentLength, paramsLength and licenseKeyLength on decode, all
        // packed into 8 bytes.
        byte[] packed = new NBSMagicBytes((byte) 5, (byte) 2, (byte) 3, 100000, 2000, 32).encode();
        assertEquals(8, packed.length);
        NBSMagicBytes back = NBSMagicBytes.decode(packed);
        // assertEquals(Object, Object) compares boxed values, so int fields must come back as
        // Integer and byte fields as Byte, hence the (byte) casts.
        assertEquals(100000, get(back, "contentLength"));
        assertEquals(2000, get(back, "paramsLength"));
        assertEquals(32, get(back, "licenseKeyLength"));
        assertEquals((byte) 5, get(back, "compressType"));
        assertEquals((byte) 2, get(back, "encryptMode"));
        assertEquals((byte) 3, get(back, "acceptedCompressType"));
    }

    @Test
    public void sessionConfigKeepsValuesInRange() throws Exception {
        NBSSessionConfig good = new NBSSessionConfig(new JSONObject(
                "{\"replayUploadType\":1,\"replayCacheSize\":20,\"replayQuality\":2}"));
        // In-range values are kept, except that quality 2 reads back as 360.
        assertEquals(1, good.getReplayUploadType());
        assertEquals(20, good.getReplayCacheSize());
        assertEquals(360, good.getReplayQuality());
        NBSSessionConfig bad = new NBSSessionConfig(new JSONObject(
                "{\"replayUploadType\":2,\"replayCacheSize\":2000,\"replayQuality\":7}"));
        // Out-of-range values fall back: upload type 2 to 0, cache size 2000 to 10, quality 7 to
        // 180.
        assertEquals(0, bad.getReplayUploadType());
        assertEquals(10, bad.getReplayCacheSize());
        assertEquals(180, bad.getReplayQuality());
    }

    @Test
    public void replayStatesMoveOnlyAlongAllowedPaths() {
        NBSReplayManager replay = new NBSReplayManager();
        // Stop and resume from the first state are ignored. Capture is on after start and after
        // resume from pause, off while paused, and a start after stop leaves it off.
        replay.stopVideo();
        assertFalse(replay.canShotBitmap());
        replay.resumeVideo();
        assertFalse(replay.canShotBitmap());
        replay.startVideo();
        assertTrue(replay.canShotBitmap());
        replay.pauseVideo();
        assertFalse(replay.canShotBitmap());
        replay.resumeVideo();
        assertTrue(replay.canShotBitmap());
        replay.stopVideo();
        replay.startVideo();
        assertFalse(replay.canShotBitmap());
    }

    @Test
    public void maskRectContainmentAndScreenBounds() {
        NBSMaskViewRect mask = new NBSMaskViewRect(new Rect(0, 0, 100, 100), NBSMaskViewType.RECT, null);
        // Shared edges count as contained: right and bottom at 100 equal the mask's, while the
        // 50..150 rect only overlaps.
        assertTrue(mask.isContainViewRect(new Rect(10, 10, 100, 100)));
        assertFalse(mask.isContainViewRect(new Rect(50, 50, 150, 150)));
        assertFalse(mask.isRectOutofScreen(1080, 1920));
        // A left edge equal to the screen width 1080 counts as out of the screen, as does a null
        // rect.
        assertTrue(new NBSMaskViewRect(new Rect(1080, 0, 1200, 10), NBSMaskViewType.VIEW, "V").isRectOutofScreen(1080, 1920));
        assertTrue(new NBSMaskViewRect(null, NBSMaskViewType.VIEW, "V").isRectOutofScreen(1080, 1920));
        assertEquals("", mask.getClassName());
    }

    @Test
    public void networkCallbacksRewriteHeadersAndBodies() {
        NBSNetworkCallbackManager manager = new NBSNetworkCallbackManager();
        // With no callback set, the header call returns an empty result even for a non-empty map,
        // while the body call returns its input.
        assertEquals(0, manager.invokeRequestHeaderCallback("http://a", Map.of("k", "v")).size());
        assertEquals("raw", manager.invokeRequestBodyCallback("http://a", "raw"));

        manager.setRequestHeaderCallback((url, headers) -> Map.of("k", headers.get("k") + "!"));
        manager.setRespBodyCallback((url, body) -> null);
        // The header result is read with getAsString, so it is a Gson value rather than the map
        // the callback returned; a null body from the callback becomes "".
        assertEquals("v!", manager.invokeRequestHeaderCallback("http://a", Map.of("k", "v")).get("k").getAsString());
        assertEquals("", manager.invokeRespBodyCallback("http://a", "secret"));

        manager.setEnableNetworkContentRecord(true);
        // With content recording on, the header check follows the agent's started flag, and the
        // request body check stays false with no body callback set for requests. The flag is reset
        // so later tests see a stopped agent.
        AgentCore.getInstance().setStarted(false);
        assertFalse(manager.isRequestHeaderCallbackEnabled());
        AgentCore.getInstance().setStarted(true);
        assertTrue(manager.isRequestHeaderCallbackEnabled());
        assertFalse(manager.isRequestBodyCallbackEnabled());
        AgentCore.getInstance().setStarted(false);
    }

    @Test
    public void taskConditionMatchesSceneDomainsAndErrorCodes() {
        NBSTaskCondition any = new NBSTaskCondition.Builder(NBSDiagnosisTaskScene.NBSDiagnosisTaskSceneAfterNetError).build();
        // With no patterns, every domain and error code matches.
        assertEquals("after_error", any.getConditionScene());
        assertTrue(any.isDomainMatch("https://anything.org/x"));
        assertTrue(any.isErrorCodesMatch("500"));

        NBSTaskCondition condition = new NBSTaskCondition.Builder(NBSDiagnosisTaskScene.NBSDiagnosisTaskSceneAfterNetFinished)
                .patternDomains(List.of("*.example.com", "api.test.org"))
                .patternErrorCodes(List.of("404"))
                .build();
        assertEquals("after_net", condition.getConditionScene());
        // A wildcard matches a host below it, a bare host without a scheme still matches, and a
        // sibling host under test.org does not.
        assertTrue(condition.isDomainMatch("https://img.example.com/a.png"));
        assertTrue(condition.isDomainMatch("api.test.org"));
        assertFalse(condition.isDomainMatch("https://www.test.org/"));
        assertTrue(condition.isErrorCodesMatch("404"));
        // Codes match exactly: the leading space is not trimmed.
        assertFalse(condition.isErrorCodesMatch(" 404"));
        assertEquals("[\"404\"]", condition.constructClientCondition().optJSONArray("errCode").toString());
        assertEquals("unknown_scene", new NBSTaskCondition.Builder(null).build().getConditionScene());
    }

    @Test
    public void matchedPairAndScreenNames() {
        MatchedPair pair = new MatchedPair();
        assertTrue(pair.isValid());
        pair.update("a", "a");
        pair.update("a", "b");
        // An equal pair keeps it valid; a later mismatch makes it invalid while confirmedValue
        // stays "a".
        assertFalse(pair.isValid());
        assertEquals("a", pair.confirmedValue);

        ScreenNameManager.setCurrentActivityName("MainActivity");
        ScreenNameManager.setCurrentFragmentName("ListFragment");
        // A set fragment name wins over the activity name; with neither set, the screen name is ""
        // rather than null.
        assertEquals("ListFragment", ScreenNameManager.getCurrentScreenName());
        ScreenNameManager.clearCurrentFragmentName();
        ScreenNameManager.setCurrentActivityName(null);
        assertEquals("", ScreenNameManager.getCurrentScreenName());
    }

    @Test
    public void threadExecutorRunsTasksAndStartsAnewAfterStop() throws Exception {
        NBSThreadExecutor first = NBSThreadExecutor.getInstance();
        CountDownLatch ran = new CountDownLatch(1);
        // Waits at most 5 seconds, so the test fails rather than hangs if the task never runs.
        first.executeRunnable(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        first.stop();
        assertTrue(NBSThreadExecutor.isExecutorServiceStop());
        // After stop, getInstance gives a new instance, not the stopped one.
        assertNotSame(first, NBSThreadExecutor.getInstance());
    }

    @Test
    public void jsonOfLogTrackAndWebViewItems() {
        // The 7 passed to the bean comes back as an int under one key of its JSON.
        assertEquals(7, JsonParser.parseString(new LogCallBackBean("t1", "now", "1h", 7, "u").getLogTrackData())
                .getAsJsonObject().get("上传网络类型").getAsInt());
        assertEquals("", new NBSWebViewItem(null, 1, 2, 3, 4).asJsonObject().get("id").getAsString());
    }

    static class Base {
        /**
         * Private and in the superclass, so finding it takes a search up the class chain, not just
         * Child's own fields.
         */
        private final String secret = "inherited";
    }

    static class Child extends Base {
        String a;
        String b;
    }

    @Test
    public void reflectionFindsInheritedFieldsAndRefusesAmbiguity() throws Exception {
        assertEquals("inherited", ReflectionUtils.<String>getFieldObject(new Child(), "secret"));
        assertThrows(NoSuchFieldException.class, () -> ReflectionUtils.getFieldObject(new Child(), "none"));
        // With true, the two String fields on Child raise ReflectionException; with false, finding
        // no Integer field gives null.
        assertThrows(ReflectionException.class, () -> ReflectionUtils.getFieldFromClass(Child.class, String.class, true));
        assertEquals(null, ReflectionUtils.getFieldFromClass(Child.class, Integer.class, false));
    }

    /**
     * Wraps the lookup's checked exceptions in AssertionError, so a missing field fails the test
     * with its cause.
     */
    private static Object get(Object target, String field) {
        try {
            return ReflectionUtils.getFieldObject(target, field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
