package com.taltatia.mortar;

import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Forwards gamepad axes to native code as channels 0 to 3, tagged with the device id.
 */
public class MotionInputHandler {
    protected boolean hasFocus = true;
    
    public void onMotionEvent(MotionEvent event) {
        
        // Don't process input when input has left our view
        if (!hasFocus) {
            return;
        }
        
        // Pointer sources (touch, mouse) are handled elsewhere
        if (0 != (event.getSource() & InputDevice.SOURCE_CLASS_POINTER)) {
            return;
        }
        
  
        int deviceId = event.getDeviceId();

        // Handle the triggers and disc brake lever
        // Trigger - Looks like this is same as CTRL on keyboard
        if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) >= event.getAxisValue(MotionEvent.AXIS_BRAKE))
        {
            NativeGameLib.motionEvent(deviceId, 0, event.getAxisValue(MotionEvent.AXIS_LTRIGGER), 0.0f);
        }
        else
        {
            NativeGameLib.motionEvent(deviceId, 0, event.getAxisValue(MotionEvent.AXIS_BRAKE),0.0f);
        }
        // Trigger - Looks like this is same as ALT on keyboard
        if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) >= event.getAxisValue(MotionEvent.AXIS_GAS)) 
        {
            NativeGameLib.motionEvent(deviceId, 1, event.getAxisValue(MotionEvent.AXIS_RTRIGGER), 0.0f);
        }
        else
        {
            NativeGameLib.motionEvent(deviceId, 1, event.getAxisValue(MotionEvent.AXIS_GAS),0.0f);
        }
        
        // Left stick and hat
        int[][] stickAndHatAxes = {
                {MotionEvent.AXIS_X, MotionEvent.AXIS_Y},
                {MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y},
        };
        float x = 0;
        float y = 0;
        // Keeps the larger-magnitude value per axis, so stick and hat merge: stick x 0.2 with hat
        // x -1 sends -1. Equal magnitudes keep the earlier source.
        for (int[] a : stickAndHatAxes) {
            float tx = event.getAxisValue(a[0]);
            float ty = event.getAxisValue(a[1]);
                // Save the greatest value
                x = (Math.abs(tx) > Math.abs(x) ? tx : x);
                y = (Math.abs(ty) > Math.abs(y) ? ty : y);
        }
        // Right stick, reported as RX/RY or Z/RZ depending on the controller
        int[][] rightStickAxes = {
                {MotionEvent.AXIS_RX, MotionEvent.AXIS_RY},
                {MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ},
        };
        float rightX = 0;
        float rightY = 0;
        for (int[] a : rightStickAxes) {
            float tx = event.getAxisValue(a[0]);
            float ty = event.getAxisValue(a[1]);
                // Save the greatest value
                rightX = (Math.abs(tx) > Math.abs(rightX) ? tx : rightX);
                rightY = (Math.abs(ty) > Math.abs(rightY) ? ty : rightY);
        }
            // Sent on every event, even with all axes at zero, so the native side also sees the
            // stick return to centre.
            NativeGameLib.motionEvent(deviceId, 2, x, y);
            NativeGameLib.motionEvent(deviceId, 3, rightX, rightY);
    }
    
    public void onFocusLost() {
        hasFocus = false;
        Log.i("taltatia.Mortar", "Motion has lost focus");
    }
    
    public void onFocusRetrieved() {
        hasFocus = true;
        Log.i("taltatia.Mortar", "Motion has gained focus");
    }
}
