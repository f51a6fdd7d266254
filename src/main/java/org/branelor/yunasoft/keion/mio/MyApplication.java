/*
 * Keeps process-wide state in static fields, so the activity and other classes share it without
 * holding references to each other. MioActivity's loadSettings fills the timeout, intent flag and
 * password and marks the state initialized. Its lifecycle callbacks set sessionActive, visible and
 * the current activity. onResult reads and clears the refreshing flag set through setRefreshing.
 */
package org.branelor.yunasoft.keion.mio;

import android.app.Application;
import android.os.Build;

public class MyApplication extends Application {
	private static boolean refreshing = false;
	/**
	 * Stays at 30000 ms until loadSettings supplies the configured value.
	 */
	private static int timeoutMillis = 30000;
	private static MioActivity currentActivity;
	private static boolean useIntent = false;
	private static String intentPassword = "";
	private static boolean sessionActive;
	private static boolean visible;
	private static boolean initialized = false;
	
	static {
		// On API level 8 and below, HTTP keep-alive is turned off for the whole process when this
		// class loads.
		if (Build.VERSION.SDK_INT <= 8) {
			System.setProperty("http.keepAlive", "false");
		}
	}
	
	public static boolean isSessionActive() {
        return sessionActive;
    }
	
	public static boolean isVisible() {
		return visible;
	}
	
	/**
	 * Called from onResume. The activity reference stays until endSession, on onPause.
	 */
	public static void beginSession(MioActivity activity) {
		sessionActive = true;
		visible = true;
		currentActivity = activity;
	}
	
	/**
	 * Drops the activity reference but leaves visible as it is; only markStopped clears that.
	 */
	public static void endSession() {
		sessionActive = false;
		currentActivity = null;
	}
	
	public static void markStarted() { }
	
	public static void markStopped() {
		visible = false;
	}
	
	public static MioActivity getActivity() {
		return currentActivity;
	}
	
	public static void setRefreshing(boolean value) {
		refreshing = value;
	}
	
	public static boolean isRefreshing() {
		return refreshing;
	}
	
	public static void setTimeoutMillis(int value) {
		timeoutMillis = value;
	}
	
	public static int getTimeoutMillis() {
		return timeoutMillis;
	}
	
	public static void setUseIntent(boolean value) {
		useIntent = value;
	}
	
	public static boolean isUseIntent() {
		return useIntent;
	}
	
	public static void setIntentPassword(String value) {
		intentPassword = value;
	}
	
	public static String getIntentPassword() {
		return intentPassword;
	}
	
	public static void markInitialized() {
		initialized = true;
	}
	
	public static boolean isInitialized() {
		return initialized;
	}
}
