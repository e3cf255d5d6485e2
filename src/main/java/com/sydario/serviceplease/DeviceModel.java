package com.sydario.serviceplease;

import android.os.Build;

/**
 * The name this device goes by in its peers' lists.
 */
public class DeviceModel
{
	public static String getDeviceName()
	{
		return Build.MODEL;
	}
}
