/*
 * Holds one request's outcome (success flag, body text and status code), set once by the
 * constructor and only read afterwards, since the class has no setters.
 */
package com.cydero.remot.wifi.boxee.network.http;

import java.net.MalformedURLException;

public class HttpResponse {

	static final String TAG = "HttpResponse";

	private boolean mSuccess;
	
	private String mContent;

	private int mStatusCode;

	public HttpResponse(boolean success, String content, int responseCode) throws MalformedURLException {
		mSuccess = success;
		
		this.mContent = content;
		this.mStatusCode = responseCode;
	}

	public boolean isSuccess() {
		return mSuccess;
	}
	
	public String getContent() {
		return mContent;
	}
	
	public int getStatusCode() {
		return mStatusCode;
	}
}
