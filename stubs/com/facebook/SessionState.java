/* Stand-in for the Facebook SDK's SessionState (a sign-in service is not rebuilt). */
package com.facebook;

public enum SessionState {
	/**
	 * Lacks the SDK's OPENING and OPENED_TOKEN_UPDATED.
	 */
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
