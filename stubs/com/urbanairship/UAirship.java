/* Stand-in for Urban Airship's UAirship (a push service, not served): takeOff makes the shared instance. */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {
	private static UAirship shared;
	private final PushManager pushManager = new PushManager();

	public static void takeOff(Application application, AirshipConfigOptions options) {
		// The options are ignored, unlike Urban Airship's takeOff.
		shared = new UAirship();
	}

	public static UAirship shared() {
		return shared;
	}

	public PushManager getPushManager() {
		return pushManager;
	}
}
