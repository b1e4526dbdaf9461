// Stand-in for the APK-expansion downloader library (no registry serves it): starting the download
// service, and what it tells its client, carried as messages.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	private static final int MSG_ONDOWNLOADSTATE_CHANGED = 1;
	private static final int MSG_ONDOWNLOADPROGRESS = 2;

	// Starts the download service, which asks the licence server for the files: with no record
	// of a finished download, that check is always required. Throws if the manifest lacks it.
	public static int startDownloadServiceIfRequired(Context context,
			PendingIntent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException {
		// notificationClient is ignored here, whereas the library hands it to the service for its
		// notification.
		ComponentName service = new ComponentName(context, serviceClass);
		context.getPackageManager().getServiceInfo(service, 0);
		context.startService(new Intent().setComponent(service));
		// Always LVL_CHECK_REQUIRED here, so the service is started on every call; the library
		// first checks its record of completed downloads and can return NO_DOWNLOAD_REQUIRED.
		return LVL_CHECK_REQUIRED;
	}

	// The client's end: binds the service and hands its messages to the client.
	public static IStub CreateStub(final IDownloaderClient client,
			final Class<?> downloaderService) {
		return new IStub() {
			private final Messenger mMessenger = new Messenger(new Handler(
					Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
						client.onDownloadStateChanged(msg.arg1);
					} else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
						client.onDownloadProgress((DownloadProgressInfo) msg.obj);
					}
				}
			});
			private final ServiceConnection mConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder binder) {
					client.onServiceConnected(new Messenger(binder));
				}

				public void onServiceDisconnected(ComponentName name) {
				}
			};
			private boolean mBound;

			public Messenger getMessenger() {
				return mMessenger;
			}

			public void connect(Context c) {
				mBound = c.bindService(new Intent(c, downloaderService),
						mConnection, Context.BIND_AUTO_CREATE);
			}

			public void disconnect(Context c) {
				if (mBound) {
					c.unbindService(mConnection);
					mBound = false;
				}
			}
		};
	}

	// The service's side: each call becomes a message to the client's messenger.
	public static IDownloaderClient CreateProxy(final Messenger client) {
		return new IDownloaderClient() {
			private void send(int what, int arg, Object obj) {
				try {
					client.send(Message.obtain(null, what, arg, 0, obj));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			public void onServiceConnected(Messenger m) {
			}

			public void onDownloadStateChanged(int newState) {
				send(MSG_ONDOWNLOADSTATE_CHANGED, newState, null);
			}

			public void onDownloadProgress(DownloadProgressInfo progress) {
				send(MSG_ONDOWNLOADPROGRESS, 0, progress);
			}
		};
	}
}
