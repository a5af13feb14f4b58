/*
 * Static facade that forwards session, event, metric and attribute calls to one shared AgentConfig
 * installed through setConfig. While no config is set, the lookup methods return null or the
 * AgentConfig buffer and cache constants, and the add methods silently drop their input. addEvent
 * and addMetric also consult the AgentCore singleton and drop data whenever collection is disabled
 * there.
 */
package com.networkbench.agent.impl;

import com.networkbench.agent.impl.data.MetricData;
import com.networkbench.agent.impl.data.EventData;
import com.networkbench.agent.impl.logging.Logger;
import com.networkbench.agent.impl.logging.LoggerFactory;

import java.util.List;

public final class NBSAgent {

  private static final String VERSION = "1.1.4";

  private static final Logger logger = LoggerFactory.getLogger();

  /**
   * Shared by every static method; it is null until the first setConfig call and replaced
   * wholesale by each later one.
   */
  private static AgentConfig config = null;

  public static void setConfig(AgentConfig config) {
    NBSAgent.config = config;
  }

  private static AgentConfig getConfig() {
    return config;
  }

  public static String getVersion() {
    return VERSION;
  }

  public static String getSessionId() {
    if (config != null) {
      return config.getSessionId();
    } else {
      return null;
    }

  }

  /**
   * Falls back to the AgentConfig constant, so callers get a usable size even before setConfig has
   * run.
   */
  public static int getMaxBufferSize() {
    if (config != null) {
      return config.getMaxBufferSize();
    } else {
      return AgentConfig.MAX_BUFFER_SIZE;
    }

  }

  public static int getMaxCacheSize() {
    if (config != null) {
      return config.getMaxCacheSize();
    } else {
      return AgentConfig.MAX_CACHE_SIZE;
    }

  }

  /**
   * Returns false in both rejection cases, so callers cannot tell disabled collection from a
   * missing config; otherwise the result comes from the config.
   */
  public static boolean addEvent(EventData event) {
    if (!AgentCore.getInstance().isDataCollectionEnabled()) {
      return false;
    }
    if (config == null) {
      return false;
    } else {
      return config.addEvent(event);
    }

  }

  public static List<EventData> getEvents() {
    if (config == null) {
      return null;
    } else {
      return config.getEvents();
    }

  }

  public static void addEvents(List<EventData> events) {
    if (config == null) {
      return;
    } else {
      config.addEvents(events);
    }

  }

  public static void addMetric(MetricData metric) {
    if (!AgentCore.getInstance().isDataCollectionEnabled()) {
      return;
    }
    if (config == null) {
      return;
    } else {
      config.addMetric(metric);
    }

  }

  public static List<MetricData> getMetrics() {
    if (config == null) {
      return null;
    } else {
      return config.getMetrics();
    }

  }

  public static void addMetrics(List<MetricData> metrics) {
    if (config == null) {
      return;
    } else {
      config.addMetrics(metrics);
    }
  }

  public static String getAgentId() {
    if (config != null) {
      return config.getAgentId();
    } else {
      return null;
    }

  }

  /**
   * This method and the four after it dereference config directly, so setConfig must be called
   * before any of them.
   */
  public static void endSession() {
    config.endSession();
  }

  public static boolean isRunning() {
    return config.isRunning();
  }

  public static void startSession() {
    config.startSession();
  }

  public static void flushData() {
    config.flushData();
  }

  public static void setAttribute(String key, String value) {
    config.setAttribute(key, value);
  }
}
