/*
 * Sets the agent's license key and starts the agent when the application is created.
 */
package com.example.demo;

import android.app.Application;

import com.networkbench.agent.impl.NBSAppAgent;

public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NBSAppAgent.setLicenseKey("demo-key").start(this);
    }
}
