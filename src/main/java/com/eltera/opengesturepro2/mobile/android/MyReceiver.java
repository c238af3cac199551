/*
 * Opens GestureActivity on any broadcast it receives, but only when the gesture-on-camera
 * preference is on (off by default); any exception is printed and dropped.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyReceiver  extends BroadcastReceiver  {  

    @Override  
    public void onReceive(Context context, Intent intent) {  
    	try{
    		SharedPreferences mPrefs=PreferenceManager.getDefaultSharedPreferences(context);   	
        	if(mPrefs.getBoolean(context.getString(R.string.key_is_gesture_on_camera), false)){
        		Intent dialogIntent = new Intent(context, GestureActivity.class);
                // A receiver's context is not an activity, so starting one needs a new task.
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(dialogIntent);
        	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
}
