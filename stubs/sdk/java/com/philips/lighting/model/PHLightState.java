// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A light state; a field that was never set stays null, and only the set fields are sent to the
 * bridge.
 */
public class PHLightState {
    private Boolean on;
    private Integer brightness;
    private Float x;
    private Float y;
    private Integer ct;
    private PHLight.PHLightColorMode colorMode;
    private Integer transitionTime;
    private Integer incrementBri;
    private Boolean reachable;

    public Boolean isOn() { return on; }
    public void setOn(Boolean on) { this.on = on; }
    public Integer getBrightness() { return brightness; }
    public void setBrightness(Integer brightness) { this.brightness = brightness; }
    public Float getX() { return x; }
    public void setX(Float x) { this.x = x; }
    public Float getY() { return y; }
    public void setY(Float y) { this.y = y; }
    public Integer getCt() { return ct; }
    public void setCt(Integer ct) { this.ct = ct; }
    public PHLight.PHLightColorMode getColorMode() { return colorMode; }
    public void setColorMode(PHLight.PHLightColorMode colorMode) { this.colorMode = colorMode; }
    public void setTransitionTime(Integer transitionTime) { this.transitionTime = transitionTime; }
    public void setIncrementBri(Integer incrementBri) { this.incrementBri = incrementBri; }
    public Boolean isReachable() { return reachable; }
    public void setReachable(Boolean reachable) { this.reachable = reachable; }

    /** The body of PUT /lights/&lt;id&gt;/state: the set fields under the bridge's names. */
    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (on != null) json.put("on", on.booleanValue());
        if (brightness != null) json.put("bri", brightness.intValue());
        if (x != null && y != null) json.put("xy", new JSONArray().put(x.doubleValue()).put(y.doubleValue()));
        if (ct != null) json.put("ct", ct.intValue());
        if (transitionTime != null) json.put("transitiontime", transitionTime.intValue());
        if (incrementBri != null) json.put("bri_inc", incrementBri.intValue());
        return json.toString();
    }

    /** Reads the "state" object of a light as the bridge gives it. */
    static PHLightState fromJson(JSONObject state) {
        PHLightState lightState = new PHLightState();
        if (state.has("on")) lightState.on = state.optBoolean("on");
        if (state.has("bri")) lightState.brightness = state.optInt("bri");
        JSONArray xy = state.optJSONArray("xy");
        if (xy != null && xy.length() == 2) {
            lightState.x = (float) xy.optDouble(0);
            lightState.y = (float) xy.optDouble(1);
        }
        if (state.has("ct")) lightState.ct = state.optInt("ct");
        lightState.colorMode = PHLight.PHLightColorMode.fromValue(state.optString("colormode"));
        if (state.has("reachable")) lightState.reachable = state.optBoolean("reachable");
        return lightState;
    }
}
