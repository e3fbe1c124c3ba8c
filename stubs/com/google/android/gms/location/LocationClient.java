/* Stand-in for Play Services' LocationClient (a device service, not served): only connects. */
package com.google.android.gms.location;

import android.content.Context;

public class LocationClient {
	private boolean connected;

	public LocationClient(Context context) {
	}

	public void connect() {
		// Connects at once; Play Services connects asynchronously.
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}
}
