/*
 * Wraps the system Vibrator service with a range check, so a single call can only request between
 * 0 and 5000 ms.
 */
package com.sydario.serviceplease;

import android.content.Context;
import android.os.Vibrator;

public class VibratorActuator 
{
	private static final int mMaxDurationMs = 5000;

	public static void Vibrate(Context context, int durationMs)
	{
		// For example, 6000 or -1 throws a RuntimeException before the vibrator is touched.
		if (durationMs < 0 || durationMs > mMaxDurationMs)
		{
			throw new RuntimeException(String.format("Vibration duration %s is outside valid range.", durationMs));
		}

		((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(durationMs);
	}

}
