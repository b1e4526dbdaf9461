/*
 * Robolectric tests of what TheActivity hands the engine and of how it answers the engine and the
 * player: input, the quit and assert dialogs, links, downloads, Facebook login, sharing and Graph
 * requests, and purchases. Each test starts the activity with launch, which clears the log, drives
 * it, and then compares engine(), the native calls logged at INFO, with the expected strings.
 * Results that come from other threads are awaited with waitForEngine, which keeps the main looper
 * running.
 */
package com.alrilin.sdk;

import static android.content.DialogInterface.*;
import static com.alrilin.sdk.TheActivityTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

import com.android.billingclient.api.Purchase;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Collections;
import java.util.concurrent.FutureTask;

/** What the engine and the player ask of TheActivity. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
	static TheActivity launch() throws Exception {
		// An expansion file of OBB_SIZE makes the activity mount it rather than open the download
		// screen, and clearing the log leaves engine() with only what the test causes.
		TheActivity a = Start.launch(OBB_SIZE).get();
		ShadowLog.clear();
		return a;
	}

	/**
	 * One pointer per id, in the order given: pointer i sits at x = 10i+1, y = 10i+2 with Z 3 and
	 * RZ 4, so ids 3 and 5 give pointers at (1, 2) and (11, 12); source 0 makes it a non-joystick
	 * event until setSource changes it.
	 */
	static MotionEvent motion(int action, int... ids) {
		PointerProperties[] properties = new PointerProperties[ids.length];
		PointerCoords[] coords = new PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new PointerCoords();
			coords[i].x = 10 * i + 1;
			coords[i].y = 10 * i + 2;
			coords[i].setAxisValue(MotionEvent.AXIS_Z, 3);
			coords[i].setAxisValue(MotionEvent.AXIS_RZ, 4);
		}
		return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static AlertDialog dialog() {
		// Runs pending main-looper work first, so a dialog shown from a posted task is already
		// there.
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void waitForEngine(int calls) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 s, running the main looper each round so results
		// posted to the UI thread get delivered; on timeout it returns silently and the assertion
		// that follows fails.
		for (int i = 0; i < 1000 && engine().size() < calls; i++) {
			idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void inputReachesEngine() throws Exception {
		TheActivity a = launch();
		assertTrue(a.onTouchEvent(motion(MotionEvent.ACTION_MOVE, 3, 5)));
		// Action 6 with pointer index 1: only the pointer at index 1, id 5, is expected to be
		// reported.
		a.onTouchEvent(motion(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 3, 5));
		// Volume keys going down are expected to be left unhandled and unreported, while going up
		// they are consumed and reported; the second number is the KeyEvent action, 0 down and 1
		// up, and 29 and 24 are KEYCODE_A and KEYCODE_VOLUME_UP.
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, KeyEvent.KEYCODE_A)));
		assertTrue(a.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(1, KeyEvent.KEYCODE_VOLUME_UP)));
		MotionEvent stick = motion(MotionEvent.ACTION_MOVE, 0);
		assertFalse(a.onGenericMotionEvent(stick)); // not a joystick's: not the engine's
		stick.setSource(InputDevice.SOURCE_JOYSTICK);
		// A joystick move is expected as two calls, stick 0 with x and negated y and stick 1 with
		// Z and negated RZ, yet the event is still returned unconsumed.
		assertFalse(a.onGenericMotionEvent(stick));
		assertEquals(asList("nativeOnTouch 2 3 1.0 2.0", "nativeOnTouch 2 5 11.0 12.0",
				"nativeOnTouch 6 5 11.0 12.0", "nativeOnKey 0 0 29", "nativeOnKey 0 1 24",
				"nativeOnJoystickMove 0 1.0 -2.0", "nativeOnJoystickMove 1 3.0 -4.0"), engine());
	}

	@Test
	public void backAsksWhetherToQuit() throws Exception {
		TheActivity a = launch();
		a.onBackPressed();
		AlertDialog quit = dialog();
		assertEquals("Quit Game?", shadowOf(quit).getMessage());
		// Neutral only dismisses the dialog; No moves the task to the back.
		quit.getButton(BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(quit.isShowing());
		a.onBackPressed();
		dialog().getButton(BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(shadowOf(a).isTaskMovedToBack());
		a.onBackPressed();
		// Yes ends the process with System.exit; this manager turns that exit into a
		// SecurityException the test can catch, and allows every other permission so it can be
		// removed again in finally.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialog().getButton(BUTTON_POSITIVE).performClick();
			idle();
			fail("Yes didn't end the process");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void assertDialogAnswersEngine() throws Exception {
		TheActivity a = launch();
		for (int button : new int[] { BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL }) {
			a.showAssertDialog("boom");
			AlertDialog assertion = dialog();
			assertFalse(shadowOf(assertion).isCancelable());
			assertion.getButton(button).performClick();
			idle();
		}
		// Each button's DialogInterface constant is passed on: positive -1, negative -2, neutral
		// -3.
		assertEquals(asList("nativeAssertResult -1", "nativeAssertResult -2", "nativeAssertResult -3"), engine());
	}

	@Test
	public void engineCallsOnTheActivity() throws Exception {
		TheActivity a = launch();
		assertSame(a, TheActivity.getSelf());
		assertTrue(TheActivity.openUri("http://game.example/news"));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://game.example/news"), view.getData());
		// With activity checking on, an intent that no activity resolves is refused, so openUri is
		// expected to return false.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no browser
		assertFalse(TheActivity.openUri("http://game.example/news"));
		TheActivity.hideSplashScreen();
		idle();
		assertEquals(View.INVISIBLE, visibility(a, "imageView1"));
		assertTrue(TheActivity.areWeInMainThread());
		FutureTask<Boolean> other = new FutureTask<>(TheActivity::areWeInMainThread);
		new Thread(other).start();
		assertFalse(other.get());
	}

	@Test
	public void downloadFileFetchesOverHttp() throws Exception {
		// Port 0 picks a free port; only /data has a handler, so /missing gets an error response
		// and its download is expected to report false.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data", exchange -> {
			exchange.sendResponseHeaders(200, 9);
			exchange.getResponseBody().write("game data".getBytes());
			exchange.close();
		});
		server.start();
		try {
			TheActivity a = launch();
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			File data = new File(a.getCacheDir(), "data"), missing = new File(a.getCacheDir(), "missing");
			assertTrue(TheActivity.downloadFile(url + "/data", data.getPath()));
			TheActivity.downloadFile(url + "/missing", missing.getPath());
			// The two results come from separate background threads, so their order isn't fixed;
			// hence containsAll rather than equality.
			waitForEngine(2);
			assertTrue(engine().containsAll(asList("nativeDownloadResult true " + data,
					"nativeDownloadResult false " + missing)));
			assertEquals("game data", new String(Files.readAllBytes(data.toPath())));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void facebookLoginAnswersEngine() throws Exception {
		TheActivity a = launch();
		a.logToFacebook();
		a.logInWithReadPermissions("email");
		a.logInWithPublishPermissions("publish_actions");
		for (int i = 0; i < 3; i++) {
			org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
			// The first login is cancelled and the other two succeed with no result data; the
			// expected codes are 2, then 3 twice.
			a.onActivityResult(login.requestCode, i == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
		}
		assertEquals(asList("nativeFacebookLoginCallback 2", "nativeFacebookLoginCallback 3",
				"nativeFacebookLoginCallback 3"), engine());
		assertFalse(a.isLoggedInFacebook());
		// isLoggedInFacebook follows the SDK's current access token: false before one is set, true
		// after, and false again after logOffFacebook.
		AccessToken.setCurrentAccessToken(new AccessToken("token", "app", "user", null, null, null, null, null));
		assertTrue(a.isLoggedInFacebook());
		a.logOffFacebook();
		assertFalse(a.isLoggedInFacebook());
	}

	static Bundle shownParameters(TheActivity a) {
		// The parameters a Facebook dialog was started with, read from the next started activity's
		// intent.
		return shadowOf(a).getNextStartedActivity()
				.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
	}

	@Test
	public void facebookSharingAndGameRequests() throws Exception {
		TheActivity a = launch();
		a.shareAppLink("title", "description", "http://game.example/app", "http://game.example/icon.png");
		assertEquals("http://game.example/app", shownParameters(a).getString("link"));
		a.shareAppInvite("http://game.example/app", "http://game.example/icon.png");
		assertNull(shadowOf(a).getNextStartedActivity());
		for (String[] call : new String[][] { { "requestObject", "askfor" }, { "sendObject", "send" } }) {
			// Each pair names the method to call and the action_type its dialog is expected to
			// carry; object_id is expected to be the third argument, 42.
			Method method = TheActivity.class.getDeclaredMethod(call[0], String.class, String.class, String.class);
			method.setAccessible(true);
			method.invoke(a, "msg", "title", "42");
			Bundle request = shownParameters(a);
			assertEquals(call[1], request.getString("action_type"));
			assertEquals("42", request.getString("object_id"));
		}
		Method sendTurn = TheActivity.class.getDeclaredMethod("sendTurn", String.class, String.class);
		sendTurn.setAccessible(true);
		sendTurn.invoke(a, "msg", "title");
		assertEquals("turn", shownParameters(a).getString("action_type"));
	}

	@Test
	public void graphRequestAnswersEngine() throws Exception {
		TheActivity a = launch();
		FacebookSdk.setIsDebugEnabled(true); // logs each request sent
		// A direct buffer whose first byte is 7; each of the three callbacks is expected to carry
		// that 7.
		ByteBuffer ptr = ByteBuffer.allocateDirect(1).put(0, (byte) 7);
		for (int mode = 0; mode < 3; mode++) {
			// Modes 0, 1 and 2 are expected to send GET, POST and DELETE, as the SDK's debug log
			// shows, and the trailing & adds no parameter.
			assertTrue(a.createAndExecute("me", "fields=id&", mode, ptr));
		}
		waitForEngine(3);
		assertEquals(Collections.nCopies(3, "nativeFacebookGraphRequestCallback 7 null"), engine());
		String sent = ShadowLog.getLogsForTag("com.facebook.GraphRequestAsyncTask").toString();
		for (String method : new String[] { "GET", "POST", "DELETE" }) {
			assertTrue(sent.contains("graphPath: me, graphObject: null, httpMethod: " + method + ", parameters: Bundle[{fields=id}]"));
		}
		// Pairs split on & and =, and an empty string gives an empty bundle.
		Bundle parameters = TheActivity.ParameterStringToBundle("fields=id,name&limit=5&");
		assertEquals("id,name", parameters.getString("fields"));
		assertEquals("5", parameters.getString("limit"));
		assertTrue(TheActivity.ParameterStringToBundle("").isEmpty());
		assertEquals("-1100-1OAuthExceptionbad token", a.printError(new FacebookRequestError(100, "OAuthException", "bad token")));
	}

	@Test
	public void purchaseEndsUnpaidAndUnverifiedIsNotReported() throws Exception {
		TheActivity a = launch();
		a.purchase(7, "gems");
		// BillingClient here cancels the flow inside purchase, which logs "no purchase: 1" and
		// leaves id 7 in the map, so this hand-made purchase of gems reaches the signature check,
		// fails it and must not reach the engine.
		a.onPurchasesUpdated(0, asList(new Purchase("{\"productId\":\"gems\"}", "c2lnbmF0dXJl")));
		assertTrue(engine().isEmpty());
		assertEquals("purchase not verified: gems", ShadowLog.getLogsForTag("ActivityPurchases").get(2).msg);
	}
}
