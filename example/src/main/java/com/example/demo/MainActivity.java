/*
 * Builds the screen in code: two buttons and an empty container, with ListFragment added into the
 * container by its id. Both buttons' listeners increment the shared clicks counter. The lambda
 * listener also runs a Work on a new thread and keeps the Runnable and Thread in public fields, so
 * callers can inspect or join them.
 */
package com.example.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** A button with a lambda listener that starts work on a thread, one with an inner-class listener, and a fragment. */
public class MainActivity extends Activity {
    /**
     * Fixed view ids; CONTAINER is also the target of the fragment transaction, and tests read
     * LAMBDA_BUTTON to build the expected action name.
     */
    public static final int LAMBDA_BUTTON = 1001;
    public static final int CONTAINER = 1003;

    public Button lambdaButton;
    public Button innerButton;
    public Runnable task;
    public Thread work;
    public int clicks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        lambdaButton = new Button(this);
        lambdaButton.setId(LAMBDA_BUTTON);
        // Each click replaces task and work, so only the most recent thread can be reached through
        // work.
        lambdaButton.setOnClickListener(v -> {
            clicks++;
            task = new Work();
            work = new Thread(task);
            work.start();
        });
        innerButton = new Button(this);
        innerButton.setOnClickListener(new InnerClick());
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        layout.addView(lambdaButton);
        layout.addView(innerButton);
        layout.addView(container);
        setContentView(layout);
        // The container is already part of the content view here, so the transaction can find
        // CONTAINER when it runs.
        getFragmentManager().beginTransaction().add(CONTAINER, new ListFragment()).commit();
    }

    class InnerClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            clicks++;
        }
    }

    static class Work implements Runnable {
        @Override
        public void run() {
            Math.sqrt(42);
        }
    }
}
