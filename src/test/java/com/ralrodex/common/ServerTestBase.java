package com.ralrodex.common;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's services against the stand-in web API, started in-process for each test. A plain
 * Application: these services need nothing of the app's own.
 */
@Config(application = Application.class)
public abstract class ServerTestBase {
    protected static final String EMAIL = "kim@birds.example";
    protected final Context context = RuntimeEnvironment.getApplication();
    protected ApiServer server;
    protected final List<Integer> codes = new ArrayList<>();
    protected final List<Bundle> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // DatabaseHelper keeps one helper per process; Robolectric keeps the process between
        // tests, so each test gets a helper on its own fresh database.
        Field helper = DatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        server = ApiServer.start(0);
        System.setProperty("ralrodex.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        System.clearProperty("ralrodex.server");
        server.stop();
    }

    /**
     * Starts the service as its callers do: the intent's extras plus a ServiceReceiver on the main
     * looper. Returns the bundle of the last result; codes and results hold them all.
     */
    protected Bundle run(Class<? extends IntentService> service, Intent intent) {
        codes.clear();
        results.clear();
        ServiceReceiver receiver = new ServiceReceiver(new Handler(Looper.getMainLooper()));
        receiver.setListener((code, data) -> {
            codes.add(code);
            results.add(data);
        });
        intent.setClass(context, service).putExtra("receiver", receiver);
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(results.size() - 1);
    }

    protected int lastCode() {
        return codes.get(codes.size() - 1);
    }
}
