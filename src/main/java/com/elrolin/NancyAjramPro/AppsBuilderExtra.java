/*
 * Creates and connects a Play services location client when the app has GPS enabled, and stores it
 * in the static field of AppsBuilderApplication for other code to read.
 */
package com.elrolin.NancyAjramPro;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * Starts the location client when the app uses GPS.
 */
public class AppsBuilderExtra {

	public void initUserLocationRetrieve(Activity activity,AppsBuilderApplication app){
		if (app.getGpsEnabled())
			setUserLocationRetrieve(activity);
	}

	public void setUserLocationRetrieve(Context context){
		// The application context keeps the client from holding on to the activity.
		LocationClient client=new LocationClient(context.getApplicationContext());
		client.connect();
		AppsBuilderApplication.mLocationClient=client;
	}
}
