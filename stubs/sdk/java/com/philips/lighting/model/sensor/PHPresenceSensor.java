// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.model.sensor;

import org.json.JSONObject;

/** A motion (presence) sensor. */
public class PHPresenceSensor extends PHSensor {
    private final PHPresenceSensorConfiguration configuration;

    PHPresenceSensor(String identifier, JSONObject json, String configUrl) {
        super(identifier, json);
        configuration = new PHPresenceSensorConfiguration(configUrl);
    }

    public PHPresenceSensorConfiguration getConfiguration() {
        return configuration;
    }
}
