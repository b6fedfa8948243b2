package com.sytavik.sytavik_hue;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;

/**
 * Bündelt Methodenaufrufe, die erst ab bestimmten Android-API-Versionen verfügbar sind.
 */
public final class ApiCompatHelper {

    /**
     * Erzeugt einen NotificationChannel (ab Android API 26).
     *
     * @param id Die Kanal-ID der Notification
     * @param name Der angezeigte Name, der in den Einstellungen der App sichtbar ist
     * @param importance Die Wichtigkeit der Benachrichtigung,
     *                   von IMPORTANCE_NONE (0) bis IMPORTANCE_HIGH (4)
     *
     * @return Eine neue NotificationChannel-Instanz mit den angegebenen Parametern
     */
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        // NotificationChannel exists from API 26; the caller checks SDK_INT first.
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Startet einen Vordergrund-Service (ab Android API 26).
     *
     * @param context Activity, über die gestartet wird
     * @param intent Intent, der den zu startenden Dienst beschreibt
     *
     * @return ComponentName des gestarteten Dienstes
     */
    public static ComponentName startForegroundService(PHHomeActivity context, Intent intent) {
        // Available from API 26; the started service then has to call startForeground within the
        // system's time limit.
        return context.startForegroundService(intent);
    }

    /**
     * Liefert einen Systemdienst über seine Klasse (ab Android API 23).
     *
     * @param context Der Service
     * @param serviceClass Die erwartete Klasse des Systemdienstes
     *
     * @return Der Systemdienst als Object
     */
    public static Object getSystemService(Service_hue context, Class serviceClass) {
        // The Class overload exists from API 23; the result has to be cast by the caller.
        return context.getSystemService(serviceClass);
    }

    /**
     * Fordert Laufzeitberechtigungen an (ab Android API 23).
     *
     * @param activity Activity, von der aus der Berechtigungsdialog gestartet wird
     * @param permissions Geforderte Manifest-Berechtigungen
     * @param requestCode Request-Code für die Zuordnung im onRequestPermissionsResult-Callback
     */
    public static void requestPermissions(PHHomeActivity activity, String[] permissions, int requestCode) {
        // The result arrives in the activity's onRequestPermissionsResult under requestCode.
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Beendet den Vordergrundmodus (ab Android API 24).
     *
     * @param context Der Service, der den Foreground-Status beenden soll
     * @param flags Service.STOP_FOREGROUND_REMOVE bzw. Service.STOP_FOREGROUND_DETACH
     */
    public static void stopForeground(Service_hue context, int flags) {
        // The int overload exists from API 24; Service_hue calls it only when SDK_INT is at least
        // N.
        context.stopForeground(flags);
    }
}
