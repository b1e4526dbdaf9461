/*
 * Shared base for the application's activities: a background copy of a URL into a file that
 * reports back on the UI thread through OnDownloadResultListener, lookups of resources and views
 * by their string names, a debuggable-build check, a full-screen helper and a logger that names
 * its calling method. The static helpers need only an Activity or Context, while the instance
 * methods use this activity's resources and window.
 */
package com.alrilin.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.View;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public abstract class ActivityBase extends Activity {
	private static final String TAG = "ActivityBase";

	public interface OnDownloadResultListener {
		void onResult(boolean success, String filePath);
	}

	public static class Debug {
		/** Logs the method that calls this, with the caller's sequence number. */
		public static void logMethod(Object caller, int sequence) {
			// Frame 0 is logMethod itself, so frame 1 is its caller; called from onCreate with 4,
			// it logs "4 onCreate" under the caller's runtime simple class name.
			String method = new Throwable().getStackTrace()[1].getMethodName();
			Log.d(caller.getClass().getSimpleName(), sequence + " " + method);
		}
	}

	/** Fetches url into filePath in the background, then tells listener on the UI thread. */
	public static boolean downloadFile(final Activity activity, final String url,
			final String filePath, final OnDownloadResultListener listener) {
		new Thread(new Runnable() {
			public void run() {
				boolean success = false;
				// Any failure opening the URL, reading or writing lands in the catch with success
				// still false; a file already opened keeps whatever was written to it.
				try (InputStream in = new URL(url).openStream();
						OutputStream out = new FileOutputStream(filePath)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
					success = true;
				} catch (Exception e) {
					Log.e(TAG, "downloadFile " + url, e);
				}
				final boolean result = success;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						listener.onResult(result, filePath);
					}
				});
			}
		}).start();
		// Returns true at once, before the copy has run, so the outcome reaches only the listener.
		return true;
	}

	public int getResIdByName(String type, String name) {
		// Gives 0 when no resource of that type and name exists.
		return getResources().getIdentifier(name, type, getPackageName());
	}

	public View findViewByName(String name) {
		return findViewById(getResIdByName("id", name));
	}

	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** Hides the status and navigation bars (the system UI flags of Honeycomb and later). */
	public void hideSystemUI_HC() {
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
}
