/*
 * Stand-in for the Facebook SDK's Session (a sign-in service is not rebuilt): opening a session
 * gives it a token made from the application id, with no login and no network.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session active;
	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	/** The session saved under "com.facebook.Session" (its application id), or null. */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		String applicationId = bundle.getString("com.facebook.Session");
		return applicationId == null ? null : new Session(applicationId);
	}

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// Always opens, ignoring allowLoginUI, unlike the SDK, which without a cached token opens
		// only when login UI is allowed.
		Session session = new Session(active == null ? null : active.applicationId);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		// Opens at once with a made-up token, with no login step as the SDK has.
		accessToken = "token-" + applicationId;
		state = SessionState.OPENED;
		if (request.callback != null) request.callback.call(this, state, null);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
