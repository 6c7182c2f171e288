/*
 * Caches one loaded model and hands it to deliverResult. startLoading reuses the cached value, or
 * else calls loadInBackground synchronously on the caller's thread before delivering.
 */
package com.cydero.remot.wifi.vlc.network.http.content.loader;

public abstract class ModelLoader<Model, Callback> {

	private Model mModel;

	private Callback callback;

	public ModelLoader(Callback callback) {
		this.callback = callback;
	}

	public void startLoading() {
		if (mModel != null) {
			deliverResult(mModel, callback);
		} else {
			forceLoad();
		}
	}

	private void forceLoad() {

		mModel = loadInBackground();
		deliverResult(mModel, callback);
	}

	public abstract Model loadInBackground();

	public abstract void deliverResult(Model mModel, Callback callback);

}
