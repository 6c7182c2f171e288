/*
 * Background task base that, on completion, shows a toast built at construction time and then
 * passes the result to onResult.
 */
package com.cydero.remot.wifi.sonos;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

public abstract class ToastAsyncTask<T> extends AsyncTask<Void, Void, T> {
	private Toast toast;
	
	public ToastAsyncTask(Context ctx, String message) {
		toast = Toast.makeText(ctx, message, 3);
	}
	
	@Override
	protected final void onPostExecute(T result) {
		toast.show();
		onResult(result);
	}
	
	protected void onResult(T result) {
		
	}
}
