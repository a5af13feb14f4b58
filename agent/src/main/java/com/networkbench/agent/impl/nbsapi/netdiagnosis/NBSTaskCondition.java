/*
 * Describes when a diagnosis task applies: a scene, a set of domain patterns and a set of error
 * codes. Instances come only from Builder, which starts with empty sets, ignores null lists and
 * lets duplicate values collapse. getConditionScene turns the scene into the string the task queue
 * compares against. constructClientCondition serialises both sets as JSON arrays under "host" and
 * "errCode".
 */
package com.networkbench.agent.impl.nbsapi.netdiagnosis;

import com.networkbench.agent.impl.util.Logger;
import com.networkbench.agent.impl.util.DomainUtils;
import com.networkbench.agent.impl.util.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NBSTaskCondition {
    private static final String TAG = "NBSAgent.NBSTaskCondition";
    private NBSDiagnosisTaskScene scene;
    private Set<String> patternDomains;
    private Set<String> patternErrorCodes;

    private NBSTaskCondition(NBSDiagnosisTaskScene scene,
                             Set<String> patternDomains,
                             Set<String> patternErrorCodes) {
        this.scene = scene;
        this.patternDomains = patternDomains;
        this.patternErrorCodes = patternErrorCodes;
    }

    /**
     * Any scene other than the two known ones, including null, gives "unknown_scene", which
     * NBSDiagnosisTaskQueue refuses to store.
     */
    public String getConditionScene() {
        if (scene == NBSDiagnosisTaskScene.NBSDiagnosisTaskSceneAfterNetFinished) {
            return "after_net";
        } else if (scene == NBSDiagnosisTaskScene.NBSDiagnosisTaskSceneAfterNetError) {
            return "after_error";
        }

        return "unknown_scene";
    }

    public boolean isDomainMatch(String urlStr) {
        return DomainUtils.isMatch(patternDomains, urlStr);
    }

    /**
     * Comparison is exact string equality: with {"404"}, "404" matches, while "500" and "0404" do
     * not.
     */
    public boolean isErrorCodesMatch(String errorCode) {
        if (patternErrorCodes.size() == 0) {  // 不设置就默认匹配所有错误
            return true;
        } else {
            return patternErrorCodes.contains(errorCode);
        }
    }

    /**
     * Produces {"host":[...],"errCode":[...]}, in set iteration order. A caught exception is
     * logged at debug level and the object is returned as built so far.
     */
    public JSONObject constructClientCondition() {
        JSONObject condition = new JSONObject();
        try {
            condition.put("host", parseSetToJsonArray(patternDomains));
            condition.put("errCode", parseSetToJsonArray(patternErrorCodes));
        } catch (Exception e) {
            Logger.debug(TAG, "error constructClientCondition", e);
        }

        return condition;
    }

    private JSONArray parseSetToJsonArray(Set<String> infos) {
        JSONArray jsonArray = new JSONArray();
        for (String s : infos) {
            jsonArray.put(s);
        }

        return jsonArray;
    }

    public static class Builder {
        private NBSDiagnosisTaskScene scene;
        private Set<String> patternDomains;
        private Set<String> patternErrorCodes;

        /**
         * Starts with empty sets, so a condition built without patterns has an empty error-code
         * set and therefore matches every error code.
         */
        public Builder(NBSDiagnosisTaskScene scene) {
            this.scene = scene;
            this.patternDomains = new HashSet<String>();
            this.patternErrorCodes = new HashSet<String>();
        }

        public Builder patternDomains(List<String> host) {
            if (host == null) {
                return this;
            }

            patternDomains.addAll(host);

            return this;
        }

        public Builder patternErrorCodes(List<String> errorCode) {
            if (errorCode == null) {
                return this;
            }
            patternErrorCodes.addAll(errorCode);

            return this;
        }

        /**
         * True only for a non-empty string that parses as an int, e.g. "404" is valid while "" and
         * "abc" are not.
         */
        private boolean isErrorCodeValid(String errorCode) {
            if (StringUtils.isEmpty(errorCode)) {
                return false;
            }
            try {
                Integer.valueOf(errorCode);
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        /**
         * The builder's own sets are handed over directly, so calling the pattern methods again
         * after build also changes the condition that was already built.
         */
        public NBSTaskCondition build() {
            return new NBSTaskCondition(scene, patternDomains, patternErrorCodes);
        }
    }
}
