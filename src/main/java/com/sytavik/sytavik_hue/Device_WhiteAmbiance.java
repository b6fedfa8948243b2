/*
 * Does the same job as Device_White for a colour-temperature light, adding a writable colour
 * temperature object and its status. Commands from sytaVik enter setObject, are built into a
 * PHLightState and are sent with the shared lightListener. Bridge answers arrive in onStateUpdate
 * and polled JSON arrives in onUpdate; both feed check_Statis, which stores the last known state
 * and sends changed values to sytaVik. Colour temperature is converted with ct_to_mired on the way
 * to the bridge and with mired_to_ct on the way back. While the dimming timer message is pending
 * on the handler, incoming status is discarded.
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
 * Bridges one colour-temperature light to eight sytaVik objects. Indices 0–3 are written by
 * sytaVik and 4–7 are status values. ObjectNames, ObjectTypes and ObjectFlags are parallel
 * arrays and must keep the order of the INDEX_OBJECT_ constants.
 */
public class Device_WhiteAmbiance extends LightMain implements IDevice {

    private final String TAG_Class;
    /**
     * Holds the last string sent for each of the eight objects; sendObjectValue compares against
     * it to skip repeats.
     */
    private final String[]  lastestSendValue;
    /**
     * One listener serves every updateLightState call, so the answer to any command ends in
     * onStateUpdate.
     */
    private final PHLightListener lightListener;

    private final int INDEX_OBJECT_ONOFF = 0;
    private final int INDEX_OBJECT_DIMM = 1;
    private final int INDEX_OBJECT_BRIGHTNESS = 2;
    /**
     * The writable colour temperature object; its status partner is index 6, and both are typed
     * DPT7.
     */
    private final int INDEX_OBJECT_COLORTEMP = 3;
    private final int INDEX_OBJECT_ONOFF_STATUS = 4;
    private final int INDEX_OBJECT_BRIGHTNESS_STATUS = 5;
    private final int INDEX_OBJECT_COLORTEMP_STATUS = 6;
    private final int INDEX_OBJECT_REACHABLE_STATUS = 7;

    /**
     * Parameterliste positions of the switch-on brightness in percent (3) and of the switch-on
     * colour temperature (4).
     */
    private final int INDEX_PARAMETER_INITIAL_Brightness = 3;
    private final int INDEX_PARAMETER_INITIAL_Colortenp = 4;

    private final int dimmspeed;
    /**
     * Scaled from percent with integer math, so 80 % gives 80*255/100 = 204.
     */
    private final int switchOnBrighness;
    /**
     * Uses the same unit as the COLORTEMP object and is read from parameter 4, with 3000 passed as
     * the fallback. It is converted to mired only when a switch-on command is built.
     */
    private final int switchOnColorTemp;

    private final int[] ObjectNames = { R.string.Objekt_HUE_White_ambiance_0,
            R.string.Objekt_HUE_White_ambiance_1,
            R.string.Objekt_HUE_White_ambiance_2,
            R.string.Objekt_HUE_White_ambiance_3,
            R.string.Objekt_HUE_White_ambiance_4,
            R.string.Objekt_HUE_White_ambiance_5,
            R.string.Objekt_HUE_White_ambiance_6,
            R.string.Objekt_HUE_White_ambiance_7} ;
    private final int[] ObjectTypes = {OBJEKT_TYPE_DPT1, OBJEKT_TYPE_DPT3, OBJEKT_TYPE_DPT5, OBJEKT_TYPE_DPT7,
            OBJEKT_TYPE_DPT1, OBJEKT_TYPE_DPT5, OBJEKT_TYPE_DPT7 , OBJEKT_TYPE_DPT1};
    private final int[] ObjectFlags = {KOMMUNIKATIONS_help_schreiben,KOMMUNIKATIONS_help_schreiben,KOMMUNIKATIONS_help_schreiben,KOMMUNIKATIONS_help_schreiben,KOMMUNIKATIONS_help_lesen,KOMMUNIKATIONS_help_lesen,KOMMUNIKATIONS_help_lesen,KOMMUNIKATIONS_help_lesen};


    Device_WhiteAmbiance(List<String> Parameterliste, String identifier, Integer device_id, Service_hue main) {
        super(Parameterliste,identifier,device_id, main);
        TAG_Class = "Device_WhiteAmbiance : ";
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

            @Override
            public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {


                // ignore status updates while dimming is running
                if (get_Handler().hasMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_dimming))
                    return;

                int Status_Brightness = light.getLastKnownLightState().getBrightness();
                // Starts at 0, which check_Statis treats as not reported, so an answer without
                // "ct" sends no colour temperature status.
                int Status_ColorTemp = 0;
                boolean Status_ON = light.getLastKnownLightState().isOn();
                boolean Status_reachable = true;
                for (String key : successAttribute.keySet()) {
                    String id = get_identifier_from_key(key);
                    // Is this the light we want to update?
                    if (lightId.equals(id)) {
                        String key_state = get_key_state_from_key(key);
                        // Attributes missing or null keep the light's last known brightness and on/off;
                        // a colour temperature stays 0, not reported.
                        if (successAttribute.get(key)!=null)
                            switch (key_state) {
                                case "bri":
                                    Status_Brightness = Integer.parseInt(Objects.requireNonNull(successAttribute.get(key)));
                                    break;
                                case "ct":
                                    // The bridge's mired value is converted with mired_to_ct
                                    // before it is reported.
                                    Status_ColorTemp = mired_to_ct(Integer.parseInt(Objects.requireNonNull(successAttribute.get(key))));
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
                // This is called even when nothing matched this light; it then reports the stored
                // brightness and on/off, reachable as true and no colour temperature.
                check_Statis(Status_Brightness, Status_ColorTemp, Status_ON, Status_reachable);

            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String message) {
                // Errors with code 201 are dropped without logging; other codes are logged.
                if (code != 201)
                    MainApplication.Logger.error("arg0:" + code + ", arg1:" + message);
            }
        };


        // Every slot starts at "-1", so the first real status for each object is sent.
        Arrays.fill(lastestSendValue, "-1");


        dimmspeed = getDimmSpeed(Parameterliste);

        /// Initialwerte

        switchOnBrighness = Query.getParameterValue(Parameterliste,INDEX_PARAMETER_INITIAL_Brightness,0) * 255/100;
        switchOnColorTemp = Query.getParameterValue(Parameterliste,INDEX_PARAMETER_INITIAL_Colortenp,3000);





        if (light!=null) {
            // A mismatched light type is only logged; construction continues.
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
        if (get_Handler() != null)
            get_Handler().sendEmptyMessage(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Thread_finish);
    }

    @Override
    public void setObject(int Object_indext, String[] Object_Values) {
        PHLightState lightState = new PHLightState();
        String Object_Value = Object_Values[Object_indext];
        switch (Object_indext){
            case INDEX_OBJECT_ONOFF:
                // Any positive number switches the light on with the switch-on brightness and
                // colour temperature; zero or a negative number switches it off.
                if (Integer.parseInt(Object_Value) > 0)
                    check_On_Value(switchOnBrighness,switchOnColorTemp,lightState);
                else
                    lightState.setOn(false) ;
                updateLightState(light, lightState, lightListener);
                break;

            case INDEX_OBJECT_DIMM:
                // An off light is switched on with the switch-on colour temperature, but its
                // brightness is forced to 1 before the dimming step is added.
                if (!light.getLastKnownLightState().isOn()) {
                    check_On_Value(switchOnBrighness,switchOnColorTemp,lightState);
                    lightState.setBrightness(1);
                }
                // The timer lasts (dimmspeed + 10) * 100 ms, so dimmspeed 3 gives 1300 ms. Status
                // updates are discarded until it expires.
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
                // Only inputs above 255 reach this cap after the decrement; for example, 400
                // becomes 399 and then 254.
                if (Value > 254)
                    Value= 254;

                lightState.setOn(Value > 0) ;
                lightState.setTransitionTime(0); // no transition
                lightState.setBrightness(Value);

                updateLightState(light, lightState, lightListener);
                break;

            case INDEX_OBJECT_COLORTEMP:
                // The sytaVik value is converted to mired before sending; its range is not
                // checked here.
                lightState.setCt(ct_to_mired(Integer.parseInt(Object_Value)));
                updateLightState(light, lightState, lightListener);
                break;


            default:
                // The status indices 4–7 and unknown indices land here and are only logged.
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
        // Compares with uniqueId, not with lightId.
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
     * Any missing "bri" or "ct" in newState.state gives "" to parseInt, which throws, so the whole
     * update is logged and dropped. A report without a colour temperature therefore sends nothing
     * at all, while a missing "on" or "reachable" parses as false.
     */
    private void update(JSONObject newState) {

        // ignore status updates while dimming is running
        if (get_Handler().hasMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_dimming)) {
            return;
        }
        try {
            JSONObject state = newState.getJSONObject("state");
            check_Statis(Integer.parseInt(state.optString("bri")), mired_to_ct(Integer.parseInt(state.optString("ct"))),
                                    Boolean.parseBoolean(state.optString("on")), Boolean.parseBoolean(state.optString("reachable")));
        }catch (Exception e){
            MainApplication.Logger.error("received status, e" +e);
        }
    }


    /**
     * Saves brightness, colour temperature, on/off and reachable as the light's last known state,
     * then reports them. Brightness is shifted by one above 128 and capped at 255: 129 becomes
     * 130, and an off light reports 0.
     */
    private void check_Statis(int Status_Brightness,int Status_ColorTemp ,boolean Status_On, boolean Status_reachable){
        PHLightState NewlightState = new PHLightState();
        NewlightState.setBrightness(Status_Brightness);
        NewlightState.setCt(Status_ColorTemp);
        NewlightState.setOn(Status_On);
        NewlightState.setReachable(Status_reachable);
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
        // A value of 0 marks a colour temperature missing from the answer; no status is sent, so
        // sytaVik keeps the last value it received.
        if (Status_ColorTemp!=0) {
            sendObjectValue(INDEX_OBJECT_COLORTEMP_STATUS, Integer.toString(Status_ColorTemp));
        }

        sendObjectValue(INDEX_OBJECT_REACHABLE_STATUS, (Status_reachable)?"1":"0");
    }

    /**
     * Sends only when the string differs from the last one sent for that index, then stores it.
     */
    private void sendObjectValue(int Objekt_index, String Objekt_Wert ){
        if (!lastestSendValue[Objekt_index].equals(Objekt_Wert)) {
            sendObjectValue_sytaVik(Objekt_index, Objekt_Wert);
            lastestSendValue[Objekt_index] = Objekt_Wert;
        }
    }

    /**
     * A value of 0 leaves that attribute out of the command. A brightness above 128 drops by one,
     * so 204 becomes 203, and the colour temperature is converted to mired. The light is switched
     * on in every case.
     */
    private void check_On_Value(int brightness,int colortemp, PHLightState lightState) {
        if (brightness!=0) {
            if (brightness>128) // sometime the device display the brightness -1
                brightness--;
            lightState.setBrightness(brightness);
        }
        if (colortemp!= 0)
        {
            lightState.setCt(ct_to_mired(colortemp));
        }

        lightState.setOn(true);


    }





}
