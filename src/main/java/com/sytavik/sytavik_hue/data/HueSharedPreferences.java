package com.sytavik.sytavik_hue.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * IP-Adresse und Benutzername der zuletzt verbundenen Bridge, in den SharedPreferences der App,
 * damit sie einen Neustart überstehen. Eine nie gesetzte IP-Adresse liest sich als null.
 */
public class HueSharedPreferences {
    private static final String HUE_SHARED_PREFERENCES_STORE = "HueSharedPrefs";
    private static final String LAST_CONNECTED_USERNAME = "LastConnectedUsername";
    private static final String LAST_CONNECTED_IP = "LastConnectedIP";
    private final SharedPreferences mSharedPreferences;

    /** Die SharedPreferences selbst hält der Context; jede Instanz liest und schreibt dieselben. */
    public static HueSharedPreferences getInstance(Context ctx) {
        return new HueSharedPreferences(ctx);
    }

    private HueSharedPreferences(Context appContext) {
        mSharedPreferences = appContext.getSharedPreferences(HUE_SHARED_PREFERENCES_STORE, Context.MODE_PRIVATE);
    }

    public String getUsername() {
        return mSharedPreferences.getString(LAST_CONNECTED_USERNAME, "");
    }

    public void setUsername(String username) {
        mSharedPreferences.edit().putString(LAST_CONNECTED_USERNAME, username).apply();
    }

    public String getLastConnectedIPAddress() {
        return mSharedPreferences.getString(LAST_CONNECTED_IP, null);
    }

    public void setLastConnectedIPAddress(String ipAddress) {
        mSharedPreferences.edit().putString(LAST_CONNECTED_IP, ipAddress).apply();
    }
}
