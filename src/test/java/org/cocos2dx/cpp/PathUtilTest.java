/*
 * Checks that PathUtil's writable and cache paths use the app's internal directories unless
 * external storage is both requested and mounted, and that the external storage path is empty
 * until mounted. Each test reads the unmounted result first and then calls mount, because the
 * mounted state persists for the rest of that test.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PathUtilTest {
	private Context context;
	
	@Before
	public void start() {
		AppActivity activity = EngineLauncher.start();
		assertSame(activity, AppActivity.instance);
		context = activity.getApplicationContext();
	}
	
	private void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}
	
	@Test
	public void writablePathIsExternalOnlyWhenAskedAndMounted() {
		String internal = context.getFilesDir().getAbsolutePath();
		assertEquals(internal, PathUtil.jniGetWritablePath(true));
		mount();
		// Mounted storage alone is not enough: passing false still yields the internal directory.
		assertEquals(internal, PathUtil.jniGetWritablePath(false));
		assertEquals(context.getExternalFilesDir(null).getAbsolutePath(), PathUtil.jniGetWritablePath(true));
	}
	
	@Test
	public void cachePathIsExternalOnlyWhenAskedAndMounted() {
		String internal = context.getCacheDir().getAbsolutePath();
		assertEquals(internal, PathUtil.jniGetCachePath(true));
		mount();
		assertEquals(internal, PathUtil.jniGetCachePath(false));
		assertEquals(context.getExternalCacheDir().getAbsolutePath(), PathUtil.jniGetCachePath(true));
	}
	
	@Test
	public void externPathIsEmptyUntilMounted() {
		// Unmounted, the extern path is an empty string rather than an internal fallback.
		assertEquals("", PathUtil.jniGetExternPath());
		mount();
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), PathUtil.jniGetExternPath());
	}
}
