/*
 * Holds replay settings with field defaults, built either from four ints stored as given or from
 * JSON, where each value is range-checked and the quality level is mapped to a number. A stored
 * quality of 0 reads back as 180 through getReplayQuality.
 */
package com.networkbench.agent.impl.monitor.session;

import org.json.JSONObject;

public class NBSSessionConfig {
    public NBSSessionConfig(int replayThreshold, int replayQuality, int replayUploadType, int replayCacheSize) {
        this.replayThreshold = replayThreshold;
        this.replayQuality = replayQuality;
        this.replayUploadType = replayUploadType;
        this.replayCacheSize = replayCacheSize;
    }

    public int getReplayQuality() {
        // The field default is 0, so a config built with the no-argument constructor reports 180.
        if(replayQuality == 0){
            return 180;
        }
        return replayQuality;
    }


    public int getReplayThreshold() {
        return replayThreshold;
    }

    public int getReplayUploadType() {
        return replayUploadType;
    }

    public int getReplayCacheSize() {
        return replayCacheSize;
    }


    public int replayThreshold = 5;
    public int replayQuality = 0;
    public int replayUploadType = 0;
    public int replayCacheSize = 10;

    public NBSSessionConfig() {
    }


    /**
     * replayThreshold is never read from the JSON and keeps 5. A missing key makes getInt throw,
     * and the empty catch leaves that field and all later ones at their defaults; for example,
     * without replayCacheSize, the upload type is already set but the cache size stays 10 and the
     * quality stays 0.
     */
    public NBSSessionConfig(JSONObject jsonObject) {
        try {
            this.replayUploadType = check(jsonObject.getInt("replayUploadType"), replayUploadType, 1);
            this.replayCacheSize = check(jsonObject.getInt("replayCacheSize"), replayCacheSize, 1024);
            // check turns any level outside 1..2 into the fallback 0, so 5 becomes 0 and then 180,
            // while 1 and 2 map to 240 and 360.
            int qualityLevel = check(jsonObject.getInt("replayQuality"), replayQuality,2);
            if (qualityLevel == 0) {
                this.replayQuality = 180;
            } else if (qualityLevel == 1) {
                this.replayQuality = 240;
            } else if (qualityLevel == 2) {
                this.replayQuality = 360;
            } else {
                this.replayQuality = 180;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Zero and negative values also fall back; for example, a replayCacheSize of 2048 exceeds 1024
     * and keeps the default of 10.
     */
    private int check(int value, int fallback, int maxValue) {
        return value > 0 && value <= maxValue ? value : fallback;
    }

    @Override
    public String toString() {
        return "NBSSessionConfig{" +
                "replayThreshold=" + replayThreshold +
                ", replayQuality=" + replayQuality +
                ", replayUploadType=" + replayUploadType +
                ", replayCacheSize=" + replayCacheSize +
                '}';
    }
}
