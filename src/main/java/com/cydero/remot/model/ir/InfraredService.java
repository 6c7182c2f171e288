/*
 * Started service that runs IR commands in the background and stops itself after a long idle
 * period. Each start stamps lastCommand and makes sure one watchdog thread is alive. For
 * ACTION_SEND_COMMAND, it pulls an Item from the intent and sends it through CommandManager on a
 * new thread. Long macros move the service to the foreground with a notification, and longMacros,
 * guarded by the service's monitor, counts them so the notification is removed only after the last
 * one finishes.
 */
package com.cydero.remot.model.ir;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cydero.remot.Logger;
import com.cydero.remot.R;
import com.cydero.remot.StartActivity;
import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.wifi.util.Debug;

import java.io.Serializable;

public class InfraredService extends Service {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while the service exists.
	 */
	public static Service instance = null;
	public static final String ACTION_SEND_COMMAND = "com.welvivio.remote.ACTION_SEND_COMMAND";



	private CommandManager commandManager;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	

	/**
	 * Volatile because the watchdog thread reads it while onStartCommand, on the main thread,
	 * writes it.
	 */
	private volatile long lastCommand = 0l;
	private Thread watchdog;
	private int longMacros = 0;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastCommand = System.currentTimeMillis();
		Debug.d("#INFRARED SERVICE");
		// Only one watchdog runs at a time. It reads the shared lastCommand, checking
		// every 10 s and stopping after more than 5940 s (99 minutes) idle.
		if(watchdog == null || !watchdog.isAlive()){
		watchdog = new Thread(){
			@Override
			public void run() {
				// stop the service once it has been idle for 99 minutes
				while(true){
					try {
						Thread.sleep(10000l);
					} catch (Exception e) {
						return;
					}
					 // Converted to whole seconds before the comparison below.
					 long diff1 = System.currentTimeMillis() - lastCommand;
					 diff1 = diff1 / 1000l;
					 if(diff1 > (60l * 99)){
						// stopSelf is posted to the handler created in onCreate, so it runs on the
						// main thread rather than on the watchdog's thread.
						handler.post(new Runnable(){
							
							@Override
							public void run() {
								stopSelf();
							}
							
						});
						break;
					 }
					
				}
			}
		};
		watchdog.start();
		}
		if(commandManager == null){
			// Created once, on the looper of the thread that first calls onStartCommand.
			commandManager = new CommandManager(this, Looper.myLooper());
		}
		if(intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_SEND_COMMAND)){
			try {
				// The function extra may be an Item or an Element wrapping one; any other value is
				// logged and ignored.
				Serializable s = intent.getSerializableExtra("function");
				Item fct = null;

				if(s instanceof Item)
					fct = (Item) s;
				else if(s instanceof Element)
					fct = ((Element)s).getItem();
				else
					Log.e("Received object", "is not an Item: " + s);

				if(fct != null){
					Logger.d("EXECUTE IN INFRARED SERVICE: COMMAND = " + fct.getFunction());
					if(fct.isMacro()){
						if(CommandManager.isMacroLong(fct)){
							synchronized(this){
								showNotification(fct);
								longMacros++;
							}
						}
					}
					final Item itm = fct;
					// Repeats the long-macro test made above, so the send thread decrements only
					// what was counted there.
					final boolean isLong = fct.isMacro() && CommandManager.isMacroLong(fct);
					new Thread(){
						@Override
						public void run() {
							// Sends synchronously on its own thread. Foreground state is dropped
							// afterwards once no long macro is still running.
							commandManager.sendCodeSync(itm, itm.getRepeat_count());
							synchronized(InfraredService.this){
								if(isLong)
									longMacros--;
								if(longMacros == 0)
									dismissNotification(1);
							}
						}
					}.start();
				}		
				

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Created in onCreate on the main thread, so the watchdog's posted stopSelf runs there.
		handler = new Handler();
	}
	
	@Override
	public void onDestroy() {
		instance = null;
		// Interrupting makes the watchdog's sleep throw, which returns from its run loop.
		if(watchdog != null)
			watchdog.interrupt();
		super.onDestroy();
	}
	
	@SuppressWarnings("deprecation")
	private void showNotification(Item fct){
		// getTotalDelayPerMacro supplies the finish time shown in the notification text.
		String time = CommandManager.getTotalDelayPerMacro(fct);
		Intent notificationIntent = new Intent(this, StartActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		Notification notification = new NotificationCompat.Builder(this).setAutoCancel(true)
		.setContentTitle("Executing " + fct.getFunction())
		.setContentText("Will finish at " + time)
		.setSmallIcon(R.drawable.app_icon_free)
		.setContentIntent(pendingIntent).setOngoing(true).build();
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// Uses notification id 1, which dismissNotification(1) later clears through
		// stopForeground.
		startForeground(1, notification);
	}

	private void dismissNotification(int notificationId) {
		Debug.d("#INFRARED DISMISS NOTIF");
		// Passing true also removes the foreground notification.
		stopForeground(true);
	}

	private Handler handler;
}
