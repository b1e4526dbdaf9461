/*
 * Launches TheActivity the way Android would and prints the visible screen, the OBB mount path and
 * the engine's calls; launch is also the start-up every other test uses. launch grants the
 * permissions, optionally writes an expansion file and creates the activity. It then brings up
 * each download service the activity started and registers its binder, and only after that runs
 * start, postCreate, resume and visible.
 */
package com.alrilin.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;

/** Starts the program as Android would (README), then prints the screen and the engine's calls. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// The expansion file's size comes from the obb system property; without it, -1 means no
		// file, so the download screen is what gets printed.
		String obb = System.getProperty("obb");
		TheActivity activity = launch(obb == null ? -1 : Long.parseLong(obb)).get();
		System.out.println("Screen:");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		System.out.println("OBB mount path: " + activity.getObbMountPath());
		System.out.println("Engine:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShineApp")) {
			System.out.println("  " + item.msg);
		}
	}

	// Android's part: permissions, an expansion file of obbSize bytes unless negative, the service
	static ActivityController<TheActivity> launch(long obbSize) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
				app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		if (obbSize >= 0) {
			// Named as the downloader library names main expansion file version 1 in its save
			// folder; setLength gives a file of obbSize bytes whose content is never written.
			File file = new File(Helpers.getSaveFilePath(app),
					Helpers.getExpansionAPKFileName(app, true, 1));
			file.getParentFile().mkdirs();
			try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
				out.setLength(obbSize);
			}
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, TheActivity.class);
		ActivityController<TheActivity> controller = Robolectric.buildActivity(
				TheActivity.class, launcher).create();
		// Services started during create are run here and their binders registered before start(),
		// so a bindService call made in the later steps is answered by this service.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			if (started.getComponent() == null) {
				continue; // a service of another package, such as Google Play's
			}
			ServiceController<MyDownloaderService> service = Robolectric.buildService(
					MyDownloaderService.class, started).create().startCommand(0, 1);
			shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(),
					service.get().onBind(started));
		}
		return controller.start().postCreate(null).resume().visible();
	}

	private static void print(View view, String indent) {
		// Hidden and gone views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		System.out.println(indent + view.getClass().getSimpleName() + " "
				+ (view instanceof TextView ? ((TextView) view).getText() : ""));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
