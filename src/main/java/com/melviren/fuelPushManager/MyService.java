/*
 * Runs six countdown timers once per second on a Handler and posts a game notice as each one runs
 * out. On the first tick after creation the counters load from the "TimeToNotify" preferences;
 * every tick then decrements them, writes them back and checks each against its firing window. The
 * energy counter is in milliseconds and drops 1000 per tick, while the other five drop 1. Setting
 * StopService clears all stored timers and stops the service; otherwise it stops itself once every
 * counter is past its window.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

	/**
	 * False means the in-memory counters are stale and the next tick must reload them from
	 * preferences.
	 */
	public static boolean isServiceActive = false;
	/**
	 * Read on every tick; when true the next tick zeroes every stored timer and stops the service.
	 */
	public static boolean StopService = false;
	public static String ReminderText;
	public static String EnergyText;
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft;
	int dailyTimeLeft;
	int weeklyTimeLeft;
	int monthlyTimeLeft;
	/**
	 * Package whose icon and launch intent each notice uses.
	 */
	public final String PackageName = "com.tgb.tank.strike";

	private final Handler mHandler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
		isServiceActive = false;
		StopService = false;
		// Drops any tick still queued, so only the one posted next runs.
		stopTimer();
		Log.e("", " Service Start");
		mHandler.postDelayed(mUpdateTime, 1000);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky lets the system recreate the service after it is killed; onCreate then reloads
		// the counters each tick has saved.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopTimer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * An exception from a tick stops the service, since the repost happens only at the end of
	 * updateTime.
	 */
	Runnable mUpdateTime = new Runnable() {
		public void run() {
			try {
				updateTime();
			}
			catch(Exception e)
			{
				stopSelf();
			}
		}
	};

	void updateTime() {
		Log.e("", " timer started ");
		if (StopService) {
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");
			// Zeroed keys read as unset, so a later start loads every timer as past and posts
			// nothing.
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();
			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();
			prefEditor.putInt("healthTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("dailyLeaderBoardTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("weaklyLeaderBoardTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
			prefEditor.commit();
			isServiceActive = false;
			this.stopSelf();
		} else {
			if (!isServiceActive) {
				isServiceActive = true;
				SharedPreferences settings = getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
				int energyPushTime = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " + energyPushTime);

				int timeReminder = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = " + timeReminder);

				// Each sentinel sits below its window after this tick's drop, so an unset timer
				// never fires: -1001 becomes -2001, and -2 becomes -3.
				energyPushTimeLeft = timeLeft(energyPushTime, -1001);
				reminderTimeLeft = timeLeft(timeReminder, -2);
				healthTimeLeft = timeLeft(settings.getInt("healthTimer", 0), -2);
				dailyTimeLeft = timeLeft(settings.getInt("dailyLeaderBoardTimer", 0), -2);
				weeklyTimeLeft = timeLeft(settings.getInt("weaklyLeaderBoardTimer", 0), -2);
				monthlyTimeLeft = timeLeft(settings.getInt("MonthlyLeaderBoardTimer", 0), -2);
			}

			energyPushTimeLeft = energyPushTimeLeft - 1000;
			Log.e("", energyPushTimeLeft + "");
			// Saving every tick lets a recreated service resume from the remaining time.
			SharedPreferences appSharedPrefs = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
			prefsEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefsEditor.commit();

			reminderTimeLeft--;
			Log.e("", reminderTimeLeft + "");
			prefsEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefsEditor.commit();
			
			healthTimeLeft--;
			Log.e("Health Time Left", healthTimeLeft + "");
			prefsEditor.putInt("healthTimer", healthTimeLeft);
			prefsEditor.commit();
			
			dailyTimeLeft--;
			Log.e("Daily Time Left", dailyTimeLeft + "");
			prefsEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefsEditor.commit();
			
			weeklyTimeLeft--;
			Log.e("Weekly Time Left", weeklyTimeLeft + "");
			prefsEditor.putInt("weaklyLeaderBoardTimer", weeklyTimeLeft);
			prefsEditor.commit();
			
			monthlyTimeLeft--;
			Log.e("Monthly Time Left", monthlyTimeLeft + "");
			prefsEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefsEditor.commit();

			// Energy fires on the one tick it lands in -1000..-1: stored 2500 goes 1500, 500, -500
			// and fires there, then -1500 is past.
			if (energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000) {
				showPush("Energy is Full", "Your Energy is now Full!!\nCome back to continue war.", 1);
			}

			// Counters that drop by 1 fire only at exactly -1: stored 2 goes 1, 0, -1 and fires on
			// the third tick.
			if (reminderTimeLeft < 0 && reminderTimeLeft >= -1) {
				showPush("Come Back!", "The words about your war plan is spreading. Come and continue your tank wars.", 2);
			}
			
			if (healthTimeLeft < 0 && healthTimeLeft >= -1) {
				showPush("Your purchase is complete", "Your purchase is complete", 3);
			}
			
			if (dailyTimeLeft < 0 && dailyTimeLeft >= -1) {
				showPush("Daily Mission Available", "Come back to get an exciting daily mission.", 4);
			}

			if (weeklyTimeLeft < 0 && weeklyTimeLeft >= -1) {
				showPush("Weekly competition has ended", "Click to Claim Your Rewards", 5);
			}

			if (monthlyTimeLeft < 0 && monthlyTimeLeft >= -1) {
				showPush("Monthly competition has ended", "Click to Claim Your Rewards", 6);
			}
			
			// Stop only when every counter is below its window; while any can still fire, schedule
			// the next tick a second later.
			if (monthlyTimeLeft<-1&&weeklyTimeLeft<-1&&dailyTimeLeft<-1&&healthTimeLeft<-1&&reminderTimeLeft<-1&&energyPushTimeLeft<-1000) {
				Log.e("", " Stopping Service ");
				this.stopSelf();
			} else {
				mHandler.postDelayed(mUpdateTime, 1000);
			}
		}
	}

	/**
	 * A stored 0 is no timer (a stop request clears to 0, and an unset key reads 0): it loads as
	 * past, already beyond its firing window, so it posts no notice.
	 */
	static int timeLeft(int stored, int past) {
		return stored == 0 ? past : stored;
	}

	void showPush(CharSequence Title, CharSequence Description, int id) {
		Log.e("showPush", Title.toString());
		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon;
		Resources res = this.getResources();
		try {
			// If the target package is not installed, falls back to a drawable looked up by name
			// in that package.
			icon = getPackageManager().getApplicationInfo(PackageName, 0).icon;
		} catch (PackageManager.NameNotFoundException e) {
			icon = res.getIdentifier("app_icon", "drawable", PackageName);
			e.printStackTrace();
		}
		Notification notification = new Notification(icon, Title, System.currentTimeMillis());
		Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(PackageName);
		// The id is also the request code, and cancel-current replaces any earlier intent for that
		// notice; the same id in notify makes a repeat replace the earlier notice of its type.
		PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(this, Title, Description, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		if (mNotificationManager != null) {
			mNotificationManager.notify(id, notification);
		}
	}

	public void stopTimer() {
		try {
			// Any exception here is ignored so teardown goes on.
			mHandler.removeCallbacks(mUpdateTime);
		} catch (Exception e) {
		}
	}

}
