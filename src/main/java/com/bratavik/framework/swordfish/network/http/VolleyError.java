package com.bratavik.framework.swordfish.network.http;

/**
 * A failed request as the app's listeners receive it: Volley's error, whose networkResponse
 * carries the HTTP status and body (null when the server was not reached).
 */
public class VolleyError extends com.android.volley.VolleyError {

	public VolleyError(com.android.volley.VolleyError cause) {
		super(cause.networkResponse);
		initCause(cause);
	}
}
