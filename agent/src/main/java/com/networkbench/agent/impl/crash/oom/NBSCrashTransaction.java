/*
 * Converts between a crash record and its string form: formatCrashAsString builds a CrashInfo for
 * a given moment and returns it as a JSON array string, and crashParseFromString rebuilds a
 * CrashInfo from such a string. Both catch every Throwable, so the first returns an empty string
 * on failure and the second throws NullPointerException.
 */
package com.networkbench.agent.impl.crash.oom;

import com.networkbench.agent.impl.crash.CrashHelper;
import com.networkbench.agent.impl.crash.CrashInfo;
import com.networkbench.agent.impl.util.AgentManager;
import com.networkbench.agent.impl.util.DataUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class NBSCrashTransaction {
    private static final String TAG = "NBSAgent.NBSCrashTransaction";

    public static String formatCrashAsString(long whenHappened) {
        try {
            if (AgentManager.isDebug) {
                CrashInfo.crashInfo = CrashHelper.getCrashInfo();
            }

            // The millisecond timestamp is truncated to whole seconds by TimeUnit, so 1999 ms
            // becomes 1.
            CrashInfo crash = new CrashInfo(null,
                    TimeUnit.SECONDS.convert(whenHappened, TimeUnit.MILLISECONDS),
                    DataUtils.getAppToken(AgentManager.getInstance().getAppToken()),
                    DataUtils.getSessionType("1"),
                    new HashMap(),
                    AgentManager.getInstance().getServerTime(System.currentTimeMillis()));

            if (crash != null) {
                return crash.asJsonArray().toString();
            } else {
                CrashInfo.crashInfo = "";
            }
        } catch (Throwable t) {
        }

        return "";
    }

    /**
     * Any failure inside the CrashInfo constructor, not only a null input, reaches the caller as
     * this same NullPointerException.
     */
    public static CrashInfo crashParseFromString(String str) throws NullPointerException {
        try {
            return new CrashInfo(str);
        } catch (Throwable t) {
        }
        throw new NullPointerException("crash init is null");
    }
}
