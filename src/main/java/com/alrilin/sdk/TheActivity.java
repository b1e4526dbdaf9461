/*
 * Hosts a native game engine: the static block loads its library, lifecycle, surface, touch, key
 * and joystick events are forwarded to native methods, and native code calls back into static
 * helpers and instance methods here. On start it checks that the main expansion file exists with
 * its expected size; if not, it switches to a download screen driven by the downloader service's
 * state and progress callbacks, and it mounts the OBB once the file is present or the download
 * completes. It also wraps Facebook login, sharing, game requests and Graph API calls, returning
 * each result to native code. Static helpers go through the self field, so they work only after
 * onCreate has set it.
 */
package com.alrilin.sdk;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.alrilin.base.ActivityBase;
import com.alrilin.base.ActivityPurchases;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class TheActivity extends ActivityPurchases implements
		SurfaceHolder.Callback, IDownloaderClient, IDownloaderService {
	private static String TAG = "ShineApp";
	/**
	 * Shared by every lifecycle log call and incremented on each one; being static, it keeps
	 * counting across activity instances.
	 */
	private static int sequence = 0;

	// Handle on to ourself, for static accessor
	private static TheActivity self = null;

	static {
		// Loading at class initialisation binds the native methods before onCreate or any callback
		// can call them.
		try {
			System.loadLibrary("ShineApp");
		} catch (Exception e) {
			Log.e("ShineApp", e.getMessage());
		}
	}

	/**
	 * Stays empty until the OBB state listener in mountOBB sees the file mounted and stores the
	 * mount path.
	 */
	private String mObbMountPath = "";

	public static native void nativeRender();

	public static native void nativeDownloadResult(boolean bSuccess,
			String filePath);

	public static native void nativeFacebookLoginCallback(int callbackCode);

	public static native void nativeFacebookGraphRequestCallback(
			ByteBuffer ptr, String result);

	/**
	 * Called from onCreate only after self is set, so native setup can already use the static
	 * accessors.
	 */
	public static native boolean nativeOnCreate();

	public static native boolean nativeOnDestroy();

	public static native boolean nativeOnAccelChange(float x, float y, float z,
			boolean synthetic);

	public static native void nativeOnTouch(int actionType, int actionId,
			float x, float y);

	public static native void nativeOnKey(int sourceDevice, int action,
			int keyCode);

	public static native void nativeAssertResult(int result);

	public static native void nativeOnJoystickMove(int padId, float x, float y);

	public static native void nativeOnResume();

	public static native void nativeOnPause();

	public static native void nativeOnStop();

	public static native boolean cheatsEnabled();

	private static native void hideSystemUI();

	private ImageView imageViewSplash = null;
	private SurfaceView surfaceView = null;

	// downloader
	private IStub mDownloaderClientStub = null;
	private TextView mStatusText;
	private TextView mProgressFraction;
	private TextView mProgressPercent;
	private TextView mAverageSpeed;
	private TextView mTimeRemaining;
	private View mDashboard;
	private View mCellMessage;

	private Button mPauseButton;
	private Button mWiFiSettingsButton;
	private ProgressBar mPB;

	private boolean mStatePaused;
	/**
	 * Last downloader state shown in the status text; setState compares against it to skip
	 * redundant text updates.
	 */
	private int mState;
	/**
	 * Only ever set to 0 in this class, by facebookInitialize and resetConnectStatus.
	 */
	private int connectStatus;
	/**
	 * Proxy to the downloader service; null until onServiceConnected, so the download buttons
	 * depend on the service having connected.
	 */
	private IDownloaderService mRemoteService = null;
	private ZipResourceFile m_expansionFile = null;

	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	private GameRequestDialog requestDialog;
	private AccessToken accessToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityBase.Debug.logMethod(this, sequence++);
		// Runs before super.onCreate so the Facebook SDK and callbackManager exist before any
		// activity result can arrive.
		facebookInitialize();
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(getResIdByName("layout", "activity_the"));

		// Handle on to ourself, for static accessor
		self = this;

		hideSystemUI_HC();
		nativeOnCreate();
		surfaceView = (SurfaceView) findViewByName("surfaceView1");
		// Surface lifecycle events go to the native surfaceCreated, surfaceChanged and
		// surfaceDestroyed methods below.
		surfaceView.getHolder().addCallback(this);
		if (isDebuggable(this)) {
		}
		imageViewSplash = (ImageView) findViewByName("imageView1");

		if (!expansionFilesDelivered()) {
			try {
				Intent launchIntent = TheActivity.this.getIntent();
				// The notification intent copies this launch's action and categories, so tapping
				// the download notification reopens this activity the same way.
				Intent intentToLaunchThisActivityFromNotification = new Intent(
						TheActivity.this, TheActivity.this.getClass());
				intentToLaunchThisActivityFromNotification.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification
						.setAction(launchIntent.getAction());

				if (launchIntent.getCategories() != null) {
					for (String category : launchIntent.getCategories()) {
						intentToLaunchThisActivityFromNotification
								.addCategory(category);
					}
				}

				PendingIntent pendingIntent = PendingIntent.getActivity(
						TheActivity.this, 0,
						intentToLaunchThisActivityFromNotification,
						PendingIntent.FLAG_UPDATE_CURRENT);

				int startResult = DownloaderClientMarshaller
						.startDownloadServiceIfRequired(this, pendingIntent,
								MyDownloaderService.class);
				// When a download starts, the game layout is swapped for the download screen and
				// onCreate returns; mounting then waits for STATE_COMPLETED in
				// onDownloadStateChanged.
				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					initializeDownloadUI();
					return;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			mountOBB();
		}
	}

	@Override
	public void onBackPressed() {
		// Yes ends the whole process, No only sends the task to the background, and Cancel just
		// closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true)
				.setMessage("Quit Game?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						System.exit(0);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						moveTaskToBack(true);
					}
				})
				.setNeutralButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void HandleJoystickAPI12(MotionEvent event) {
		float x = event.getAxisValue(MotionEvent.AXIS_X);
		float y = event.getAxisValue(MotionEvent.AXIS_Y);
		nativeOnJoystickMove(0, x, -y);
		x = event.getAxisValue(MotionEvent.AXIS_Z);
		y = event.getAxisValue(MotionEvent.AXIS_RZ);
		nativeOnJoystickMove(1, x, -y);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Joystick moves go to native code, everything else to the default handler
		if (InputDevice.SOURCE_CLASS_JOYSTICK == (event.getSource()
				& InputDevice.SOURCE_CLASS_JOYSTICK)
				&& event.getAction() == MotionEvent.ACTION_MOVE
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			HandleJoystickAPI12(event);
			// Returning false leaves the joystick event marked unhandled even after native code
			// has received it.
			return false;
		} else {
			return super.onGenericMotionEvent(event);
		}
	}

	// Handle touch events
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// The masked action drops the pointer index bits, so ACTION_POINTER_DOWN and
		// ACTION_POINTER_UP reach native code as plain action types.
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			int nPoints = event.getPointerCount();
			// A move event can carry several pointers, so each pointer's position is sent; every
			// other action concerns only the pointer at the action index.
			for (int i = 0; i < nPoints; i++) {
				int nPointerId = event.getPointerId(i);
				float x = event.getX(i);
				float y = event.getY(i);
				nativeOnTouch(action, nPointerId, x, y);
			}
		} else {
			int i = event.getActionIndex();
			int nPointerId = event.getPointerId(i);
			float x = event.getX(i);
			float y = event.getY(i);
			nativeOnTouch(action, nPointerId, x, y);
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false for the volume keys lets the system still change the volume.
		boolean processed = false;
		// Volume keys are left unhandled
		if (keyCode != KeyEvent.KEYCODE_VOLUME_UP
				&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
			processed = true;
			int action = event.getAction();
			int source = event.getSource();
			nativeOnKey(source, action, keyCode);
		}

		return processed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Unlike onKeyDown, every key-up is forwarded, including the volume keys, and always
		// reported as handled.
		int action = event.getAction();
		int source = event.getSource();
		nativeOnKey(source, action, keyCode);
		return true;
	}

	/**
	 * Static so native code can open a URL; any exception, such as no app being able to handle the
	 * URI, is caught and yields false.
	 */
	public static boolean openUri(String uri) {
		boolean bResult = false;
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(uri));
			self.startActivity(browserIntent);
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}

	public static void hideSplashScreen() {
		// Posted to the UI thread so the method can be called from a non-UI thread, such as the
		// native render thread.
		self.runOnUiThread(new Runnable() {
			public void run() {
				self.imageViewSplash.setVisibility(View.INVISIBLE);
			}
		});
	}

	public static boolean areWeInMainThread() {
		Looper mainLooper = Looper.getMainLooper();
		Looper theLooper = Looper.myLooper();
		// Looper.myLooper() is null on a thread without a looper, and equals(null) is false, so
		// such threads report false.
		return mainLooper.equals(theLooper);
	}

	// Pause, resume, destroy etc
	@Override
	protected void onStart() {
		ActivityBase.Debug.logMethod(this, sequence++);
		super.onStart();
		Log.i(TAG, "onStart");
	}

	@Override
	protected void onResume() {
		ActivityBase.Debug.logMethod(this, sequence++);
		// The stub exists only once the download UI is set up; it connects here and disconnects in
		// onStop, so service updates arrive only while the activity is started.
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(this);
		}

		super.onResume();
		nativeOnResume();
	}

	@Override
	protected void onPause() {
		ActivityBase.Debug.logMethod(this, sequence++);
		super.onPause();
		nativeOnPause();
	}

	@Override
	protected void onStop() {
		ActivityBase.Debug.logMethod(this, sequence++);
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
		}

		super.onStop();
		nativeOnStop();
	}

	@Override
	protected void onDestroy() {
		ActivityBase.Debug.logMethod(this, sequence++);
		super.onDestroy();
		Log.d(TAG, "onDestroy() will now return.");
	}

	// Static accessor for the current activity instance
	public static Object getSelf() {
		return self;
	}

	// Path where the main OBB file is mounted, empty until mounted
	public String getObbMountPath() {
		return mObbMountPath;
	}

	public void showAssertDialog(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Retry, Abort and Ignore each pass the DialogInterface button constant
				// (BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL) to native code, and the
				// dialog cannot be cancelled, so one of the three is always reported.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						nativeAssertResult(which);
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(self);

				builder.setMessage(msg).setTitle("Assert!")
						.setCancelable(false)
						.setPositiveButton("Retry", dialogClickListener)
						.setNegativeButton("Abort", dialogClickListener)
						.setNeutralButton("Ignore", dialogClickListener);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	public static boolean downloadFile(final String url, final String filePath) {
		// Delegates to the inherited downloadFile using self, and the outcome reaches native code
		// through nativeDownloadResult.
		return downloadFile(self, url, filePath,
				new ActivityBase.OnDownloadResultListener() {
					@Override
					public void onResult(boolean success, String filePath) {
						nativeDownloadResult(success, filePath);
					}
				});
	}

	// Expansion files this application needs
	private static final XAPKFile[] xAPKS = { new XAPKFile(true, 1, 145571905L) };

	/**
	 * Returns false on the first file that is missing or has the wrong size, and true when every
	 * listed file is present.
	 */
	boolean expansionFilesDelivered() {
		for (XAPKFile xf : xAPKS) {
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain,
					xf.mFileVersion);
			if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false)) {
				return false;
			}
		}
		return true;
	}

	private void initializeDownloadUI() {
		// The stub must be created before the service connects, because onServiceConnected passes
		// its messenger to the service.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
				MyDownloaderService.class);
		setContentView(getResIdByName("layout", "main"));

		mPB = (ProgressBar) findViewByName("progressBar");
		mStatusText = (TextView) findViewByName("statusText");
		mProgressFraction = (TextView) findViewByName("progressAsFraction");
		mProgressPercent = (TextView) findViewByName("progressAsPercentage");
		mAverageSpeed = (TextView) findViewByName("progressAverageSpeed");
		mTimeRemaining = (TextView) findViewByName("progressTimeRemaining");
		mDashboard = findViewByName("downloaderDashboard");
		mCellMessage = findViewByName("approveCellular");
		mPauseButton = (Button) findViewByName("pauseButton");
		mWiFiSettingsButton = (Button) findViewByName("wifiSettingsButton");

		mPauseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The request goes to the service, and the local paused flag and label flip right
				// away instead of waiting for the next state callback.
				if (mStatePaused) {
					mRemoteService.requestContinueDownload();
				} else {
					mRemoteService.requestPauseDownload();
				}
				setButtonPausedState(!mStatePaused);
			}
		});

		mWiFiSettingsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		Button resumeOnCell = (Button) findViewByName("resumeOverCellular");
		resumeOnCell.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Allows cellular data for the download, resumes it and hides the cellular prompt.
				mRemoteService
						.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				mRemoteService.requestContinueDownload();
				mCellMessage.setVisibility(View.GONE);
			}
		});
	}

	private void setState(int newState) {
		if (mState != newState) {
			mState = newState;
			mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
		}
	}

	private void setButtonPausedState(boolean paused) {
		mStatePaused = paused;
		int stringResourceID = paused ? getResIdByName("string", "text_button_resume") : getResIdByName("string", "text_button_pause");
		// Shows Resume while paused and Pause while running, so the label names the action the
		// next click will take.
		mPauseButton.setText(stringResourceID);
	}

	@Override
	public native void surfaceCreated(SurfaceHolder surfaceHolder);

	@Override
	public native void surfaceDestroyed(SurfaceHolder surfaceHolder);

	@Override
	public void onConfigurationChanged(Configuration _newConfig) {
		ActivityBase.Debug.logMethod(this, sequence++);
		super.onConfigurationChanged(_newConfig);
	}

	@Override
	public native void surfaceChanged(SurfaceHolder surfaceHolder, int format,
			int width, int height);

	// Implemented in native code
	@Override
	public native int purchaseResult(int itemId, String name);

	@Override
	protected String getPublicKey() {
		// Reads the purchase verification key from the string resource of that name.
		return getString(getResIdByName("string", "BASE64_PUBLIC_KEY"));
	}

	/**
	 * Sets the state of the various controls based on the progressinfo object
	 * sent from the downloader service.
	 */
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		mAverageSpeed.setText(getString(
				getResIdByName("string", "kilobytes_per_second"),
				Helpers.getSpeedString(progress.mCurrentSpeed)));
		mTimeRemaining.setText(getString(
				getResIdByName("string", "time_remaining"),
				Helpers.getTimeRemaining(progress.mTimeRemaining)));

		// Shifting by 8 divides the byte counts by 256 to keep them within int range for the
		// progress bar; for a total of 1,000,000 and progress of 250,000, max is 3906, progress is
		// 976 and the percentage text is 25%.
		mPB.setMax((int) (progress.mOverallTotal >> 8));
		mPB.setProgress((int) (progress.mOverallProgress >> 8));
		mProgressPercent.setText(Long.toString(progress.mOverallProgress
				* 100 / progress.mOverallTotal)
				+ "%");
		mProgressFraction.setText(Helpers.getDownloadProgressString(
				progress.mOverallProgress, progress.mOverallTotal));
	}

	@Override
	public void onServiceConnected(Messenger m) {
		// Wraps the service messenger in a proxy, then hands the service this client's messenger
		// so state and progress callbacks start arriving.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		setState(newState);
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused;
		boolean indeterminate;
		switch (newState) {
		case IDownloaderClient.STATE_IDLE:
			// STATE_IDLE means the service is listening, so it's
			// safe to start making remote service calls.
			paused = false;
			indeterminate = true;
			break;
		case IDownloaderClient.STATE_CONNECTING:
		case IDownloaderClient.STATE_FETCHING_URL:
			// The dashboard stays visible here, and the progress bar is indeterminate until the
			// service is actually downloading.
			showDashboard = true;
			paused = false;
			indeterminate = true;
			break;
		case IDownloaderClient.STATE_DOWNLOADING:
			paused = false;
			showDashboard = true;
			indeterminate = false;
			break;

		case IDownloaderClient.STATE_FAILED_CANCELED:
		case IDownloaderClient.STATE_FAILED:
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			// Failures hide the dashboard and show the button in its paused state.
			paused = true;
			showDashboard = false;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			showDashboard = false;
			paused = true;
			indeterminate = false;
			// The cellular prompt is the only visible control in this state; its button enables
			// cellular download and resumes.
			showCellMessage = true;
			break;

		// Paused states that need no user choice keep the dashboard visible, with a determinate
		// bar.
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_PAUSED_ROAMING:
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_COMPLETED:
			// Returns before any visibility updates, because mounting the finished file is the
			// only action for this state.
			mountOBB();
			return;
		default:
			paused = true;
			indeterminate = true;
			showDashboard = true;
		}
		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		if (mDashboard.getVisibility() != newDashboardVisibility) {
			mDashboard.setVisibility(newDashboardVisibility);
		}
		int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
		if (mCellMessage.getVisibility() != cellMessageVisibility) {
			mCellMessage.setVisibility(cellMessageVisibility);
		}

		mPB.setIndeterminate(indeterminate);
		setButtonPausedState(paused);
	}

	void mountOBB() {
		String packageName = getPackageName();
		// Builds the standard OBB location from the first expansion entry; for version 1 and
		// package p it ends in Android/obb/p/main.1.p.obb.
		String AbsFile = Environment.getExternalStorageDirectory()
				+ "/Android/obb/" + packageName + "/main."
				+ xAPKS[0].mFileVersion + "." + packageName + ".obb";
		final File file = new File(AbsFile);
		if (file.exists()) {
			final StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
			if (!sm.isObbMounted(file.getAbsolutePath())) {
				sm.mountObb(file.getAbsolutePath(), null,
						new OnObbStateChangeListener() {
							@Override
							public void onObbStateChange(String path, int state) {
								// The listener checks the mount again rather than trusting the
								// state argument, and stores the path only when the file really is
								// mounted.
								if (!sm.isObbMounted(file.getAbsolutePath()))
									Log.d(TAG, "OBB NOT MOUNTED");
								else {
									mObbMountPath = sm.getMountedObbPath(file
											.getAbsolutePath());
									Log.d(TAG, "OBB MOUNTED " + path);
								}
							}
						});
				// Wait until the OBB is mounted, for at most two seconds
				for (int wait = 0; wait < 20 && !sm.isObbMounted(file.getAbsolutePath()); wait++)
					SystemClock.sleep(100);
			}
		}
	}

	@Override
	public void onClientUpdated(Messenger clientMessenger) {
	}

	@Override
	public void requestAbortDownload() {
	}

	@Override
	public void requestPauseDownload() {
	}

	@Override
	public void requestContinueDownload() {
	}

	@Override
	public void setDownloadFlags(int flags) {
		// Of the IDownloaderService methods in this class, only this one has a body; it forwards
		// to the connected proxy, which is null before onServiceConnected.
		mRemoteService
				.setDownloadFlags(flags);
	}

	@Override
	public void requestDownloadStatus() {
	}

	public int getConnectStatus() {
		return connectStatus;
	}

	public void resetConnectStatus() {
		connectStatus = 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets the Facebook login and dialog callbacks registered in
		// facebookInitialize receive their outcomes.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void facebookInitialize() {
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		connectStatus = 0;
		// Maps each login outcome to one of the codes 1, 2 or 3 declared below and passes it to
		// native code.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						nativeFacebookLoginCallback(FACEBOOK_LOGIN_SUCCESS);
					}

					@Override
					public void onCancel() {
						nativeFacebookLoginCallback(FACEBOOK_LOGIN_CANCEL);
					}

					@Override
					public void onError(FacebookException exception) {
						nativeFacebookLoginCallback(FACEBOOK_LOGIN_ERROR);
					}
				});

		shareDialog = new ShareDialog(this);
		requestDialog = new GameRequestDialog(this);
		// Game request outcomes are registered with empty handlers, so native code receives no
		// result for them.
		requestDialog.registerCallback(callbackManager,
				new FacebookCallback<GameRequestDialog.Result>() {
					@Override
					public void onSuccess(GameRequestDialog.Result result) {
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException error) {
					}
				});

	}

	private void requestObject(String msg, String title, String objectId) {
		// ASKFOR asks friends for the object with the given ID, while sendObject below uses SEND
		// to give it; both use the same request dialog.
		GameRequestContent content = new GameRequestContent.Builder()
				.setMessage(msg)
				.setActionType(GameRequestContent.ActionType.ASKFOR)
				.setObjectId(objectId).setTitle(title).build();
		requestDialog.show(content);
	}

	private void sendObject(String msg, String title, String objectId) {
		GameRequestContent content = new GameRequestContent.Builder()
				.setMessage(msg)
				.setActionType(GameRequestContent.ActionType.SEND)
				.setObjectId(objectId).setTitle(title).build();
		requestDialog.show(content);
	}

	private void sendTurn(String msg, String title) {
		// A TURN request carries no object ID, only a message and title.
		GameRequestContent content = new GameRequestContent.Builder()
				.setMessage(msg)
				.setActionType(GameRequestContent.ActionType.TURN)
				.setTitle(title).build();
		requestDialog.show(content);
	}

	public void logInWithReadPermissions(String readPermission) {
		LoginManager.getInstance().logInWithReadPermissions(this,
				Arrays.asList(readPermission));
	}

	public void logInWithPublishPermissions(String publishPermission) {
		LoginManager.getInstance().logInWithPublishPermissions(this,
				Arrays.asList(publishPermission));
	}

	public void logToFacebook() {
		// Requests a fixed set of read permissions, in contrast to logInWithReadPermissions, which
		// takes a single permission.
		LoginManager.getInstance().logInWithReadPermissions(
				this,
				Arrays.asList("public_profile", "email", "user_friends",
						"user_likes"));
	}

	public boolean isLoggedInFacebook() {
		// Also caches the current token in the accessToken field; a null token means not logged
		// in.
		accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null;
	}

	public void logOffFacebook() {
		LoginManager.getInstance().logOut();
	}

	public void shareAppLink(String title, String description, String link,
			String Imagelink) {
		// When the link share dialog cannot be shown, the call does nothing and gives no result.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle(title)
					.setContentDescription(description)
					.setContentUrl(Uri.parse(link))
					.setImageUrl(Uri.parse(Imagelink)).build();
			shareDialog.show(linkContent);
		}
	}

	public void shareAppInvite(String link, String Imagelink) {
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl(link).setPreviewImageUrl(Imagelink).build();
			AppInviteDialog.show(this, content);
		}
	}

	public String printError(FacebookRequestError error) {

		Log.i("GRAPHE ERROR", "ERROR status code : "
				+ error.getRequestStatusCode());
		Log.i("GRAPHE ERROR", "ERROR code : " + error.getErrorCode());
		Log.i("GRAPHE ERROR", "ERROR subCode : " + error.getSubErrorCode());
		Log.i("GRAPHE ERROR", "ERROR type : " + error.getErrorType());
		Log.i("GRAPHE ERROR", "ERROR message : " + error.getErrorMessage());

		// The parts are joined without separators; status 400, code 190, subcode 0, type T and
		// message M give "4001900TM".
		return Integer.toString(error.getRequestStatusCode())
				+ Integer.toString(error.getErrorCode())
				+ Integer.toString(error.getSubErrorCode())
				+ error.getErrorType() + error.getErrorMessage();
	}

	/**
	 * These values are the codes native code receives from nativeFacebookLoginCallback, so both
	 * sides must agree on them.
	 */
	private final int FACEBOOK_LOGIN_SUCCESS = 1;
	private final int FACEBOOK_LOGIN_CANCEL = 2;
	private final int FACEBOOK_LOGIN_ERROR = 3;

	private String getFacebookAppId() {
		return getString(getResIdByName("string", "facebook_app_id"));
	}

	public boolean createAndExecute(final String uri, String parameters,
			int requestMode, final ByteBuffer ptr) {
		// The ptr buffer is returned to native code unchanged with the raw response, so native
		// code can match each response to its request.
		final GraphRequest.Callback callback = new GraphRequest.Callback() {
			public void onCompleted(GraphResponse response) {
				nativeFacebookGraphRequestCallback(ptr,
						response.getRawResponse());
			}
		};

		final Bundle bundle = ParameterStringToBundle(parameters);

		final HttpMethod finalMethod;
		// Mode 2 is DELETE, mode 1 is POST, and any other value, for example 0 or 5, falls back to
		// GET.
		if (requestMode == 2)
			finalMethod = HttpMethod.DELETE;
		else if (requestMode == 1)
			finalMethod = HttpMethod.POST;
		else
			finalMethod = HttpMethod.GET;

		// The request is built and started on the UI thread and runs asynchronously, so the true
		// result only means it was scheduled.
		runOnUiThread(new Runnable() {
			public void run() {

				GraphRequest req = new GraphRequest(
						AccessToken.getCurrentAccessToken(), uri, bundle,
						finalMethod, callback);
				req.executeAsync();

			}
		});
		return true;
	}

	// Parses "name=value&" pairs into a bundle
	public static Bundle ParameterStringToBundle(String strParameters) {
		Bundle bundle = new Bundle();

		// Each pair is split at the next '=' and then at the next '&', so every value must end
		// with '&'; "a=1&b=2&" yields a=1 and b=2, and the loop stops when no '=' remains.
		if (strParameters.compareTo("") != 0) {

			int indice = 0;
			String name;
			String value;
			boolean bContinue = true;
			while (bContinue) {
				indice = strParameters.indexOf('=');
				if (-1 != indice) {
					name = strParameters.substring(0, indice);
					strParameters = strParameters.substring(indice + 1);
					indice = strParameters.indexOf('&');
					value = strParameters.substring(0, indice);
					strParameters = strParameters.substring(indice + 1);
					bundle.putString(name, value);
				} else
					bContinue = false;
			}
		}
		return bundle;
	}

}
