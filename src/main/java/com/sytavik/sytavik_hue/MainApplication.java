/*
 * Sets up logging when the application is created. onCreate sets the log directory and the
 * file-name base "<app_name>_log" as system properties, obtains the shared and root loggers, and
 * sets the level to INFO. The properties are set before the first LoggerFactory call, which is
 * what initializes Logback. setLoggerLevel lets other code change the root level later.
 */
package com.sytavik.sytavik_hue;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import ch.qos.logback.classic.Level;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApplication extends Application {
    /**
     * The shared logger that other classes call as MainApplication.Logger. It is null until
     * onCreate runs.
     */
    public static Logger Logger;
    public static boolean keineAntwort;
    private static ch.qos.logback.classic.Logger rootLogger;       // only for changing loggers

    @Override
    public void onCreate() {
        super.onCreate();

        System.setProperty(this.getString(R.string.key_LogHome), getPfadLogger());
        System.setProperty(this.getString(R.string.key_Filneme_Log), this.getString(R.string.app_name) + "_log");
        Logger = LoggerFactory.getLogger("");

        rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        setLoggerLevel("INFO");
    }

    static void setLoggerLevel(final String level){
        // Does nothing before onCreate. Logback's Level.toLevel falls back to DEBUG for an
        // unrecognized name.
        if(rootLogger!=null) {
            rootLogger.setLevel(Level.toLevel(level));
        }
    }

    private String getPfadLogger(){
        String Pfad = "";
        int sdkVersion = Build.VERSION.SDK_INT;
        // Below Android R logs go to the public _sytaVik/Logger/ folder; from R on, they go to
        // the app-specific external files directory.
        if(sdkVersion < Build.VERSION_CODES.R) {
            File logDirectory = Environment.getExternalStoragePublicDirectory("_sytaVik/" + "Logger/");
            Pfad =  logDirectory + File.separator;
        }else{
            // Passing "" gives the root of the app-specific external files directory.
            File logDirectory = getExternalFilesDir("");
            Pfad =  logDirectory + File.separator;
        }
        return Pfad;
    }

}
