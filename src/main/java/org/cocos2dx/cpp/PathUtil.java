/*
 * Resolves absolute directory paths: writable and cache directories that fall back from external
 * to internal storage, plus the shared external storage root.
 */
package org.cocos2dx.cpp;

import android.os.Environment;

import java.io.File;

public class PathUtil {
	protected static String jniGetWritablePath(boolean preferExternal) {
		// External storage is used only when requested, its state is MOUNTED and the context
		// returns a non-null directory; in every other case the internal directory is returned.
		if(preferExternal) {
			String storageState = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(storageState)) {
				File f = AppActivity.instance.getApplicationContext().getExternalFilesDir(null);
				if(f != null)
					return f.getAbsolutePath();
			}
		}
		return AppActivity.instance.getApplicationContext().getFilesDir().getAbsolutePath();
	}
	
	protected static String jniGetCachePath(boolean preferExternal) {
		if(preferExternal) {
			String storageState = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(storageState)) {
				File f = AppActivity.instance.getApplicationContext().getExternalCacheDir();
				if(f != null)
					return f.getAbsolutePath();
			}
		}
		return AppActivity.instance.getApplicationContext().getCacheDir().getAbsolutePath();
	}
	
	protected static String myGetExternPath() {
		String storageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(storageState)) {
			File f = Environment.getExternalStorageDirectory();
			if(f != null)
				return f.getAbsolutePath();
		}
		// Returns an empty string, not null, when storage isn't mounted or has no directory.
		return "";
	}
	
	protected static String jniGetExternPath() {
		return myGetExternPath();
	}
}
