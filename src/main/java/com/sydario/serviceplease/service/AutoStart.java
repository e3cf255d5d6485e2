/*
 * Starts CommunicationService whenever this receiver gets a broadcast; the intent's action is not
 * checked. The static helper lets other callers start the service the same way.
 */
package com.sydario.serviceplease.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AutoStart extends BroadcastReceiver
{
    private static final String TAG = AutoStart.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "onReceive");
        startCommunicationsService(context);
    }
    
    public static void startCommunicationsService(Context context)
    {
    	Log.d(TAG, "Starting communication service.");
		Intent serviceLauncher = new Intent(context, CommunicationService.class);
		// Starting a service that is already running does not create a second instance; it only
		// delivers another start request to the existing one.
		context.startService(serviceLauncher);
		Log.d(TAG, "Started communication service.");    	
    }
}
