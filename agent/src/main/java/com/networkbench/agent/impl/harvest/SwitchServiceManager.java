/*
 * Tracks the current license key and token alongside the key in use before a switch, and records
 * which keys have finished initialization. setLicenseKey decides the old key, and isSwitchLicense
 * compares the two keys. setThreadLocalKey copies the current key into a per-thread slot for later
 * reads.
 */
package com.networkbench.agent.impl.harvest;

import com.networkbench.agent.impl.d.h;
import com.networkbench.agent.impl.util.ah;

import java.util.HashSet;

public class SwitchServiceManager {
    private String licenseKey;
    private String oldLicenseKey;

    private String token;
    private String oldToken;

    HashSet<String> initSuccessfulLicenseKeys;


    /**
     * Each thread keeps its own snapshot, taken when it calls setThreadLocalKey; later
     * setLicenseKey calls do not change it.
     */
    private ThreadLocal<String> localKey = new ThreadLocal<>();

    public SwitchServiceManager() {
        this.token = "";// 当前的token
        this.oldToken = "";// 应用切换前的token
        this.licenseKey = ""; // 当前的key
        this.oldLicenseKey = ""; // 应用切换前的key
        this.initSuccessfulLicenseKeys = new HashSet<>();
    }


    /**
     * 记录已经初始化完成的key
     */
    public void addInitSuccessful(String key) {
        initSuccessfulLicenseKeys.add(key);
    }


    public String getLicenseKey() {
        return licenseKey;
    }

    public String getThreadLocalKey() {
        // A thread that never called setThreadLocalKey gets an empty string instead of null.
        return localKey.get() == null ? "" : localKey.get();
    }

    /**
     * 使用当前key作为线程私有key
     */
    public void setThreadLocalKey() {
        String key = getLicenseKey();
        localKey.set(key);
    }

    public void setLicenseKey(String key) {
        // While ah.q holds for the current key, the incoming key also becomes the old key, so no
        // switch is reported for it.
        if (ah.q(this.licenseKey)) {
            oldLicenseKey = key;
            h.z("setLicenseKey  oldLicenseKey: " + key);
        }
        this.licenseKey = key;

    }

    public String getOldLicenseKey() {
        h.z("getOldLicenseKey : " + oldLicenseKey);
        return oldLicenseKey;
    }

    public boolean isSwitchLicense() {
        // Both keys start equal in the constructor, so this stays false until a later key differs
        // from oldLicenseKey.
        return !oldLicenseKey.equals(licenseKey);
    }

    public boolean isSwitchedThisLicense(String key) {
        return initSuccessfulLicenseKeys.contains(key);
    }


    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

}
