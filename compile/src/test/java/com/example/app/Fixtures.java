package com.example.app;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.Callable;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** App classes as an app's build hands them to the rewriter. */
public class Fixtures {

    public static class ExampleApp extends Application {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
        }
    }

    public static class MainActivity extends Activity {
        static int clicks;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            new View(this).setOnClickListener(v -> clicks++);
        }

        @Override
        protected final void onStart() {
            super.onStart();
        }
    }

    public static class Click implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View v) {
        }

        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    }

    public static class Task implements Runnable {
        @Override
        public void run() {
        }
    }

    public static class Job implements Callable<String> {
        @Override
        public String call() {
            return "done";
        }
    }

    public static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        }
    }

    public static class MyFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return null;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }
    }

    public static class Listener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
        }
    }
}
