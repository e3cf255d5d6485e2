/*
 * Buzzes the device for 1 s, then waits 1.5 s from the start of each buzz, which gives gaps of
 * about 0.5 s. This repeats until the task is cancelled or interrupted.
 */
package com.sydario.serviceplease;

import android.content.Context;
import android.os.AsyncTask;

public class VibrationTask extends AsyncTask<Object, Object, Object>
{
	private final Context _context;
	
	public VibrationTask(final Context context)
	{
		_context = context;
	}
	
	@Override
	protected Void doInBackground(Object... params) 
	{
		while(!isCancelled())
		{
			// 1000 ms lies inside VibratorActuator's 0 to 5000 ms range, so this call never
			// throws.
			VibratorActuator.Vibrate(_context, 1000);
			
			try
			{
				Thread.sleep(1500);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		
		return null;
	}

}
