/*
 * Announces this device on the local network. After a 1-second delay, and only if the device has a
 * valid IP address, it sends a small JSON discovery message every 2 seconds until cancelled. Each
 * message goes as a UDP broadcast to the same port BroadcastListener binds. Each send opens a
 * fresh socket, works out the subnet broadcast address from the Wi-Fi DHCP info, and closes the
 * socket afterwards.
 */
package com.sydario.serviceplease.service;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.sydario.serviceplease.DeviceIPAddress;
import com.sydario.serviceplease.DeviceModel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastSender extends AsyncTask<Void, Void, Void>
{
    private static final String TAG = BroadcastSender.class.getSimpleName();
    private final Context _context;
    private final long _sendPeriodMs = 2000;
    private final long _delayBeforeSendingMs = 1000;
    /**
     * For example, a 40-character device name keeps only its first 32 characters in the message.
     */
    private final int _maxModelNameLength = 32;
    
    public BroadcastSender(Context context)
    {
    	_context = context;
    }
    
	protected Void doInBackground(Void... v) 
	{
		boolean exit = false;
		String deviceModel = DeviceModel.getDeviceName();
		Log.d(TAG, String.format("Device model: %s", deviceModel));
	
		try
		{
			Thread.sleep(_delayBeforeSendingMs);
		}
		catch (InterruptedException ex)
		{
			Log.d(TAG, "Not sending as the task was interrupted.");
			exit = true;
		}
		
		// An interrupted delay or a missing IP skips the send loop entirely, and the task returns
		// at once.
		if (DeviceIPAddress.isValid(_context) == false)
		{
			Log.d(TAG, "Not sending as this device does not currently have a valid IP address.");
			exit = true;
		}
		
		if (exit == false)
		{
			while(!isCancelled())
			{
				send();
				
				try 
				{
					Thread.sleep(_sendPeriodMs);
				} 
				catch (InterruptedException ex) 
				{
					// cancel(true) interrupts this sleep and ends the loop at once; with
					// cancel(false) the stop is noticed only after the current 2 s sleep.
					break;
				}
			}
		}
		
		Log.d(TAG, "Peer discovery task exiting.");
		
		return null;
	}

	private void send()
	{
		DatagramSocket dgramSocket = null;
		String deviceName = DeviceModel.getDeviceName();
		if (deviceName.length() > _maxModelNameLength)
		{
			deviceName = deviceName.substring(0, _maxModelNameLength);
		}

		JSONObject json = new JSONObject();
		try
		{
			// The message looks like
			// {"app":"serviceplease","model":"<name>","command":"discover"}.
			json.put("app", "serviceplease");
			json.put("model", deviceName);
			json.put("command", "discover");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			
			throw new RuntimeException(e);
		}
		
		Log.d(TAG, "Sending data " + json.toString());
		try 
		{  
			dgramSocket = new DatagramSocket();  
			dgramSocket.setBroadcast(true);
			dgramSocket.setSoTimeout(10000);
			
			InetAddress address = getBroadcastAddress();  
			DatagramPacket packet = buildPacket(json.toString(), address, CommunicationService.DiscoveryPort);  			
			
			dgramSocket.send(packet);  
			Log.d(TAG, "Data was sent to " + address.toString());  
		} 
		catch (SocketException ex) 
		{   
			// Socket and I/O failures are only logged, so a failed send does not stop the loop;
			// the next attempt comes one period later.
			Log.d(TAG, "SocketException occurred when sending data: " + ex.getMessage());
		} 
		catch (IOException ex) 
		{
			Log.d(TAG, "IOException occurred when sending data: " + ex.getMessage());
		} 
		finally 
		{
			if (dgramSocket != null)
			{
				dgramSocket.close();
			}
		}		
	}

	private DatagramPacket buildPacket(String message, InetAddress recipient, int port) throws IOException
	{
		ByteArrayOutputStream baos  = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        // writeBytes writes only the low byte of each char, so the payload is one byte per
        // character and characters above 255 lose their high bits.
        dos.writeBytes(message);
        
        byte[] data = baos.toByteArray();
        DatagramPacket result = new DatagramPacket(data, data.length, recipient, port);
        
        dos.close();
        baos.close();
        
        return result;		
	}
	
	InetAddress getBroadcastAddress() throws IOException 
	{
		WifiManager wifi = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE);      
		DhcpInfo dhcp = wifi.getDhcpInfo();
		Log.d(TAG, "dhcp info: " + dhcp.toString());
		
		// Use the reported netmask, or 255.255.255.0 (little-endian) when none is set
		int baseAddress = (dhcp.netmask == 0) ? 0xffffff : dhcp.netmask;
		
		// & binds tighter than |, so this is (ip & mask) | ~mask. It keeps the network part and
		// sets every host bit to 1.
		int broadcastAddress = dhcp.ipAddress & baseAddress | ~baseAddress;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
		{
			// Taking the low byte first puts the octets in dotted order: shift 0 gives 192, shift
			// 8 gives 168, and so on.
			quads[k] = (byte) ((broadcastAddress >> k * 8) & 0xFF);
		}
		
		return InetAddress.getByAddress(quads);
	}
}
