/*
 * Robolectric tests of TheActivity's start-up: the full-screen game screen and the lifecycle calls
 * handed to the engine, and whether an expansion file of the expected size is mounted or a
 * download is started. They also check how the download screen follows each state, progress report
 * and button. The static helpers engine, idle, text and visibility are shared with
 * EngineCallsTest, and every activity is built by Start.launch.
 */
package com.alrilin.sdk;

import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** The start, the expansion file and the download screen. */
@RunWith(RobolectricTestRunner.class)
public class TheActivityTest {
	/**
	 * A main expansion file of exactly this many bytes counts as present and is mounted; one byte
	 * fewer is downloaded instead.
	 */
	static final long OBB_SIZE = 145571905L;

	/** The calls that reached the engine stand-in. */
	static List<String> engine() {
		// Only INFO entries under the tag ShineApp, minus onStart, so the expected lists hold just
		// the engine's calls, in order.
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShineApp")) {
			if (item.type == android.util.Log.INFO && !item.msg.equals("onStart")) {
				calls.add(item.msg);
			}
		}
		return calls;
	}

	static void idle() {
		// Runs every task queued on the main looper, including results posted there from other
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(TheActivity a, String id) {
		return ((TextView) a.findViewByName(id)).getText().toString();
	}

	static int visibility(TheActivity a, String id) {
		return a.findViewByName(id).getVisibility();
	}

	@Test
	public void startShowsGameAndHandsLifecycleToEngine() throws Exception {
		ActivityController<TheActivity> controller = Start.launch(OBB_SIZE);
		TheActivity a = controller.get();
		assertTrue(a.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertNotEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		SurfaceView surface = (SurfaceView) a.findViewByName("surfaceView1");
		assertTrue(shadowOf(surface).getFakeSurfaceHolder().getCallbacks().contains(a));
		assertEquals(View.VISIBLE, visibility(a, "imageView1"));
		controller.pause().stop();
		assertEquals(asList("nativeOnCreate", "nativeOnResume", "nativeOnPause", "nativeOnStop"), engine());
		List<ShadowLog.LogItem> steps = ShadowLog.getLogsForTag("TheActivity");
		List<String> names = asList("onCreate", "onStart", "onResume", "onPause", "onStop");
		// The steps are expected with consecutive numbers from some start, such as "4 onCreate",
		// "5 onStart" through "8 onStop", so only the first number is read and the rest are
		// checked against it.
		int first = Integer.parseInt(steps.get(0).msg.split(" ")[0]);
		assertEquals(names.size(), steps.size());
		for (int i = 0; i < names.size(); i++) {
			assertEquals(first + i + " " + names.get(i), steps.get(i).msg);
		}
	}

	@Test
	public void expansionFilePresentIsMounted() throws Exception {
		TheActivity a = Start.launch(OBB_SIZE).get();
		// A present file is mounted at once, and no download service is started.
		assertEquals("/mnt/obb/main.1.com.alrilin.sdk.obb", a.getObbMountPath());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void expansionFileAbsentShowsDownloadScreenUntilUnlicensed() throws Exception {
		ActivityController<TheActivity> controller = Start.launch(-1);
		TheActivity a = controller.get();
		// With no file, the download screen stays up and ends in the unlicensed failure, paused,
		// with the dashboard and the cellular message hidden.
		assertEquals(a.getString(R.string.state_failed_unlicensed), text(a, "statusText"));
		assertEquals("Resume", text(a, "pauseButton"));
		assertEquals(View.GONE, visibility(a, "downloaderDashboard"));
		assertEquals(View.GONE, visibility(a, "approveCellular"));
		assertEquals("", a.getObbMountPath());
		controller.pause().stop();
		// Stopping the activity unbinds its one service connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void expansionFileOfAnotherSizeIsDownloaded() throws Exception {
		TheActivity a = Start.launch(OBB_SIZE - 1).get();
		assertNotNull(a.findViewByName("statusText"));
		assertEquals("", a.getObbMountPath());
	}

	@Test
	public void eachStateSetsDashboardCellularMessageAndButton() throws Exception {
		TheActivity a = Start.launch(-1).get();
		// state, dashboard shown, cellular message shown, paused
		int[][] rules = { { STATE_IDLE, 1, 0, 0 }, { STATE_CONNECTING, 1, 0, 0 },
				{ STATE_FETCHING_URL, 1, 0, 0 }, { STATE_DOWNLOADING, 1, 0, 0 },
				{ STATE_FAILED_CANCELED, 0, 0, 1 }, { STATE_FAILED, 0, 0, 1 },
				{ STATE_FAILED_FETCHING_URL, 0, 0, 1 }, { STATE_FAILED_UNLICENSED, 0, 0, 1 },
				{ STATE_PAUSED_NEED_CELLULAR_PERMISSION, 0, 1, 1 },
				{ STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, 0, 1, 1 },
				{ STATE_PAUSED_BY_REQUEST, 1, 0, 1 }, { STATE_PAUSED_ROAMING, 1, 0, 1 },
				{ STATE_PAUSED_SDCARD_UNAVAILABLE, 1, 0, 1 }, { 99, 1, 0, 1 } };
		// State 99 matches no known state and is expected to be handled like a paused one:
		// dashboard shown and button Resume.
		for (int[] rule : rules) {
			a.onDownloadStateChanged(rule[0]);
			String state = "state " + rule[0];
			// The status text must be the library's string for that state.
			assertEquals(state, a.getString(Helpers.getDownloaderStringResourceIDFromState(rule[0])), text(a, "statusText"));
			assertEquals(state, rule[1] == 1 ? View.VISIBLE : View.GONE, visibility(a, "downloaderDashboard"));
			assertEquals(state, rule[2] == 1 ? View.VISIBLE : View.GONE, visibility(a, "approveCellular"));
			assertEquals(state, rule[3] == 1 ? "Resume" : "Pause", text(a, "pauseButton"));
		}
	}

	@Test
	public void progressSetsBarPercentAndFraction() throws Exception {
		TheActivity a = Start.launch(-1).get();
		// Byte counts are expected on the bar divided by 256: 3,000,000,000/256 = 11,718,750, and
		// 750,000,000/256 = 2,929,687.5, cut to 2,929,687; the fraction uses 1,048,576 bytes per
		// MB, giving 715.26 of 2861.02.
		a.onDownloadProgress(new DownloadProgressInfo(3000000000L, 750000000L, 90000, 2.048f));
		ProgressBar bar = (ProgressBar) a.findViewByName("progressBar");
		assertEquals(11718750, bar.getMax());
		assertEquals(2929687, bar.getProgress());
		assertEquals("25%", text(a, "progressAsPercentage"));
		assertEquals("715.26MB / 2861.02MB", text(a, "progressAsFraction"));
	}

	@Test
	public void buttonsActThroughTheService() throws Exception {
		TheActivity a = Start.launch(-1).get();
		a.onDownloadStateChanged(STATE_DOWNLOADING);
		// The screen is checked only after the main looper has run the work that the click queued.
		a.findViewByName("pauseButton").performClick();
		idle();
		assertEquals(a.getString(R.string.state_paused_by_request), text(a, "statusText"));
		assertEquals("Resume", text(a, "pauseButton"));
		a.onDownloadStateChanged(STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		a.findViewByName("resumeOverCellular").performClick();
		idle();
		// Approving cellular hides the message, and the state that comes back is again the
		// unlicensed failure.
		assertEquals(View.GONE, visibility(a, "approveCellular"));
		assertEquals(a.getString(R.string.state_failed_unlicensed), text(a, "statusText"));
		a.findViewByName("wifiSettingsButton").performClick();
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void completedDownloadIsMountedOrLeftWhenMountFails() throws Exception {
		TheActivity a = Start.launch(-1).get();
		File file = new File(Helpers.getSaveFilePath(a), Helpers.getExpansionAPKFileName(a, true, 1));
		// mkdirs makes a directory at the file's own path, so the completed download can't be
		// mounted and the path stays empty; an empty regular file in its place then mounts.
		file.mkdirs();
		a.onDownloadStateChanged(STATE_COMPLETED);
		assertEquals("", a.getObbMountPath());
		file.delete();
		new RandomAccessFile(file, "rw").close();
		a.onDownloadStateChanged(STATE_COMPLETED);
		idle();
		assertEquals("/mnt/obb/main.1.com.alrilin.sdk.obb", a.getObbMountPath());
	}
}
