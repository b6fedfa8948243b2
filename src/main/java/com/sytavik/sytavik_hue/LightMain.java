/*
 * Runs one handler thread per Hue light. The constructor looks the light up by name in the
 * selected bridge's resource cache, logs its details, then starts the thread and attaches a
 * Handler to its looper. The Handler ignores dimming-timer messages and shuts the thread down on
 * the finish message. The other methods are helpers: they parse slash-separated keys, prepare
 * dimming states, convert between colour temperature and mired, map certain model numbers to a
 * substitute, and forward values to Service_hue under this object's ID. If no bridge is selected
 * or no light matches, the thread never starts and the Handler stays null.
 */
package com.sytavik.sytavik_hue;

import android.os.Handler;
import android.os.HandlerThread;

import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.sytavik.sytavik_hue.ExternalConstants.*;

class LightMain extends HandlerThread {

    /**
     * Model numbers that get_Ersatzmodel replaces with "LLC020". Any other model is returned
     * unchanged.
     */
    private static final List<String> GAMUT_C_BULBS_LIST = new ArrayList<>();

    static {
        GAMUT_C_BULBS_LIST.add("LCT010");
        GAMUT_C_BULBS_LIST.add("LCT015");
        GAMUT_C_BULBS_LIST.add("LCT014");
        GAMUT_C_BULBS_LIST.add("LCT016");
    }

    private final static String TAG = "LightMain";

    private final int ID;
    private final PHBridge bridge;
    private Handler handler = null;

    private final Service_hue service;

    public PHLight light;
    public String lightId;
    public String uniqueId;

    LightMain(final List<String> lights, final String device, final Integer id, Service_hue service) {
        super(TAG);
        ID = id;
        this.service = service;

        MainApplication.Logger.info(TAG + String.format(Locale.US, "device=%s, id=%d.", device, id));

        final PHHueSDK phHueSDK = PHHueSDK.getInstance();
        this.bridge = phHueSDK.getSelectedBridge();
        // Returning early leaves light, lightId, uniqueId and handler null, and the thread is
        // never started.
        if (this.bridge == null) {
            MainApplication.Logger.error(TAG + "there is no selected bridge.");
            return;
        }

        final String name = lights.get(Constants.INDEX_PARAMETER_Name);

        try {
            // A NullPointerException, for example from a light whose getName() returns null, is
            // caught here. light then stays null and is reported below.
            final List<PHLight> allLights = bridge.getResourceCache().getAllLights();
            for (PHLight phLight : allLights) {
                // The comparison is exact and case-sensitive, and the first matching light wins.
                if (phLight.getName().equals(name)) {
                    light = phLight;
                    break;
                }
            }
        }catch (NullPointerException e)
        {
            MainApplication.Logger.error(TAG + e.getMessage());
        }
        if (light == null) {
            MainApplication.Logger.error(TAG + "cannot determine light=" + name);
        } else {
            lightId = light.getIdentifier();
            uniqueId = light.getUniqueId();
            getStatusLight(light);

            // start() must run before setHandler(). HandlerThread.getLooper() returns null on a
            // thread that is not yet alive, and after start it waits until the looper exists.
            this.start();
            setHandler();
        }
    }

    /**
     * Null whenever the constructor found no bridge or no matching light. Callers must check
     * before sending.
     */
    Handler get_Handler() {
        return handler;
    }

    private void setHandler(){
        handler = new Handler(getLooper(), msg -> {
            try {
                switch (msg.what){
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_dimming -> {
                        // ignored
                    }
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Thread_finish -> {
                        MainApplication.Logger.info(TAG + "finish Device");
                        // Pending messages are dropped before the looper quits, so nothing queued
                        // after the finish message runs.
                        handler.removeCallbacksAndMessages(null);
                        handler.getLooper().quit();
                        quit();
                    }
                    default -> MainApplication.Logger.error(TAG + "unknown message, what:" + msg.what + ", arg1:" + msg.arg1 + ", arg2:" + msg.arg2);
                }
            }catch (Exception e){
                MainApplication.Logger.error(TAG + "exception, what:" + msg.what + "   e:" + e);
            }

            // Returning true marks every message as handled, so Handler.handleMessage is never
            // reached.
            return true;
        });
    }

    /**
     * For example, "/lights/3/state/on" splits into "", "lights", "3", "state", "on", so this
     * returns "3". Fewer than three parts returns a single space.
     */
    String get_identifier_from_key(String key){
        String[] s = key.split("/");
        if(s.length < 3) {
            return " ";
        }else{
            return s[2];
        }
    }

    void updateLightState(final PHLight light, final PHLightState newState, final PHLightListener listener){
        bridge.updateLightState(light, newState, listener);

        MainApplication.Logger.info(TAG + "update light:" + light.getName() + ", state Brightness:" + newState.getBrightness());
    }

    /**
     * For the same key "/lights/3/state/on" this returns "on". Fewer than five parts returns a
     * single space.
     */
    String get_key_state_from_key(String key){
        String[] s = key.split("/");
        if(s.length < 5) {
            return " ";
        }else{
            return s[4];
        }
    }

    int getDimmSpeed(final List<String> params){
        // 60 is passed as the fallback value for the dimming-speed parameter.
        return Query.getParameterValue(params, Constants.INDEX_PARAMETER_Dimmspeed, 60);
    }

    String get_Ersatzmodel(String bulb) {
        if (GAMUT_C_BULBS_LIST.contains(bulb))
        {
            return "LLC020";
        }
        return bulb;
    }

    /**
     * Returns true only for 1 and 9, which set an increment of -254 or +254 over the given
     * duration. 0 and 8 clear the increment and transition and return false. Any other value
     * leaves the state untouched and also returns false.
     */
    boolean set_state_dimm(PHLightState lightState, int value, int duration) {
        switch (value) {
            case 1 -> { // Dim down
                lightState.setTransitionTime(duration);
                lightState.setIncrementBri(-254);
                return true;
            }
            case 9 -> { // Dim up
                lightState.setTransitionTime(duration);
                lightState.setIncrementBri(254);
                return true;
            }
            case 0, 8 -> { // stop dimming
                lightState.setIncrementBri(0);
                lightState.setTransitionTime(0);
                return false;
            }
        }
        return false;
    }

    //
    // mired: 1000000 / Kelvin.
    //
    int ct_to_mired(int ct)
    {
        // A ct of 0 throws ArithmeticException. Integer division truncates, e.g. 6500 K gives 153
        // mired.
        return ( 1000000/ct);
    }

    int mired_to_ct(int ct)
    {
        // The same formula inverts itself, but truncation does not round-trip: 153 gives 6535, not
        // 6500.
        return (1000000/ct);
    }


    int getID() {
        return ID;
    }

    /**
     * Labels come from the service's string resources. This is called only from the constructor,
     * once a light is found.
     */
    private void getStatusLight(PHLight light){
        MainApplication.Logger.info(TAG + "--- Status Light ---");
        MainApplication.Logger.info(TAG + service.getResources().getString(R.string.Lampeninfo_Hersteller) + ": " + light.getManufacturerName());
        MainApplication.Logger.info(TAG + service.getResources().getString(R.string.Lampeninfo_Name) + ": " + light.getName());
        MainApplication.Logger.info(TAG + service.getResources().getString(R.string.Lampeninfo_Lampen_Tpye) + ": " + light.getLightType());
        MainApplication.Logger.info(TAG + service.getResources().getString(R.string.Lampeninfo_Modellnummer) + ": " + light.getModelNumber());
        MainApplication.Logger.info(TAG + service.getResources().getString(R.string.Lampeninfo_Version) + ": " + light.getVersionNumber());
        MainApplication.Logger.info(TAG + "----");
    }

    void sendObjectValue_sytaVik(int groupObjectIndex, String values){
        // Tags the value with this object's ID so the service can tell which light sent it.
        service.sendValue_sytaVik(this.getID(), groupObjectIndex, values);
    }

}
