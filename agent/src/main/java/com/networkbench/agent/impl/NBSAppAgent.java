/*
 * Singleton entry point that an app configures with chained with* calls and then starts once with
 * an Android Context. setLicenseKey creates the instance on first use and passes the key to
 * AgentCore; the with* setters only record values that start reads later. start installs a
 * CrashListener-backed logger and applies a random sample check. If both the sample check and the
 * instrumentation check pass, it may enable crash reporting, hands the context and location flag
 * to AgentCore, and initialises AgentConfig before marking itself started.
 */
package com.networkbench.agent.impl;

import android.content.Context;

import com.networkbench.agent.impl.crash.ReportInfo;
import com.networkbench.agent.impl.logging.Logger;
import com.networkbench.agent.impl.logging.LoggerFactory;
import com.networkbench.agent.impl.logging.CrashListener;

import java.util.Random;

public class NBSAppAgent {

  public static final long DEFAULT_LOCATION_UPDATE_TIMEOUT_IN_MS = 2 * 60 * 1000L; // 2 minutes

  public static final long DEFAULT_LOCATION_UPDATE_INTERVAL_IN_MS = 30 * 1000; // 30 seconds

  public static final float DEFAULT_LOCATION_UPDATE_DISTANCE_IN_METERS = 1 * 1000; // 1 km

  public static final boolean logEnabled =
      false;

  private static final Logger logger = LoggerFactory.getLogger();

  private boolean locationServiceEnabled = false;

  private boolean crashReportEnabled = true;

  private volatile boolean started = false;

  private int sampleRatio = 100;

  private static volatile NBSAppAgent instance = null;

  private NBSAppAgent() {

  }

  private NBSAppAgent(String key) {
    AgentCore.getInstance().setLicenseKey(key);
  }

  /**
   * Only the first call creates the instance and stores its key; later calls return that instance
   * and their key is not applied.
   */
  public static NBSAppAgent setLicenseKey(String key) {
    if (instance == null) {
      instance = new NBSAppAgent(key);
    }
    return instance;

  }

  public NBSAppAgent withLocationServiceEnabled(boolean enabled) {
    locationServiceEnabled = enabled;
    return this;
  }

  public NBSAppAgent withCrashReportEnabled(boolean enabled) {
    crashReportEnabled = enabled;
    return this;
  }

  public NBSAppAgent withLoggingEnabled(boolean enabled) {
    return this;
  }

  public NBSAppAgent withSampleRatio(int percent) {
    sampleRatio = percent;
    return this;
  }

  /** SSL is always enabled. */
  public boolean isSslEnabled() {
    return true;
  }

  /**
   * Draws n uniformly from 1 to 100 inclusive and passes when n <= sampleRatio; with a ratio of
   * 30, draws 1 through 30 pass, about 30% of calls, while 100 or more always passes and 0 or less
   * never does.
   */
  private boolean hitPercent() {
    Random random = new Random();
    int low = 1;
    int high = 100;
    int n = random.nextInt(high - low + 1) + low;
    return n <= sampleRatio;
  }

  /**
   * Starts the NetworkBench agent. This method will only start the agent once.
   * Subsequent invocations of start() will be ignored.
   */
  public synchronized void start(final Context context) {

    if (started) {
      logger.error("NBSAgent is already running.");
      return;
    }

    try {

      LoggerFactory.setLogger(new CrashListener());

      // A failed draw leaves started false, so a later start call draws again.
      if (!hitPercent()) {
        return;
      }
      logger.info("NBSAgent start.");
      if (isInstrumented()) {
        logger.info("NBSAgent enabled.");
        if (crashReportEnabled) {
          enableCrashReporting(context);
        }
        AgentCore.getInstance().setContext(context);
        AgentCore.getInstance().setLocationServiceEnabled(locationServiceEnabled);
        // init agent config
        AgentConfig.init(context);
        started = true;
      } else {
        logger.info("NBSAgent not enabled.");
      }

    } catch (Throwable t) {
      // Any failure, including one in crash reporting or config setup, is logged and swallowed so
      // start never throws to the app.
      logger.error("Error occurred while starting the NBS agent!", t);
    }
  }

  /** Turn on crash reporting. */
  private void enableCrashReporting(Context context) {

    ReportInfo info = new ReportInfo();
    String pkgName = context.getApplicationContext().getPackageName();
    info.setPackageName(pkgName);
    com.networkbench.agent.impl.crash.CrashReporter.initialize(info);

  }

  private boolean isInstrumented() {
    return false;
  }
}
