/*
 * Buffers the agent's events and metrics in memory and saves them as one JSON cache file. init
 * builds the config, which reads the cache back into the buffers and deletes the file, then starts
 * a session and publishes the config to NBSAgent. addEvent and addMetric flush to the file once
 * their buffer holds MAX_BUFFER_SIZE records. flushData merges the buffers after the file's
 * contents, keeps the newest MAX_CACHE_SIZE of each kind, and clears the buffers only after a
 * successful write. All buffer access is synchronized on the instance.
 */
package com.networkbench.agent.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.networkbench.agent.impl.data.EventData;
import com.networkbench.agent.impl.data.MetricData;
import com.networkbench.agent.impl.logging.Logger;
import com.networkbench.agent.impl.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the agent records, kept in memory: events and metrics of the running session. flushData
 * moves them into a cache file in the app's files folder (at most getMaxCacheSize() entries of
 * each), and the next init reads that cache back.
 */
public class AgentConfig {
    static final String CACHE_FILE = "nbs_agent_cache.json";
    private static final String PREFS = "nbs_agent";
    static final int MAX_BUFFER_SIZE = 1024;
    static final int MAX_CACHE_SIZE = 1024;
    private static final Logger logger = LoggerFactory.getLogger();

    private final File cacheFile;
    private final String agentId;
    /**
     * Null between endSession and the next startSession, which is what isRunning checks.
     */
    private String sessionId;
    private final List<EventData> events = new ArrayList<>();
    private final List<MetricData> metrics = new ArrayList<>();
    /**
     * Session attributes, copied by addEvent into every event added later.
     */
    private final Map<String, String> attributes = new HashMap<>();

    private AgentConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The id lives in private preferences, so it stays the same across launches; only a run
        // that finds none generates and stores one.
        String id = prefs.getString("agentId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("agentId", id).apply();
        }
        agentId = id;
        cacheFile = new File(context.getFilesDir(), CACHE_FILE);
    }

    /** Builds the config with a new session, reads back the cache, and hands it to NBSAgent. */
    public static void init(Context context) {
        AgentConfig config = new AgentConfig(context);
        // The cache is read before the session starts, so records left by an earlier launch rejoin
        // the buffers.
        config.readCache();
        config.startSession();
        // The agent counts as started only after the config is published.
        NBSAgent.setConfig(config);
        AgentCore.getInstance().setStarted(true);
    }

    public String getAgentId() {
        return agentId;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized void startSession() {
        sessionId = UUID.randomUUID().toString();
    }

    public synchronized void endSession() {
        sessionId = null;
    }

    public synchronized boolean isRunning() {
        return sessionId != null;
    }

    public int getMaxBufferSize() {
        return MAX_BUFFER_SIZE;
    }

    public int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    public synchronized void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    /** The event gets the session's attributes; a full buffer is flushed first. */
    public synchronized boolean addEvent(EventData event) {
        if (events.size() >= MAX_BUFFER_SIZE) {
            flushData();
        }
        // putIfAbsent lets an attribute the event already carries win over a session attribute
        // with the same key.
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            event.getAttributes().putIfAbsent(attribute.getKey(), attribute.getValue());
        }
        return events.add(event);
    }

    public synchronized void addEvents(List<EventData> list) {
        for (EventData event : list) {
            addEvent(event);
        }
    }

    public synchronized List<EventData> getEvents() {
        // Returns a copy, so callers can iterate while other threads keep adding.
        return new ArrayList<>(events);
    }

    public synchronized void addMetric(MetricData metric) {
        if (metrics.size() >= MAX_BUFFER_SIZE) {
            flushData();
        }
        metrics.add(metric);
    }

    public synchronized void addMetrics(List<MetricData> list) {
        for (MetricData metric : list) {
            addMetric(metric);
        }
    }

    public synchronized List<MetricData> getMetrics() {
        return new ArrayList<>(metrics);
    }

    /** Moves the buffered records into the cache file, after what it already holds. */
    public synchronized void flushData() {
        Cache cache = loadCache();
        cache.events.addAll(events);
        cache.metrics.addAll(metrics);
        // Trimming drops the oldest entries first: 1000 cached events plus 1024 buffered ones make
        // 2024, of which the newest 1024 are kept.
        trim(cache.events);
        trim(cache.metrics);
        try {
            Files.write(cacheFile.toPath(), new Gson().toJson(cache).getBytes(StandardCharsets.UTF_8));
            // The buffers are cleared only after the write succeeds; after a failed write they
            // keep their records for the next flush.
            events.clear();
            metrics.clear();
        } catch (IOException e) {
            logger.error("flushData failed", e);
        }
    }

    private void readCache() {
        Cache cache = loadCache();
        events.addAll(cache.events);
        metrics.addAll(cache.metrics);
        // Deleting the file once its records are in memory keeps the next flush from writing them
        // a second time.
        cacheFile.delete();
    }

    private Cache loadCache() {
        // A missing, unreadable or unparsable file, or a file holding JSON null, all yield an
        // empty Cache.
        try {
            if (cacheFile.exists()) {
                Cache cache = new Gson().fromJson(new String(Files.readAllBytes(cacheFile.toPath()),
                        StandardCharsets.UTF_8), Cache.class);
                if (cache != null) {
                    return cache;
                }
            }
        } catch (Exception e) {
            logger.error("reading the cache failed", e);
        }
        return new Cache();
    }

    private static void trim(List<?> list) {
        while (list.size() > MAX_CACHE_SIZE) {
            list.remove(0);
        }
    }

    /**
     * The JSON shape of the cache file: one list per record kind, read and written with Gson.
     */
    private static class Cache {
        List<EventData> events = new ArrayList<>();
        List<MetricData> metrics = new ArrayList<>();
    }
}
