/* Stand-in for Urban Airship's AirshipConfigOptions (a push service, not served): the settings that takeOff gets. */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
	public String gcmSender;
	public String developmentAppKey;
	public String developmentAppSecret;
	public boolean inProduction;
	public String[] additionalGCMSenderIds;

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		// Reads no airshipconfig.properties, unlike Urban Airship.
		return new AirshipConfigOptions();
	}
}
