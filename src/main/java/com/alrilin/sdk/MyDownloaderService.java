package com.alrilin.sdk;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/** The download service of this application's expansion files, declared in the manifest. */
public class MyDownloaderService extends DownloaderService {
}
