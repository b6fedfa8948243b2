/*
 * Connects one color light on a Hue bridge to sixteen numbered bus objects: indices 0 to 7 are
 * control objects written from outside, and 8 to 15 are status objects sent back. setObject parses
 * the incoming string for a control index, builds a PHLightState (xy color, brightness, on/off or
 * color temperature) and sends it through updateLightState with lightListener. Attributes the
 * bridge confirms to the listener, and full state JSON passed to onUpdate, both end in
 * set_State_hue. That method stores the state in the light's last known state and turns xy and
 * brightness back into RGB, packed color, brightness and CT status values. sendObjectValue caches
 * the last payload per index, so only changed values are emitted, and while a dimming timer
 * message is pending on the handler, incoming full updates and status output are suppressed.
 */
package com.sytavik.sytavik_hue;

import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.utilities.PHUtilities;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.sytavik.sytavik_hue.ExternalConstants.*;

/**
 * Each object index selects the same position in ObjectNames, ObjectTypes, ObjectFlags and
 * lastestSendValue, so those arrays must stay sixteen entries long and in this order.
 */
public class Device_ColorAmbiance extends LightMain implements IDevice {

    /* **************************************  Indizes der Objekte   ************************************************** */
    private final int INDEX_OBJECT_ONOFF = 0;
    /**
     * Indices 0 to 7 are handled in setObject; 8 to 15 are only written by set_State_hue through
     * the send_status helpers.
     */
    private final int INDEX_OBJECT_DIMM = 1;
    private final int INDEX_OBJECT_BRIGHTNESS = 2;
    private final int INDEX_OBJECT_RED = 3;
    private final int INDEX_OBJECT_GREEN = 4;
    private final int INDEX_OBJECT_BLUE = 5;
    private final int INDEX_OBJECT_COLOR = 6;
    private final int INDEX_OBJECT_COLORTEMP = 7;
    private final int INDEX_OBJECT_ONOFF_STATUS = 8;
    private final int INDEX_OBJECT_BRIGHTNESS_STATUS = 9;
    private final int INDEX_OBJECT_RED_STATUS = 10;
    private final int INDEX_OBJECT_GREEN_STATUS = 11;
    private final int INDEX_OBJECT_BLUE_STATUS = 12;
    private final int INDEX_OBJECT_COLOR_STATUS = 13;
    private final int INDEX_OBJECT_COLORTEMP_STATUS = 14;
    private final int INDEX_OBJECT_REACHABLE_STATUS = 15;
    /* **************************************  Indizes der Parameter   ************************************************** */
    private final int INDEX_PARAMETER_INITIAL_RED = 3;
    /**
     * Positions 3 to 5 of the parameter list hold the switch-on color as percentages, after name,
     * update and dim speed at positions 0 to 2 in Constants.
     */
    private final int INDEX_PARAMETER_INITIAL_GREEN = 4;
    private final int INDEX_PARAMETER_INITIAL_BLUE = 5;
    /* ************************************  Daten die verwaltet werden  ************************************************** */
    private final int[] ObjectNames = new int[]{
            R.string.Objekt_HUE_Color_ambiance_0,
            R.string.Objekt_HUE_Color_ambiance_1,
            R.string.Objekt_HUE_Color_ambiance_2,
            R.string.Objekt_HUE_Color_ambiance_3,
            R.string.Objekt_HUE_Color_ambiance_4,
            R.string.Objekt_HUE_Color_ambiance_5,
            R.string.Objekt_HUE_Color_ambiance_6,
            R.string.Objekt_HUE_Color_ambiance_7,
            R.string.Objekt_HUE_Color_ambiance_8,
            R.string.Objekt_HUE_Color_ambiance_9,
            R.string.Objekt_HUE_Color_ambiance_10,
            R.string.Objekt_HUE_Color_ambiance_11,
            R.string.Objekt_HUE_Color_ambiance_12,
            R.string.Objekt_HUE_Color_ambiance_13,
            R.string.Objekt_HUE_Color_ambiance_14,
            R.string.Objekt_HUE_Color_ambiance_15
    };

    // Datenpunkttypen der Objekte
    private final int[] ObjectTypes = new int[]{
            OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT3,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT232,
            OBJEKT_TYPE_DPT7,
            OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT232,
            OBJEKT_TYPE_DPT7,
            OBJEKT_TYPE_DPT1
    };

    // Flags der Objekte: Steuerobjekte 29, Statusobjekte 11
    private final int[] ObjectFlags = new int[]{
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen
    };
    private final String TAG_Class = "Device_ColorAmbiance : ";
    /**
     * Used as the dimming timer delay in setObject: (dimmspeed + 10) * 100 ms, so a dim speed of 5
     * blocks status output for 1500 ms.
     */
    private final int dimmspeed;
    /**
     * The switch-on color channels are stored as 0 to 255 values; all three being 0 means no
     * switch-on color is configured.
     */
    private final int switchOnRed;
    private final int switchOnGreen;
    private final int switchOnBlue;
    private String modelID = "";
    /**
     * Per-object cache of the last payload sent, filled with "-1" in the constructor so the first
     * real status value always differs and is sent; getObjectValue returns -1 for an index that
     * has never been sent.
     */
    private final String[] lastestSendValue = new String[ObjectNames.length];

    /**
     * Callback for updateLightState requests; only onStateUpdate and onError do any work.
     */
    private final PHLightListener lightListener = new PHLightListener() {
        @Override
        public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {
            // Starting from the last known state means any attribute absent from the confirmed set
            // keeps its stored value when passed to set_State_hue.
            float[] xy = new float[2];
            PHLightState lightStateLast = light.getLastKnownLightState();
            int bright = lightStateLast.getBrightness();
            xy[0] = lightStateLast.getX();
            xy[1] = lightStateLast.getY();
            boolean on = lightStateLast.isOn();
            boolean reachable = lightStateLast.isReachable();
            boolean colormode_XY = lightStateLast.getColorMode() == PHLight.PHLightColorMode.COLORMODE_XY;
            int ct = lightStateLast.getCt();
            for (String key : successAttribute.keySet()) {
                String identifier = get_identifier_from_key(key);
                // Keys belonging to a different light id are ignored, as are keys with a null
                // value.
                if (!lightId.equals(identifier)) continue;
                String keyState = get_key_state_from_key(key);
                String value = successAttribute.get(key);
                if (value == null) continue;
                switch (keyState) {
                    case "reachable":
                        try {
                            // Boolean.parseBoolean does not throw; any text other than "true"
                            // (ignoring case) yields false.
                            reachable = Boolean.parseBoolean(value);
                        } catch (Exception e) {
                            MainApplication.Logger.error("Fehler bei key State reachable e:" + e);
                        }
                        break;
                    case "ct":
                        try {
                            ct = Integer.parseInt(value);
                            // A confirmed ct switches the mode to CT; if both ct and xy are
                            // confirmed, whichever key the map iterates last decides the mode.
                            colormode_XY = false;
                        } catch (Exception e) {
                            MainApplication.Logger.error("Fehler bei key State ct e:" + e);
                        }
                        break;
                    case "on":
                        try {
                            on = Boolean.parseBoolean(value);
                        } catch (Exception e) {
                            MainApplication.Logger.error("Fehler bei key State on e:" + e);
                        }
                        break;
                    case "xy":
                        try {
                            // The value is JSON array text holding x and y; a parse failure leaves
                            // the previous xy and mode unchanged.
                            JSONArray array = new JSONArray(value);
                            xy[0] = (float) array.getDouble(0);
                            xy[1] = (float) array.getDouble(1);
                            // A confirmed xy change puts the light back into xy mode.
                            colormode_XY = true;
                        } catch (Exception e) {
                            MainApplication.Logger.error("Fehler bei key State xy e:" + e);
                        }
                        break;
                    case "bri":
                        try {
                            bright = Integer.parseInt(value);
                        } catch (Exception e) {
                            MainApplication.Logger.error("Fehler bei key State bri e:" + e);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Runs once per callback with the merged values, not once per key.
            set_State_hue(xy, bright, on, ct, colormode_XY, reachable);
        }

        @Override
        public void onError(int code, String message) {
            // Fehlercode 201 wird nicht protokolliert
            if (code != 201) {
                // With a message, both code and message are logged and the method returns;
                // otherwise only the code is logged.
                if (message != null) {
                    MainApplication.Logger.error("arg0:" + code + ", arg1:" + message);
                    return;
                }
                MainApplication.Logger.error("arg0:" + code);
            }
        }

        @Override
        public void onReceivingLightDetails(PHLight phLight) {
        }

        @Override
        public void onReceivingLights(List<PHBridgeResource> lights) {
        }

        @Override
        public void onSearchComplete() {
        }

        @Override
        public void onSuccess() {
        }
    };


    Device_ColorAmbiance(List<String> values, String id, Integer DeviceIndex, Service_hue service) {
        super(values, id, DeviceIndex, service);
        // Must run before any status is sent, since sendObjectValue calls equals on each cache
        // entry.
        Arrays.fill(lastestSendValue, "-1");
        dimmspeed = getDimmSpeed(values);
        // Percent to 0 to 255 with integer division: 100 gives 255 and 50 gives 50 * 255 / 100 =
        // 127; 0 is passed as the fallback value.
        switchOnRed = Query.getParameterValue(values, INDEX_PARAMETER_INITIAL_RED, 0) * 255 / 100;
        switchOnGreen = Query.getParameterValue(values, INDEX_PARAMETER_INITIAL_GREEN, 0) * 255 / 100;
        switchOnBlue = Query.getParameterValue(values, INDEX_PARAMETER_INITIAL_BLUE, 0) * 255 / 100;
        // A light of another type is only logged; construction still completes.
        if (light != null && light.getLightType() != PHLight.PHLightType.CT_COLOR_LIGHT && light.getLightType() != PHLight.PHLightType.COLOR_LIGHT) {
            MainApplication.Logger.error("invalid light type:" + id);
        }
    }

    @Override
    public int getDeviceId() {
        return getID();
    }

    @Override
    public int[] getObjectNames() {
        return ObjectNames;
    }

    @Override
    public int[] getObjectTypes() {
        return ObjectTypes;
    }

    @Override
    public int[] getObjectFlags() {
        return ObjectFlags;
    }

    @Override
    public void finish() {
        MainApplication.Logger.info(TAG_Class + "finish Device");
        // Without a handler, nothing beyond the log line happens.
        if (get_Handler() != null)
            get_Handler().sendEmptyMessage(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Thread_finish);
    }

    @Override
    public void setObject(int index, String[] values) {
        int temp;

        PHLightState lightState = new PHLightState();
        try {
            switch (index) {
                case INDEX_OBJECT_ONOFF:
                    // With a switch-on color configured, switching on applies that color, and its
                    // brightness comes from the largest channel; with none, check_On_Value only
                    // sets on. The mode is forced to xy even when switching off.
                    if ((Integer.parseInt(values[index])) > 0) {
                        if (check_On_Value(switchOnRed, switchOnGreen, switchOnBlue, lightState)) {
                            set_color(switchOnRed, switchOnGreen, switchOnBlue, light, lightState);
                        }
                    } else {
                        lightState.setOn(false);
                    }
                    lightState.setColorMode(PHLight.PHLightColorMode.COLORMODE_XY);
                    updateLightState(light, lightState, lightListener);
                    break;
                case INDEX_OBJECT_BRIGHTNESS:
                    temp = Integer.parseInt(values[index]);
                    // Values above 128 shift down by one so 0 to 255 maps onto 0 to 254: 255
                    // becomes 254, 200 becomes 199, and 128 stays 128. set_State_hue adds the one
                    // back.
                    if (temp > 128) temp--;    //0-255 auf 0-254 trimmen
                    if (temp > 254) temp = 254;

                    // Copying the current CT or xy into the request keeps the color unchanged when
                    // only brightness is sent.
                    PHLightState lightStateLast = light.getLastKnownLightState();
                    if (lightStateLast.getColorMode() == PHLight.PHLightColorMode.COLORMODE_CT) {
                        lightState.setCt(lightStateLast.getCt());
                    } else {
                        lightState.setX(lightStateLast.getX());
                        lightState.setY(lightStateLast.getY());
                    }
                    // Brightness 0 means switch off rather than sending an on state with zero
                    // brightness.
                    if (temp == 0) {
                        lightState.setBrightness(0);
                        lightState.setOn(false);
                        updateLightState(light, lightState, lightListener);
                    } else {
                        // When the light was off and a switch-on color exists, its xy is applied
                        // with the new brightness.
                        if (!lightStateLast.isOn() && ((switchOnRed != 0) || (switchOnGreen != 0) || (switchOnBlue != 0))) {
                            set_XY(switchOnRed, switchOnGreen, switchOnBlue, light, lightState);
                        }
                        lightState.setBrightness(temp);
                        lightState.setOn(true);
                        updateLightState(light, lightState, lightListener);
                    }
                    break;
                case INDEX_OBJECT_DIMM:
                    // set_color below replaces the brightness 1 with the largest switch-on
                    // channel; with an all-zero switch-on color it leaves brightness 0 and on
                    // false, and check_On_Value then sets on to true.
                    if (!light.getLastKnownLightState().isOn()) {
                        lightState.setBrightness(1);
                        set_color(switchOnRed, switchOnGreen, switchOnBlue, light, lightState);
                        check_On_Value(switchOnRed, switchOnGreen, switchOnBlue, lightState);
                    }
                    // When set_state_dimm returns true, a timer message is queued; while it is
                    // pending, update and the status part of set_State_hue are skipped so
                    // intermediate states are not reported.
                    if (set_state_dimm(lightState, Integer.parseInt(values[index]), dimmspeed)) {
                        get_Handler().sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_dimming, (dimmspeed + 10) * 100L);
                    }
                    updateLightState(light, lightState, lightListener);
                    break;
                case INDEX_OBJECT_RED:
                case INDEX_OBJECT_BLUE:
                case INDEX_OBJECT_GREEN:
                    // A component that is null or "-" falls back to the last sent status of that
                    // channel, so writing one channel resends the whole color.
                    int r = values[INDEX_OBJECT_RED] == null || values[INDEX_OBJECT_RED].equals("-") ? getObjectValue(INDEX_OBJECT_RED_STATUS) : Integer.parseInt(values[INDEX_OBJECT_RED]);
                    int g = values[INDEX_OBJECT_GREEN] == null || values[INDEX_OBJECT_GREEN].equals("-") ? getObjectValue(INDEX_OBJECT_GREEN_STATUS) : Integer.parseInt(values[INDEX_OBJECT_GREEN]);
                    int b = values[INDEX_OBJECT_BLUE] == null || values[INDEX_OBJECT_BLUE].equals("-") ? getObjectValue(INDEX_OBJECT_BLUE_STATUS) : Integer.parseInt(values[INDEX_OBJECT_BLUE]);
                    set_color(r, g, b, light, lightState);
                    updateLightState(light, lightState, lightListener);
                    break;
                case INDEX_OBJECT_COLOR:
                    int a = Integer.parseInt(values[index]);
                    // The value is packed as 0xRRGGBB: 0x336699 gives r 51, g 102, b 153.
                    r = (a >> 16) & 0xff;
                    g = (a >> 8) & 0xff;
                    b = (a) & 0xff;
                    set_color(r, g, b, light, lightState);
                    updateLightState(light, lightState, lightListener);
                    break;
                case INDEX_OBJECT_COLORTEMP:
                    temp = Integer.parseInt(values[index]);
                    // Values of 0 or below are raised to 1 before conversion with ct_to_mired.
                    if (temp <= 0) {
                        temp = 1;
                    }
                    temp = ct_to_mired(temp);

                    lightState.setCt(temp);
                    lightState.setColorMode(PHLight.PHLightColorMode.COLORMODE_CT);
                    updateLightState(light, lightState, lightListener);
                    // Suppresses status output and incoming full updates for one second after a
                    // color temperature change.
                    get_Handler().sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_dimming, 1000);
                    break;
                default:
                    MainApplication.Logger.error(TAG_Class + "Error: this object must not be set : " + index);
            }
        } catch (Exception e) {
            MainApplication.Logger.error(TAG_Class + "exception aufgetreten bei  : setObject index:" + index + "   e" + e);
        }
    }

    /**
     * Each status helper goes through the caching sendObjectValue, so unchanged values are not
     * re-sent.
     */
    private void send_status_RGB(int r, int g, int b) {
        sendObjectValue(INDEX_OBJECT_RED_STATUS, Integer.toString(r));
        sendObjectValue(INDEX_OBJECT_GREEN_STATUS, Integer.toString(g));
        sendObjectValue(INDEX_OBJECT_BLUE_STATUS, Integer.toString(b));
    }

    private void send_status_Britgness(int value) {
        sendObjectValue(INDEX_OBJECT_BRIGHTNESS_STATUS, Integer.toString(value));
    }

    private void send_status_CT(int value) {
        sendObjectValue(INDEX_OBJECT_COLORTEMP_STATUS, Integer.toString(value));
    }

    private void send_status_On_Off(int value) {
        sendObjectValue(INDEX_OBJECT_ONOFF_STATUS, Integer.toString(value));
    }

    private void send_status_Farbe(int value) {
        sendObjectValue(INDEX_OBJECT_COLOR_STATUS, Integer.toString(value));
    }

    private void send_status_reachable(boolean value) {
        sendObjectValue(INDEX_OBJECT_REACHABLE_STATUS, value ? "1" : "0");
    }

    @Override
    public Types getType() {
        return Types.Type_Light;
    }

    @Override
    public String getMemberId() {
        return lightId;
    }

    @Override
    public boolean equals(String memberId) {
        // Compares against uniqueId, whereas getMemberId returns lightId.
        return uniqueId.equals(memberId);
    }

    @Override
    public void onUpdateFirst() {
        updateFirst();
    }

    @Override
    public void onUpdate(JSONObject newState) {
        update(newState);
    }

    // ==========================================================================================
    private void update(JSONObject newState) {
        // While a dimming timer is pending, full state reports are dropped entirely, not merely
        // their status output.
        if (get_Handler().hasMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_dimming)) {
            return;
        }
        // Hue transition times count in 100 ms steps, so 10 is one second.
        light.getLastKnownLightState().setTransitionTime(10);
        try {
            JSONObject state = newState.getJSONObject("state");
            if (modelID.isEmpty()) modelID = newState.optString("modelid");
            // A missing xy array, or a missing or empty bri that makes parseInt throw, drops the
            // whole update via the catch below; a missing ct becomes 1.
            JSONArray array = state.getJSONArray("xy");
            float[] xy = new float[]{(float) array.getDouble(0), (float) array.getDouble(1)};
            String value = state.optString("ct");
            int ct = value.isEmpty() ? 1 : Integer.parseInt(value);

            int bri = Integer.parseInt(state.optString("bri"));
            boolean on = Boolean.parseBoolean(state.optString("on"));
            // Any colormode other than the SDK's xy string, including a missing one, is treated as
            // CT mode.
            boolean colormode_XY = state.optString("colormode").equals(PHLight.PHLightColorMode.COLORMODE_XY.getValue());

            boolean reachable = Boolean.parseBoolean(state.optString("reachable"));
            set_State_hue(xy, bri, on, ct, colormode_XY, reachable);
        } catch (Exception e) {
            MainApplication.Logger.error("received status, e" + e);
        }
    }

    private void updateFirst() {
    }

    /**
     * Scales a channel by brightness out of 255: color 200 at brightness 128 gives 200 * 128 / 255
     * = 100.
     */
    private int calcColorBrightness(int color, int bright) {
        return color * bright / 255;
    }

    private void set_State_hue(float[] xy, int bright, boolean on, int ct, boolean colormode_XY, boolean reachable) {
        // The last known state is updated every time, even during dimming; only the status output
        // below waits for the timer.
        PHLightState lightState = light.getLastKnownLightState();
        lightState.setBrightness(bright);
        if (colormode_XY) {
            lightState.setX(xy[0]);
            lightState.setY(xy[1]);
            lightState.setColorMode(PHLight.PHLightColorMode.COLORMODE_XY);
            // In xy mode, the stored CT is kept for the CT status; in CT mode, the stored xy is
            // kept for the RGB calculation.
            try {
                ct = lightState.getCt();
            } catch (Exception ignored) {

            }
        } else {
            lightState.setCt(ct);
            lightState.setColorMode(PHLight.PHLightColorMode.COLORMODE_CT);
            xy[0] = lightState.getX();
            xy[1] = lightState.getY();
        }
        lightState.setOn(on);
        lightState.setReachable(reachable);
        light.setLastKnownLightState(lightState);

        if (get_Handler().hasMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_dimming)) {
            return;
        }

        // The color is derived from xy alone at full intensity and is scaled by brightness
        // afterwards.
        int color = PHUtilities.colorFromXY(xy, get_Ersatzmodel(light.getModelNumber()));
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = (color) & 0xff;
        // Undoes the 0 to 254 trim: 254 becomes 255, 200 becomes 201, and anything above 255 is
        // capped.
        if (r > 128) r++;
        if (g > 128) g++;
        if (b > 128) b++;
        if (r > 255) r = 255;
        if (g > 255) g = 255;
        if (b > 255) b = 255;
        if (bright > 128) bright++;
        // When any channel is zero and brightness is 1, brightness is set to 0, which makes all
        // scaled channels and the brightness status 0.
        if ((g == 0) || (r == 0) || (b == 0))
            if (bright == 1) bright = 0;
        // At brightness 255, the channels stay unchanged; at 128 they are roughly halved.
        r = calcColorBrightness(r, bright);
        g = calcColorBrightness(g, bright);
        b = calcColorBrightness(b, bright);
        // When off, RGB, color and brightness statuses are all 0; CT and reachable are sent in
        // both cases.
        if (on) {
            send_status_RGB(r, g, b);
            send_status_Farbe((r << 16) + (g << 8) + (b));
            send_status_Britgness(bright);
            send_status_On_Off(1);
        } else {
            send_status_RGB(0, 0, 0);
            send_status_Farbe(0);
            send_status_Britgness(0);
            send_status_On_Off(0);
        }

        send_status_CT(mired_to_ct(ct));
        send_status_reachable(reachable);
    }

    private int getObjectValue(int index) {
        // Parses the cached string, so an index never sent yields -1 and a non-numeric payload
        // throws.
        return Integer.parseInt(lastestSendValue[index]);
    }

    private void sendObjectValue(int index, String payload) {
        // Compares payload strings, so "1" and "01" count as different values.
        if (!lastestSendValue[index].equals(payload)) {
            sendObjectValue_sytaVik(index, payload);
            lastestSendValue[index] = payload;
        }
    }

    /**
     * Converts RGB to xy for the model returned by get_Ersatzmodel and sets a one-second
     * transition.
     */
    private void set_XY(int r, int g, int b, PHLight light, PHLightState lightState) {
        float[] xy = PHUtilities.calculateXYFromRGB(r, g, b, get_Ersatzmodel(light.getModelNumber()));
        lightState.setTransitionTime(10);
        lightState.setColorMode(PHLight.PHLightColorMode.COLORMODE_XY);
        lightState.setX(xy[0]);
        lightState.setY(xy[1]);
    }

    private void set_color(int r, int g, int b, PHLight light, PHLightState lightState) {
        lightState.setColorMode(PHLight.PHLightColorMode.COLORMODE_XY);
        // With all channels zero, xy is left untouched and only brightness and on change.
        if ((r != 0) || (g != 0) || (b != 0)) {
            set_XY(r, g, b, light, lightState);
        }
        // Brightness is taken from the largest channel and trimmed like the brightness object:
        // (255, 100, 0) gives 254, and (0, 0, 0) gives 0 with the light off. The final setOn
        // decides the on flag.
        int temp = r;
        if (g > r) temp = g;
        if (b > temp) temp = b;
        if (temp > 128) temp--;    //0-255 auf 0-254 trimmen
        if (temp > 254) temp = 254;
        lightState.setOn(temp > 0);
        lightState.setBrightness(temp);
        lightState.setOn(!((r == 0) && (g == 0) && (b == 0)));
    }

    private boolean check_On_Value(int switchOnRed, int switchOnGreen, int switchOnBlue, PHLightState lightState) {
        // Returns true when a switch-on color is configured; otherwise it sets on to true in the
        // request and returns false, so callers apply the color only in the first case.
        if ((switchOnRed == 0) && (switchOnGreen == 0) && (switchOnBlue == 0)) {
            lightState.setOn(true);
            return false;
        } else {
            return true;
        }
    }
}
