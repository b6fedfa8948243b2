package com.sytavik.sytavik_hue;

/**
 * Process-wide static flag; it resets only when the process restarts.
 */
public class SingletonServiceManager
{
    static public boolean isService_hue_Running = false;   /// läuft der Service_hue
}
