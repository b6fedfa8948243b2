package com.sytavik.sytavik_hue.WatchDog;

/**
 * Message codes and bundle keys exchanged with the watchdog app. The cross-app values have to
 * agree with what that app uses.
 */
public class WatchDog_Konstanten
{
    //---------------- Handler bei Verbindung des Service mit dem WatchDog ---------------------------
    static final int WatchDog___To_____WatchDog_Timer_Start = 100;                                       // Interner Timerstart, WatchDog starten
    static final int WatchDog___To_____WatchDog_Timer_Start_Teil_2 = 101;                                // Interner Timerstart teil 2, Verbindung zum WatchDog herstellen

    //---------------- WatchDog Messenger Message.what ---------------------------
    static final int WatchDog___From___Clint_Anmeldung = 0x03E8;                                         // Start interne App muss sich beim Watchdog anmelden
    static final int WatchDog___From___Clint_Abmeldung = WatchDog___From___Clint_Anmeldung + 0x001;      // ordnungsgemäße Abmeldung vom Watchdog durch die App
    static final int WatchDog___From___Clint_Meldung = WatchDog___From___Clint_Anmeldung + 0x002;        // Info senden
    static final int WatchDog___From___Clint_Acknowledge = WatchDog___From___Clint_Anmeldung + 0x003;    // Bestätigung für eine erhaltene Nachricht senden

    static final int WatchDog___To_____Perent_APP_beenden = 0x44C;                                       // Parent soll beendet werden, da Watchdog beendet werden soll

    static final int WatchDog___To_____Clint_Request = WatchDog___From___Clint_Anmeldung + 0x004;         // Abfrage ob App angemeldet und aktiv


    //---------------- Startgrund  --------------------------------------
    public final static String BundleStart = "Start";              // Bundlekeyword
    /**
     * Keys inside the Bundle built by send_to_watchDog.
     */
    public final static String BundleNameValue = "Value";          // Bundlekeyword
    public final static String BundleAppName = "BundleAppName";
    public final static String BundleAppVersion = "BundleAppVersion";
    /**
     * Intent extra keys; their values are the Start_durch strings below.
     */
    public final static String BundleFinish = "Finish";

    public final static String Start_durch_von_WatchDog = "WatchDog";
    public final static String Start_durch_anderes_APP = "APP";
}
