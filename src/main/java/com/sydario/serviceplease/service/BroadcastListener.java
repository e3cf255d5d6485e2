/*
 * Runs a thread that listens on the UDP discovery port for peer broadcasts. It joins incoming
 * datagrams until the collected text ends with "}", then passes a new PeerDevice for the sender to
 * the IPeerDiscoveredHandler, unless the message came from this device. A Wi-Fi multicast lock is
 * held while listening so broadcast packets are not filtered out. shutdown clears a flag that the
 * loops check after each receive or its 10-second timeout. Any other exception ends the thread,
 * and the finally block closes the socket and releases the lock.
 */
package com.sydario.serviceplease.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.sydario.serviceplease.DeviceIPAddress;
import com.sydario.serviceplease.model.PeerDevice;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastListener extends Thread
{
	private static final String TAG = BroadcastListener.class.getSimpleName();
	/**
	 * Volatile so that the write made in shutdown on another thread is seen by the loops in
	 * listen.
	 */
	private volatile boolean _running;
	private final IPeerDiscoveredHandler _handler;
	private final Context _context;
	
	public interface IPeerDiscoveredHandler
	{
		public void onPeerDiscovered(PeerDevice peer);
	}
	
	public BroadcastListener(IPeerDiscoveredHandler handler, Context context)
	{
		_running = true;
		_context = context;
		_handler = handler;
	}
	
	public void run()
	{
		listen();
	}
	
	public void shutdown()
	{
		_running = false;
	}
	
	private void listen()
	{
		Log.d(TAG, "Listening for broadcasts...");
		DatagramSocket socket = null;
		WifiManager.MulticastLock lock = null;
		
		try
		{
        	WifiManager wm = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE);
        	lock = wm.createMulticastLock("ServicePleaseWifiLock");
			lock.acquire();
	
			socket = new DatagramSocket(CommunicationService.DiscoveryPort);
			socket.setBroadcast(true);
			// The timeout makes receive return regularly, so a cleared _running flag is noticed
			// even when no packets arrive.
			socket.setSoTimeout(10000);
			while(_running)
			{
				Log.d(TAG, "Waiting for UDP packet...");
				// Read again on each pass because the device's IP can change between messages.
				InetAddress localAddress = InetAddress.getByName(DeviceIPAddress.get(_context));
				
				DatagramPacket packet = null;
				// Reset on each outer pass but built up across datagrams in the inner loop, so a
				// JSON object split over several packets is joined. Any datagram longer than 255
				// bytes is cut to the buffer size.
				String message = "";
				byte[] readBuffer = new byte[255];
				packet = new DatagramPacket(readBuffer, readBuffer.length);
				while(_running)
				{
					try
					{
						// receive shrinks the packet length to the size of the last datagram.
						// Restoring full capacity here stops later datagrams from being cut to
						// that size.
						packet.setLength(readBuffer.length);
						socket.receive(packet);
						ByteArrayInputStream bais = new ByteArrayInputStream(packet.getData(), 0, packet.getLength());
						DataInputStream dis = new DataInputStream(bais);
						String line = "";
						// readLine drops line terminators, so lines are joined directly with
						// nothing between them.
						while((line = dis.readLine()) != null)
						{
							message += line;
						}
						dis.close();
						bais.close();
						
						Log.d(TAG, String.format("So far received: '%s'", message));
						
						// For example, receiving '{"app":"a",' and then '"model":"b"}' joins into
						// one message and only the second packet ends the inner loop.
						if (message.endsWith("}"))
						{
							break;
						}
					}
					catch (SocketTimeoutException e)
					{
						continue;
					}
				}
				
				// The packet is never null here. getAddress stays null only when shutdown ends the
				// inner loop before any datagram arrives.
				if (packet != null && packet.getAddress() != null)
				{
					InetAddress sender = packet.getAddress();
					
					boolean fromLocalDevice = sender.getHostAddress().equals(localAddress.getHostAddress()) ||
										      localAddress.isAnyLocalAddress();
						
					if (fromLocalDevice == false)
					{        		
		        		Log.d(TAG, String.format("Message received to local device '%s' from '%s': '%s'", 
		        								  localAddress.getHostAddress(), sender.getHostAddress(), message));
		        		
		        		// The new peer carries only the sender's address; its model and owner keep
		        		// their empty defaults.
		        		PeerDevice peer = new PeerDevice(sender);
		        		
		        		_handler.onPeerDiscovered(peer);
					}
					else
					{
						Log.d(TAG, String.format("Ignoring as this message was from the local device '%s'.", localAddress.getHostAddress()));
					}
				}
				else
				{
					Log.d(TAG, "No broadcast message so far...");
				}
				 
				try
				{
					// An interrupt during this pause is swallowed, so only _running ends the outer
					// loop.
					Thread.sleep(500);
				}
				catch (InterruptedException ex)
				{}
			} 
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (socket != null)
			{
				socket.close();
			}
			
			if (lock != null)
			{
				lock.release();
			}
		}
		
		Log.d(TAG, "Broadcast listener thread exiting.");
	}
	
	/**
	 * Returns the "model" field of a JSON message, or "(unknown)" when the text is not valid JSON
	 * or has no such string field, since getString throws JSONException in both cases.
	 */
	private String getRemoteDeviceModel(String rawMessage)
	{
		String model = "(unknown)";
		JSONObject json = null;
		try
		{
			json = new JSONObject(rawMessage);
			model = json.getString("model");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return model;
	}    

}
