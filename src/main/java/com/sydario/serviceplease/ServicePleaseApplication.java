/*
 * Sets up crash reporting for the whole app process. The class annotation tells ACRA to send
 * reports silently to a fixed form endpoint with a chosen set of fields, including the last 5000
 * logcat lines with timestamps. onCreate switches this on once, when the application starts.
 */
package com.sydario.serviceplease;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
		mode=ReportingInteractionMode.SILENT, 
		formUri="https://reports.example/BugReports/scripts/report.php", 
		customReportContent = { ReportField.APP_VERSION_NAME, 
								ReportField.ANDROID_VERSION, 
								ReportField.PHONE_MODEL, 
								ReportField.CUSTOM_DATA, 
								ReportField.BRAND, 
								ReportField.USER_APP_START_DATE, 
								ReportField.USER_CRASH_DATE, 
								ReportField.STACK_TRACE, 
								ReportField.PACKAGE_NAME, 
								ReportField.ENVIRONMENT, 
								ReportField.SHARED_PREFERENCES,
								ReportField.LOGCAT },
		logcatArguments = {"-t", "5000", "-v", "time"}		
)

public class ServicePleaseApplication extends Application
{
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// ACRA.init reads the annotation on this class, so crashes thrown before this call are not
		// reported.
		ACRA.init(this);
	}
	
}
