/*
 * Wraps one Robolectric application and one RollcallServer for a single test: the constructor
 * starts the server with the time string the test gives, marks Bluetooth LE present and enabled,
 * and points the app's server host at the server's port. Tests sign in through SplashActivity,
 * then reach tabs and child screens with tab, next and returnTo. While worker threads wait on HTTP
 * replies, waitFor keeps running the main looper. Each test must call close so the server stops.
 */
package com.obnoria.rollcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.RollcallServer;

/** Starts the stand-in server for one test and signs in from the launcher, as the app does. */
public class App {
	public final RollcallServer server;
	public final MyApp myapp;
	public ActivityController<MainActivity> main;

	/**
	 * The order matters here: serverDown reads server.port(), so the server has to be started
	 * before the host is set.
	 */
	public App(String now) throws Exception {
		server = new RollcallServer(now);
		server.start(0);
		myapp = (MyApp) RuntimeEnvironment.getApplication();
		// The device: Bluetooth LE is there and switched on.
		shadowOf(myapp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(((BluetoothManager) myapp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
		serverDown(false);
	}

	public static final String STUDENT = "13800000001", TEACHER = "13900000006";

	/** Points the app at a port where nothing listens, so that every call fails, or back at the server. */
	public void serverDown(boolean down) {
		myapp.setServerhost("http://127.0.0.1:" + (down ? 1 : server.port()) + "/rollcall/");
	}

	/** Lets the worker threads finish their calls, then runs what they handed to the main thread. */
	public static void settle() throws InterruptedException {
		// The fixed 300 ms sleep gives background calls time to reply. waitFor with a condition
		// that is always true then idles the main looper exactly once and returns.
		Thread.sleep(300);
		waitFor(() -> true);
	}

	/** Launches SplashActivity with the given phone code and returns the tabs MyApp opens. */
	public MainActivity signIn(String phonecode) {
		myapp.setPhonecode(phonecode);
		Robolectric.buildActivity(SplashActivity.class).setup();
		// SplashActivity starts MainActivity only after its sign-in calls reply. peek leaves the
		// intent queued, so the next line can take it with getNextStartedActivity.
		waitFor(() -> shadowOf(myapp).peekNextStartedActivity() != null);
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(myapp).getNextStartedActivity()).setup();
		return main.get();
	}

	/** Signs in, switches to a channel by the bottom bar and returns the tab's activity. */
	public <T extends Activity> T openTab(String phonecode, int channel) {
		MainActivity main = signIn(phonecode);
		main.changeto(channel);
		// mTabHost is static on MainActivity, so it reads the host of the MainActivity that was
		// set up last.
		return tab(main, MainActivity.mTabHost.getCurrentTabTag());
	}

	/** The activity behind one of the main tabs. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(MainActivity main, String tag) {
		return (T) main.getLocalActivityManager().getActivity(tag);
	}

	/** Opens the screen that the activity asked to start. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity removes the intent from the queue. If nothing was started, the
		// intent is null and the next call throws a NullPointerException rather than an assertion
		// error.
		org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Hands the finished child's result back to the screen that started it. */
	public static void returnTo(Activity from, Activity child) {
		// The child's own start intent is passed back as the request, together with the result
		// code and data the child set before finishing.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Pulls a list down from its top and lets go. */
	public static void pull(View list) {
		// The gesture runs at x 10 and moves y from 10 to 300 to 600 over 150 ms of event time, in
		// steps of 50 ms, then releases at 600.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/**
	 * Each round idles the main looper before testing the condition, so work posted by finished
	 * calls runs first. Rounds are 20 ms apart, and after 10 s the method throws "timed out". An
	 * interrupted sleep is also turned into an AssertionError.
	 */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public void close() {
		server.stop();
	}
}
