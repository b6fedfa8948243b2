/*
 * Resolves one sensor of the selected Hue bridge by its name, keeps its bridge id and unique id,
 * logs its maker and name, and then runs a looper thread whose handler reacts only to the finish
 * message. Values are passed to the service tagged with this object's ID.
 */
package com.sytavik.sytavik_hue;

import android.os.Handler;
import android.os.HandlerThread;

import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.sensor.PHSensor;

import java.util.List;
import java.util.Locale;

import static com.sytavik.sytavik_hue.ExternalConstants.*;

class SensorMain extends HandlerThread {

    // this id is used to differentiate values read by different devices
    private final int ID;

    // sensor object of the bridge
    private PHSensor sensor;
    String sensorId;
    String uniqueId;

    private Handler handler = null;
    private final Service_hue service;

    /**
     * With no selected bridge or no sensor of the given name the constructor returns early: the
     * thread is never started and get_Handler() returns null.
     */
    SensorMain(List<String> params, String deviceName, Integer newID, Service_hue newService) {
        super("SensorMain hue");

        ID = newID;
        service = newService;

        MainApplication.Logger.info(String.format(Locale.US, "device=%s, id=%d.", deviceName, newID));

        PHHueSDK phHueSDK = PHHueSDK.getInstance();
        PHBridge bridge = phHueSDK.getSelectedBridge();
        if (bridge == null) {
            MainApplication.Logger.error("there is no selected bridge.");
            return;
        }

        // find the sensor by its name
        String nameSensor = params.get(Constants.INDEX_PARAMETER_Name);
        try {
            // The first sensor whose name equals the parameter wins; a NullPointerException from
            // the cache or from a sensor without a name is logged and leaves sensor null.
            List<PHSensor> listSensors = bridge.getResourceCache().getAllSensors();
            for (PHSensor s : listSensors) {
                if (s.getName().equals(nameSensor)) {
                    sensor = s;
                    break;
                }
            }
        } catch (NullPointerException e) {
            MainApplication.Logger.error(e.getMessage());
        }

        if (sensor == null) {
            MainApplication.Logger.error("cannot determine sensor=" + nameSensor);
            return;
        }

        sensorId = sensor.getIdentifier();
        uniqueId = sensor.getUniqueId();

        // log the sensor status
        getStatusSensor(sensor);

        // start() precedes setHandler() because getLooper() needs the running thread.
        start();
        setHandler();
    }

    /**
     * Null until the constructor has found the sensor and started the thread.
     */
    Handler get_Handler() {
        return handler;
    }


    private void setHandler() {
        handler = new Handler(getLooper(), msg -> {
                    try {
                        switch (msg.what) {
                            // Drops any queued messages and stops the looper, which ends the
                            // thread.
                            case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Thread_finish:
                                handler.removeCallbacksAndMessages(null);
                                handler.getLooper().quit();
                                quit();
                                break;

                            default:
                                MainApplication.Logger.error("unknown message, what:" + msg.what + "  arg1:" + msg.arg1 + "  arg2:" + msg.arg2);
                                break;
                        }
                    } catch (Exception e) {
                        MainApplication.Logger.error("exception, what:" + msg.what + "   e:" + e);
                    }
                    return true;
                }
        );
    }

    // returns the ID of this task
    int getID() {
        return ID;
    }

    //  ++++++++++++++++++++++++++++++ Status Sensor +++++++++++++++++++++++++++++++++++++
    private void getStatusSensor(PHSensor bridgeSensor) {

        MainApplication.Logger.info("--- Status Sensor ---");

        final String manufacturerName = bridgeSensor.getManufacturerName();
        MainApplication.Logger.info(service.getResources().getString(R.string.Lampeninfo_Hersteller) + ": " + manufacturerName);

        final String bridgeSensorName = bridgeSensor.getName();
        MainApplication.Logger.info(service.getResources().getString(R.string.Lampeninfo_Name) + ": " + bridgeSensorName);

        MainApplication.Logger.info("----");
    }

    /**
     * Forwards obj with the given what to the service, tagged with getID().
     */
    void sendObjectValue_sytaVik(int what, String obj) {
        service.sendValue_sytaVik(getID(), what, obj);
    }

}
