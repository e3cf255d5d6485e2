/*
 * Polls on a background thread every 500 ms until CommunicationService is running, then reports
 * back on the UI thread through ServiceReadyListener. The loop has no time limit of its own.
 * onTimeout is reached only when the sleep is interrupted before the service is seen, because a
 * cancelled AsyncTask calls onCancelled instead of onPostExecute.
 */
package com.sydario.serviceplease;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sydario.serviceplease.service.CommunicationService;

public class ServiceReadyTask extends AsyncTask<Object, Object, Object>
{
	private final static String TAG = ServiceReadyTask.class.getSimpleName();
	
	public interface ServiceReadyListener
	{
		public void	onReady();
		public void	onTimeout();
	}
	
	private final ServiceReadyListener	_listener;
	private final Context				_context;
	/**
	 * Set only by the background loop and read in onPostExecute, which AsyncTask runs after
	 * doInBackground has returned.
	 */
	private boolean						_running;
	
	public ServiceReadyTask(final ServiceReadyListener listener, final Context context)
	{
		_listener = listener;
		_context = context;
	}
	
	@Override
	protected Void doInBackground(Object... params) 
	{
		Log.d(TAG, "Service ready task is starting.");
		while(!isCancelled())
		{
			if (ServiceHelper.isServiceRunning(CommunicationService.class, _context))
			{
				_running = true;
				break;
			}
			
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
		}
		
		Log.d(TAG, "Service ready task is exiting.");
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		// False here means the loop ended by interruption rather than by finding the service.
		if (_running == true)
		{
			_listener.onReady();
		}
		else
		{
			_listener.onTimeout();
		}
	}

}
