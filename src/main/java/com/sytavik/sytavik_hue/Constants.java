package com.sytavik.sytavik_hue;

/**
 * Parameter indices 0 to 2 are shared; device classes continue their own parameters from index 3.
 */
class Constants {
    /**
     * anzahl der geräte ohne lizenz
     */
    static final int COUNT_DEVICE_WITHOUT_LICENSE = 2;
    /**
     * Parameterindex Name
     */
    static final int INDEX_PARAMETER_Name = 0;
    /**
     * Parameterindex Update
     */
    static final int INDEX_PARAMETER_Update = 1;
    /**
     * Parameterindex Dimmspeed
     */
    static final int INDEX_PARAMETER_Dimmspeed = 2;


}
