// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;

import java.util.List;
import java.util.Map;

/**
 * Answers to a light command. onStateUpdate gets the bridge's confirmed attributes as keys like
 * "/lights/3/state/on" with their values as text; onError gets each error's type and description.
 */
public interface PHLightListener {
    void onSuccess();
    void onError(int code, String message);
    void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute);
    void onReceivingLightDetails(PHLight light);
    void onReceivingLights(List<PHBridgeResource> lights);
    void onSearchComplete();
}
