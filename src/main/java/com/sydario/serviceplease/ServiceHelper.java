/*
 * Reports whether a service of the given class is running by comparing its class name with the
 * component class name of each service that ActivityManager lists.
 */
package com.sydario.serviceplease;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceHelper
{
	public static boolean isServiceRunning(Class<?> serviceClass, Context context)
	{
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (serviceClass.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}
}
