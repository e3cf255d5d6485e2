/*
 * Holds what is known about one other device on the network: its fixed address, model, owner,
 * sound id, the UTC time it was last heard from, and two call-state flags. The constructor stamps
 * the ping time, so a new peer starts out as just seen. The id is built from the model and the
 * host address, so calling setModel changes what getId returns.
 */
package com.sydario.serviceplease.model;

import android.text.format.Time;
import android.util.Log;

import java.net.InetAddress;

public class PeerDevice 
{
	private final static String TAG = PeerDevice.class.getSimpleName();
	
	private final InetAddress	_address;
	private String				_model = "";
	private String				_owner = "";
	private int					_soundId = 0;
	/**
	 * The reference is final but the object is mutable. updateLastPingTime overwrites it in place,
	 * and getLastPingTime hands out this same object, so callers keeping it see later updates.
	 */
	private final Time			_pingTime = new Time(Time.TIMEZONE_UTC);
	private boolean				_callingUs;
	private boolean				_beingCalled;
	
	public PeerDevice(final InetAddress address)
	{
		_address = address;
		
		updateLastPingTime();
	}
	
	public String getModel() 
	{
		return _model; 
	}
	
	public String getOwner()
	{
		return _owner;
	}
	
	public int getSoundId()
	{
		return _soundId;
	}
	
	public InetAddress getAddress()
	{
		return _address;
	}
	
	public void setModel(String model)
	{
		_model = model;
	}
	
	public void setOwner(String owner)
	{
		_owner = owner;
	}
	
	public void setSoundId(int soundId)
	{
		_soundId = soundId;
	}
	
	public String getId()
	{
		return String.format("%s@%s", _model, _address.getHostAddress());
	}
	
	public void updateLastPingTime()
	{
		_pingTime.setToNow();
	}
	
	public Time getLastPingTime()
	{
		return _pingTime;
	}
	
	public boolean isCallingUs()
	{
		return _callingUs;
	}
	
	public void	setIsCallingUs(boolean isCalling)
	{
		_callingUs = isCalling;
		
		Log.d(TAG, String.format("Peer %s is %s", _address.getHostAddress(), isCalling ? "calling us." : "not calling us."));
	}
	
	public boolean isBeingCalledByUs()
	{
		return _beingCalled;
	}
	
	public void	setIsBeingCalledByUs(boolean isBeingCalled)
	{
		_beingCalled = isBeingCalled;
		
		Log.d(TAG, String.format("Peer %s is %s", _address.getHostAddress(), isBeingCalled ? "being called." : "not being called."));
	}
}
