// Stand-in for the APK-expansion downloader library (no registry serves it): a client's requests
// to its download service, carried as messages.
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	private static final int MSG_REQUEST_ABORT_DOWNLOAD = 1;
	private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 2;
	private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 3;
	private static final int MSG_SET_DOWNLOAD_FLAGS = 4;
	private static final int MSG_REQUEST_DOWNLOAD_STATE = 5;
	private static final int MSG_REQUEST_CLIENT_UPDATE = 6;

	// The client's side: each request becomes a message to the service's messenger.
	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(int what, int arg, Messenger replyTo) {
				// Arguments travel in arg1 and replyTo, whereas the library packs them into a
				// Bundle.
				Message msg = Message.obtain(null, what, arg, 0);
				msg.replyTo = replyTo;
				try {
					service.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			public void requestAbortDownload() {
				send(MSG_REQUEST_ABORT_DOWNLOAD, 0, null);
			}

			public void requestPauseDownload() {
				send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
			}

			public void requestContinueDownload() {
				send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
			}

			public void setDownloadFlags(int flags) {
				send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
			}

			public void requestDownloadStatus() {
				send(MSG_REQUEST_DOWNLOAD_STATE, 0, null);
			}

			public void onClientUpdated(Messenger clientMessenger) {
				send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
			}
		};
	}

	// The service's side: the messenger that turns those messages back into calls.
	public static Messenger CreateStub(final IDownloaderService service) {
		// Gives a bare Messenger, where the library's CreateStub gives an IStub that holds one.
		return new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_REQUEST_ABORT_DOWNLOAD:
					service.requestAbortDownload();
					break;
				case MSG_REQUEST_PAUSE_DOWNLOAD:
					service.requestPauseDownload();
					break;
				case MSG_REQUEST_CONTINUE_DOWNLOAD:
					service.requestContinueDownload();
					break;
				case MSG_SET_DOWNLOAD_FLAGS:
					service.setDownloadFlags(msg.arg1);
					break;
				case MSG_REQUEST_DOWNLOAD_STATE:
					service.requestDownloadStatus();
					break;
				case MSG_REQUEST_CLIENT_UPDATE:
					service.onClientUpdated(msg.replyTo);
					break;
				}
			}
		});
	}
}
