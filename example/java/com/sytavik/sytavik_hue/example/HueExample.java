// The example: runs the app under Robolectric (the Android host here) against the Hue bridge
// stand-in, playing only the user's taps and the host app (HostApp). Run it with the README's
// example command; it prints what the host receives, the screens' texts, the notification title
// and the bridge stand-in's state.
package com.sytavik.sytavik_hue.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.sytavik.stubs.HueBridgeStandIn;
import com.sytavik.sytavik_hue.PHHomeActivity;
import com.sytavik.sytavik_hue.PHPushlinkActivity;
import com.sytavik.sytavik_hue.R;
import com.sytavik.sytavik_hue.Service_hue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/**
 * Runs as a single JUnit test so that Robolectric supplies Android; each step waits on visible
 * state (started intents, finishing screens, messages at the host, the bridge's JSON) instead of
 * relying only on fixed delays.
 */
@RunWith(RobolectricTestRunner.class)
public class HueExample {

    @Test
    public void run() throws Exception {
        // The bridge holds light "1" and dimmer sensor "2"; their names come back below as the
        // first parameter of elements 1 and 2.
        HueBridgeStandIn bridge = new HueBridgeStandIn();
        bridge.addLight("1", "Wohnzimmer", "Extended color light", "LCT015", "00:17:88:01:00:00:00:01-0b");
        bridge.addSensor("2", "Dimmer", "ZLLSwitch", "00:17:88:01:00:00:00:02-02-fc00",
                new JSONObject().put("buttonevent", 4002), new JSONObject().put("on", true).put("battery", 80).put("reachable", true));
        // Set before any screen is built, so the home screen's bridge search already has the
        // bridge's discovery URL.
        System.setProperty(PHBridgeSearchManager.DISCOVERY_URL_PROPERTY, bridge.discoveryUrl());

        Application app = RuntimeEnvironment.getApplication();
        // Element ids 1 and 2 come back as arg1 of the status messages; install must run before
        // the service binds, or bindService finds no host.
        HostApp host = new HostApp()
                .element(1, "ColorAmbiance", "Wohnzimmer", "5", "20")
                .element(2, "DimmerSwitch", "Dimmer", "5")
                .install(app);

        // Start über den Launcher
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so the permission request already exists when the
        // next step reads it.
        ActivityController<PHHomeActivity> home = Robolectric.buildActivity(PHHomeActivity.class, launch).setup();
        print("screen: " + text(home.get(), R.id.textViewStartScreen));

        // Die Berechtigungen erteilt der Benutzer
        shadowOf(app).grantPermissions(shadowOf(home.get()).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answerPermissions(home.get(), PackageManager.PERMISSION_GRANTED);

        // Die Suche findet die Bridge, der Pushlink-Bildschirm erscheint
        Intent[] pushlinkIntent = new Intent[1];
        // The lambda can only assign to an array slot; because startedActivity consumes the queue,
        // the match must be kept as soon as it is found.
        waitFor(() -> (pushlinkIntent[0] = startedActivity(home.get(), PHPushlinkActivity.class)) != null);
        ActivityController<PHPushlinkActivity> pushlink = Robolectric.buildActivity(PHPushlinkActivity.class, pushlinkIntent[0]).setup();
        // Takes the first child of the content frame's first view as a TextView; a change to the
        // pushlink layout breaks this cast.
        ViewGroup pushlinkLayout = (ViewGroup) ((ViewGroup) pushlink.get().findViewById(android.R.id.content)).getChildAt(0);
        print("pushlink screen: " + ((TextView) pushlinkLayout.getChildAt(0)).getText());

        // Link-Knopf der Bridge drücken
        bridge.pressLinkButton();
        // Both screens close on the SDK's connection callback, which waitFor delivers by idling
        // the main looper between checks.
        waitFor(() -> home.get().isFinishing() && pushlink.get().isFinishing());
        print("connected, screens closed");
        // Destroying the pushlink screen unregisters its SDK listener.
        pushlink.pause().stop().destroy();
        home.pause().stop().destroy();

        // Der Bildschirm hat den Service gestartet
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        ServiceController<Service_hue> service = Robolectric.buildService(Service_hue.class, serviceIntent).create()
                .startCommand(0, 1);
        // Exists only if the service went to the foreground while starting; otherwise the next
        // line throws.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        print("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));

        // Verbindung mit dem Host, Parameter, Abfrage der Bridge
        idle(Duration.ofSeconds(2));
        waitFor(() -> !host.received(107).isEmpty());
        // Eight one-second steps let each timer that falls due run and reschedule in turn; the
        // wait then needs at least eight status messages.
        for (int i = 0; i < 8; i++) idle(Duration.ofSeconds(1));
        waitFor(() -> host.received(101).size() >= 8);

        // Licht einschalten und Farbe setzen
        String[] values = new String[16];
        boolean[] update = new boolean[16];
        values[0] = "1";
        update[0] = true;
        host.sendValues(1, values, update);
        waitFor(() -> bridge.lightState("1").optBoolean("on"));
        // Clearing slot 0 makes the second message carry only the colour.
        values[0] = null;
        update[0] = false;
        // Slot 6 takes a packed RGB integer as decimal text: 0xFF8000 becomes "16744448".
        values[6] = Integer.toString(0xFF8000);
        update[6] = true;
        // The 300 ms stop the colour from arriving within 200 ms of the switch-on, which would
        // hold it back.
        idle(Duration.ofMillis(300));
        host.sendValues(1, values, update);
        waitFor(() -> bridge.lightState("1").optInt("bri") == 254);
        waitFor(() -> host.received(101).stream().anyMatch(m -> m.arg1 == 1 && m.arg2 == 13 && !"0".equals(value(m))));
        print("bridge light 1: " + bridge.lightState("1"));

        // Tastendruck am Dimmschalter
        bridge.setSensorState("2", "buttonevent", 1002);
        // Counting first means an older report for object 4 cannot satisfy the wait.
        int before = host.received(101).size();
        // Each check moves the clock on by 500 ms so the sensor poll keeps running.
        waitFor(() -> {
            idle(Duration.ofMillis(500));
            return host.received(101).stream().skip(before).anyMatch(m -> m.arg1 == 2 && m.arg2 == 4);
        });
        print("bridge sensor 2: buttonevent 1002");
        // Ten more seconds let polls and keep-alives add messages to the printed log.
        idle(Duration.ofSeconds(10));

        // received is a copy-on-write list, so iterating it is not disturbed by messages the
        // handler adds.
        for (Message m : host.received) {
            switch (m.what) {
                case 103 -> print("host <- 103 info element=" + m.arg1 + " text=" + ((android.os.Bundle) m.obj).getString("Info"));
                case 107 -> print("host <- 107 objects element=" + m.arg1 + " names=" + Arrays.toString(((android.os.Bundle) m.obj).getStringArray("Objekt_NAME ")));
                case 101 -> print("host <- 101 element=" + m.arg1 + " object=" + m.arg2 + " value=" + value(m));
                default -> print("host <- " + m.what + (m.what == 119 ? " element=" + m.arg1 : ""));
            }
        }
        service.destroy();
        bridge.stop();
    }

    /** The value of a status message (101). */
    public static String value(Message m) {
        // A message whose obj is not a Bundle makes this throw.
        return ((android.os.Bundle) m.obj).getString("Objekt_Wert_to_sytaVik");
    }

    public static String text(Activity activity, int id) {
        // Throws unless id names a TextView in the activity's current layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The user answers the permission request. */
    public static void answerPermissions(Activity activity, int result) {
        // Answers only the last request, with the same result for every permission, by calling the
        // activity's callback directly.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The first activity of the given class that the activity started since the last look, or null. */
    public static Intent startedActivity(Activity activity, Class<?> type) {
        // Each getNextStartedActivity call removes one intent, so any intent that does not match
        // is dropped; intents without a component never match.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    public static void idle(Duration duration) {
        // Moves the paused main looper's clock on by duration and runs every task that falls due
        // along the way.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Lets the main looper run until the condition holds; network answers arrive in real time. */
    public static void waitFor(ThrowingCondition condition) throws Exception {
        // Up to 500 rounds with 20 ms of real sleep each, about 10 s plus idle time, so network
        // replies on other threads can arrive.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Unlike Supplier, this lets a condition throw checked exceptions, such as JSONException from
     * the bridge's state.
     */
    public interface ThrowingCondition {
        boolean holds() throws Exception;
    }
}
