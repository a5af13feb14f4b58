/*
 * Immutable record of a custom network measurement: a URL, a total time and the bytes sent and
 * received. The Builder takes the URL in its constructor, and its optional setters return the
 * builder so calls can be chained. build copies the four values into a new instance, and any
 * number left unset stays 0. No getters are declared here.
 */
package com.networkbench.agent.impl.instrumentation;

public class NBSCustomNetworkData {
    private String url;
    private int totalTime;
    private long bytesSent;
    private long bytesReceived;

    private NBSCustomNetworkData(Builder builder) {
        this.url = builder.url;
        this.totalTime = builder.totalTime;
        this.bytesSent = builder.bytesSent;
        this.bytesReceived = builder.bytesReceived;

    }

    public static class Builder {
        private String url;
        private int totalTime;
        private long bytesSent;
        private long bytesReceived;

        public Builder(String url) {
            this.url = url;

        }

        public Builder totalTime(int time) {
            this.totalTime = time;
            return this;
        }

        public Builder bytesSent(long bytesSent) {
            this.bytesSent = bytesSent;
            return this;
        }

        public Builder bytesReceived(long bytesRecv) {
            this.bytesReceived = bytesRecv;
            return this;
        }

        public NBSCustomNetworkData build() {
            return new NBSCustomNetworkData(this);
        }

    }
}
