// Stand-in for the APK-expansion downloader library (no registry serves it): expansion file names
// and places, and the texts its client shows.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
	public static String getExpansionAPKFileName(Context c, boolean mainFile,
			int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "."
				+ c.getPackageName() + ".obb";
	}

	/** The folder where Google Play puts the package's expansion files. */
	public static String getSaveFilePath(Context c) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/"
				+ c.getPackageName();
	}

	/** True when the file is there with the given size. */
	public static boolean doesFileExist(Context c, String fileName,
			long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(getSaveFilePath(c), fileName);
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}

	// The text of each state, in the order of IDownloaderClient's STATE_ values
	private static final int[] STATE_TEXTS = { R.string.state_idle,
			R.string.state_fetching_url, R.string.state_connecting,
			R.string.state_downloading, R.string.state_completed,
			R.string.state_paused_by_request, R.string.state_paused_need_cellular,
			R.string.state_paused_wifi_disabled, R.string.state_paused_roaming,
			R.string.state_paused_sdcard, R.string.state_failed_unlicensed,
			R.string.state_failed_fetching_url, R.string.state_failed_canceled,
			R.string.state_failed };

	public static int getDownloaderStringResourceIDFromState(int state) {
		return state >= 1 && state <= STATE_TEXTS.length ? STATE_TEXTS[state - 1]
				: R.string.state_unknown;
	}

	/** Bytes per millisecond as kilobytes per second. */
	public static String getSpeedString(float bytesPerMillisecond) {
		return String.format("%.2f", bytesPerMillisecond * 1000 / 1024);
	}

	/** A duration in milliseconds as hours:minutes:seconds, or minutes:seconds under an hour. */
	public static String getTimeRemaining(long durationInMilliseconds) {
		long seconds = durationInMilliseconds / 1000;
		if (seconds >= 3600) {
			return String.format("%d:%02d:%02d", seconds / 3600,
					seconds / 60 % 60, seconds % 60);
		}
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	/** Bytes done and in all, in megabytes. */
	public static String getDownloadProgressString(long overallProgress,
			long overallTotal) {
		return String.format("%.2fMB / %.2fMB", overallProgress / 1048576f,
				overallTotal / 1048576f);
	}
}
