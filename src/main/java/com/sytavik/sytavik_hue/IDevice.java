/*
 * Declares what every device object offers: int tables describing its objects, value and JSON
 * update entry points, identity accessors, a Types kind and a finish call.
 */
package com.sytavik.sytavik_hue;

import org.json.JSONObject;

public interface IDevice {

    int[] getObjectTypes();
    int[] getObjectFlags();
    int[] getObjectNames();

    void setObject(final int objectIndex, final String[] values);

    void onUpdateFirst();
    void onUpdate(final JSONObject jsonObject);

    String getMemberId();
    boolean equals(String MemberId);
    int getDeviceId();
    String getName();

    Types getType();
    enum Types {
        Type_None, Type_Light, Type_Sensor
    }

    void finish();
}
