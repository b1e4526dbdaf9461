// Stand-in for Android's OBB mounting, which Robolectric lacks: a shadow of StorageManager's OBB
// calls, registered in robolectric.properties. Mounting an OBB gives it a path under /mnt/obb and
// then tells the listener on the main thread, as the system does.
package com.alrilin.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {
	private final Map<String, String> mountPaths = new HashMap<>();

	@Implementation
	protected boolean mountObb(final String rawPath, String key,
			final OnObbStateChangeListener listener) {
		mountPaths.put(rawPath, "/mnt/obb/" + new File(rawPath).getName());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onObbStateChange(rawPath, OnObbStateChangeListener.MOUNTED);
			}
		});
		return true;
	}

	@Implementation
	protected boolean isObbMounted(String rawPath) {
		return mountPaths.containsKey(rawPath);
	}

	@Implementation
	protected String getMountedObbPath(String rawPath) {
		return mountPaths.get(rawPath);
	}
}
