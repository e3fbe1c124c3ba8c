/* Stand-in for Urban Airship's PushManager (a push service, not served): keeps the notifications switch. */
package com.urbanairship.push;

public class PushManager {
	private boolean userNotificationsEnabled;

	public void setUserNotificationsEnabled(boolean enabled) {
		// Only stored; no registration follows.
		userNotificationsEnabled = enabled;
	}
}
