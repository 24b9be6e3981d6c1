/*
 * Bridges Android input-device events to the native game library, reporting gamepads as attached
 * or detached. The constructor registers this object as an InputManager listener. Each added
 * device passes a source check before NativeGameLib.onGameControllerAttach is called, and each
 * removed device id goes straight to onGameControllerDetach. ReconnectControllers re-scans every
 * current device id on construction, onResume and onPostGameInit, so the native side also hears
 * about controllers that were present before the listener existed.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.input.InputManager;
import android.util.Log;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.Set;

public class AndroidGameControllerManager implements InputManager.InputDeviceListener
{	
	private Activity mActivity = null;
	private InputManager mInputManager = null;
	
	public AndroidGameControllerManager(Activity activity)
	{
		mActivity = activity;	
	    
		// The service comes from the application context, not the activity; with a null handler
		// the listener callbacks run on the constructing thread's looper.
		mInputManager = (InputManager)MortarApplication.getContext().getSystemService(Context.INPUT_SERVICE);
		
		if(mInputManager!=null)
			mInputManager.registerInputDeviceListener(this, null);
		
		ReconnectControllers();
	}
	
	public void onPause() 
	{
	}
	
	public void onResume() 
	{
		//re init controllers here
		ReconnectControllers();
	}
	
	public void onPostGameInit() 
	{
		ReconnectControllers();
	}
	
	private boolean IsValidGameController(int deviceId)
	{
		InputDevice pcDev = InputDevice.getDevice(deviceId);
		// An id whose device has already gone yields null from getDevice and is rejected.
		if(pcDev != null)
		{
		    int devSources = pcDev.getSources();
		    //A game controller must report both gamepad and joystick sources
		    if((devSources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
		    		&& (devSources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) 
		    {
		    	return true;
		    }
		}
		return false;
	}
	
	private String GetControllerName(int deviceId)
	{
		InputDevice pcDev = InputDevice.getDevice(deviceId);
		// pcDev is not null-checked here; the only caller runs this right after
		// IsValidGameController has found the device.
		String ControllerName = pcDev.getName();
		
		// Only for a device whose name contains "Broadcom" is a paired Bluetooth name from
		// getBackupBluetoothName considered as a replacement.
		if(ControllerName.contains("Broadcom"))
		{
			//Try getting the bluetooth name
			String bluetoothName = getBackupBluetoothName();
			//if it is empty fall back on the controller name provide by the device
			if(bluetoothName != "")
			{
				ControllerName = bluetoothName;
			}
		}

		return ControllerName;
	}
	
	private void AttachController(int deviceId)
	{	
		if(IsValidGameController(deviceId))
		{				
			NativeGameLib.onGameControllerAttach(deviceId,GetControllerName(deviceId));
		}
	}
	
	private void DetachController(int deviceId)
	{
		// No source check here: the native side gets a detach for every removed input device id,
		// including ones it never saw attached.
		NativeGameLib.onGameControllerDetach(deviceId);
	}
	
	private void ReconnectControllers()
	{
		// The list is rebuilt on every call, so it only skips ids repeated within one getDeviceIds
		// result; controllers reported on earlier calls are attached again.
		ArrayList<Object> connectedDeviceIDs = new ArrayList<Object>();
		
		final int[] deviceIDs = InputDevice.getDeviceIds();
		
		for(int deviceID : deviceIDs)
		{
			if(!connectedDeviceIDs.contains(deviceID))
			{
				AttachController(deviceID);
				connectedDeviceIDs.add(deviceID);
			}
		}
	}
	
	public String getBackupBluetoothName()
	{
	    //Attempt to provide some backup bluetooth names from paired devices
	    String devicename = "";
		try {
		   // getDefaultAdapter returns null on devices without Bluetooth; that failure, like any
		   // other while reading bonded devices, is caught and logged and leaves the empty string.
		   Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		   for(BluetoothDevice device : pairedDevices) 
		   {
		       // The first bonded device whose name contains "Samsung" wins; when several match,
		       // the set's iteration order decides.
		       if(device.getName().contains("Samsung")) 
		       {
		           devicename = device.getName();
		           break;
		       }
		   } 
		   
		} catch(Exception e) {
		    Log.i("taltatia.Mortar", e.toString());
		}
		return devicename;
	}
	
	@Override
	public void onInputDeviceAdded(int deviceId) 
	{
		Log.v("taltatia.Mortar", "onInputDeviceAdded called, id is: " + deviceId);
		AttachController(deviceId);
	}

	@Override
	public void onInputDeviceChanged(int deviceId) 
	{
		// NOP
	}
	
	@Override
	public void onInputDeviceRemoved(int deviceId) 
	{
		Log.v("taltatia.Mortar", "onInputDeviceRemoved called, id is: " + deviceId);
		DetachController(deviceId);
	}
}
