/*
 * Runs in place of the app's application class in tests: it grants the network permissions, starts
 * the local backend, then clears Parse's state before handing over to the app's own start-up.
 */
package com.elrolin.NancyAjramPro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;

import backend.BackendServer;

import com.parse.Parse;

import java.lang.reflect.Method;

/**
 * The application under Robolectric: the backend stand-in runs at baseurl's port, and Parse,
 * which refuses a second initialize in one process, is reset before each start.
 */
public class TestAppsBuilderApplication extends AppsBuilderApplication {
	@Override
	public void onCreate() {
		shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
		try {
			BackendServer.start(Uri.parse(getString(R.string.baseurl)).getPort());
			Method destroy = Parse.class.getDeclaredMethod("destroy");
			destroy.setAccessible(true);
			destroy.invoke(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Called last, so the app's start-up finds the backend running and Parse cleared.
		super.onCreate();
	}
}
