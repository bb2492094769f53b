/*
 * Tests the timer service under Robolectric by writing six timers into shared preferences,
 * starting the service, moving the main looper forward one second at a time, and then checking the
 * stored timers and the posted notifications. The helpers all come from ServiceExample, and the
 * shared preferences are the only state that passes between the test and the service. The first
 * timer counts in milliseconds and the other five count in seconds. Notification ids 1 to 6 follow
 * the order of ServiceExample.KEYS.
 */
package com.melviren.fuelPushManager;

import static com.melviren.fuelPushManager.ServiceExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	/**
	 * Steps the main looper by one second per iteration, so each tick the service scheduled for
	 * that second runs in turn.
	 */
	private static void advance(int seconds) {
		for (int i = 0; i < seconds; i++) {
			advanceOneSecond();
		}
	}

	private static ShadowNotificationManager shadowNotices() {
		return shadowOf(notices());
	}

	@Test
	public void countdownLoadsTheTimersAndStoresThemEachSecond() {
		writeTimers(60000, 60, 50, 40, 30, 20);
		startService();
		assertArrayEquals(new int[] {60000, 60, 50, 40, 30, 20}, storedTimers());
		advance(1);
		// One tick takes 1000 off the millisecond timer (60000 to 59000) and 1 off each seconds
		// timer (60 to 59).
		assertArrayEquals(new int[] {59000, 59, 49, 39, 29, 19}, storedTimers());
		advance(2);
		assertArrayEquals(new int[] {57000, 57, 47, 37, 27, 17}, storedTimers());
	}

	@Test
	public void eachTimerPostsItsOwnNoticeThatOpensTheGame() {
		installGame();
		writeTimers(500, 1, 1, 1, 1, 1);
		startService();
		// With 500 ms and 1 s remaining, all six notices have appeared after two ticks.
		advance(2);
		String[][] expected = {
				{"Energy is Full", "Your Energy is now Full!!\nCome back to continue war."},
				{"Come Back!", "The words about your war plan is spreading. Come and continue your tank wars."},
				{"Your purchase is complete", "Your purchase is complete"},
				{"Daily Mission Available", "Come back to get an exciting daily mission."},
				{"Weekly competition has ended", "Click to Claim Your Rewards"},
				{"Monthly competition has ended", "Click to Claim Your Rewards"}};
		assertEquals(6, shadowNotices().size());
		for (int id = 1; id <= 6; id++) {
			Notification notice = shadowNotices().getNotification(id);
			assertEquals(expected[id - 1][0], notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(expected[id - 1][1], notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(GAME_ICON, notice.icon);
			assertEquals(Notification.FLAG_AUTO_CANCEL, notice.flags & Notification.FLAG_AUTO_CANCEL);
			assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notice.defaults);
			PendingIntent tap = notice.contentIntent;
			// The request code of each tap intent equals its notification id, so every notice
			// keeps its own PendingIntent.
			assertEquals(id, shadowOf(tap).getRequestCode());
			Intent opened = shadowOf(tap).getSavedIntent();
			assertEquals(GAME_ACTIVITY, opened.getComponent());
			assertTrue(opened.hasCategory(Intent.CATEGORY_LAUNCHER));
		}
	}

	@Test
	public void stopRequestZeroesEveryTimerAndEndsTheTicks() {
		writeTimers(60000, 60, 50, 40, 30, 20);
		MyService service = startService().get();
		advance(1);
		// The static flag is read on the next tick, which zeroes all six timers and stops the
		// service.
		MyService.StopService = true;
		advance(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertArrayEquals(new int[6], storedTimers());
		advance(3);
		assertArrayEquals(new int[6], storedTimers());
		// The flag is still true here, so the new instance stops itself after one tick and posts
		// nothing.
		MyService again = startService().get();
		advance(1);
		assertEquals(0, shadowNotices().size());
		assertTrue(shadowOf(again).isStoppedBySelf());
	}

	@Test
	public void serviceStopsItselfOnceEveryTimerIsPastItsWindow() {
		writeTimers(1000, 1, 1, 1, 1, 1);
		MyService service = startService().get();
		advance(2);
		// With 1000 ms and 1 s, the service is still running after two ticks and stops on the
		// third, and later ticks leave the timers unchanged.
		assertFalse(shadowOf(service).isStoppedBySelf());
		advance(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		int[] atStop = storedTimers();
		advance(3);
		assertArrayEquals(atStop, storedTimers());
	}

	@Test
	public void oneTimerStillCountingKeepsTheServiceRunning() {
		writeTimers(0, 0, 0, 0, 0, 10);
		MyService service = startService().get();
		advance(3);
		assertFalse(shadowOf(service).isStoppedBySelf());
		// Three ticks take the last timer from 10 to 7, and that one live timer keeps the service
		// running.
		assertEquals(7, storedTimers()[5]);
	}

	@Test
	public void recreatedServiceIsStickyAndResumesFromTheStoredTimers() {
		writeTimers(60000, 60, 50, 40, 30, 20);
		ServiceController<MyService> first = startService();
		// A call with a null intent stands for a restart by the system, and the service returns
		// START_STICKY.
		assertEquals(Service.START_STICKY, first.get().onStartCommand(null, 0, 2));
		advance(2);
		// Halting the first instance's ticks leaves the stored values at 58000/58/…, so the second
		// instance goes on from there to 57000.
		first.get().stopTimer();
		startService();
		advance(1);
		assertArrayEquals(new int[] {57000, 57, 47, 37, 27, 17}, storedTimers());
	}

	@Test
	public void energyCountsMillisecondsOthersSecondsAndEachFiresOnce() {
		installGame();
		writeTimers(1000, 1, 1, 1, 1, 1);
		startService();
		advance(1);
		assertEquals(0, shadowNotices().size());
		advance(1);
		assertEquals(6, shadowNotices().size());
		// Cancelling the notices and ticking again shows that no timer posts a second time.
		notices().cancelAll();
		advance(1);
		assertEquals(0, shadowNotices().size());
	}

	@Test
	public void timerStoredBelowMinusOneNeverFires() {
		installGame();
		writeTimers(-2000, -2, -2, -2, -2, 5);
		startService();
		advance(4);
		assertEquals(0, shadowNotices().size());
	}

	@Test
	public void noticeIsPostedWithoutTheGameInstalled() {
		writeTimers(500, 5, 5, 5, 5, 5);
		startService();
		advance(1);
		// Notice 1 is posted even without installGame.
		assertNotNull(shadowNotices().getNotification(1));
	}
}
