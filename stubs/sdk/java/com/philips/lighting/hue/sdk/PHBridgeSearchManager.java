// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.hue.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bridge search. Every kind of search asks the discovery address given by the system property
 * {@link #DISCOVERY_URL_PROPERTY} (answer: [{"id": ..., "internalipaddress": ...}]); without it,
 * nothing is found. The result is onAccessPointsFound with a list of its own, or onError(1157).
 */
public class PHBridgeSearchManager {
    public static final String DISCOVERY_URL_PROPERTY = "phhuesdk.discovery.url";
    private final PHNotificationManager notificationManager;

    PHBridgeSearchManager(PHNotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public void search(boolean upnp, boolean portal) {
        search(upnp, portal, false);
    }

    public void search(boolean upnp, boolean portal, boolean ipScan) {
        PHHttpConnection.execute(() -> {
            List<PHAccessPoint> found = new ArrayList<>();
            String url = System.getProperty(DISCOVERY_URL_PROPERTY);
            if (url != null && (upnp || portal || ipScan)) {
                try {
                    JSONArray bridges = new JSONArray(PHHttpConnection.request("GET", url, null));
                    for (int i = 0; i < bridges.length(); i++) {
                        JSONObject bridge = bridges.getJSONObject(i);
                        PHAccessPoint accessPoint = new PHAccessPoint();
                        accessPoint.setIpAddress(bridge.getString("internalipaddress"));
                        accessPoint.setBridgeId(bridge.optString("id"));
                        found.add(accessPoint);
                    }
                } catch (IOException | JSONException e) {
                    found.clear();
                }
            }
            if (found.isEmpty()) {
                notificationManager.notifyListeners(l -> l.onError(1157, "No bridge found"));
            } else {
                notificationManager.notifyListeners(l -> l.onAccessPointsFound(found));
            }
        });
    }
}
