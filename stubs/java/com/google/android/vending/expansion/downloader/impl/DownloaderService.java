// Stand-in for the APK-expansion downloader library's service (no registry serves it). The real
// service asks Google Play's licence server where the expansion files are, then downloads them.
// That server can't be had: its stand-in here always refuses, so every try ends in
// STATE_FAILED_UNLICENSED and nothing is downloaded.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

/**
 * Concrete, unlike the library's abstract DownloaderService, which an app subclasses to supply its
 * public key, salt and alarm receiver.
 */
public class DownloaderService extends Service implements IDownloaderService {
	private final Messenger mServiceMessenger = DownloaderServiceMarshaller
			.CreateStub(this);
	private IDownloaderClient mClient;
	private int mState = IDownloaderClient.STATE_IDLE;
	// Whether a download may use the cellular network; none starts here.
	private int mFlags;

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		requestContinueDownload();
		return START_NOT_STICKY;
	}

	private void setState(int state) {
		mState = state;
		requestDownloadStatus();
	}

	public void requestAbortDownload() {
		setState(IDownloaderClient.STATE_FAILED_CANCELED);
		stopSelf();
	}

	public void requestPauseDownload() {
		setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
	}

	public void requestContinueDownload() {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		// The licence server's stand-in refuses: no file address, so no download.
		setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
	}

	public void setDownloadFlags(int flags) {
		mFlags = flags;
	}

	public void requestDownloadStatus() {
		if (mClient != null) {
			mClient.onDownloadStateChanged(mState);
		}
	}

	public void onClientUpdated(Messenger clientMessenger) {
		mClient = DownloaderClientMarshaller.CreateProxy(clientMessenger);
		requestDownloadStatus();
	}
}
