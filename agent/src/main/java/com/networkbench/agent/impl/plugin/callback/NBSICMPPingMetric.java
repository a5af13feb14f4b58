/*
 * Immutable record of one ping reply, holding payload, sequence number, TTL and time, which are
 * set only through a constructor and read through getters.
 */
package com.networkbench.agent.impl.plugin.callback;

public class NBSICMPPingMetric {

    private int payload;
    private int sequence;
    private int ttl;
    private float time;

    public int getPayload() {
        return payload;
    }

    public int getSequence() {
        return sequence;
    }

    public int getTtl() {
        return ttl;
    }

    public float getTime() {
        return time;
    }

    /**
     * The no-argument form zeroes every field, giving an all-zero metric.
     */
    public NBSICMPPingMetric() {
        payload = 0;
        sequence = 0;
        ttl = 0;
        time = 0f;
    }

    public NBSICMPPingMetric(int payload, int sequence, int ttl, float time) {
        this.payload = payload;
        this.sequence = sequence;
        this.ttl = ttl;
        this.time = time;
    }
}
