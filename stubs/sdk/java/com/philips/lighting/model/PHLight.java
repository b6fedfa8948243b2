// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.model;

import org.json.JSONObject;

/** A light of the bridge with its last known state. */
public class PHLight extends PHBridgeResource {

    /** The bridge's light types ("type" of a light). */
    public enum PHLightType {
        CT_COLOR_LIGHT("Extended color light"), COLOR_LIGHT("Color light"), CT_LIGHT("Color temperature light"),
        DIM_LIGHT("Dimmable light"), ON_OFF_LIGHT("On/Off light"), UNKNOWN_LIGHT("");

        private final String value;

        PHLightType(String value) { this.value = value; }

        static PHLightType fromValue(String value) {
            for (PHLightType type : values()) {
                if (type.value.equalsIgnoreCase(value)) return type;
            }
            return UNKNOWN_LIGHT;
        }
    }

    /** The bridge's colour modes; getValue() gives the bridge's word. */
    public enum PHLightColorMode {
        COLORMODE_XY("xy"), COLORMODE_CT("ct"), COLORMODE_HUE_SATURATION("hs");

        private final String value;

        PHLightColorMode(String value) { this.value = value; }

        public String getValue() { return value; }

        static PHLightColorMode fromValue(String value) {
            for (PHLightColorMode mode : values()) {
                if (mode.value.equals(value)) return mode;
            }
            return null;
        }
    }

    private final PHLightType lightType;
    private final String modelNumber;
    private final String versionNumber;
    private PHLightState lastKnownLightState;

    PHLight(String identifier, JSONObject json) {
        super(identifier, json.optString("name"), json.optString("uniqueid"), json.optString("manufacturername"));
        lightType = PHLightType.fromValue(json.optString("type"));
        modelNumber = json.optString("modelid");
        versionNumber = json.optString("swversion");
        lastKnownLightState = PHLightState.fromJson(json.optJSONObject("state") == null ? new JSONObject() : json.optJSONObject("state"));
    }

    public PHLightType getLightType() { return lightType; }
    public String getModelNumber() { return modelNumber; }
    public String getVersionNumber() { return versionNumber; }
    public PHLightState getLastKnownLightState() { return lastKnownLightState; }
    public void setLastKnownLightState(PHLightState lastKnownLightState) { this.lastKnownLightState = lastKnownLightState; }
}
