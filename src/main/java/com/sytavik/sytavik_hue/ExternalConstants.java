/*
 * Holds the app's shared constants: intent action strings, the notification channel, the message
 * codes posted to Android handlers, bundle keys for data exchanged with sytaVik, and the object
 * type and flag codes that devices declare. The constants only carry values. The devices copy the
 * OBJEKT_TYPE_ and KOMMUNIKATIONS_help_ values into their ObjectTypes and ObjectFlags arrays, and
 * the WHAT_Extern codes drive handler messages such as the dimming timer.
 */
package com.sytavik.sytavik_hue;

public class ExternalConstants {

    /**
     * Intent action strings; a sender and its receiver must use the same string for an action to
     * match.
     */
    public interface ACTION {
        String MAIN_ACTION = "com.sytavik.sytavik_hue.action.main";
        String STARTFOREGROUND_ACTION = "com.sytavik.sytavik_hue.action.startforeground";
        String STOPFOREGROUND_ACTION = "com.sytavik.sytavik_hue.action.stopforeground";

        String ACTION_COPY_LOGGER_FILES = "com.sytavik.sytavik_framework.action.copyLoggerFiles";
    }


    /**
     * The notification channel, given both as a string id and as an integer id.
     */
    public interface NOTIFICATION_ID {
        String NOTIFICATION_Channel_ID = "sytaVik";
        int NOTIFICATION_Channel_ID_integer = 200;
    }

    /**
     * Message what codes. Codes used on the same handler must stay distinct, because hasMessages
     * and sendEmptyMessage identify a message by this number alone.
     */
    static class WHAT_Extern {

        // sytaVik
        static final int WHAT__sytaVik_____von__EXTERN_no_License  = 123;

        static final int WHAT__sytaVik_____von__EXTERN_sytaVik_im_Vordergrund  = 117;
        static final int WHAT__sytaVik_____nach_EXTERN_Watchdog  = 120;
        static final int WHAT__sytaVik_____von__EXTERN_Watchdog  = 119;

        static final int WHAT__sytaVik_____von__EXTERN_send_Objekt  = 101;
        static final int WHAT__sytaVik_____von__EXTERN_get_Parameter  = 102;
        static final int WHAT__sytaVik_____von__EXTERN_set_Info  = 103;
        static final int WHAT__sytaVik_____von__EXTERN_set_parameter_end  = 122;
        static final int WHAT__sytaVik_____von__EXTERN_set_Objekteingenschaften  = 107;
        static final int WHAT__sytaVik_____von__EXTERN_set_Logger_Level  = 126;


        static final int WHAT__sytaVik_____nach_EXTERN_APP_beenden = 105;
        static final int WHAT__sytaVik_____nach_EXTERN_set_Parameter = 100;
        static final int WHAT__sytaVik_____nach_EXTERN_set_Objektwerte = 108;


        static final int WHAT__WastchDog____nach__EXTERN_beenden  = 1202;


        // Timer
        public static final int WHAT__EXTERN________nach_Timer_nach_Watchdog_Anmeldung  = 1203;


        // EXTERN
        static final int WHAT__EXTERN________nach_EXTERN_Timer_update_erste_mal = 200;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_update_Lights = 201;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_update_Sensors = 202;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Object_update = 207;
        /**
         * The devices' finish() posts this code to their handler.
         */
        static final int WHAT__EXTERN________nach_EXTERN_Thread_finish = 209;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte = 211;
        /**
         * Devices post this with a delay after a dim command, and while one is queued their status
         * updates are discarded, so it works as a timed lock.
         */
        static final int WHAT__EXTERN________nach_EXTERN_Timer_dimming = 208;


        public static final int WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden  = 1201;
        static final int WHAT__WastchDog____nach__EXTERN_beenden_ohne_Abmeldung_vom_Watch  = 1204;

        static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt = 1001;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog = 1002;
        static final int WHAT__EXTERN________nach_EXTERN_Restart = 1003;
        static final int WHAT__EXTERN________nach_EXTERN_Tier_Bind = 1004;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Notification = 1005;

    }

    static  final String Kennung_Extras = "extern";

    /**
     * Bundle keys for data passed to and from sytaVik; both sides must use identical strings, so
     * changing one breaks the exchange.
     */
    static final String BUNDEL_APP_Name = "APP_Name";
    static final String BUNDEL_APP_Name_ggf_Geraet = "Geraet";
    static final String BUNDEL_Package_Name = "Package_Name";

    static final String BUNDEL_Service_Name = "Service_Name";
    static final String BUNDEL_Logger_Level = "Logger_Level";
    static final String BUNDEL_Element_ID = "Element_ID";
    static final String BUNDEL_NAME_APP_ID = "Element_Name_ID";
    static final String BUNDEL_Parameter = "Parameter";
    static final String BUNDEL_Objekt_Info = "Info";
    static final String BUNDEL_Objekt_Flag = "Objekt_Flag";
    static final String BUNDEL_Objekt_Type = "Objekt_Type";
    static final String BUNDEL_Objekt_NAME = "Objekt_NAME ";
    static final String BUNDEL_Objekt_Wert_von_Extern_nach_sytaVik = "Objekt_Wert_to_sytaVik";
    static final String BUNDEL_Objekt_Wert_nach_Extern_von_sytaVik = "Objekt_Wert_from_sytaVik";
    static final String BUNDEL_Objekt_update_nach_Extern_von_sytaVik = "Objekt_update_from_sytaVik";






    /**
     * Flag codes that devices place in ObjectFlags: help_lesen marks status objects sent back to
     * sytaVik, and help_schreiben marks objects that sytaVik writes.
     */
    static final int KOMMUNIKATIONS_help_lesen = 11;
    static final int KOMMUNIKATIONS_help_schreiben = 29;



    /**
     * Type codes for ObjectTypes; each number equals the DPT suffix in its name.
     */
    static final int OBJEKT_TYPE_DPT1 = 1;
    static final int OBJEKT_TYPE_DPT3 = 3;
    static final int OBJEKT_TYPE_DPT5 = 5;
    static final int OBJEKT_TYPE_DPT7 = 7;
    static final int OBJEKT_TYPE_DPT9 = 9;
    static final int OBJEKT_TYPE_DPT232 = 232;


    /**
     * Single-bit flags, each a distinct power of two from 1 to 16, so any combination of them can
     * be formed without overlap.
     */
    private static final int KOMMUNIKATIONS_FLAG_Kommunikation = 1;
    private static final int KOMMUNIKATIONS_FLAG_Lesen = 2;
    private static final int KOMMUNIKATIONS_FLAG_Schreiben = 4;
    private static final int KOMMUNIKATIONS_FLAG_Uebertragen = 8;
    private static final int KOMMUNIKATIONS_FLAG_Aktualisieren = 16;



}
