package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the game that embeds MyService (a host program that is not rebuilt here): under
 * Robolectric it installs a package named MyService.PackageName with a launcher activity and an
 * icon, writes the six timers into "TimeToNotify" and starts the service as Android would. Run it
 * with {@code mvn -q test -Dtest=ServiceExample}; the tests call its set-up.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {

	static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};
	static final int GAME_ICON = android.R.drawable.sym_def_app_icon;
	static final ComponentName GAME_ACTIVITY = new ComponentName(new MyService().PackageName, "GameActivity");

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences timers() {
		return context().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	}

	/** Installs the game: its package, icon and launcher activity. */
	static void installGame() {
		ShadowPackageManager packages = shadowOf(context().getPackageManager());
		PackageInfo game = new PackageInfo();
		game.packageName = GAME_ACTIVITY.getPackageName();
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		game.applicationInfo.icon = GAME_ICON;
		packages.installPackage(game);
		ActivityInfo activity = packages.addActivityIfNotPresent(GAME_ACTIVITY);
		activity.applicationInfo = game.applicationInfo;
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(GAME_ACTIVITY, launcher);
	}

	/** Writes the six timers, in KEYS' order, as the game does before starting the service. */
	static void writeTimers(int... values) {
		SharedPreferences.Editor editor = timers().edit();
		for (int i = 0; i < KEYS.length; i++) {
			editor.putInt(KEYS[i], values[i]);
		}
		editor.commit();
	}

	static int[] storedTimers() {
		int[] values = new int[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			values[i] = timers().getInt(KEYS[i], 0);
		}
		return values;
	}

	static ServiceController<MyService> startService() {
		return Robolectric.buildService(MyService.class).create().startCommand(0, 1);
	}

	static void advanceOneSecond() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static NotificationManager notices() {
		return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void run() {
		installGame();
		writeTimers(2500, 3, 1, 4, 2, 5);
		MyService service = startService().get();
		Notification[] printed = new Notification[KEYS.length + 1];
		for (int second = 1; !shadowOf(service).isStoppedBySelf(); second++) {
			advanceOneSecond();
			System.out.println("second " + second + ": " + java.util.Arrays.toString(storedTimers()));
			for (int id = 1; id <= KEYS.length; id++) {
				Notification notice = shadowOf(notices()).getNotification(id);
				if (notice != null && notice != printed[id]) {
					printed[id] = notice;
					System.out.println("  notice " + id + ": " + notice.extras.getCharSequence(Notification.EXTRA_TITLE)
							+ " / " + notice.extras.getCharSequence(Notification.EXTRA_TEXT));
				}
			}
		}
		System.out.println("service stopped itself");
	}
}
