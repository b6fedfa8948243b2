/*
 * Runs a foreground service that links the sytaVik app to a hue bridge. It binds to sytaVik's
 * service, asks it for one parameter set per element and builds an IDevice for each set. It then
 * passes object values between sytaVik and those devices. Message handling goes through one
 * main-looper Handler, fed both by sytaVik and by delayed messages the service posts to itself;
 * these act as timers for binding, parameter retries, the sytaVik heartbeat and value throttling.
 * The start action begins the sequence: notification, foreground mode, then the bind step. The
 * end-of-parameters message creates the Query once a bridge is selected, and each stop the code
 * triggers goes through finishService.
 */
package com.sytavik.sytavik_hue;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.sytavik.sytavik_hue.WatchDog.WatchDog;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sytavik.sytavik_hue.ExternalConstants.*;

/**
 * Bridges sytaVik and the hue bridge: sytaVik talks to it through a Messenger, and every
 * incoming or self-posted message is handled by IncomingHandler on the main thread, one at a time.
 */
public class Service_hue extends Service{
    /**
     * Full class name, sent to sytaVik as BUNDEL_Service_Name in every bundle built by
     * setBundelInfo.
     */
    private final String NameService = this.getClass().getName();
    /**
     * Length of each per-device saved-value array in gesicherte_values, so an object index flagged
     * by sytaVik must stay below 15 or storing its value throws and is logged.
     */
    static final int Anzahl_Maximaler_Objekte = 15;
    /**
     * Throttle window: after a value is applied to an object, further values for that object
     * within 200 ms are only saved and applied once the window ends.
     */
    static final int TIME_MAX = 200; // Millisekunden

    /**
     * Created in the bind step only after bindService succeeded, and destroyed in onDestroy only
     * if it exists.
     */
    PHHueSDK hueSDK;

    /**
     * Single connection instance, used for both bindService and unbindService so the same binding
     * is released again.
     */
    private final ServiceConnection connection;
    private Messenger messenger_sytaVik; // Referenz aufs Service von sytaVik
    private Messenger messenger; // für Service von sytaVik um nachrichten zu erhalten.
    /**
     * Set to null in onDestroy; IncomingHandler checks this field to detect messages that arrive
     * after destruction.
     */
    private Handler handler;
    /**
     * One entry per parameter reply that carried a parameter array, in arrival order; the
     * no-license branch reads the first entry of the first two sets.
     */
    private final List<List<String>> parameters  = new ArrayList<>();

    /**
     * Update times of light devices, one per created light; the smallest positive value becomes
     * the Query's light interval.
     */
    private final List<Integer> updateTimeLights = new ArrayList<>();
    /**
     * Update times of switch and motion sensor devices, giving the Query's sensor interval in the
     * same way.
     */
    private final List<Integer> updateTimeSensors = new ArrayList<>();
    /**
     * deviceids and devicenames grow once per parameter reply that has a bundle; their newest
     * entries describe the device being created in IncomingHandler.
     */
    private final List<Integer> deviceids = new ArrayList<>();
    private final List<String> devicenames = new ArrayList<>();
    /**
     * Devices in creation order; a device's position here is also used to look up its saved values
     * and to build the throttle timer keys.
     */
    List<IDevice> devices = new ArrayList<>();
    /**
     * Per-device arrays of values waiting for the throttle timer; "-" marks a slot with nothing
     * pending.
     */
    private final List<String[]> gesicherte_values  = new ArrayList<>();

    /**
     * Taken from the start intent's VERSION extra and shown in the notification title.
     */
    private String version = "";
    /**
     * Built in showNotification; setColorTextFromNotification and the no-license branch reuse it,
     * so they depend on the start action having run first.
     */
    private NotificationCompat.Builder builder;
    /**
     * Counts parameter request retries; each parameter reply resets it to 0.
     */
    private int countVersuche = 0;
    /**
     * Created only when the end-of-parameters message finds a selected bridge, so it stays null
     * until then and is null-checked before use.
     */
    private Query query;
    private WatchDog watchDog;

    public Service_hue() {
        super();
        // Logging starts at INFO; each parameter reply and the set-logger-level message from
        // sytaVik can change the level later.
        MainApplication.setLoggerLevel("INFO");
        connection = new RemoteServiceConnection();
        handler = new Handler(Looper.getMainLooper(), new IncomingHandler(this));
        messenger = new Messenger(handler);
        MainApplication.Logger.info("Service_hue Konstruktor  handler: {}", handler);
        // Cleared again in onDestroy.
        SingletonServiceManager.isService_hue_Running = true;
    }//Constructor

    /**
     * get the package info for the app.
     * @return package info
     */
    private PackageInfo getPackageInfo(){
        // From Android 13 the overload taking PackageInfoFlags is used, before that the int
        // overload; null is returned only when the own package cannot be found, which is logged.
        try{
            PackageInfo packageInfo;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0));
            } else {
                //noinspection deprecation
                packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            }
            return packageInfo;
        }catch (PackageManager.NameNotFoundException e){
            MainApplication.Logger.error("cannot get package name. e: {}", String.valueOf(e));
        }
        return null;
    }//________________________________________________________________________________________

    // ------------- Service ------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            PackageInfo pInfo = getPackageInfo();
            // If getPackageInfo returned null, reading versionName throws; the catch then skips
            // the WatchDog creation, watchDog stays null, and finishService checks for that.
            MainApplication.Logger.info("Service_hue onCreate  {} V{}    Android SDK: {} ({})",getResources().getString(R.string.app_name), pInfo.versionName, Build.VERSION.SDK_INT, Build.VERSION.RELEASE);
            // The WatchDog receives the handler and the message code it posts to ask this service
            // to end.
            watchDog = new WatchDog(this, handler, WHAT_Extern.WHAT__WastchDog____nach__EXTERN_beenden);
        }catch (Exception ex){
            MainApplication.Logger.error("cannot find PackageInfo");
        }
        // Outside the try, so the "sytaVik" channel exists for startForeground even when the
        // package lookup fails.
        createNotificationChannel();
    } //____________________________________________________________________________________________

    /**
     * @param intent intent
     * @return false, wenn nicht mittels onRebind auf das Binden reagiert werden soll
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Any client unbinding ends the service, including deregistration from the WatchDog.
        MainApplication.Logger.info("Application unbind");
        finishService();
        return false;
    }//____________________________________________________________________________________________

    /**
     * Only the start action queues the sytaVik connection step 1004, 2 s later.
     */
    @Override
    public int onStartCommand(Intent intent, int KEY_FLAGS, int startId) {//enthält startForeground()
        // A null intent stops the service at once, without WatchDog deregistration and without
        // reading any extras.
        if(intent == null) {
            MainApplication.Logger.error("onStartCommand intent == null");
            finishService(false); // ohne WatchDog Abmeldung
        }else{
            Bundle bundle = intent.getExtras();

            // Without extras the title shows "unknown"; with extras but no VERSION key, getString
            // yields null and that is shown instead.
            if(bundle == null){
                version = "unknown";
            }else {
                version = bundle.getString("VERSION");
            }
            final String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case ACTION.STARTFOREGROUND_ACTION:
                        MainApplication.Logger.info("start service");
                        showNotification();
                        // startForeground posts the notification built by showNotification just
                        // above; it must be called soon after the service was started with
                        // startForegroundService.
                        startForeground(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer, builder.build());
                        // The start schedules the bind to sytaVik 2 s later.
                        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Tier_Bind, 2000);//2 Sekunden warten
                        break;
                    case ACTION.STOPFOREGROUND_ACTION:
                        MainApplication.Logger.info("stop service");
                        finishService(); // mit WatchDog Abmeldung
                        break;
                    case ACTION.ACTION_COPY_LOGGER_FILES:
                        // The copy action first shows the OK text in the push colour; the
                        // Timer_Notification message posted 5 s later restores the normal text and
                        // colour.
                        setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files_OK), ContextCompat.getColor(this, R.color.colorFileTansferPush));
                        // The log directory path is read from the system property whose key is the
                        // key_LogHome string resource.
                        String pfadLogger = System.getProperty(getString( R.string.key_LogHome));
                        File sourceLocation = new File(pfadLogger);
                        Files_sytaVik_PlugIn files = new Files_sytaVik_PlugIn(getApplicationContext());
                        // Files are copied only on Android 10 and later; on older versions only
                        // the notification text changes.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            files.copyLoggerFiles(sourceLocation.listFiles());
                        }
                        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Notification, 5000);
                        break;
                }
            }
        }
        // START_REDELIVER_INTENT asks the system to restart the service with the last delivered
        // intent if the process is killed.
        return START_REDELIVER_INTENT;
    }//____________________________________________________________________________________________

    /**
     * Die Farbe des Textes einer Mitteilung ändern
     * @param textNotificationAction neuer Text der Aktion zum Kopieren der Logger-Dateien
     * @param Farbe Farbe der Mitteilung
     */
    private void setColorTextFromNotification(String textNotificationAction, int Farbe){
        // mActions is the builder's public action list. Titles are compared with both the normal
        // and the OK text, so the same method switches the label in either direction. The rebuilt
        // notification is reposted under the foreground id, and only when POST_NOTIFICATIONS is
        // granted.
        builder.setColor(Farbe);
        List<NotificationCompat.Action> list = builder.mActions;
        for(NotificationCompat.Action s: list){
            if(s.title.toString().equals(getString(R.string.notification_text_copy_Logger_Files))
            || s.title.toString().equals(getString(R.string.notification_text_copy_Logger_Files_OK))){
                s.title = textNotificationAction;
            }
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer, builder.build());
        }else {
            MainApplication.Logger.error("Keine Meldungen möglich");
        }
    }//____________________________________________________________________________________________

    /**
     * create Notification Channel
     */
    private void createNotificationChannel() {
        // Channels exist only from Android 8, so older versions skip this and the builder's
        // channel id is ignored there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "sytaVik" must match the channel used by the builder in showNotification.
            // Low importance means no sound.
            NotificationChannel channel = ApiCompatHelper.createNotificationChannel(NOTIFICATION_ID.NOTIFICATION_Channel_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            // The class-based getSystemService overload is called through ApiCompatHelper; a null
            // manager leaves the channel uncreated.
            NotificationManager notificationManager = (NotificationManager) ApiCompatHelper.getSystemService(this, NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }//____________________________________________________________________________________________

    /**
     * Prepares the builder but does not post it. Tapping the notification opens PHHomeActivity,
     * and on Android 8 and later an action button sends ACTION_COPY_LOGGER_FILES back to
     * onStartCommand.
     */
    private void showNotification(){
        //Mitteilung anzeigen
        PendingIntent contentIntent;
        Intent intent = new Intent(this  , PHHomeActivity.class);
        intent.setAction(ACTION.MAIN_ACTION);
        // NEW_TASK together with CLEAR_TASK starts the activity in a fresh task and clears any
        // existing one, and setPackage limits the intent to this app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setPackage(getPackageName());
        // From Android 12 a PendingIntent must declare its mutability, so FLAG_MUTABLE is passed
        // there; both older branches use FLAG_UPDATE_CURRENT.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        }else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Title is the app name, " V" and the version string from the start intent; colour and
        // silence are set once here and later changed only through the builder.
        builder = new NotificationCompat.Builder(this, NOTIFICATION_ID.NOTIFICATION_Channel_ID)
                .setContentTitle(getString(R.string.app_name) + " V" + version)
                .setSound(null)
                .setSilent(true)
                .setSmallIcon(R.drawable.ic_logo_sytavik_schwarz_weiss)
                .setColor(ContextCompat.getColor(this, R.color.colorknXpressoGruen))
                .setContentIntent(contentIntent);

        // Failures while decoding or scaling the large icon are logged and the builder stays
        // usable, but the copy action is then not added because it follows in the same try.
        try{// Notification Bild
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
            // The large icon is scaled to 128 × 128 pixels without filtering.
            builder.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent_action = new Intent(this, Service_hue.class);
                intent_action.setAction(ACTION.ACTION_COPY_LOGGER_FILES);
                intent_action.setPackage(getPackageName());
                PendingIntent pendingIntent_action;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    // Request code 0 with the same service intent means repeated builds reuse one
                    // PendingIntent for the action.
                    pendingIntent_action = PendingIntent.getService(this, 0, intent_action, PendingIntent.FLAG_MUTABLE);
                }else{
                    pendingIntent_action = PendingIntent.getService(this, 0, intent_action, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                final NotificationCompat.Action action = new NotificationCompat.Action(null, getString(R.string.notification_text_copy_Logger_Files), pendingIntent_action);
                builder.addAction(action);
            }
        }catch (Exception e){
            MainApplication.Logger.error("bei setLageIcon beim Notification bilder  e:", e);
        }
    }//____________________________________________________________________________________________

    /** Binder auflösen */
    private void unBind() {
        // unbindService throws IllegalArgumentException for a connection that was never bound; the
        // catch logs it, so onDestroy can call this unconditionally.
        MainApplication.Logger.info("unbind Service");
        try {
            if (connection != null) {
                unbindService(connection);
            }
        } catch (Exception e) {
            MainApplication.Logger.error("exception at unbind connection, e:{}", String.valueOf(e));
        }
    } //___________________________________________________________________________________________

    @Override
    public void onDestroy() {
        // Teardown order: release the sytaVik binding, clear the running flag, cancel
        // notifications, stop the Query and every device, drop pending messages, then destroy the
        // SDK.
        MainApplication.Logger.error("onDestroy");
        try {
            unBind();
            SingletonServiceManager.isService_hue_Running = false;
            try {
                NotificationManagerCompat manager = NotificationManagerCompat.from(this);
                manager.cancelAll();//alle Mitteilungen löschen
                if(query != null){
                    query.finish();
                }
                for (IDevice obj : devices) {
                    obj.finish();
                }
            }catch (Exception e){
                MainApplication.Logger.error("Error at finish Service  e:{}", String.valueOf(e));
            }
            if (handler != null) {
                try {
                    // Removing all messages cancels pending timers such as the heartbeat deadline
                    // and throttle updates; with handler null, messages that still arrive through
                    // the Messenger end in finishService(false).
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                }catch (Exception ex){
                    MainApplication.Logger.error("error at finish", ex);
                }
            }
            if(hueSDK != null){
                // hueSDK is null when the bind step never succeeded.
                hueSDK.destroySDK();
            }
            messenger = null;
            MainApplication.Logger.error(" is finished");
        }catch (Exception e){
            MainApplication.Logger.error("Fehler bei onDestroy e:{}", String.valueOf(e));
        }

        // Below Android 7 only the boolean stopForeground exists; from 7 on, DETACH leaves
        // foreground mode and unties the notification from the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            stopForeground_KleinerSDK24();
        } else {
            ApiCompatHelper.stopForeground(this, Service.STOP_FOREGROUND_DETACH);
        }
        super.onDestroy();
    } //___________________________________________________________________________________________

    @Override
    public void onTimeout(int startId, int fgsType) {
        // Called by the system when a time-limited foreground service type reaches its limit; the
        // service then stops without WatchDog deregistration.
        MainApplication.Logger.warn("onTimeout: type={}   reason={}   (System-Timeout)", startId, fgsType);
        finishService(false);// ohne WatchDog Abmeldung
    }//____________________________________________________________________________________________

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind first tells PHHomeActivity through a PendingIntent that sytaVik is connected.
        // It then returns the Messenger's binder, so the client's messages are queued to
        // IncomingHandler.
        intentToActivty(PHHomeActivity.Start_durch_activity_beenden_weil_mit_sytaVik_verbunden);
        Bundle bundle = intent.getExtras();
        if(bundle != null){
            MainApplication.Logger.info("onBind von : {}", bundle.getString(Kennung_Extras));
        }
        return messenger.getBinder();
    }//____________________________________________________________________________________________

    /**
     * Intent: PHHomeActivity mit dem angegebenen Extra starten.
     */
    private void intentToActivty(String vonForgroundService){
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent for
        // PHHomeActivity takes this call's extra, so the activity receives the latest reason
        // string.
        Intent extra = new Intent(getApplicationContext(), PHHomeActivity.class);
        extra.putExtra(PHHomeActivity.BundleServiceFramework, vonForgroundService);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, extra, flags);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            MainApplication.Logger.warn("PendingIntent.CanceledException {}", e.toString());
        }
    }//____________________________________________________________________________________________

    /**
     * Identifies this plugin to sytaVik; sent with the bind intent and with every parameter
     * request (102).
     */
    private Bundle setBundelInfo(){
        Bundle bundle = new Bundle();
        bundle.putString(BUNDEL_APP_Name,getResources().getString(R.string.app_name));
        bundle.putString(BUNDEL_Package_Name, getPackageName());
        bundle.putString(BUNDEL_Service_Name, NameService);
        return bundle;
    }//_________________________________________________________________________________________

    /**
     * Returns true only when bindService accepted the binding; the usable link appears later in
     * RemoteServiceConnection.onServiceConnected. A false result and any exception are logged and
     * give false, which the bind step turns into stopping the service.
     */
    public boolean bind_to_Service(){
        final String sytaVik_Package = "com.sytavik.sytavik";
        final String sytaVik_Service = sytaVik_Package + ".Service_externe_Apps";
        // Verbindung zum Service_sytaVik suchen.
        Intent service_Intent_sytaVik = new Intent();
        // Explicit component in the sytaVik package, so no intent resolution takes place.
        service_Intent_sytaVik.setClassName(sytaVik_Package, sytaVik_Service);
        service_Intent_sytaVik.putExtras(setBundelInfo()); // Info´s von der App, die die Verbindung herstellt
        if (connection == null) {
            MainApplication.Logger.error(" m_Connection == null");
            return false;
        } else {
            try {
                // BIND_AUTO_CREATE starts sytaVik's service if needed; BIND_ABOVE_CLIENT and
                // BIND_IMPORTANT raise its priority relative to this one.
                if (bindService(service_Intent_sytaVik, connection, BIND_AUTO_CREATE | BIND_ABOVE_CLIENT | BIND_IMPORTANT)) {
                    MainApplication.Logger.info(" verbinde mit sytaVik");
                    return true;
                } else {
                    MainApplication.Logger.error(" konnte nicht an sytaVik gebunden werden (bindService=false)");
                }
            }catch (SecurityException e) {
                MainApplication.Logger.error(" SecurityException beim Binden: {}", String.valueOf(e));
            } catch (IllegalArgumentException e) {
                MainApplication.Logger.error(" IllegalArgumentException (Klassenname/Visibility?): {}", String.valueOf(e));
            } catch (Exception e) {
                MainApplication.Logger.error(" Fehler beim Binden: {}", String.valueOf(e));
            }
        }
        return false;
    }//_________________________________________________________________________________________

    /**
     * The request is dropped if sytaVik is not connected yet, because send_to_sytaVik only sends
     * while messenger_sytaVik is set.
     */
    private void sendGetParameter(){
        // Asks sytaVik for parameters; each reply arrives as a 100 message and adds one element.
        Message msg = Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_get_Parameter, setBundelInfo());
        send_to_sytaVik(msg);
    }//_________________________________________________________________________________________

    /**
     * check internet connection
     * @return true, if connection exists
     */
    private boolean isNetworkAvailable() {
        // Returns true only when an active network exists and reports itself connected; the only
        // caller just logs a false result.
        ConnectivityManager connectivityManager =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        //noinspection deprecation
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }//____________________________________________________________________________________________

    /**
     * Default stop path, deregistering from the WatchDog first.
     */
    void finishService(){
        finishService(true);
    }//_________________________________________________________________________________________

    /**
     * Deregisters only when abmelden is true and a WatchDog exists, then leaves foreground mode
     * and calls stopSelf; the system destroys the service once no client remains bound.
     */
    void finishService(boolean abmelden){
        MainApplication.Logger.error("finish service abmelden?:{}", abmelden);
        if(watchDog != null && abmelden){
            watchDog.abmelden();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            stopForeground_KleinerSDK24();
        } else {
            ApiCompatHelper.stopForeground(this, Service.STOP_FOREGROUND_DETACH);
        }
        stopSelf();
        MainApplication.Logger.error("Service beendet");
    }//_________________________________________________________________________________________

    /**
     * parameter für alle Objekte einspeichern
     * @param msg Nachricht mit den Parameter von jeden Element
     */
    void set_Parameters(Message msg){
        String[] help = null;
        int elementId = -1;
        if (msg.obj != null) {
            final Bundle bundle = (Bundle) msg.obj;
            // Each parameter bundle also carries the logger level, defaulting to WARN when the key
            // is absent, so every reply resets the level.
            MainApplication.setLoggerLevel(bundle.getString(BUNDEL_Logger_Level, "WARN"));
            help = bundle.getStringArray(BUNDEL_Parameter);
            if(help != null) {
                // Arrays.asList gives a fixed-size list backed by the received array.
                parameters.add(Arrays.asList(help));
            }
            // Bundle.getInt returns 0 for a missing key, so elementId is then 0 rather than -1;
            // the id is recorded even when no parameter array came.
            elementId = bundle.getInt(BUNDEL_Element_ID);
            deviceids.add(elementId);
            int elementIdName = bundle.getInt(BUNDEL_NAME_APP_ID);
            // A name id of -1 is skipped; otherwise that element gets "hue N", N being the number
            // of stored parameter sets, e.g. "hue 3" after the third array.
            if(elementIdName != -1) {
                send_to_sytaVik_info(elementIdName, "hue " + (parameters.size()));
            }
            String help1 = bundle.getString(BUNDEL_APP_Name_ggf_Geraet);
            MainApplication.Logger.info("devicename={}",help1);
            // Type name that the device creation step in IncomingHandler matches against the known
            // device types.
            devicenames.add(help1);
        }

        if (help != null) {
            if (elementId != -1) {
                // The element's info becomes the first parameter, e.g. {"Lamp","500"} sends
                // "Lamp"; an empty array sends "no Parameter".
                if(help.length >= 1) {
                    send_to_sytaVik_info(elementId, help[0]);
                }else{
                    send_to_sytaVik_info(elementId, "no Parameter");
                }
                String lo = getParameterLogText(help, elementId);
                MainApplication.Logger.info(lo);
            }
        }else{
        MainApplication.Logger.error("Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received without ID:{}", elementId);
        }
    }//_________________________________________________________________________________________

    @NonNull
    private static String getParameterLogText(String[] help, int elementId) {
        String lo =  "Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received " + help[0];
        if(help.length >=2)lo = lo + "," +help[1];
        if(help.length >=3)lo = lo + "," +help[2];
        if(help.length >=4)lo = lo + "," +help[3];
        if(help.length >=5)lo = lo + "," +help[4];
        if(help.length >=6)lo = lo + "," +help[5];
        lo = lo + " ,ID:"+ elementId;
        return lo;
    }//_________________________________________________________________________________________

    /**
     * Handler zum Verarbeiten der empfangenen Nachrichten in der Message Queue
     */
    private class IncomingHandler implements Handler.Callback{
        /**
         * Passed into each created device and into the Query.
         */
        Service_hue service;

        IncomingHandler(Service_hue service) {
            this.service = service;
        }//Constructor

        public boolean handleMessage(Message msg) {
            // handler is null only after onDestroy; a message arriving then stops the service
            // without deregistration and is reported as not handled.
            if(handler == null){
                MainApplication.Logger.error("Restart handler == null");
                finishService(false);
                return false;
            }
            try {
                switch (msg.what) {
                    // --------------nach Intern --------------------------------------------------
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Object_update: {// gesicherten Wert verzögert in das Objekt setzen
                        // arg2 is the device position and arg1 the object index, as set when the
                        // timer was queued. A value saved during the 200 ms window is applied now
                        // and the Query notified; the slot is reset either way. No new timer is
                        // queued, so the next value is again applied at once.
                        IDevice dev = devices.get(msg.arg2);
                        String[] gesicherte_Value = gesicherte_values.get(msg.arg2);
                        String wert = gesicherte_Value[msg.arg1];
                        if (!wert.equals("-")) {
                            dev.setObject(msg.arg1, gesicherte_Value);//  Werte setzen und übernehmen
                            if(query != null)query.newUpdateLigth();
                        }
                        gesicherte_Value[msg.arg1] = "-";
                    }
                    break;
                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_set_Objektwerte: {// Objektwerte von sytaVik
                        try {
                            Bundle bundle = (Bundle) msg.obj;
                            // help holds one value per object and update flags which of them
                            // changed; both arrays must be present or the message is ignored.
                            String[] help = bundle.getStringArray(BUNDEL_Objekt_Wert_nach_Extern_von_sytaVik);
                            boolean[] update = bundle.getBooleanArray(BUNDEL_Objekt_update_nach_Extern_von_sytaVik);
                            if (help == null ||  update == null) break;

                            int elementID = bundle.getInt(BUNDEL_Element_ID);
                            // null or empty values become "0" before any device sees them.
                            for (int i=0 ; i < help.length ; i++) {
                                if(help[i] == null){
                                    help[i] = "0";
                                }else if(help[i].isEmpty()){
                                    help[i] = "0";
                                }
                            }
                            // Only the first device whose id equals the element id is updated,
                            // then the search ends.
                            for(int index = 0 ; index < devices.size() ; index++) {
                                IDevice device = devices.get(index);
                                if(device.getDeviceId() == elementID) {
                                    for (int i = 0; i < update.length; i++) {
                                        if (update[i]) {// wenn das Objekt neue Daten hat.
                                            // Example: device at position 2, object 3 flagged. The
                                            // value is saved and key "515" ((2 << 8) + 3) is
                                            // looked up. With no timer pending, the value is
                                            // applied at once, a 200 ms timer is queued and the
                                            // slot reset to "-". A second value within those 200
                                            // ms only overwrites the slot and is applied when the
                                            // timer fires.
                                            String[] gesicherte_Values = gesicherte_values.get(index);
                                            gesicherte_Values[i] = help[i]; // WERT wird gesichert für Wiederherstellung der Daten
                                            String key = Integer.toString((index << 8) + i).intern(); // hasMessages vergleicht das Objekt, daher derselbe String je Schlüssel
                                            if (!handler.hasMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Object_update, key)) {
                                                handler.sendMessageDelayed(Message.obtain(null, WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Object_update, i, index, key), TIME_MAX);
                                                device.setObject(i, help);// Werte setzen und übernehmen
                                                gesicherte_Values[i] = "-";
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }catch (Exception ex){
                            MainApplication.Logger.error("WHAT__sytaVik_____nach_EXTERN_set_Objektwerte, e:{}", String.valueOf(ex));
                        }
                    }
                    break;
                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_set_Parameter: {// Parameter eines Elements von sytaVik
                        MainApplication.Logger.info("parameter received.");
                        // sytaVik answered, so the pending retry (211) is cancelled and the
                        // retry counter reset.
                        handler.removeMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte);
                        countVersuche = 0;
                        // set_Parameters appends to parameters, deviceids and devicenames; the
                        // newest entries are read back right below.
                        set_Parameters(msg);
                        // Requires that at least one parameter array is stored; otherwise get(-1)
                        // throws and the outer catch logs it.
                        List<String> help_parameter = parameters.get(parameters.size() - 1);
                        //neue Geräte hinzufügen.
                        if(! devicenames.isEmpty()) {
                            String deviceName = devicenames.get(devicenames.size() - 1);
                            Integer deviceID = deviceids.get(deviceids.size() - 1);
                            // The update time comes from the parameter list at
                            // INDEX_PARAMETER_Update, with 0 passed as the fallback value.
                            Integer help_upd =Query.getParameterValue(help_parameter, Constants.INDEX_PARAMETER_Update,0);
                            MainApplication.Logger.info("parameter received delayed, Name:{}, id:{}, upd:{}", deviceName, deviceID, help_upd);
                            // Type names are matched case-insensitively; lights feed
                            // updateTimeLights and the two sensor types feed updateTimeSensors,
                            // while an unknown name creates no device.
                            if (deviceName.equalsIgnoreCase("ColorAmbiance")) {
                                devices.add(new Device_ColorAmbiance(help_parameter, deviceName, deviceID, service));
                                updateTimeLights.add(help_upd);
                            }else if(deviceName.equalsIgnoreCase("WhiteAmbiance")) {
                                devices.add(new Device_WhiteAmbiance(help_parameter, deviceName, deviceID, service));
                                updateTimeLights.add(help_upd);
                            }else if(deviceName.equalsIgnoreCase("White")) {
                                devices.add(new Device_White(help_parameter, deviceName, deviceID, service));
                                updateTimeLights.add(help_upd);
                            }else if(deviceName.equalsIgnoreCase("OnOff")) {
                                devices.add(new Device_OnOff(help_parameter, deviceName, deviceID, service));
                                updateTimeLights.add(help_upd);
                            }else if(deviceName.equalsIgnoreCase("DimmerSwitch")) {
                                devices.add(new Device_DimmerSwitch(help_parameter, deviceName, deviceID, service));
                                updateTimeSensors.add(help_upd);
                            }else if(deviceName.equalsIgnoreCase("MotionSensor")) {
                                devices.add(new Device_MotionSensor(help_parameter, deviceName, deviceID, service));
                                updateTimeSensors.add(help_upd);
                            }
                            // für gesicherte Daten im Fehlerfall
                            gesicherte_values.add(new String[Anzahl_Maximaler_Objekte]);
                        }
                        //neue Objekte für sytaVik einrichten
                        if(! devices.isEmpty()) {
                            // The last device in the list reports its object names, types and
                            // flags to sytaVik, with the names resolved from string resource ids.
                            IDevice device = devices.get(devices.size() - 1);
                            int[] object_names = device.getObjectNames();
                            String[] Objekte_Namen = new String[object_names.length];
                            for (int i = 0; i < object_names.length; i++) {
                                Objekte_Namen[i] = getResources().getString(object_names[i]);
                            }
                            send_to_sytaVik_set_Objectname(device.getDeviceId(), Objekte_Namen, device.getObjectTypes(), device.getObjectFlags());
                            // Creating the first device starts another heartbeat cycle after 10 s.
                            if(devices.size() == 1) {
                                handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog, 10000);
                            }
                        }
                    }
                    break;
                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_Watchdog:// Update von sytaVik
                        // Each 120 from sytaVik schedules another 1002, which pushes the 1001
                        // deadline forward.
                        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog, 10000);
                        break;
                    case WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_Logger_Level: {// Logger Level von sytaVik
                        // The cast assumes the message carries a Bundle; any other object throws
                        // and the outer catch logs it.
                        String level = ((Bundle) msg.obj).getString(BUNDEL_Logger_Level);
                        MainApplication.Logger.error("Logger Level to Level: {}", level);
                        MainApplication.setLoggerLevel(level);
                    }
                    break;
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog: {// sytaVik melden, dass die Parameter empfangen wurden
                        // The heartbeat carries the first device's id in arg1 and is skipped while
                        // no device exists; the 22 s deadline restarts either way, so sytaVik has
                        // 22 s to trigger the next cycle.
                        if (!devices.isEmpty()) {
                            Integer id = devices.get(0).getDeviceId();
                            send_to_sytaVik(WHAT_Extern.WHAT__sytaVik_____von__EXTERN_Watchdog, id);
                        }
                        handler.removeMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt);
                        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt, 22000);
                    }
                    break;
                    case WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_parameter_end: {// Bridge prüfen und Abfrage starten
                        // Intervals start at Integer.MAX_VALUE and take the smallest positive
                        // update time, ignoring zero and negative ones. Example: lights 0, 500,
                        // 300 give 300; with no positive sensor time hasSensor stays false and the
                        // Query gets -1 for sensors.
                        int sensor_UpdateTimes = Integer.MAX_VALUE;
                        int light_UpdateTimes = Integer.MAX_VALUE;
                        boolean hasSensor = false;
                        boolean hasLight = false;
                        for (Integer updateTime: updateTimeLights) {
                            if(updateTime > 0){
                                if(updateTime < light_UpdateTimes) {
                                    light_UpdateTimes = updateTime;
                                }
                                hasLight = true;
                            }
                        }
                        for (Integer updateTime: updateTimeSensors) {
                            if(updateTime > 0){
                                if(updateTime < sensor_UpdateTimes) {
                                    sensor_UpdateTimes = updateTime;
                                }
                                hasSensor = true;
                            }
                        }
                        // The bridge comes from the SDK singleton, not from the hueSDK field.
                        PHBridge bridge = PHHueSDK.getInstance().getSelectedBridge();
                        if(bridge == null){
                            MainApplication.Logger.error("there is no selected bridge.");
                            // When registered with the WatchDog the service stops without
                            // deregistering; otherwise the bridge check repeats every 10 s.
                            if(watchDog.angemeldet){
                                finishService(false);// ohne WatchDog Abmeldung
                            }else {
                                handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_parameter_end, 10000);// in 10s erneut prüfen
                            }
                            break;
                        }
                        // A new Query is created each time this check succeeds, replacing any
                        // earlier reference.
                        query = new Query(hasLight?light_UpdateTimes:-1, hasSensor?sensor_UpdateTimes:-1, devices, service, bridge);
                    }
                    break;
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt:// keine Antwort von sytaVik
                        MainApplication.Logger.error("sytaVik does not respond, finish service.");
                        finishService(false);// ohne WatchDog Abmeldung
                        break;
                    // --------------EXTERN -------------------------------------------------------
                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_APP_beenden:// Stop durch sytaVik
                        MainApplication.Logger.info("Service soll beendet werden durch sytaVik");
                        finishService();
                        break;
                    case WHAT_Extern.WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden:// Watchdog Service suchen
                        // Registration with the WatchDog is followed 2 s later by the network
                        // check.
                        watchDog.bind_to_WatchDog();
                        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_Timer_nach_Watchdog_Anmeldung, 2000);
                        break;
                    // --------------nach selfe Watchdog)
                    case WHAT_Extern.WHAT__WastchDog____nach__EXTERN_beenden: {
                        MainApplication.Logger.error("service soll durch Watschdog beendet werden");
                        finishService();
                    }
                    break;
                    case WHAT_Extern.WHAT__WastchDog____nach__EXTERN_beenden_ohne_Abmeldung_vom_Watch:
                        MainApplication.Logger.warn("beenden ohne Abmeldung vom WatchDog");
                        finishService(false);
                        break;
                    // --------------nach keine Lizenz  ---------------------------------------
                    case 123: {
                        // Shows the no-license text followed by the first entry of the first two
                        // parameter sets, then keeps only two devices. Example: sets named "A" and
                        // "B" give the text plus "A, B"; with only one set the text ends in "A, ".
                        try {
                            MainApplication.Logger.info("keine Lizens");
                            StringBuilder liveObjectsName = new StringBuilder(getString(R.string.notification_text_Main_no_License));
                            for (int i = 0; i < 2; ) {
                                if (i < parameters.size()) {
                                    List<String> parameter = parameters.get(i);
                                    liveObjectsName.append(parameter.get(0));
                                }
                                if (++i < 2)
                                    liveObjectsName.append(", ");
                            }
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                            builder.setContentText(liveObjectsName.toString());
                            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                                // Posted under id 0 rather than under
                                // NOTIFICATION_Channel_ID_integer.
                                notificationManager.notify(0, builder.build());
                            }else {
                                MainApplication.Logger.error("1.Keine Meldungen möglich");
                            }
                            // Removing index 2 repeatedly trims the devices list to its first two
                            // entries.
                            while (devices.size() > 2) {
                                devices.remove(2);
                            }
                        } catch (Exception e) {
                            MainApplication.Logger.error("Feher bei keiner Lizenz e:{}", e.getMessage());
                        }
                    }
                    // --------------Intern -------------------------------------------------------
                    break;
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Restart:
                        finishService(false);
                        break;
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Tier_Bind: {// mit sytaVik verbinden
                        // Without sytaVik the activity is told ("kein_sytavik") and the
                        // service stops.
                        if (!bind_to_Service()) {
                            intentToActivty(PHHomeActivity.Start_durch_kein_sytaVik_vorhanden);// Activity informieren, dass der Service nicht verbunden werden konnte.
                            MainApplication.Logger.error("sytaVik nicht vorhanden");
                            finishService(false);// ohne WatchDog Abmeldung
                            break;
                        }
                        // hueSDK is created only on this path, so it stays null when binding
                        // fails.
                        hueSDK = PHHueSDK.create();
                        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte, 30000); //30 Sekunden auf die Parameter von sytaVik warten.
                        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog, 10000);//10 Sekunden auf die Parameter warten
                        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden, 25000); // Watchdog Service suchen
                    }
                    break;
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Notification:// Text der Mitteilung zurücksetzen
                        // Restores the normal action text and the green colour used when the
                        // notification was built.
                        setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files), ContextCompat.getColor(getApplicationContext(), R.color.colorknXpressoGruen));
                        break;
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte: {// erneut nach Parametern fragen
                        // Post-increment: firings with counts 0 to 3 resend the request every 2 s,
                        // so without a reply requests go out at 30, 32, 34 and 36 s. The fifth
                        // firing at 38 s sees 4 > 3, shows a toast and stops with deregistration.
                        if(countVersuche++ > 3){
                            MainApplication.Logger.error("service can only be started by sytaVik.");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_Start), Toast.LENGTH_LONG).show();
                            finishService();
                        }else{
                            MainApplication.Logger.info("load again Parameter.");
                            sendGetParameter();
                            handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte, 2000);// Erneut nach Parameter fragen
                        }
                    }
                    break;
                    case WHAT_Extern.WHAT__EXTERN________nach_Timer_nach_Watchdog_Anmeldung: {// Netzwerk prüfen
                        // Only logged; the service keeps running without a network.
                        if(! isNetworkAvailable()){
                            MainApplication.Logger.error("Network is not Available !!!");
                        }
                    }
                    break;
                    // ----------------------------------------------------------------------------
                    default:
                        // Unknown codes are logged and still counted as handled.
                        MainApplication.Logger.error("unknown message, what:{}", msg.what);
                }//switch

            } catch (Exception e) {
                MainApplication.Logger.error("exception in message handing, what:{}, e:", msg.what, e);
            }//catch
            // Returning true marks the message handled even when a case threw and was logged.
            return true; // true=kein weiterer Empfänger erwünscht
        }
    }//class IncomingHandler
    //############################################################################################
    /**
     * bei Abmelden von App_sytaVik wird das Service beendet
     */
    private class RemoteServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stored before sending, because send_to_sytaVik drops messages while
            // messenger_sytaVik is null.
            messenger_sytaVik = new Messenger(service);
            MainApplication.Logger.info("connected to sytaVik: {}", className.flattenToString());
            Bundle bundle = new Bundle();
            sendGetParameter();
            // The foreground notice is sent with an empty bundle right after the parameter
            // request.
            send_to_sytaVik(Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_sytaVik_im_Vordergrund, bundle));
        }//onServiceConnected
        @Override
        public void onServiceDisconnected(ComponentName className) {
            MainApplication.Logger.warn("disconnected from sytaVik: {}", className.flattenToString());
            // Losing sytaVik in any way stops the service and deregisters it from the watchdog.
            messenger_sytaVik = null;
            finishService();
        }//onServiceDisconnected
        @Override
        public void onBindingDied(ComponentName name) {
            messenger_sytaVik = null;
            MainApplication.Logger.warn("binding died to application");
            finishService();
        }
        @Override
        public void onNullBinding(ComponentName name) {
            // onNullBinding runs when sytaVik's onBind returned null, so no messages could ever be
            // exchanged.
            messenger_sytaVik = null;
            MainApplication.Logger.warn("onNullBinding to application");
            finishService();
        }
    }//RemoteServiceConnection
    //############################################################################################
    /**
     * Wert eines Objektes an sytaVik senden.
     * @param indexObjekte ID des Elements
     */
    void sendValue_sytaVik(int indexObjekte, int indexColumnValue, String value){
        Bundle bundle = new Bundle();
        // The value travels in the bundle, the object id in arg1 and the column index in arg2.
        bundle.putString(BUNDEL_Objekt_Wert_von_Extern_nach_sytaVik, value);
        MainApplication.Logger.info("sendValue_sytaVik: id={}, index={}, value={}.", indexObjekte, indexColumnValue, value);
        Message message = Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_send_Objekt, indexObjekte, indexColumnValue, bundle);
        send_to_sytaVik(message);
    }//-------------send_Value_sytaVik ----------------------------------------------------------------------------

    void send_to_sytaVik_info(int indexObject, String info) {
        // Info text for one object; arg2 is always 0.
        Bundle bundle = new Bundle();
        bundle.putString(BUNDEL_Objekt_Info,info);
        Message msg = Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_Info, indexObject, 0, bundle);
        send_to_sytaVik(msg);
    }//______________________________________________________________________________________________

    /**
     * Objektnamen für sytaVik senden
     * @param indexObjekt Objektnummer
     * @param Objekte_Namen Namen der Objekte, muss mit indexObjekt korriliieren.
     * @param Objekte_Type Typen  der Objekte, muss mit indexObjekt korriliieren.
     * @param Objekte_Flags Flags  der Objekte, muss mit indexObjekt korriliieren.
     */
    void send_to_sytaVik_set_Objectname(int indexObjekt, String[] Objekte_Namen, int[] Objekte_Type, int[] Objekte_Flags) {
        try {
            Message msg = null;
            // Types and flags are sent as given, even when null; nothing at all is sent when the
            // names are null.
            if (Objekte_Namen != null) {// nur wenn Namen vorhanden sind, sind diese auch bekannt
                Bundle bundle = new Bundle();
                bundle.putStringArray(BUNDEL_Objekt_NAME, Objekte_Namen);
                bundle.putIntArray(BUNDEL_Objekt_Type, Objekte_Type);
                bundle.putIntArray(BUNDEL_Objekt_Flag, Objekte_Flags);
                msg = Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_Objekteingenschaften, indexObjekt, 0, bundle);
            }
            if (msg != null) {
                send_to_sytaVik(msg);
            }
        } catch (Exception e) {
            MainApplication.Logger.error("could not send to sytaVik, e:", e);
        }
    }//________________________________________________________________________________________________

    void send_to_sytaVik(int code, Integer elementID ) {
        // elementID is unboxed into arg1, while arg2 and obj stay empty.
        Message message = Message.obtain(null, code, elementID,0);
        send_to_sytaVik(message);
    }//______________________________________________________________________________________________

    void send_to_sytaVik(Message msg) {
        try {
            // replyTo lets sytaVik answer into IncomingHandler.
            msg.replyTo = messenger; //Referenz auf den eigenen Messenger, um Antworten von sytaVik zu erhalten.
            // Messages are dropped without notice while sytaVik is not connected or after a
            // disconnect; only RemoteException is caught, for example when sytaVik's process has
            // died.
            if (this.messenger_sytaVik != null) messenger_sytaVik.send(msg);
        } catch (RemoteException e) {
            MainApplication.Logger.error("could not send to sytaVik, what:{}, e:", msg.what, e);
        }
    }//______________________________________________________________________________________________
    /**
     * Vordergrundmodus beenden (vor Android 7.0)
     */
    @SuppressWarnings("deprecation")
    private void stopForeground_KleinerSDK24() {
        // true removes the notification together with leaving foreground mode.
        stopForeground(true);
    }//_________________________________________________________________________________________
}//Service_hue
