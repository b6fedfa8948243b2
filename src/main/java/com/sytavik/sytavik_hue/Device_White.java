/*
 * Translates between sytaVik group objects and one Hue light through the Hue SDK. setObject turns
 * a written on/off, dimming or brightness value into a PHLightState and sends it with the shared
 * lightListener. The bridge's answer comes back to onStateUpdate, and polled JSON arrives through
 * onUpdate. Both status paths end in check_Statis, which records the light's last known state and
 * pushes changed status values to sytaVik through sendObjectValue. While a dimming timer message
 * is pending on the handler, both status paths discard their input, so readings taken mid-fade are
 * not reported.
 */
package com.sytavik.sytavik_hue;

import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import static com.sytavik.sytavik_hue.ExternalConstants.*;

/**
 * Bridges one white light to six sytaVik objects. Indices 0–2 are written by sytaVik and 3–5
 * are status values sent back. ObjectNames, ObjectTypes and ObjectFlags are parallel arrays and
 * must keep the order of the INDEX_OBJECT_ constants.
 */
public class Device_White extends LightMain implements IDevice {

    private final String TAG_Class;
    /**
     * Holds the last string sent for each object index, which sendObjectValue uses to suppress
     * repeats; it is sized from ObjectNames, giving one slot per object.
     */
    private final String[]  lastestSendValue;
    /**
     * One listener serves every updateLightState call in setObject, so the bridge's answer to any
     * command reaches onStateUpdate.
     */
    private final PHLightListener lightListener;

    private final int INDEX_OBJECT_ONOFF = 0;
    private final int INDEX_OBJECT_DIMM = 1;
    private final int INDEX_OBJECT_BRIGHTNESS = 2;
    private final int INDEX_OBJECT_ONOFF_STATUS = 3;
    private final int INDEX_OBJECT_BRIGHTNESS_STATUS = 4;
    private final int INDEX_OBJECT_REACHABLE_STATUS = 5;

    /**
     * Position in Parameterliste of the switch-on brightness, which is given in percent.
     */
    private final int INDEX_PARAMETER_INITIAL_Brightness = 3;

    /**
     * Read by getDimmSpeed; it is passed to set_state_dimm and also sets the length of the dimming
     * timer in setObject.
     */
    private final int dimmspeed;
    /**
     * Scaled from percent to 0–255 with integer math: 50 % gives 50*255/100 = 127 and 100 % gives
     * 255. A value of 0 means no brightness is set on switch-on.
     */
    private final int switchOnBrighness;

    private final int[] ObjectNames = { R.string.Objekt_HUE_White_0,
            R.string.Objekt_HUE_White_1,
            R.string.Objekt_HUE_White_2,
            R.string.Objekt_HUE_White_3,
            R.string.Objekt_HUE_White_4,
            R.string.Objekt_HUE_White_5} ;
    /**
     * On/off and reachable objects are DPT1, dimming is DPT3 and both brightness objects are DPT5.
     * The flags mark 0–2 as written by sytaVik (schreiben) and 3–5 as status (lesen).
     */
    private final int[] ObjectTypes = {OBJEKT_TYPE_DPT1, OBJEKT_TYPE_DPT3, OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT1, OBJEKT_TYPE_DPT5, OBJEKT_TYPE_DPT1};
    private final int[] ObjectFlags = {KOMMUNIKATIONS_help_schreiben,KOMMUNIKATIONS_help_schreiben,KOMMUNIKATIONS_help_schreiben,KOMMUNIKATIONS_help_lesen,KOMMUNIKATIONS_help_lesen,KOMMUNIKATIONS_help_lesen};


    Device_White(List<String> Parameterliste, String identifier, Integer device_id, Service_hue main) {
        super(Parameterliste,identifier,device_id, main);
        TAG_Class = "Device_White : ";
        lastestSendValue = new String[ObjectNames.length];
        lightListener = new PHLightListener() {
            @Override
            public void onReceivingLightDetails(PHLight phLight) {
            }

            @Override
            public void onReceivingLights(List<PHBridgeResource> lights) {
            }

            @Override
            public void onSearchComplete() {
            }

            // Keys are split into a light id and an attribute, and only this light's keys are
            // read. Brightness and on/off missing from the map keep the light's last known values;
            // reachable defaults to true.
            @Override
            public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {

                // ignore status updates while dimming is running
                if (get_Handler().hasMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_dimming))
                    return;

                // Starting from the last known brightness and on/off lets a partial answer, such
                // as one carrying only "on", still produce a full status report.
                int Status_Brightness = light.getLastKnownLightState().getBrightness();
                boolean Status_ON = light.getLastKnownLightState().isOn();
                boolean Status_reachable = true;
                for (String key : successAttribute.keySet()) {
                    String id = get_identifier_from_key(key);
                    // Is this the light we want to update?
                    if (lightId.equals(id)) {
                        String key_state = get_key_state_from_key(key);
                            switch (key_state) {
                                case "bri":
                                    Status_Brightness = Integer.parseInt(Objects.requireNonNull(successAttribute.get(key)));
                                    break;
                                case "on":
                                    Status_ON = Boolean.parseBoolean(successAttribute.get(key));
                                    break;
                                case "reachable":
                                    Status_reachable = Boolean.parseBoolean(successAttribute.get(key));
                                    break;
                                default:
                                    break;
                            }
                    }
                }
                // This runs even when no key matched this light, and then it reports the kept
                // last-known values with reachable set to true.
                check_Statis(Status_Brightness, Status_ON, Status_reachable);
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String message) {
                // Errors with code 201 are dropped without logging; every other code is logged.
                if (code != 201)
                    MainApplication.Logger.error("arg0:" + code + ", arg1:" + message);
            }
        };


        // Every slot starts at "-1", so the first status for an object is sent unless that status
        // is itself "-1".
        Arrays.fill(lastestSendValue, "-1");


        dimmspeed = getDimmSpeed(Parameterliste);

        /// Initialwerte
        switchOnBrighness = Query.getParameterValue(Parameterliste,INDEX_PARAMETER_INITIAL_Brightness,0) * 255/100;



        // A light type other than CT_LIGHT is only logged; the device is still built and keeps
        // using that light.
        if (light!=null) {
            if ( light.getLightType() != PHLight.PHLightType.CT_LIGHT) {
                MainApplication.Logger.error("invalid light type:" + identifier );
            }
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
        // Posts a finish message to the handler rather than stopping anything directly; without a
        // handler the call does nothing.
        if (get_Handler() != null)
            get_Handler().sendEmptyMessage(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Thread_finish);
    }

    @Override
    public void setObject(int Object_indext, String[] Object_Values) {
        PHLightState lightState = new PHLightState();
        // Only the entry at Object_indext is read; the other values in the array are not used by
        // this call.
        String Object_Value = Object_Values[Object_indext];
        switch (Object_indext){
            case INDEX_OBJECT_ONOFF:
                // Any positive number switches the light on with the configured switch-on
                // brightness, and zero or a negative number switches it off. A non-numeric value
                // throws NumberFormatException out of setObject.
                if (Integer.parseInt(Object_Value) > 0)
                    check_On_Value(switchOnBrighness,lightState);
                else
                    lightState.setOn(false) ;
                updateLightState(light, lightState, lightListener);
                break;

            case INDEX_OBJECT_DIMM:
                // An off light is first switched on at brightness 1, which replaces the switch-on
                // brightness that check_On_Value just set; set_state_dimm then adds the dimming
                // step to the same state.
                if (!light.getLastKnownLightState().isOn()) {
                    check_On_Value(switchOnBrighness,lightState);
                    lightState.setBrightness(1);
                }
                // When set_state_dimm returns true, a timer message is posted with a delay of
                // (dimmspeed + 10) * 100 ms; for example, dimmspeed 5 gives 1500 ms. While it is
                // pending, onStateUpdate and update discard status.
                if (set_state_dimm(lightState,Integer.parseInt(Object_Value),dimmspeed))
                    get_Handler().sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_dimming, (dimmspeed + 10) * 100L);
                updateLightState(light, lightState, lightListener);
                break;

            case INDEX_OBJECT_BRIGHTNESS:
                int Value = Integer.parseInt(Object_Value);
                // The light takes at most 254: values above 128 drop by one, the counterpart of the
                // +1 in check_Statis. 0 switches it off, any positive value switches it on, with
                // no fade.
                if (Value > 128)
                    Value--;
                // An input of 255 already becomes 254 through the decrement, so this cap matters
                // only for inputs above 255: 300 becomes 299 and then 254.
                if (Value > 254)
                    Value= 254;

                lightState.setOn(Value > 0) ;
                lightState.setTransitionTime(0); // no transition
                lightState.setBrightness(Value);

                updateLightState(light, lightState, lightListener);

                break;

            default:
                // The status indices 3–5 and any unknown index arrive here and are only logged.
                MainApplication.Logger.error(TAG_Class + "Error: this object must not be set : " + Object_indext);
                break;

        }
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
    public boolean equals(String Identifier) {
        // Matches on uniqueId, not on the lightId that getMemberId returns.
        return uniqueId.equals(Identifier);
    }

    @Override
    public void onUpdateFirst() {
        updateFirst();
    }

    @Override
    public void onUpdate(JSONObject Object) {
        update(Object);
    }

    /**
     * Has no body, so onUpdateFirst does nothing for this device.
     */
    private void updateFirst(){
    }

    /**
     * Reads newState.state, where optString yields "" for a missing key. A missing "bri" makes
     * parseInt throw, so the whole update is logged and dropped, while a missing "on" or
     * "reachable" parses as false.
     */
    private void update(JSONObject newState) {

        // ignore status updates while dimming is running
        if (get_Handler().hasMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_dimming)) {
            return;
        }
        try {
            JSONObject state = newState.getJSONObject("state");
            check_Statis(Integer.parseInt(state.optString("bri")),
                                    Boolean.parseBoolean(state.optString("on")), Boolean.parseBoolean(state.optString("reachable")));
        }catch (Exception e){
            MainApplication.Logger.error("received status, e" +e);
        }
    }


    /**
     * Stores brightness and on/off as the light's last known state before reporting, so the next
     * onStateUpdate and the DIMM case of setObject see them. Reported brightness rises by one
     * above 128 and is capped at 255: 128 stays 128, 200 becomes 201 and 254 becomes 255. An off
     * light reports brightness 0. Reachable is reported but is not stored in the saved state.
     */
    private void check_Statis(int Status_Brightness,boolean Status_On, boolean Status_reachable){
        PHLightState NewlightState = new PHLightState();
        NewlightState.setBrightness(Status_Brightness);
        NewlightState.setOn(Status_On);
        light.setLastKnownLightState(NewlightState);

        // send status values to sytaVik
        if (Status_On){
            if (Status_Brightness>128)
                Status_Brightness++;
            if (Status_Brightness > 255)
                Status_Brightness = 255;
            sendObjectValue(INDEX_OBJECT_ONOFF_STATUS,Integer.toString(1));
            sendObjectValue(INDEX_OBJECT_BRIGHTNESS_STATUS,Integer.toString(Status_Brightness));

        }
        else {
            sendObjectValue(INDEX_OBJECT_ONOFF_STATUS, Integer.toString(0));
            sendObjectValue(INDEX_OBJECT_BRIGHTNESS_STATUS,Integer.toString(0));
        }
        sendObjectValue(INDEX_OBJECT_REACHABLE_STATUS, (Status_reachable)?"1":"0");
    }

    /**
     * Sends a value only when its string differs from the last one sent for that index, then
     * remembers it, so repeated identical polls produce no traffic to sytaVik.
     */
    private void sendObjectValue(int Objekt_index, String Objekt_Wert ){
        if (!lastestSendValue[Objekt_index].equals(Objekt_Wert)) {
            sendObjectValue_sytaVik(Objekt_index, Objekt_Wert);
            lastestSendValue[Objekt_index] = Objekt_Wert;
        }
    }

    /**
     * A brightness of 0 adds no brightness to the command. Any other value above 128 drops by one,
     * so 255 becomes 254. The light is switched on in both cases.
     */
    private void check_On_Value(int brightness, PHLightState lightState) {
        if (brightness!=0) {
            if (brightness>128) // counterpart of the +1 in check_Statis
                brightness--;
            lightState.setBrightness(brightness);
        }
        lightState.setOn(true);

    }


}
