/*
 * send() calls fetch() on a BlockingHttpRequest built from the address, then passes its success
 * flag, body and status code to the Handler as an HttpResponse; an IOException from either step
 * reaches the caller.
 */
package com.cydero.remot.wifi.boxee.network.http;

import android.util.Log;

import java.io.IOException;

public class HttpRequest {

	static final String		TAG			= "HttpRequest";

	private final BlockingHttpRequest	mReq;

	private final Handler	mHandler;

	public HttpRequest(String address, Handler handler) {
		this.mReq = new BlockingHttpRequest(address);
		this.mHandler = handler;
	}

	public void send() throws IOException {
		Log.d(TAG, String.format("sending request(remote=%s)", mReq));
		mReq.fetch();
		mHandler.handleResponse(new HttpResponse(mReq.isSuccess(),
				mReq.getResponse(), mReq.getResponseCode()));
	}

}
