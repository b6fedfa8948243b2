/*
 * Controls an on/off light through one writable object and reports its on and reachable state
 * through two read-only objects. setObject builds a light state and passes it to updateLightState
 * with lightListener. Status comes back by three routes: onStateUpdate callbacks, JSON passed to
 * onUpdate, and onUpdateFirst. The JSON route first copies "on" and "reachable" into
 * light.getLastKnownLightState(). Every route then calls Check_on and Check_reachable. Those read
 * the last known state and send only values that changed, tracked in lastestSendValue.
 */
package com.sytavik.sytavik_hue;

import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import static com.sytavik.sytavik_hue.ExternalConstants.*;

public class Device_OnOff extends LightMain implements IDevice {

	/**
	 * Created in the constructor and passed to every updateLightState call.
	 */
	private final PHLightListener lightListener;
	
	private final int INDEX_OBJECT_ONOFF = 0;
	private final int INDEX_OBJECT_ONOFF_STATUS = 1;
	private final int INDEX_OBJECT_REACHABLE_STATUS = 2;
	private final int[] ObjectNames={
		R.string.Objekt_HUE_On_Off_0,
		R.string.Objekt_HUE_On_Off_1,
		R.string.Objekt_HUE_On_Off_2};
	private final int[] ObjectTypes={
		OBJEKT_TYPE_DPT1,
		OBJEKT_TYPE_DPT1,
		OBJEKT_TYPE_DPT1
	};
	/**
	 * Only object 0 accepts writes; the other two report status.
	 */
	private final int[] ObjectFlags={
		KOMMUNIKATIONS_help_schreiben,
		KOMMUNIKATIONS_help_lesen,
		KOMMUNIKATIONS_help_lesen
	};
	private final String TAG_Class = "Device_OnOff : ";
	
	private final String[] lastestSendValue;
	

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
		PHLightState lightState = new PHLightState();
		// values is indexed by objectId, so it needs at least objectId+1 entries.
		String str = values[objectId];
		if(objectId == INDEX_OBJECT_ONOFF){
			// Any positive number switches on: "5" gives on, "0" or "-1" gives off. Non-numeric
			// text throws NumberFormatException here, with no catch in this method.
			lightState.setOn( (Integer.parseInt(str) > 0) ? true : false  );	
			// Transition time 0 asks for an immediate switch.
			lightState.setTransitionTime(0);
			updateLightState(light, lightState, lightListener);
		}else{
			MainApplication.Logger.error(TAG_Class + "Error: this object must not be set : " + objectId);	
		}

	};
	
	Device_OnOff(List<String> sensor_parameters, String deviceName, Integer deviceId, Service_hue service_hue){
		super(sensor_parameters,deviceName,deviceId, service_hue);

        lightListener = new PHLightListener() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {
                // Only keys whose identifier part equals this light's lightId are handled. A state
                // part of "on" or "reachable" re-reports that value from the last known state.
                for (String key : successAttribute.keySet()) {
                    String k = get_identifier_from_key(key);
                    if(lightId.equals(k)){
	                    k = get_key_state_from_key(key);
					    if (k.equals("on")) Check_on();
					    if (k.equals("reachable")) Check_reachable();	
                    }
                }
            };

            @Override
            public void onError(int code, String message) {
                // Error code 201 is not logged; all other codes are.
                if(code != 201)MainApplication.Logger.error("arg0:"+code+", arg1:"+message);
            }

            @Override
            public void onReceivingLightDetails(PHLight phLight) {
                
            }

            @Override
            public void onReceivingLights(List<PHBridgeResource> phBridgeResourceList) {
                
            }

            @Override
            public void onSearchComplete() {
                
            }
        };
   
        lastestSendValue = new String[ObjectNames.length];
		
		// "-1" ensures the first "0"/"1" status of each object is sent.
		Arrays.fill(lastestSendValue, "-1"); 
		
		// A type mismatch is only logged; the device is still constructed.
		if(light != null && light.getLightType() != PHLight.PHLightType.ON_OFF_LIGHT){
			MainApplication.Logger.error("invalid light type:"+uniqueId);
		}
	}
	
	// Interface IDevice
	@Override
	public IDevice.Types getType(){
		return IDevice.Types.Type_Light;
	}
	
	@Override
	public String getMemberId(){
		return lightId;
	}
	
	@Override
	public boolean equals(String hueId){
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
	private void updateFirst(){
		// Right after construction both slots hold "-1", so both statuses are sent here.
		Check_on();
		Check_reachable();
	};

	private void update(JSONObject jstatus){
		try {

			JSONObject jstate = jstatus.getJSONObject("state");

			
			String stat = jstate.optString("on");
			boolean value = Boolean.parseBoolean(stat);
			// An absent "on" key gives "", which parseBoolean reads as false, so the light is then
			// recorded as off.
			if(value!=light.getLastKnownLightState().isOn()){
				light.getLastKnownLightState().setOn(Boolean.parseBoolean(stat));
			}
			stat = jstate.optString("reachable");
			value = Boolean.parseBoolean(stat);
			// Same rule for reachable: an absent key records the light as unreachable.
			if(value != light.getLastKnownLightState().isReachable()){
				light.getLastKnownLightState().setReachable(Boolean.parseBoolean(stat));
			}

			// Re-sends from the updated last known state; unchanged values are dropped by
			// sendObjectValue.
			Check_on();
			Check_reachable();
	        
		} catch (Exception e) {
			MainApplication.Logger.error("received status, e"+e);
		};
	};

	/**
	 * Requires light to be non-null; inside update, a null light is caught and logged.
	 */
	private void Check_on(){
		String bstatus = (light.getLastKnownLightState().isOn()) ? "1":"0";
		sendObjectValue(INDEX_OBJECT_ONOFF_STATUS,bstatus);
	};

	private void Check_reachable(){
		String bstatus = (light.getLastKnownLightState().isReachable()) ? "1":"0";
		sendObjectValue(INDEX_OBJECT_REACHABLE_STATUS,bstatus);
		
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
	
}
