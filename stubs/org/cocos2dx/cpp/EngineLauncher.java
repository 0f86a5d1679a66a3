/*
 * Stand-in for the game engine that loads this Java side: it starts AppActivity under Robolectric,
 * then does the engine's part from the commands in the system property "engine", separated by
 * ';', printing each result with the music stream volume and the decor view's child count.
 * Commands: writable true|false, cache true|false, extern, mount, volume N,
 * playAssets NAME CALLBACK SHOWSKIP SKIPLOG VOL, play PATH CALLBACK VOL, created, destroyed, tap,
 * skip, pause, resume, advance MS. The surface callbacks and the clock are the device's, which
 * Robolectric leaves to the caller.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.crackwind.xclient.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineLauncher {
	
	@Test
	public void run() {
		start();
		for (String command : System.getProperty("engine", "").split(";")) {
			if (command.isBlank())
				continue;
			String result = perform(command.trim().split("\\s+"));
			System.out.println(command.trim() + " -> " + result + " | volume " + musicVolume() + ", views " + decor().getChildCount());
		}
	}
	
	static AppActivity start() {
		ShadowXVideoView.giveEverySourceFixedLength();
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}
	
	static String perform(String[] a) {
		switch (a[0]) {
		case "writable": return PathUtil.jniGetWritablePath(Boolean.parseBoolean(a[1]));
		case "cache": return PathUtil.jniGetCachePath(Boolean.parseBoolean(a[1]));
		case "extern": return "\"" + PathUtil.jniGetExternPath() + "\"";
		case "mount": ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); return "mounted";
		case "volume": audio().setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(a[1]), 0); return "set";
		case "playAssets":
			XVideoView.jniPlayVideoInAssets(a[1], Integer.parseInt(a[2]), Boolean.parseBoolean(a[3]), Boolean.parseBoolean(a[4]), Integer.parseInt(a[5]));
			return video() == null ? "nothing attached" : "attached";
		case "play":
			XVideoView.jniPlayVideo(a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3]));
			return "attached";
		case "created": surface(true); return "surface created";
		case "destroyed": surface(false); return "surface destroyed at " + video().position + " ms";
		case "tap":
			video().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			return "skip button " + (skipButton().isShown() ? "shown" : "hidden");
		case "skip": skipButton().performClick(); return "clicked";
		case "pause": video().pause(); return "paused at " + video().position + " ms";
		case "resume": video().resume(); return "resumed";
		case "advance": advance(Long.parseLong(a[1])); return "advanced";
		default: return "unknown command";
		}
	}
	
	static ViewGroup decor() {
		return (ViewGroup) AppActivity.instance.getWindow().getDecorView();
	}
	
	static AudioManager audio() {
		return (AudioManager) AppActivity.instance.getSystemService(Context.AUDIO_SERVICE);
	}
	
	static int musicVolume() {
		return audio().getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	/** The video view attached most recently, or null. */
	static XVideoView video() {
		for (int i = decor().getChildCount() - 1; i >= 0; i--)
			if (decor().getChildAt(i) instanceof XVideoView)
				return (XVideoView) decor().getChildAt(i);
		return null;
	}
	
	static ImageButton skipButton() {
		return decor().findViewById(R.id.skipbutton);
	}
	
	static void surface(boolean created) {
		XVideoView vv = video();
		SurfaceHolder holder = vv.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(vv).getFakeSurfaceHolder().getCallbacks()) {
			if (created)
				callback.surfaceCreated(holder);
			else
				callback.surfaceDestroyed(holder);
		}
	}
	
	static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
