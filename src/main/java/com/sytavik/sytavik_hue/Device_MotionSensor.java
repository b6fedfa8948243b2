/*
 * Sets a motion sensor's sensitivity at construction and turns its JSON status into nine read-only
 * objects. The constructor reads the low-battery threshold and sensitivity from sensor_parameters.
 * It then takes the selected bridge from the Hue SDK, collects the cached sensors that equals
 * accepts, and sets motion sensitivity on those that are presence sensors. update reads the
 * "state" fields before the "config" fields. It sends each value through a check that drops
 * repeats of the last value kept in lastestSendValue.
 */
package com.sytavik.sytavik_hue;

import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.sensor.PHPresenceSensor;
import com.philips.lighting.model.sensor.PHSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import static com.sytavik.sytavik_hue.ExternalConstants.*;

public class Device_MotionSensor extends SensorMain implements IDevice {
	
	private final int INDEX_PRESENCE_STATUS = 0;
	private final int INDEX_ON_STATUS = 1;
	private final int INDEX_LOWBAT_STATUS = 2;
	private final int INDEX_BATTERY_STATUS = 3;
	private final int INDEX_LIGHTLEVEL_STATUS = 4;
	private final int INDEX_DARK_STATUS = 5;
	private final int INDEX_DAYLIGHT_STATUS = 6;
	private final int INDEX_TEMPERATURE_STATUS = 7;
	private final int INDEX_REACHABLE_STATUS = 8;
	private final int[] ObjectNames={
		R.string.Objekt_HUE_MotionSensor_0,
		R.string.Objekt_HUE_MotionSensor_1,
		R.string.Objekt_HUE_MotionSensor_2,
		R.string.Objekt_HUE_MotionSensor_3,
		R.string.Objekt_HUE_MotionSensor_4,
		R.string.Objekt_HUE_MotionSensor_5,
		R.string.Objekt_HUE_MotionSensor_6,
		R.string.Objekt_HUE_MotionSensor_7,
		R.string.Objekt_HUE_MotionSensor_8};
	private final int[] ObjectTypes={
		OBJEKT_TYPE_DPT1,
		OBJEKT_TYPE_DPT1,
		OBJEKT_TYPE_DPT1,
		OBJEKT_TYPE_DPT5,
		OBJEKT_TYPE_DPT9,
		OBJEKT_TYPE_DPT1,
		OBJEKT_TYPE_DPT1,
		OBJEKT_TYPE_DPT9,
		OBJEKT_TYPE_DPT1
	};
	private final int[] ObjectFlags={
			KOMMUNIKATIONS_help_lesen,
			KOMMUNIKATIONS_help_lesen,
			KOMMUNIKATIONS_help_lesen,
			KOMMUNIKATIONS_help_lesen,
			KOMMUNIKATIONS_help_lesen,
			KOMMUNIKATIONS_help_lesen,
			KOMMUNIKATIONS_help_lesen,
			KOMMUNIKATIONS_help_lesen,
			KOMMUNIKATIONS_help_lesen
		};
	private final String TAG_Class = "Device_MotionSensor : ";
	
	private final int lowbat_threshold;
	private final String[] lastestSendValue;
	/**
	 * Positions in sensor_parameters; the constructor passes 60 and 2 alongside these indices.
	 */
	private static final int INDEX_PARAMETER_LOWBAT_THRESHOLD = 2;
	private static final int INDEX_PARAMETER_SENSITIVITY = 3;
	
	@Override
	public int getDeviceId(){
		return getID();
	};
	
	@Override
	public int[] getObjectNames(){
		return ObjectNames;
	};
	@Override
	public int[] getObjectTypes(){
		return ObjectTypes;
	};
	@Override
	public int[] getObjectFlags(){
		return ObjectFlags;
	};
	@Override
	public void finish(){

		if(get_Handler() != null ) get_Handler().sendEmptyMessage(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Thread_finish);
		
	};
	@Override
	public void setObject(int objectId,String[] values){
		MainApplication.Logger.error(TAG_Class + "Error: this object must not be set : " + objectId);	

	};
	
	Device_MotionSensor(List<String> sensor_parameters, String deviceName, Integer deviceId, Service_hue service_hue){
		super(sensor_parameters,deviceName,deviceId, service_hue);

		lastestSendValue = new String[ObjectNames.length];
		// "-1" makes the first real value of every object differ from its slot, so it is sent.
		Arrays.fill(lastestSendValue, "-1");
		
		// Stays empty when there is no selected bridge or the lookup hits a NullPointerException,
		// so the sensitivity loop then does nothing.
		List<PHSensor> sensors = new ArrayList<PHSensor>();
		
		lowbat_threshold = Query.getParameterValue( sensor_parameters , INDEX_PARAMETER_LOWBAT_THRESHOLD , 60); 
		int sensitivity = Query.getParameterValue( sensor_parameters , INDEX_PARAMETER_SENSITIVITY , 2); 
		
        PHBridge bridge = PHHueSDK.getInstance().getSelectedBridge();
        if (bridge == null) {
        	MainApplication.Logger.error("there is no selected bridge.");
            
        }else{


	        try{
		        List<PHSensor> pool_sensors=bridge.getResourceCache().getAllSensors();
		        
		        for (PHSensor sensor : pool_sensors) {
		        	// Uses the prefix comparison below, so every cached sensor sharing the id
		        	// segment before the first '-' is collected, not just one.
		        	if(equals(sensor.getUniqueId())){
		        		sensors.add(sensor);
		        	}
		        }
	        }catch(NullPointerException e){
	        	MainApplication.Logger.error(e.getMessage());
	        }
		}
        for (PHSensor sensor : sensors){
        	// Only presence sensors take a sensitivity; other matched sensors are skipped.
        	if (sensor instanceof PHPresenceSensor){
            	((PHPresenceSensor) sensor).getConfiguration().setMotionSensitivity(sensitivity);
        	}
        }
        
        
	}
	
	// Interface IDevice
	@Override
	public IDevice.Types getType(){
		return IDevice.Types.Type_Sensor;
	}
	
	@Override
	public String getMemberId(){
		return sensorId;
	}
	
	@Override
	public boolean equals(String hueId){
		// Compares only the text before the first '-'. Example: "abc-02-0406" and "abc-02-0400"
		// both give "abc" and match. An id with no '-' is compared whole.
		String[] a = uniqueId.split("-");
		String[] b = hueId.split("-");
		if(a[0].equals(b[0])){
			return true;
		}else{
			return false;
		}
	}
	

	@Override
	public void onUpdateFirst() {
		updateFirst();
	}

	@Override
	public void onUpdate(JSONObject jstate) {
		update(jstate);
		
	}
	
	//------------------------------------------------------------------
	//   private function
	//------------------------------------------------------------------
	
	private void update(JSONObject jstatus){
		try {

			// A missing "state" throws before anything is sent.
			JSONObject jstate = jstatus.getJSONObject("state");
			String str = jstate.optString("presence");
			if(!str.isEmpty()){
				// Only the exact string "true" maps to "1"; "false" or any other text maps to "0".
				sendObjectValue(INDEX_PRESENCE_STATUS, (str.equals("true"))? "1" : "0" );
			}
			
			str = jstate.optString("temperature");
			if(!str.isEmpty()){
				// Temperature arrives in hundredths: 2150 becomes 21.5 and is sent as "21.5".
				float temperature = Float.parseFloat(str) / 100.0F;
				sendObjectValue(INDEX_TEMPERATURE_STATUS , Float.toString(temperature) );
			}

			str = jstate.optString("lightlevel");
			if(!str.isEmpty()){
				// The value is round-tripped through float, so "12000" is sent as "12000.0".
				sendObjectValue(INDEX_LIGHTLEVEL_STATUS, Float.toString(Float.parseFloat(str)) );
			}

			str = jstate.optString("dark");
			if(!str.isEmpty()){
				sendObjectValue(INDEX_DARK_STATUS, (str.equals("true"))? "1" : "0" );
			}

			str = jstate.optString("daylight");
			if(!str.isEmpty()){
				sendObjectValue(INDEX_DAYLIGHT_STATUS, (str.equals("true"))? "1" : "0" );
			}

			// A missing "config" throws here, after the state objects have already been sent.
			JSONObject jconfig = jstatus.getJSONObject("config");		

			str = jconfig.optString("on");
			if(!str.isEmpty()){
				sendObjectValue(INDEX_ON_STATUS, (str.equals("true"))? "1" : "0" );
			}

			str = jconfig.optString("battery");
			if(!str.isEmpty()){
				int battery = Integer.parseInt(str);
				sendObjectValue( INDEX_LOWBAT_STATUS , (battery < lowbat_threshold) ? "1" : "0" );
				// Example: battery 80 sends (80*255)/100 = 204; with the default threshold 60, low
				// battery is "0".
				sendObjectValue( INDEX_BATTERY_STATUS , Integer.toString(( battery * 255)/100 ) );
			}

			str = jconfig.optString("reachable");
			if(!str.isEmpty()){
				// Converted to "1"/"0", unlike the dimmer switch, which sends the raw string.
				sendObjectValue(INDEX_REACHABLE_STATUS, (str.equals("true"))? "1" : "0" );
			}
			
	        
		} catch (Exception e) {
			// Any error abandons the remaining fields of this update.
			MainApplication.Logger.error("received status, e"+e);
		};
	};


	/**
	 * Drops a value equal to the last one sent for that object.
	 */
	private void sendObjectValue(int obj_number,String value){
		if(!lastestSendValue[obj_number].equals(value)){
			sendObjectValue_sytaVik(obj_number, value);
			lastestSendValue[obj_number] = value;
		}
	};

	/**
	 * Empty, so onUpdateFirst sends nothing for this device.
	 */
	private void updateFirst(){};

};
