/*
 * Polls a Hue bridge over HTTP on its own looper thread and feeds the JSON replies into the device
 * list it was given. The constructor reads the bridge address and user, starts the thread, builds
 * the handler and queues three delayed messages: a one-time first update, then the first sensors
 * and lights fetches. Each fetch message re-posts itself with its period, so polling continues
 * until that period is zero or finish() clears the queue. Replies arrive in the two listeners,
 * which parse the body and call onUpdate on the matching devices.
 */
package com.sytavik.sytavik_hue;

import android.os.Handler;
import android.os.HandlerThread;

import com.philips.lighting.hue.listener.PHHTTPListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeConfiguration;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.sytavik.sytavik_hue.ExternalConstants.*;

class Query extends HandlerThread {

    /**
     * Holds the caller's list itself, not a copy; it is read on the looper thread and in both HTTP
     * listeners.
     */
    private final List<IDevice> _devices;
    private final PHBridge _bridge;
    private Handler handler = null;
    private final String address;
    private final String user;
    private int updateTimerSensors;
    private int updateTimerLights;
    PHHTTPListener listenerLights;
    PHHTTPListener listenerSensors;


    Query(int _updateTimerLights, int _updateTimerSensors, List<IDevice> devices, Service_hue service, PHBridge bridge) {
        super("Query_hue");

        _devices = devices;
        _bridge = bridge;

        PHBridgeConfiguration bridgeConfiguration = bridge.getResourceCache().getBridgeConfiguration();
        address = bridgeConfiguration.getIpAddress();
        user = bridgeConfiguration.getUsername();

        MainApplication.Logger.info("Address=" + address);

        // Lights multiply by 1000 and sensors by 100, so an argument of 5 gives 5000 ms for lights
        // and 500 ms for sensors; a zero period means that poll never fetches.
        updateTimerLights = _updateTimerLights * 1000;
        updateTimerSensors = _updateTimerSensors * 100;

        // start() must come first because getLooper() in setHandler() needs the running thread,
        // and handler must exist before the messages below are posted.
        start();
        setHandler();

        // First update after 5 s, sensors at 6 s, lights at 7 s; every later fetch is scheduled by
        // the handler itself.
        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_update_erste_mal, 5000);
        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_update_Lights, 7000);
        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_update_Sensors, 6000);
    }

    /**
     * Called from setHandler() before the handler is built, so both listeners exist before any
     * fetch message can run.
     */
    private void prepareHandel() {

        listenerLights = response -> {
            // Bodies shorter than 30 characters count as failures and touch no device.
            if (response == null || response.length() < 30) {
                MainApplication.Logger.error("HTTPResponse NOK:" + response);
                return;
            }
            try {
                JSONObject json_Object = new JSONObject(response);

                // The body is one object keyed by light id; getJSONObject throws when a device's
                // id is absent, and the outer catch then ends the loop, so lights later in the
                // list miss this reply.
                for (IDevice obj : _devices) {
                    if (obj.getType() == IDevice.Types.Type_Light) {
                        String tID = obj.getMemberId();

                        if (tID != null)
                            obj.onUpdate(json_Object.getJSONObject(tID));
                        else
                            MainApplication.Logger.error("received status id not found device Type_Light");
                    }
                }

            } catch (Exception e) {
                MainApplication.Logger.error("received status, e" + e);
            }
        };

        listenerSensors = response -> {
            if (response == null || response.length() < 30) {
                MainApplication.Logger.error("HTTPResponse NOK:" + response);
                return;
            }

            try {
                JSONObject json_Object = new JSONObject(response);
                JSONArray jsonArray = json_Object.names();
                String name;
                JSONObject singleSensor;

                if (jsonArray != null) {
                    for (IDevice device : _devices) {
                        if (device.getType() == IDevice.Types.Type_Sensor) {
                            // Each sensor device is tested against each entry of the reply; a bad
                            // entry only skips itself through the inner catch.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    name = jsonArray.get(i).toString();
                                    if (name.isEmpty()) continue;

                                    singleSensor = json_Object.getJSONObject(name);

                                    // A device is updated only when its equals accepts the entry's
                                    // uniqueid string.
                                    if (device.equals(getUniqueId(singleSensor))) {
                                        device.onUpdate(singleSensor);
                                    }
                                } catch (Exception e) {
                                    MainApplication.Logger.error("received status id Type_Sensor == null");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                MainApplication.Logger.error("received status, e" + e);
            }
        };
    }

    private static String getUniqueId(JSONObject sensor) {
        return sensor.optString("uniqueid");
    }


    private void setHandler() {

        prepareHandel();

        // The callback always returns true and logs any exception, so one failing message doesn't
        // stop the later ones.
        handler = new Handler(getLooper(), msg -> {

            try {
                switch (msg.what) {
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_dimming:
                        // ignored
                        break;

                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_update_erste_mal:
                        for (IDevice device : _devices) {
                            device.onUpdateFirst();
                        }
                        break;

                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_update_Lights: {
                        // Zero ends lights polling here; a positive period re-posts before the
                        // fetch so the cycle continues even if the GET fails; a negative one is
                        // reset to zero, so this fetch runs once and no further message follows.
                        if (updateTimerLights == 0) break;

                        if (updateTimerLights > 0)
                            handler.sendEmptyMessageDelayed(msg.what, updateTimerLights);
                        else
                            updateTimerLights = 0;

                        String url = String.format("http://%s/api/%s/lights/", address, user);

                        MainApplication.Logger.debug("update light, address=" + address);

                        _bridge.doHTTPGet(url, listenerLights);
                        break;
                    }

                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_update_Sensors: {
                        if (updateTimerSensors == 0) break;

                        if (updateTimerSensors > 0)
                            handler.sendEmptyMessageDelayed(msg.what, updateTimerSensors);
                        else
                            updateTimerSensors = 0;

                        String url = String.format("http://%s/api/%s/sensors/", address, user);

                        MainApplication.Logger.debug("update sensors, address=" + address);

                        _bridge.doHTTPGet(url, listenerSensors);
                        break;
                    }

                    // Clears every pending timer message first so no fetch runs after the looper
                    // stops.
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Thread_finish:
                        handler.removeCallbacksAndMessages(null);
                        handler.getLooper().quit();
                        quit();
                        break;

                    default:
                        MainApplication.Logger.error("unknown message, what:" + msg.what + ", arg1:" + msg.arg1 + ", arg2:" + msg.arg2);
                        break;
                }
            } catch (Exception e) {
                MainApplication.Logger.error("exception, what:" + msg.what + "   e:" + e);
            }
            return true;
        });
    }


    /**
     * Moves the next lights fetch to 500 ms from now: a queued lights message is dropped first so
     * two cycles don't run side by side, and the fetch it triggers re-posts the regular period.
     */
    public void newUpdateLigth() {
        if (handler != null) {
            if (handler.hasMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_update_Lights))
                handler.removeMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_update_Lights);

            handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_update_Lights, 500);
        }
    }


    void finish() {
        if (handler != null) handler.sendEmptyMessage(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Thread_finish);
    }


    /**
     * Returns the entry at pos as an int, keeping _default when pos is out of range, the entry is
     * null or empty, or it isn't a number. Example: for ["a", "12"], pos 1 gives 12, pos 0 logs
     * and gives the default, pos 2 gives the default.
     */
    static int getParameterValue(List<String> par, int pos, int _default) {
        if (pos < par.size()) {
            String s = par.get(pos);

            if (s != null && !s.isEmpty()) {
                try {
                    _default = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    MainApplication.Logger.error("Value is not a number: " + s + ", e:" + e);
                }
            }
        }
        return _default;
    }
}
