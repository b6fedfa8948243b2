/*
 * Links this app to a separate watchdog app through a bound service and Android Messengers.
 * bind_to_WatchDog() binds; when the connection comes up, angemeldet is set, the watchdog's
 * Messenger is kept and a registration carrying the package name is sent. Every outgoing message
 * goes through send_to_watchDog(), which wraps its text in a Bundle with app name and version and
 * sets replyTo, so the watchdog's requests reach IncomingHandler on the main thread. abmelden()
 * sends a deregistration, unbinds and opens the watchdog app with a finish extra.
 */
package com.sytavik.sytavik_hue.WatchDog;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sytavik.sytavik_hue.MainApplication;
import com.sytavik.sytavik_hue.R;

public class WatchDog {

    // Logging TAGs
    private final String TAG = "WatchDog : ";

    /**
     * Main-looper handler for the watchdog's messages and for the two self-posted start steps;
     * abmelden() sets it to null.
     */
    private Handler handler;
    /**
     * Sent as replyTo with each outgoing message so the watchdog can answer this handler.
     */
    private final Messenger messenger;

    /**
     * Set in onServiceConnected and cleared on disconnect or abmelden(); send_to_watchDog drops
     * messages while it is null.
     */
    private Messenger messenger_WatchDog;

    private final ServiceConnection connection;
    private final Context context;

    /**
     * True from onServiceConnected until a disconnect or abmelden(); sending needs it together
     * with messenger_WatchDog.
     */
    public boolean angemeldet = false;
    // bound to the watchdog service; stays so after an unexpected disconnect
    private boolean gebunden = false;




    /**
     * versionName of this package, added to every outgoing Bundle; stays null when the lookup
     * fails.
     */
    private String version;
    /**
     * Receives whatExit when the watchdog asks this app to end; when null, that request is only
     * logged.
     */
    Handler handlerService_hue;

    int whatExit;

    public WatchDog( Context context, Handler handlerService_hue, int whatExit )
    {

        MainApplication.Logger.info (TAG + "WatchDog instastnziert");


        // Built on the main looper, so IncomingHandler and the delayed start steps run on the main
        // thread whatever thread creates this object.
        handler = new Handler(Looper.getMainLooper(), new IncomingHandler());
        messenger = new Messenger(handler);
        connection = new RemoteServiceConnection();
        this.context = context;

        this.handlerService_hue = handlerService_hue;
        this.whatExit = whatExit;

        try {
            // API 33 and later use the PackageInfoFlags overload; older releases take the int
            // flags.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                version = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        PackageManager.PackageInfoFlags.of(0)).versionName;
            } else {
                version = context.getPackageManager().
                        getPackageInfo(context.getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            MainApplication.Logger.error("cannot get package name. e{}", e.getMessage());
        }
    }

    /**
     * Client writes debug message to WatchDog
     *
     * @param info Debug message in your application for WatchDog
     */
    public void sendInfoToWatschdog(String info) {
        // Send a meldung to the service
        send_to_watchDog(Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Meldung, "IApp: " + context.getString(R.string.app_name) + " " + info));
    }

    /**
     * Expects msg.obj to be a String or null; it becomes the Value entry of the Bundle that
     * replaces msg.obj, and any other type fails the cast and is only logged. Without a connection
     * and registration the message is logged and dropped, never queued.
     */
    void send_to_watchDog(Message msg) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(WatchDog_Konstanten.BundleAppName, context.getString(R.string.app_name));
            bundle.putString(WatchDog_Konstanten.BundleAppVersion, version);
            bundle.putString(WatchDog_Konstanten.BundleNameValue, (String) msg.obj);
            msg.obj = bundle;
            msg.replyTo = messenger;
            if (messenger_WatchDog != null && angemeldet) {
                messenger_WatchDog.send(msg);
            } else {
                MainApplication.Logger.error(TAG + "could not send to sytaVik, what:{} messenger_sytaVik == null  Error:", msg.what);
            }
        } catch (RemoteException e) {
            MainApplication.Logger.error(TAG + "RemoteException sending to sytaVik Error:f1045  , what:{}  e:{}", msg.what, e.toString());
        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "exception sending to sytaVik  Error:f1046+  , what:{}  e:{}", msg.what, e.toString());
        }
    }

    /**
     * Unless registered, it only releases a binding left from a lost watchdog. The deregistration
     * is sent before unbinding, because unbinding clears the messenger it needs.
     */
    public void abmelden() {
        MainApplication.Logger.info(TAG + "abmelden entry");
        if (!angemeldet) {
            MainApplication.Logger.info(TAG + "abmelden war nicht angemeldet");
            if (gebunden) {
                context.getApplicationContext().unbindService(connection);
                gebunden = false;
            }
            return;
        }

        // Send abmeldung to the service
        send_to_watchDog(Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Abmeldung, context.getResources().getString(R.string.app_name)));
        // Clearing angemeldet and messenger_WatchDog here makes later send_to_watchDog calls log
        // and drop their messages.
        try {
            if (connection != null) {
                MainApplication.Logger.info(TAG + "unbind service");
                // unbound through the same context that bind_to_WatchDog bound with
                context.getApplicationContext().unbindService(connection);
                angemeldet = false;
                gebunden = false;
                messenger_WatchDog = null;
            }
        } catch (Exception e) {

            MainApplication.Logger.error(TAG + "cannot unbind service  Error:f1048+   e:{}", String.valueOf(e));
        }


        try {
            // Removes pending start steps before the handler is dropped, so no delayed bind runs
            // after deregistration.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            MainApplication.Logger.warn(TAG + "Ende WatchDog e:{}", String.valueOf(e));
        }
        handler = null;

        // Opens the watchdog app with the finish extra; without a launch intent for that package
        // nothing is launched.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.sytavik.sytavik_watchdog");
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra(WatchDog_Konstanten.BundleFinish, WatchDog_Konstanten.Start_durch_anderes_APP);
            context.startActivity(intent);
        }
    }

    /**
     * Binds through the application context with flags 0, so the binding itself doesn't create the
     * watchdog service; onServiceConnected arrives once that service is running. gebunden is set
     * only when bindService returns true; a SecurityException or IllegalArgumentException is
     * logged and leaves it unchanged.
     */
    public void bind_to_WatchDog() {
        MainApplication.Logger.info(TAG + " bind_to_WatchDog entry");

        if (connection == null) {
            MainApplication.Logger.error(TAG + " connection == null");
            return;
        }

        Context contextAppSytaVik = context.getApplicationContext();

        // intent for binding this watchdog
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.sytavik.sytavik_watchdog", "com.sytavik.sytavik_watchdog.Service_WatchDog"));

        try {
            // bind this service to watchdog
            if (!contextAppSytaVik.bindService(intent, connection, 0)) {
                MainApplication.Logger.error(TAG + " could not bind to WatchDog (Service nicht gefunden/disabled)");
                return;
            }
            gebunden = true;
        } catch (SecurityException e) {
            MainApplication.Logger.error(TAG + " bind failed: SecurityException: {}", e.getMessage());
        } catch (IllegalArgumentException e) {

            MainApplication.Logger.error(TAG + " bind failed: IllegalArgumentException: {}", e.getMessage());
        }
    }

    private class IncomingHandler implements Handler.Callback {
        /**
         * Returns true after logging any exception, except for a start request when the watchdog
         * app has no launch intent, which returns false.
         */
        public boolean handleMessage(Message msg) {
            try {
                Intent intent;

                switch (msg.what) {
                    case WatchDog_Konstanten.WatchDog___To_____Perent_APP_beenden: {

                        MainApplication.Logger.error(TAG + "APP soll Watchdog beendet werden");


                        //  ++++++++++++++   send instruction to host                                + ++++++++++++
                        if (handlerService_hue != null) {
                            // Passed on as an empty whatExit message; nothing else here reacts to
                            // the exit request.
                            handlerService_hue.sendEmptyMessage(whatExit);
                        }

                        break;
                    }

                    // ++++++++++++   answer the request of the watchdog                                  ++++++++++++
                    case WatchDog_Konstanten.WatchDog___To_____Clint_Request: {
                        // Answers with an acknowledgement unless MainApplication.keineAntwort is
                        // set, in which case the request goes unanswered.
                        if (!MainApplication.keineAntwort) {
                            send_to_watchDog(Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Acknowledge, context.getResources().getString(R.string.app_name)));
                        }

                        break;
                    }

                    // ++++++++++++    start the watchdog app                                  ++++++++++++
                    case WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start: {
                        // Launches the watchdog app, then posts step two 2 s later so the bind
                        // happens after the app has had time to start.
                        PackageManager pm;
                        try {
                            pm = context.getPackageManager();
                        } catch (Exception e) {
                            MainApplication.Logger.error(TAG + "on checkWatchDog Error:f1051+  e:{}", String.valueOf(e));
                            break;
                        }

                        try {
                            intent = pm.getLaunchIntentForPackage("com.sytavik.sytavik_watchdog");

                            if (intent == null) {
                                // No launch intent for the package; returning false lets the
                                // Handler's own handleMessage see the message.
                                return false;
                            }
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            intent.putExtra(WatchDog_Konstanten.BundleStart, WatchDog_Konstanten.Start_durch_anderes_APP);
                            context.startActivity(intent);
                            // The launch intent rides along as msg.obj; step two ignores it and
                            // binds by component name.
                            handler.sendMessageDelayed(Message.obtain(null, WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start_Teil_2, intent), 2000);
                            break;
                        } catch (ActivityNotFoundException e) {
                            MainApplication.Logger.error(TAG + "on checkWatchDog  ActivityNotFoundException Error:f1047+   e: {}", String.valueOf(e));
                        } catch (Exception e) {
                            MainApplication.Logger.error(TAG + "on checkWatchDog  Error:f1047+   e: {}", String.valueOf(e));
                        }

                        // fall back to the intent carried by the message
                        try {
                            // Reached only when the launch above threw; casts msg.obj to an
                            // Intent, and a failure there is logged.
                            intent = (Intent) msg.obj;
                            context.startActivity(intent);
                        } catch (Exception e) {
                            MainApplication.Logger.error(TAG + "on checkWatchDog Error:f1051+  e:{}", String.valueOf(e));
                        }

                        break;
                    }

                    // ++++++++++++    bind to the started watchdog                                  ++++++++++++
                    case WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start_Teil_2: {
                        try {
                            bind_to_WatchDog();
                        } catch (Exception e) {
                            MainApplication.Logger.error(TAG + "on checkWatchDog Error  f1053+   e:{}", String.valueOf(e));
                        }

                        break;
                    }

                    default:
                        // Unknown codes throw and are caught below, so they are only logged.
                        throw new IllegalStateException("Unexpected value: " + msg.what);
                }
            } catch (Exception e) {
                MainApplication.Logger.error(TAG + "fatal error: f1052 +, what:{}, e:{}", msg.what, e.toString());
            }
            return true;
        }
    }

    private class RemoteServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection to the service has been established.
            // Because we use a Messenger we can talk to the service by simply creating a new Messenger
            // that uses the provided binder.
            angemeldet = true;
            // angemeldet is set and the Messenger kept before registering, because
            // send_to_watchDog drops messages unless both are in place.
            messenger_WatchDog = new Messenger(service);
            MainApplication.Logger.info(TAG + "connected to sytaVik_WatchDog");

            // Registration carries the package name, while the other outgoing messages carry the
            // app name.
            send_to_watchDog(Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Anmeldung, context.getPackageName()));

        }

        /**
         * Only clears the messenger and the registered flag; no rebind is attempted, so monitoring
         * stays off until bind_to_WatchDog() runs again.
         */
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection to the service has been unexpectedly disconnected
            messenger_WatchDog = null;
            MainApplication.Logger.error(TAG + "vom WatchDog getrennt wird nicht mehr überwacht vom WatchDog!!!!!  Error:   ");
            angemeldet = false;
        }
    }
}
