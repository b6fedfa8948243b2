// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.List;

/** What the SDK reports; every call arrives on the main thread. */
public interface PHSDKListener {
    void onAccessPointsFound(List<PHAccessPoint> accessPoints);
    void onCacheUpdated(List<Integer> changes, PHBridge bridge);
    void onBridgeConnected(PHBridge bridge, String username);
    void onAuthenticationRequired(PHAccessPoint accessPoint);
    void onConnectionResumed(PHBridge bridge);
    void onConnectionLost(PHAccessPoint accessPoint);
    void onError(int code, String message);
    void onParsingErrors(List<PHHueParsingError> parsingErrors);
}
