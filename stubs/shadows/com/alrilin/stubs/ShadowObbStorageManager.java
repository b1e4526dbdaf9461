// Stand-in for Android's OBB mounting, which Robolectric lacks: a shadow of StorageManager's OBB
// calls, registered in robolectric.properties. Mounting an OBB gives it a path under /mnt/obb and
// then tells the listener; a directory is no OBB and fails to mount.
package com.alrilin.stubs;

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
	protected boolean mountObb(String rawPath, String key,
			OnObbStateChangeListener listener) {
		if (new File(rawPath).isDirectory()) {
			listener.onObbStateChange(rawPath, OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT);
			return true;
		}
		mountPaths.put(rawPath, "/mnt/obb/" + new File(rawPath).getName());
		// The listener is told before mountObb returns, whereas Android calls it later,
		// asynchronously.
		listener.onObbStateChange(rawPath, OnObbStateChangeListener.MOUNTED);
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
