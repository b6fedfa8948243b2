// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.model.sensor;

import com.philips.lighting.model.PHBridgeResource;

import org.json.JSONObject;

/** A sensor of the bridge. */
public class PHSensor extends PHBridgeResource {

    PHSensor(String identifier, JSONObject json) {
        super(identifier, json.optString("name"), json.optString("uniqueid"), json.optString("manufacturername"));
    }

    /** A presence sensor ("ZLLPresence") gets its configuration; every other type is a plain sensor. */
    public static PHSensor fromJson(String identifier, JSONObject json, String sensorUrl) {
        if ("ZLLPresence".equals(json.optString("type"))) {
            return new PHPresenceSensor(identifier, json, sensorUrl + "config");
        }
        return new PHSensor(identifier, json);
    }
}
