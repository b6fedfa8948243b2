/*
 * Turns a dimmer switch's JSON status into six outgoing objects: switch, dimming, low battery,
 * battery level, raw button event and reachability. onUpdate hands the status to update, which
 * reads "config" first and then "state". Each object is sent through sendObjectValue_sytaVik only
 * when it differs from the entry in lastestSendValue. Depending on the overload used, that entry
 * is either the last value sent or the last lastupdated stamp. All flags are read-only, so
 * setObject only logs.
 */
package com.sytavik.sytavik_hue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import static com.sytavik.sytavik_hue.ExternalConstants.*;

public class Device_DimmerSwitch extends SensorMain implements IDevice {
	
	private final int INDEX_SWITCH_STATUS = 0;
	private final int INDEX_DIMMEN_STATUS = 1;
	private final int INDEX_LOWBAT_STATUS = 2;
	private final int INDEX_BATTERY_STATUS = 3;
	private final int INDEX_BUTTON_STATUS = 4;
	private final int INDEX_REACHABLE_STATUS = 5;
	/**
	 * ObjectNames, ObjectTypes and ObjectFlags are parallel arrays indexed by the INDEX_
	 * constants, so all three must keep the same length and order; lastestSendValue is sized from
	 * ObjectNames.
	 */
	private final int[] ObjectNames={
		R.string.Objekt_HUE_DimSwitch_0,
		R.string.Objekt_HUE_DimSwitch_1,
		R.string.Objekt_HUE_DimSwitch_2,
		R.string.Objekt_HUE_DimSwitch_3,
		R.string.Objekt_HUE_DimSwitch_4,
		R.string.Objekt_HUE_DimSwitch_5 };
	private final int[] ObjectTypes={
		OBJEKT_TYPE_DPT1,
		OBJEKT_TYPE_DPT3,
		OBJEKT_TYPE_DPT1,
		OBJEKT_TYPE_DPT5,
		OBJEKT_TYPE_DPT7,
		OBJEKT_TYPE_DPT1
	};
	private final int[] ObjectFlags={
			KOMMUNIKATIONS_help_lesen,
			KOMMUNIKATIONS_help_lesen,
			KOMMUNIKATIONS_help_lesen,
			KOMMUNIKATIONS_help_lesen,
			KOMMUNIKATIONS_help_lesen,
			KOMMUNIKATIONS_help_lesen
		};
	private final String TAG_Class = "Device_DimmerSwitch : ";
	
	private final int lowbat_threshold;
	/**
	 * One slot per object. The dimming slot is shared: click and release store a value there,
	 * while a hold stores a lastupdated stamp.
	 */
	private final String[] lastestSendValue;
	private static final int INDEX_PARAMETER_LOWBAT_THRESHOLD = 2;
	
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
	
	Device_DimmerSwitch(List<String> sensor_parameters, String deviceName, Integer deviceId, Service_hue service_hue){
		super(sensor_parameters,deviceName,deviceId, service_hue);

		lastestSendValue = new String[ObjectNames.length];
		// "-1" fills every slot so the first real value of each object differs and is sent, unless
		// that value is itself "-1".
		Arrays.fill(lastestSendValue, "-1");

		lowbat_threshold = Query.getParameterValue( sensor_parameters , INDEX_PARAMETER_LOWBAT_THRESHOLD , 60); 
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
		// Exact string match, unlike the motion sensor, which compares only the part before the
		// first '-'.
		if(uniqueId.equals(hueId)){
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

			// getJSONObject throws when "config" is missing; the catch below then logs and nothing
			// is sent.
			JSONObject jconfig = jstatus.getJSONObject("config");

			// optString yields "" for an absent key, which skips this block. Example: battery 50
			// with threshold 60 sends low battery "1" and level (50*255)/100 = 127 after integer
			// division; battery 100 gives 255.
			String str = jconfig.optString("battery");
			if(!str.isEmpty()){
				int battery = Integer.parseInt(str);
				sendObjectValue( INDEX_LOWBAT_STATUS , (battery < lowbat_threshold) ? "1" : "0" );
				sendObjectValue( INDEX_BATTERY_STATUS , Integer.toString(( battery * 255)/100 ) );
			}

			str = jconfig.optString("reachable");
			if(!str.isEmpty()){
				// Sent as the raw string, for example "true", not converted to "1"/"0".
				sendObjectValue(INDEX_REACHABLE_STATUS, str );
			}
			
			JSONObject jstate = jstatus.getJSONObject("state");		
			
			String lastupdated = jstate.optString("lastupdated");
			String event = jstate.optString("buttonevent");
			// A JSON null buttonevent reads as "null" and ends the update after the config objects
			// were sent. An absent key gives "", which makes parseInt throw into the catch.
			if(event.equals("null") ) return;
			
			int pressbutton = Integer.parseInt( event );


			// buttonevent: thousands digit is the button, remainder is the kind of press
			int switchpress = pressbutton % 1000;
			// Example: 2002 gives buttonkind 2 (UP) and switchpress 2 (hold); 4002 gives OFF.
			int buttonkind = pressbutton / 1000;
			switch(buttonkind){
			case 1: //on button
				// This overload is keyed on lastupdated, so every new press is reported even when
				// the value "1" repeats, and a re-delivered event with the same stamp is not.
				sendObjectValue(INDEX_SWITCH_STATUS,"1",lastupdated);
				break;
			case 2: //UP button
				switch(switchpress){
				case 3: //release
					sendObjectValue( INDEX_DIMMEN_STATUS , "0" );
					break;
				case 2: //hold
					// A hold sends a "9" then "0" pulse once per new stamp, bypassing the value
					// check, and stores the stamp. A later release "0" therefore differs from the
					// slot and is sent.
					if(!lastestSendValue[INDEX_DIMMEN_STATUS].equals(lastupdated)){
						sendObjectValue_sytaVik(INDEX_DIMMEN_STATUS, "9");
						sendObjectValue_sytaVik(INDEX_DIMMEN_STATUS, "0");
						lastestSendValue[INDEX_DIMMEN_STATUS] = lastupdated;
					}
					break;
				case 1: //click
					sendObjectValue(INDEX_DIMMEN_STATUS,"9");
					break;
				// Other press codes send nothing on the dimming object but still reach the
				// button-status send below.
				default:
				}
				
				break;
			case 3: //DOWN button
				switch(switchpress){
				case 3: //release
					sendObjectValue( INDEX_DIMMEN_STATUS , "0" );
					break;
				case 2: //hold
					if(!lastestSendValue[INDEX_DIMMEN_STATUS].equals(lastupdated)){
						// Same pulse as UP hold, but with "1" as the dimming step.
						sendObjectValue_sytaVik(INDEX_DIMMEN_STATUS, "1");
						sendObjectValue_sytaVik(INDEX_DIMMEN_STATUS, "0");
						lastestSendValue[INDEX_DIMMEN_STATUS] = lastupdated;
					}
					break;
				case 1: //click
					sendObjectValue(INDEX_DIMMEN_STATUS,"1");
					break;
				default:
				}
				break;
			case 4: //OFF button
				sendObjectValue(INDEX_SWITCH_STATUS,"0",lastupdated);
				break;
			// Unknown buttons fall through to the raw button-event send.
			default:
				break;
			}
			// Example: event 2002 sends "2002" once per lastupdated.
			sendObjectValue(INDEX_BUTTON_STATUS,Integer.toString(pressbutton),lastupdated);	
		} catch (Exception e) {
			// Any parse or missing-key error stops the rest of the update; objects already sent
			// stay sent.
			MainApplication.Logger.error("received status, e"+e);
		};
	};

	/**
	 * Skips the send when lastupdated matches the stored stamp. If lastupdated is absent it is ""
	 * each time, so only the first such event is sent.
	 */
	private void sendObjectValue(int obj_number,String value,String lastupdated){
		if(!lastestSendValue[obj_number].equals(lastupdated)){
			sendObjectValue_sytaVik(obj_number, value);
			lastestSendValue[obj_number] = lastupdated;
		}
	};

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
