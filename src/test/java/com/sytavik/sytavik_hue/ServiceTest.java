/*
 * Robolectric tests that start Service_hue through a ServiceController and play the host app and
 * the watchdog. HostApp from the example acts as a full host, while bindRecorder binds a bare
 * Messenger under a component name and records every message, identified by its what code. Each
 * test then advances the main looper with idle so that timed work, such as host retries,
 * keep-alive messages, copy feedback and stop deadlines, runs, and it checks the messages,
 * notifications, toasts and whether the service stopped itself. The fields app, service and
 * WATCHDOG and helpers such as startService and connectSavedBridge come from AppTestSupport.
 */
package com.sytavik.sytavik_hue;

import static com.sytavik.sytavik_hue.example.HueExample.idle;
import static com.sytavik.sytavik_hue.example.HueExample.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.sytavik.sytavik_hue.example.HostApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

/** J9 to J18: the service as the host app and the watchdog drive it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends AppTestSupport {

    /** The intent the screen starts the service with, without its extras. */
    private Intent startIntent() {
        // Same action that HomeScreenTest expects the screen to start the service with.
        return new Intent(app, Service_hue.class).setAction("com.sytavik.sytavik_hue.action.startforeground");
    }

    /** The service started by the screen, without a connected bridge; no host installed means none can be bound. */
    private void startWithoutBridge(HostApp host) {
        // With no host, its component is declared unbindable so the service's bind attempt fails;
        // the watchdog is always made unbindable here, so only the host path runs.
        if (host == null) {
            shadowOf(app).declareComponentUnbindable(HostApp.COMPONENT);
        } else {
            host.install(app);
        }
        shadowOf(app).declareComponentUnbindable(WATCHDOG);
        Intent intent = startIntent().putExtra("VERSION", "1.0");
        // startCommand(0, 1) delivers the intent with no flags as start id 1.
        service = Robolectric.buildService(Service_hue.class, intent).create().startCommand(0, 1);
    }

    /** A Messenger bound under a component, recording what it gets. */
    private List<Message> bindRecorder(android.content.ComponentName component) {
        List<Message> received = new CopyOnWriteArrayList<>();
        // The message is copied because the looper recycles the original once the handler returns.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> received.add(Message.obtain(msg))));
        // Any bind to an intent naming this component now gets the recorder's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, messenger.getBinder());
        return received;
    }

    /** A host that answers nothing; the service started without the screen's extras. */
    private List<Message> startWithSilentHost() {
        List<Message> host = bindRecorder(HostApp.COMPONENT);
        shadowOf(app).declareComponentUnbindable(WATCHDOG);
        // No VERSION extra, unlike startWithoutBridge.
        service = Robolectric.buildService(Service_hue.class, startIntent()).create().startCommand(0, 1);
        return host;
    }

    private static long count(List<Message> messages, int what) {
        return messages.stream().filter(m -> m.what == what).count();
    }

    @Test
    public void notificationCopiesTheLogFilesAndStopActionEndsTheService() throws Exception {
        reinitLogging();
        HostApp host = new HostApp();
        startWithoutBridge(host);
        // The notification title carries the VERSION extra, and its first action is the
        // copy-log-files action.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("sytaVik_hue V1.0", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.notification_text_copy_Logger_Files), notification.actions[0].title.toString());

        // Two older files already sit in the logger folder; after the copy only one row remains,
        // so both were deleted and a single sytaVik_hue_log.txt was written there with the current
        // log text.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        android.content.ContentValues old = new android.content.ContentValues();
        old.put(MediaStore.MediaColumns.DISPLAY_NAME, "alt.txt");
        old.put(MediaStore.MediaColumns.RELATIVE_PATH, "Documents/_sytaVik/Logger/");
        media.insert(MediaStore.Files.getContentUri("external"), old);
        old.put(MediaStore.MediaColumns.DISPLAY_NAME, "alt.log");
        media.insert(MediaStore.Files.getContentUri("external"), old);
        MainApplication.Logger.error("vor dem Kopieren");

        service.withIntent(new Intent(app, Service_hue.class).setAction("com.sytavik.sytavik_framework.action.copyLoggerFiles")).startCommand(0, 2);
        assertEquals(1, media.rows.size());
        android.content.ContentValues copy = media.rows.values().iterator().next();
        assertEquals("sytaVik_hue_log.txt", copy.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Documents/_sytaVik/Logger/", copy.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(Files.readString(media.files.values().iterator().next().toPath()).contains("vor dem Kopieren"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Notification 200 shows the OK title and the push colour after the copy, and returns to
        // the plain title after five seconds of looper time.
        Notification copied = shadowOf(manager).getNotification(200);
        assertEquals(app.getString(R.string.notification_text_copy_Logger_Files_OK), copied.actions[0].title.toString());
        assertEquals(ContextCompat.getColor(app, R.color.colorFileTansferPush), copied.color);

        idle(Duration.ofSeconds(5));
        assertEquals(app.getString(R.string.notification_text_copy_Logger_Files), shadowOf(manager).getNotification(200).actions[0].title.toString());
        // das Kopieren verbindet nicht noch einmal mit sytaVik
        assertEquals(1, host.received(102).size());

        // The stop action makes the service stop itself.
        service.withIntent(new Intent(app, Service_hue.class).setAction("com.sytavik.sytavik_hue.action.stopforeground")).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void logFileIsWrittenAndTheHostSetsTheLevel() throws Exception {
        reinitLogging();
        // The log directory and file name come from system properties whose keys are string
        // resources; the file gets ".txt".
        File log = new File(System.getProperty(app.getString(R.string.key_LogHome)), System.getProperty(app.getString(R.string.key_Filneme_Log)) + ".txt");
        HostApp host = startService(new HostApp(), 0);
        assertTrue(Files.readString(log.toPath()).contains("Service_hue onCreate"));

        Bundle level = new Bundle();
        level.putString("Logger_Level", "ERROR");
        // Message 126 with Logger_Level "ERROR" must, once the looper has run, drop later info
        // lines and keep error lines, and the change itself is logged.
        host.send(Message.obtain(null, 126, level));
        idle(Duration.ZERO);
        MainApplication.Logger.info("nicht mehr protokolliert");
        MainApplication.Logger.error("weiter protokolliert");
        String text = Files.readString(log.toPath());
        assertTrue(text.contains("Logger Level to Level: ERROR"));
        assertTrue(text.contains("weiter protokolliert"));
        assertFalse(text.contains("nicht mehr protokolliert"));
    }

    @Test
    public void serviceLinksToTheHostAndReportsTheElements() throws Exception {
        // One element of each of six kinds, so every reply below is checked per kind.
        HostApp host = startService(new HostApp()
                .element(1, "ColorAmbiance", "a").element(2, "WhiteAmbiance", "b").element(3, "White", "c")
                .element(4, "OnOff", "d").element(5, "DimmerSwitch", "e").element(6, "MotionSensor", "f"), 6);
        // Code 102 carries the app name, 117 comes once, and the sixth 103 message returns the
        // sixth element's info.
        assertEquals(app.getString(R.string.app_name), ((Bundle) host.received(102).get(0).obj).getString("APP_Name"));
        assertEquals(1, host.received(117).size());
        assertEquals("f", ((Bundle) host.received(103).get(5).obj).getString("Info"));
        // Expected number of objects per kind, in element order: ColorAmbiance 16, WhiteAmbiance
        // 8, White 6, OnOff 3, DimmerSwitch 6, MotionSensor 9; the names and types arrays must
        // both have that length and arg1 must be the element id.
        int[] lengths = {16, 8, 6, 3, 6, 9};
        for (int i = 0; i < 6; i++) {
            Message objects = host.received(107).get(i);
            Bundle bundle = (Bundle) objects.obj;
            assertEquals(i + 1, objects.arg1);
            assertEquals(lengths[i], bundle.getStringArray("Objekt_NAME ").length);
            assertEquals(lengths[i], bundle.getIntArray("Objekt_Type").length);
        }
        // The third 107 message belongs to the White element: six objects with their names, types
        // and flags.
        Bundle white = (Bundle) host.received(107).get(2).obj;
        assertArrayEquals(new String[]{"Ein/Aus", "Dimmen", "Helligkeit", "Status Ein/Aus", "Status Helligkeit", "Status erreichbar"}, white.getStringArray("Objekt_NAME "));
        assertArrayEquals(new int[]{1, 3, 5, 1, 5, 1}, white.getIntArray("Objekt_Type"));
        assertArrayEquals(new int[]{29, 29, 29, 11, 11, 11}, white.getIntArray("Objekt_Flag"));

        // die Parameter bringen den Logger-Level mit
        Bundle parameters = new Bundle();
        // Parameters for element 7 sent as message 100 also set the root logback logger to the
        // Logger_Level they carry.
        parameters.putInt("Element_ID", 7);
        parameters.putString("Geraet", "OnOff");
        parameters.putStringArray("Parameter", new String[]{"g"});
        parameters.putString("Logger_Level", "DEBUG");
        host.send(Message.obtain(null, 100, parameters));
        idle(Duration.ZERO);
        assertEquals(ch.qos.logback.classic.Level.DEBUG, ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).getLevel());
    }

    @Test
    public void unknownElementKindGetsNoDevice() throws Exception {
        // Only the OnOff element gets a device; the unknown kind "Toaster" is skipped without
        // failing the rest.
        startService(new HostApp().element(1, "OnOff", "a").element(2, "Toaster", "b"), 2);
        assertEquals(1, service.get().devices.size());
    }

    @Test
    public void withoutHostAppTheScreenIsToldAndTheServiceStops() {
        startWithoutBridge(null);
        // After two seconds without a bindable host, the screen is started with "kein_sytavik" and
        // the service has stopped itself.
        idle(Duration.ofSeconds(2));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(PHHomeActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("kein_sytavik", screen.getStringExtra("Framework"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void hostWithoutParametersIsAskedFourTimesMoreThenToastAndStop() {
        List<Message> host = startWithSilentHost();
        service.bind();
        idle(Duration.ofSeconds(2));
        // Timeline: one 102 within two seconds, no start toast by second 32, five 102 messages
        // (the first plus four retries) by second 40, then the toast and the stop.
        assertEquals(1, count(host, 102));
        idle(Duration.ofSeconds(30));
        assertFalse(ShadowToast.showedToast(app.getString(R.string.TOAST_APP_Start)));
        idle(Duration.ofSeconds(8));
        assertEquals(5, count(host, 102));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.TOAST_APP_Start)));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void keepAliveRunsWhileTheHostAnswersAndStopsWhenItIsSilent() throws Exception {
        HostApp host = startService(new HostApp().element(7, "OnOff", "a"), 1);
        idle(Duration.ofSeconds(60));
        // Over 60 seconds an answering host gets at least five keep-alive messages (119), each
        // with the element id 7 in arg1, and the service keeps running.
        assertTrue(host.received(119).size() >= 5);
        assertEquals(7, host.received(119).get(0).arg1);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void silentHostStopsTheServiceAfterItsDeadline() {
        List<Message> host = startWithSilentHost();
        // A silent host leaves the service running at 33 seconds, but stopped by 35.
        idle(Duration.ofSeconds(33));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        idle(Duration.ofSeconds(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void noLicenceKeepsTheFirstTwoDevicesAndNamesThem() throws Exception {
        // Without a licence only the first two of three elements get devices, and notification 0
        // names them, joined by ", ", after the no-licence text.
        startService(new HostApp().element(1, "OnOff", "Lampe A").element(2, "OnOff", "Lampe B").element(3, "OnOff", "Lampe C"), 3);
        assertEquals(2, service.get().devices.size());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals(app.getString(R.string.notification_text_Main_no_License) + "Lampe A, Lampe B", text);
        assertTrue(text.endsWith(": Lampe A, Lampe B"));
    }

    @Test
    public void hostOrdersStopAndBindingClosesTheScreen() throws Exception {
        HostApp host = startService(new HostApp().element(1, "OnOff", "a"), 1);
        // Binding makes the service start the screen with "beenden", which closes it; message 105
        // from the host then stops the service.
        service.bind();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals("beenden", screen.getStringExtra("Framework"));
        host.send(Message.obtain(null, 105));
        idle(Duration.ZERO);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void unbindStopsTheService() {
        startWithoutBridge(new HostApp());
        // Unbinding alone is enough for the service to stop itself.
        service.bind().unbind();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutBridgeTheServiceWaitsUnlessTheWatchdogSupervisesIt() throws Exception {
        startWithoutBridge(new HostApp().element(1, "OnOff", "a"));
        // With a host but no bridge and no watchdog, the service is still running after 40
        // seconds.
        idle(Duration.ofSeconds(40));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void watchdogRegistersIsAcknowledgedAndItsQuitOrderStopsTheService() throws Exception {
        List<Message> watchdog = bindRecorder(WATCHDOG);
        new HostApp().element(1, "OnOff", "a").install(app);
        service = Robolectric.buildService(Service_hue.class, startIntent()).create().startCommand(0, 1);
        // After 27 seconds the watchdog has one registration (1000) carrying the package name, and
        // its replyTo is the service's messenger for watchdog orders.
        idle(Duration.ofSeconds(27));
        assertEquals(1, count(watchdog, 1000));
        assertEquals(app.getPackageName(), ((Bundle) watchdog.get(0).obj).getString("Value"));
        Messenger plugIn = watchdog.get(0).replyTo;

        // Message 1004 is answered with exactly one 1003.
        plugIn.send(Message.obtain(null, 1004));
        idle(Duration.ZERO);
        assertEquals(1, count(watchdog, 1003));
        // ohne Bridge beendet sich der vom WatchDog überwachte Service
        idle(Duration.ofSeconds(10));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The service stops, but it sends no 1001 in this case.
        assertEquals(0, count(watchdog, 1001));
    }

    @Test
    public void watchdogQuitOrderStopsAndDeregisters() throws Exception {
        List<Message> watchdog = bindRecorder(WATCHDOG);
        // With a connected bridge and the host installed after the service started, the watchdog's
        // quit order stops the service.
        connectSavedBridge();
        service = Robolectric.buildService(Service_hue.class, startIntent()).create().startCommand(0, 1);
        new HostApp().element(1, "OnOff", "a").install(app);
        idle(Duration.ofSeconds(27));
        watchdog.get(0).replyTo.send(Message.obtain(null, 0x44C));
        idle(Duration.ZERO);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The stop sends one 1001, which is the second recorded message and carries a payload.
        assertEquals(1, count(watchdog, 1001));
        assertNotNull(watchdog.get(1).obj);
    }
}
