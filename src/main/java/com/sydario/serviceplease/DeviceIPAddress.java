package com.sydario.serviceplease;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * This device's Wi-Fi IPv4 address, read from WifiManager as dotted text.
 */
public class DeviceIPAddress
{
	public static String get(Context context)
	{
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		int address = wifi.getConnectionInfo().getIpAddress();
		// WifiInfo keeps the first octet in the low byte.
		return String.format(Locale.US, "%d.%d.%d.%d", address & 0xFF, (address >> 8) & 0xFF, (address >> 16) & 0xFF, (address >> 24) & 0xFF);
	}

	public static boolean isValid(Context context)
	{
		return !get(context).equals("0.0.0.0");
	}
}
