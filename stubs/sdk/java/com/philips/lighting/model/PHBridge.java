// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.model;

import com.philips.lighting.hue.listener.PHHTTPListener;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHHttpConnection;
import com.philips.lighting.model.sensor.PHSensor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** A connected bridge: its cache and its REST calls, off the calling thread, one at a time in the order made. */
public class PHBridge {
    /** The SDK's code for a bridge that does not answer. */
    public static final int BRIDGE_NOT_RESPONDING = 46;
    private final PHBridgeResourcesCache resourceCache;
    private final String apiUrl;

    public PHBridge(String ipAddress, String username) {
        resourceCache = new PHBridgeResourcesCache(new PHBridgeConfiguration(ipAddress, username));
        apiUrl = "http://" + ipAddress + "/api/" + username + "/";
    }

    public PHBridgeResourcesCache getResourceCache() {
        return resourceCache;
    }

    /** GET url; the listener gets the body, or null when the request failed. */
    public void doHTTPGet(String url, PHHTTPListener listener) {
        PHHttpConnection.executeInOrder(() -> {
            String body;
            try {
                body = PHHttpConnection.request("GET", url, null);
            } catch (IOException e) {
                body = null;
            }
            listener.onHTTPResponse(body);
        });
    }

    /** PUT /lights/&lt;id&gt;/state with the fields set in state. */
    public void updateLightState(PHLight light, PHLightState state, PHLightListener listener) {
        PHHttpConnection.executeInOrder(() -> {
            try {
                JSONArray answer = new JSONArray(PHHttpConnection.request("PUT", apiUrl + "lights/" + light.getIdentifier() + "/state", state.toJson()));
                Map<String, String> success = new HashMap<>();
                List<PHHueError> errors = new ArrayList<>();
                for (int i = 0; i < answer.length(); i++) {
                    JSONObject item = answer.getJSONObject(i);
                    JSONObject confirmed = item.optJSONObject("success");
                    if (confirmed != null) {
                        for (Iterator<String> keys = confirmed.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            success.put(key, String.valueOf(confirmed.get(key)));
                        }
                    }
                    JSONObject error = item.optJSONObject("error");
                    if (error != null) {
                        errors.add(new PHHueError(error.optInt("type"), error.optString("description")));
                        listener.onError(error.optInt("type"), error.optString("description"));
                    }
                }
                if (!success.isEmpty()) {
                    listener.onStateUpdate(success, errors);
                }
            } catch (IOException | JSONException e) {
                listener.onError(BRIDGE_NOT_RESPONDING, String.valueOf(e));
            }
        });
    }

    /**
     * Takes the bridge's full state (GET /api/&lt;user&gt;) into the cache: a known light gets its
     * new state, a new light or sensor is added. Returns what could not be read.
     */
    public List<PHHueParsingError> updateCache(JSONObject fullState) {
        List<PHHueParsingError> errors = new ArrayList<>();
        JSONObject lights = fullState.optJSONObject("lights");
        for (Iterator<String> ids = lights == null ? new ArrayList<String>().iterator() : lights.keys(); ids.hasNext(); ) {
            String id = ids.next();
            try {
                PHLight light = new PHLight(id, lights.getJSONObject(id));
                PHLight known = findLight(id);
                if (known == null) {
                    resourceCache.getAllLights().add(light);
                } else {
                    known.setLastKnownLightState(light.getLastKnownLightState());
                }
            } catch (JSONException e) {
                errors.add(new PHHueParsingError("light " + id + ": " + e.getMessage()));
            }
        }
        JSONObject sensors = fullState.optJSONObject("sensors");
        for (Iterator<String> ids = sensors == null ? new ArrayList<String>().iterator() : sensors.keys(); ids.hasNext(); ) {
            String id = ids.next();
            try {
                if (findSensor(id) == null) {
                    resourceCache.getAllSensors().add(PHSensor.fromJson(id, sensors.getJSONObject(id), apiUrl + "sensors/" + id + "/"));
                }
            } catch (JSONException e) {
                errors.add(new PHHueParsingError("sensor " + id + ": " + e.getMessage()));
            }
        }
        return errors;
    }

    private PHLight findLight(String id) {
        for (PHLight light : resourceCache.getAllLights()) {
            if (light.getIdentifier().equals(id)) return light;
        }
        return null;
    }

    private PHSensor findSensor(String id) {
        for (PHSensor sensor : resourceCache.getAllSensors()) {
            if (sensor.getIdentifier().equals(id)) return sensor;
        }
        return null;
    }
}
