package com.networkbench.agent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentStartTest {

    @Test
    public void startsWhenRewritten() {
        Context context = RuntimeEnvironment.getApplication();
        NBSAppAgent.setLicenseKey("key").withCrashReportEnabled(true).start(context);
        assertTrue(NBSAgent.isRunning());
        assertNotNull(NBSAgent.getSessionId());
        assertNotNull(NBSAgent.getAgentId());
        assertEquals("key", AgentCore.getInstance().getLicenseKey());
    }
}
