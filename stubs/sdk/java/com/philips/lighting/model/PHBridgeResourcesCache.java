// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.model;

import com.philips.lighting.model.sensor.PHSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the last full read of the bridge found. */
public class PHBridgeResourcesCache {
    private final PHBridgeConfiguration bridgeConfiguration;
    private final List<PHLight> lights = new CopyOnWriteArrayList<>();
    private final List<PHSensor> sensors = new CopyOnWriteArrayList<>();

    public PHBridgeResourcesCache(PHBridgeConfiguration bridgeConfiguration) {
        this.bridgeConfiguration = bridgeConfiguration;
    }

    public PHBridgeConfiguration getBridgeConfiguration() { return bridgeConfiguration; }
    public List<PHLight> getAllLights() { return lights; }
    public List<PHSensor> getAllSensors() { return sensors; }
}
