/*
 * Holds the outcome of a download diagnosis task as a mutable bean on top of
 * NBSDiagnosisTaskResult: a URL and cname, three float timings, an int size and a string map.
 * Callers fill it through setters and read it back through getters, and nothing here validates or
 * derives any value.
 */
package com.networkbench.agent.impl.plugin.callback;

import java.util.Map;

public class NBSDownloadDiagnosisTaskResult extends NBSDiagnosisTaskResult {
    /**
     * Text fields start empty and numbers start at zero, so reading a result before any setter
     * runs gives these defaults rather than null.
     */
    private String url = "";
    private String cname = "";
    private float dns = 0f;
    private float connect = 0f;
    private float total = 0f;
    private int size = 0;
    /**
     * Unlike the other fields, rsMap has no default and stays null until setRsMap is called, which
     * stores the caller's map reference as is.
     */
    private Map<String, String> rsMap;

    public String getUrl() {
        return url;
    }

    public String getCname() {
        return cname;
    }

    public float getDns() {
        return dns;
    }

    public float getConnect() {
        return connect;
    }

    public float getTotal() {
        return total;
    }

    public int getSize() {
        return size;
    }

    public Map<String, String> getRsMap() {
        return rsMap;
    }

    public void setRsMap(Map<String, String> rsMap) {
        this.rsMap = rsMap;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public void setDns(float dns) {
        this.dns = dns;
    }

    public void setConnect(float connect) {
        this.connect = connect;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
