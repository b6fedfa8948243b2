package com.sytavik.sytavik_hue;

import static com.sytavik.sytavik_hue.example.HueExample.answerPermissions;
import static com.sytavik.sytavik_hue.example.HueExample.idle;
import static com.sytavik.sytavik_hue.example.HueExample.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.sytavik.stubs.HueBridgeStandIn;
import com.sytavik.sytavik_hue.data.HueSharedPreferences;
import com.sytavik.sytavik_hue.example.HostApp;
import com.sytavik.sytavik_hue.example.HueExample;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.slf4j.LoggerFactory;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** Bridge stand-in, the app's start and the service as the host app drives it. */
abstract class AppTestSupport {
    static final ComponentName WATCHDOG = new ComponentName("com.sytavik.sytavik_watchdog", "com.sytavik.sytavik_watchdog.Service_WatchDog");
    Application app;
    HueBridgeStandIn bridge;
    ServiceController<Service_hue> service;

    @Before
    public void startBridge() throws Exception {
        app = RuntimeEnvironment.getApplication();
        bridge = new HueBridgeStandIn();
        System.setProperty(PHBridgeSearchManager.DISCOVERY_URL_PROPERTY, bridge.discoveryUrl());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // wie Android: unbindService meldet der eigenen Verbindung kein onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void stopAll() {
        if (service != null && SingletonServiceManager.isService_hue_Running) {
            service.destroy();
        }
        PHHueSDK.getInstance().destroySDK();
        SingletonServiceManager.isService_hue_Running = false;
        System.clearProperty(PHBridgeSearchManager.DISCOVERY_URL_PROPERTY);
        bridge.stop();
    }

    /** Logback's state is static per sandbox: read its configuration again for this test's log folder. */
    static void reinitLogging() throws Exception {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        new ContextInitializer(context).autoConfig();
    }

    static ActivityController<PHHomeActivity> launch(Intent intent) {
        return Robolectric.buildActivity(PHHomeActivity.class, intent).setup();
    }

    /** Reconnects with the saved IP and user name (J6); the closed screen gives the service intent. */
    Intent connectSavedBridge() throws Exception {
        HueSharedPreferences prefs = HueSharedPreferences.getInstance(app);
        prefs.setLastConnectedIPAddress(bridge.address());
        prefs.setUsername(bridge.addUser());
        ActivityController<PHHomeActivity> home = launch(new Intent(app, PHHomeActivity.class));
        answerPermissions(home.get(), PackageManager.PERMISSION_GRANTED);
        waitFor(() -> home.get().isFinishing());
        home.pause().stop().destroy();
        return shadowOf(app).getNextStartedService();
    }

    /** Connected bridge, started service, host bound; returns once the host has every element's objects (107). */
    HostApp startService(HostApp host, int elements) throws Exception {
        host.install(app);
        shadowOf(app).declareComponentUnbindable(WATCHDOG);
        service = Robolectric.buildService(Service_hue.class, connectSavedBridge()).create().startCommand(0, 1);
        idle(Duration.ofSeconds(2));
        waitFor(() -> host.received(107).size() == elements);
        return host;
    }

    /** Lets Query poll: its first light poll runs 7 s after the parameter end. */
    static void poll(Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += 500) {
            idle(Duration.ofMillis(500));
        }
    }

    /** Every status value (101) the host got for an element's object, in order. */
    static List<String> statuses(HostApp host, int elementId, int objectIndex) {
        return host.received(101).stream().filter(m -> m.arg1 == elementId && m.arg2 == objectIndex)
                .map(HueExample::value).collect(Collectors.toList());
    }

    /** The last status value (101) the host got for an element's object, or null. */
    static String status(HostApp host, int elementId, int objectIndex) {
        List<String> values = statuses(host, elementId, objectIndex);
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /** 108 with a single object set. */
    static void set(HostApp host, int elementId, int objectIndex, String value) throws Exception {
        String[] values = new String[16];
        boolean[] update = new boolean[16];
        values[objectIndex] = value;
        update[objectIndex] = true;
        host.sendValues(elementId, values, update);
    }
}
