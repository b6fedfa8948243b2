// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The one SDK instance of the process. Network work runs off the calling thread; its results reach
 * the registered PHSDKListeners on the main thread.
 */
public class PHHueSDK {
    /** Tries of the pushlink authentication, one a second, before it gives up with 1158. */
    static final int PUSHLINK_TRIES = 30;
    private static PHHueSDK instance;

    private final PHNotificationManager notificationManager = new PHNotificationManager();
    private final PHBridgeSearchManager searchManager = new PHBridgeSearchManager(notificationManager);
    private final List<PHAccessPoint> accessPointsFound = new ArrayList<>();
    private final List<PHAccessPoint> disconnectedAccessPoints = new ArrayList<>();
    private final Map<String, Long> lastHeartbeat = new ConcurrentHashMap<>();
    private final Map<String, PHBridge> connectedBridges = new ConcurrentHashMap<>();
    private final Map<PHBridge, ScheduledFuture<?>> heartbeats = new ConcurrentHashMap<>();
    private final ScheduledExecutorService heartbeatTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "PHHueSDK heartbeat");
        thread.setDaemon(true);
        return thread;
    });
    private Future<?> pushlink;
    private PHBridge selectedBridge;
    private String appName = "";
    private String deviceName = "";

    private PHHueSDK() {
    }

    public static synchronized PHHueSDK create() {
        if (instance == null) {
            instance = new PHHueSDK();
        }
        return instance;
    }

    public static PHHueSDK getInstance() {
        return create();
    }

    public void setAppName(String appName) { this.appName = appName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public PHNotificationManager getNotificationManager() { return notificationManager; }
    public List<PHAccessPoint> getAccessPointsFound() { return accessPointsFound; }
    public List<PHAccessPoint> getDisconnectedAccessPoint() { return disconnectedAccessPoints; }
    public Map<String, Long> getLastHeartbeat() { return lastHeartbeat; }
    public PHBridge getSelectedBridge() { return selectedBridge; }
    public void setSelectedBridge(PHBridge bridge) { selectedBridge = bridge; }

    /** Service 1 is the bridge search. */
    public Object getSDKService(byte service) {
        return service == 1 ? searchManager : null;
    }

    public boolean isAccessPointConnected(PHAccessPoint accessPoint) {
        return connectedBridges.containsKey(accessPoint.getIpAddress());
    }

    /**
     * Reads the bridge's full state with the access point's user name: an unknown user gives
     * onAuthenticationRequired, success fills the cache and gives onBridgeConnected, an unreachable
     * bridge gives onError(46).
     */
    public void connect(PHAccessPoint accessPoint) {
        PHHttpConnection.execute(() -> {
            String ip = accessPoint.getIpAddress();
            String username = accessPoint.getUsername();
            try {
                Object answer = new JSONTokener(PHHttpConnection.request("GET", "http://" + ip + "/api/" + username, null)).nextValue();
                if (answer instanceof JSONArray) {
                    JSONObject error = ((JSONArray) answer).getJSONObject(0).getJSONObject("error");
                    if (error.optInt("type") == 1) {
                        notificationManager.notifyListeners(l -> l.onAuthenticationRequired(accessPoint));
                    } else {
                        notificationManager.notifyListeners(l -> l.onError(error.optInt("type"), error.optString("description")));
                    }
                    return;
                }
                PHBridge bridge = new PHBridge(ip, username);
                List<PHHueParsingError> parsingErrors = bridge.updateCache((JSONObject) answer);
                connectedBridges.put(ip, bridge);
                notificationManager.notifyListeners(l -> l.onBridgeConnected(bridge, username));
                if (!parsingErrors.isEmpty()) {
                    notificationManager.notifyListeners(l -> l.onParsingErrors(parsingErrors));
                }
            } catch (IOException | JSONException | ClassCastException e) {
                notificationManager.notifyListeners(l -> l.onError(PHBridge.BRIDGE_NOT_RESPONDING, "Bridge not responding: " + e.getMessage()));
            }
        });
    }

    /**
     * Asks the bridge for a new user name (POST /api) once a second until its link button is
     * pressed, then connects; after PUSHLINK_TRIES it gives up with onError(1158).
     */
    public synchronized void startPushlinkAuthentication(PHAccessPoint accessPoint) {
        if (pushlink != null) {
            pushlink.cancel(true);
        }
        String body = "{\"devicetype\":" + JSONObject.quote(appName + "#" + deviceName) + "}";
        pushlink = PHHttpConnection.execute(() -> {
            for (int i = 0; i < PUSHLINK_TRIES; i++) {
                try {
                    JSONObject success = new JSONArray(PHHttpConnection.request("POST", "http://" + accessPoint.getIpAddress() + "/api", body))
                            .getJSONObject(0).optJSONObject("success");
                    if (success != null) {
                        accessPoint.setUsername(success.getString("username"));
                        connect(accessPoint);
                        return;
                    }
                } catch (IOException | JSONException e) {
                    // link button not pressed yet, or the bridge did not answer: ask again
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            notificationManager.notifyListeners(l -> l.onError(1158, "Authentication failed"));
        });
    }

    /**
     * While enabled, the bridge's full state refreshes the cache every period; a failed refresh
     * reports onConnectionLost once, the next good one onConnectionResumed.
     */
    public void enableHeartbeat(PHBridge bridge, long periodMs) {
        disableHeartbeat(bridge);
        String ip = bridge.getResourceCache().getBridgeConfiguration().getIpAddress();
        String username = bridge.getResourceCache().getBridgeConfiguration().getUsername();
        boolean[] lost = {false};
        heartbeats.put(bridge, heartbeatTimer.scheduleAtFixedRate(() -> {
            try {
                bridge.updateCache(new JSONObject(PHHttpConnection.request("GET", "http://" + ip + "/api/" + username, null)));
                if (lost[0]) {
                    lost[0] = false;
                    notificationManager.notifyListeners(l -> l.onConnectionResumed(bridge));
                }
            } catch (IOException | JSONException e) {
                if (!lost[0]) {
                    lost[0] = true;
                    PHAccessPoint accessPoint = new PHAccessPoint();
                    accessPoint.setIpAddress(ip);
                    accessPoint.setUsername(username);
                    notificationManager.notifyListeners(l -> l.onConnectionLost(accessPoint));
                }
            }
        }, periodMs, periodMs, TimeUnit.MILLISECONDS));
    }

    public void disableHeartbeat(PHBridge bridge) {
        ScheduledFuture<?> heartbeat = heartbeats.remove(bridge);
        if (heartbeat != null) {
            heartbeat.cancel(false);
        }
    }

    public void disableAllHeartbeat() {
        for (PHBridge bridge : heartbeats.keySet()) {
            disableHeartbeat(bridge);
        }
    }

    public void disconnect(PHBridge bridge) {
        disableHeartbeat(bridge);
        connectedBridges.remove(bridge.getResourceCache().getBridgeConfiguration().getIpAddress());
        if (selectedBridge == bridge) {
            selectedBridge = null;
        }
    }

    /** Stops all work and listeners; the next create() makes a new instance. */
    public void destroySDK() {
        disableAllHeartbeat();
        heartbeatTimer.shutdownNow();
        synchronized (this) {
            if (pushlink != null) {
                pushlink.cancel(true);
            }
        }
        notificationManager.clear();
        synchronized (PHHueSDK.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
