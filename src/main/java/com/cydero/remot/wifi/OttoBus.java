/*
 * Gives static access to two lazily created Otto buses: a UI bus that only accepts the main thread
 * and a background bus that accepts any thread. register, unregister and post all use the UI bus;
 * post forwards calls made off the main thread to the main looper. Exceptions from register and
 * unregister are swallowed.
 */
package com.cydero.remot.wifi;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class OttoBus {
	public static final int UI_THREAD = 1;
	public static final int BACKGROUND_THREAD = 2;

	private static Bus uiEventBus = null;
	private static Bus bgEventBus = null;

	private static Bus getUiBus(){
		if(uiEventBus == null){
			uiEventBus = new Bus(ThreadEnforcer.MAIN);
		}
		return uiEventBus;
	}

	private static Bus getBgBus(){
		if(bgEventBus == null){
			bgEventBus = new Bus(ThreadEnforcer.ANY);
		}
		return bgEventBus;
	}

	public static void register(Object object){
		try{
			getBus(UI_THREAD).register(object);
		}catch (Exception e){}
	}

	public static void unregister(Object object){
		try{
			getBus(UI_THREAD).unregister(object);
		}catch (Exception e){}
	}

	public static void post(final Object object){
		// Off the main thread the event is posted later through a main-looper Handler, so delivery
		// happens after this call returns.
		if(Looper.getMainLooper() != Looper.myLooper()){
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					getBus(UI_THREAD).post(object);
				}
			});
		}else{
			getBus(UI_THREAD).post(object);
		}
	}

	/**
	 * Any value other than UI_THREAD selects the background bus.
	 */
	public static Bus getBus(int whichBus){
		if(whichBus == UI_THREAD){
			return getUiBus();
		}else {
			return getBgBus();
		}
	}

}
