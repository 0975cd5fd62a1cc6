package com.lanredex.tools;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

public class Comm_Bugly {
	// Set once Bugly is started, so it is started once per process.
	public static boolean isConfig = false;

	public static void initCrashReport(Context context, String appId, CrashReport.UserStrategy strategy) {
		// The third argument false turns Bugly's debug mode off.
		CrashReport.initCrashReport(context, appId, false, strategy);
		// Set only after the init call returns, so it stays false if the init throws.
		isConfig = true;
	}
}
