/*
 * Plays videos through XVideoView's static entry points and checks the native calls recorded by
 * ShadowXVideoView, the music volume and the decor view's child count. start clears recorded
 * calls, sets music volume to 10 and saves the baseline child count, so tests can check that every
 * added view is removed when playback ends. Playback time moves only after surface(true), as
 * advance idles the main looper.
 */
package org.cocos2dx.cpp;

import static org.cocos2dx.cpp.EngineLauncher.*;
import static org.junit.Assert.*;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class XVideoViewTest {
	private static final int LENGTH = ShadowXVideoView.VIDEO_LENGTH_MS;
	private int views;
	
	@Before
	public void start() {
		EngineLauncher.start();
		ShadowXVideoView.calls.clear();
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		views = decor().getChildCount();
	}
	
	private void tap() {
		video().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}
	
	@Test
	public void assetVideoScalesVolumeThenPlaysToCompletion() {
		XVideoView.jniPlayVideoInAssets("intro.mp4", 7, false, true, 60);
		// A volume argument of 60 takes music from 10 to 9 while the asset plays.
		assertEquals(9, musicVolume());
		assertEquals(views + 1, decor().getChildCount());
		surface(true);
		// Each source lasts 10000 ms, so at 9999 ms nothing has finished, and 2 ms more crosses
		// the end.
		advance(LENGTH - 1);
		assertTrue(ShadowXVideoView.calls.isEmpty());
		advance(2);
		assertEquals(Arrays.asList("skipVideo(1)", "doLuaFinishCallback(7)"), ShadowXVideoView.calls);
		assertEquals(10, musicVolume());
		assertEquals(views, decor().getChildCount());
	}
	
	@Test
	public void skipButtonShowsOnTapOnlyAfterFiveSecondsAndClickSkips() {
		XVideoView.jniPlayVideoInAssets("intro.mp4", 3, true, true, 0);
		assertEquals(views + 2, decor().getChildCount());
		// Before five seconds have passed and before the surface exists, a tap leaves the button
		// invisible.
		tap();
		assertEquals(View.INVISIBLE, skipButton().getVisibility());
		advance(5000);
		surface(true);
		tap();
		assertEquals(View.VISIBLE, skipButton().getVisibility());
		advance(5000);
		assertEquals(View.INVISIBLE, skipButton().getVisibility());
		skipButton().performClick();
		// A click records skipVideo(0), where natural completion records skipVideo(1).
		assertEquals(Arrays.asList("skipVideo(0)", "doLuaFinishCallback(3)"), ShadowXVideoView.calls);
		assertEquals(10, musicVolume());
		assertEquals(views, decor().getChildCount());
	}
	
	@Test
	public void missingAssetAttachesNothing() {
		XVideoView.jniPlayVideoInAssets("missing.mp4", 1, true, false, 60);
		assertNull(video());
		assertEquals(views, decor().getChildCount());
		assertEquals(10, musicVolume());
	}
	
	@Test
	public void sourceThatFailsToPrepareOrErrorsInPlaybackEndsAndCallsBack() {
		// Each new player emulates invalid-state errors, and the IOException registered for this
		// path makes setting it as a source fail.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/corrupt.mp4"), new IOException("unsupported"));
		XVideoView.jniPlayVideo("/sdcard/corrupt.mp4", 5, 0);
		surface(true);
		// A failing source gives only the finish callback, with no skipVideo, and leaves no views
		// attached.
		assertEquals(Collections.singletonList("doLuaFinishCallback(5)"), ShadowXVideoView.calls);
		assertEquals(views, decor().getChildCount());
		
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
		info.scheduleErrorAtOffset(3000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// The media now errors 3000 ms in, and calls still holds the first part's entry.
		ShadowMediaPlayer.setMediaInfoProvider(source -> info);
		XVideoView.jniPlayVideoInAssets("intro.mp4", 4, false, true, 0);
		surface(true);
		advance(3001);
		assertEquals(Arrays.asList("doLuaFinishCallback(5)", "doLuaFinishCallback(4)"), ShadowXVideoView.calls);
		assertEquals(views, decor().getChildCount());
	}
	
	@Test
	public void pathVideoFinishesOnButtonClick() {
		// The path entry point adds the skip button too but leaves music volume at 10 despite the
		// 60.
		XVideoView.jniPlayVideo("/sdcard/intro.mp4", 5, 60);
		assertEquals(views + 2, decor().getChildCount());
		assertEquals(10, musicVolume());
		surface(true);
		assertTrue(skipButton().isShown());
		skipButton().performClick();
		assertEquals(Collections.singletonList("doLuaFinishCallback(5)"), ShadowXVideoView.calls);
		assertEquals(views, decor().getChildCount());
	}
	
	@Test
	public void positionIsKeptAcrossPauseAndSurfaceRecreation() {
		XVideoView.jniPlayVideoInAssets("intro.mp4", 0, false, false, 0);
		surface(true);
		// Position holds at 3000 through a pause and LENGTH ms of idle time, then reaches 4000
		// after 1000 ms resumed and stays there when the surface is destroyed.
		advance(3000);
		video().pause();
		assertEquals(3000, video().position);
		advance(LENGTH);
		video().resume();
		advance(1000);
		surface(false);
		assertEquals(4000, video().position);
		advance(LENGTH);
		surface(true);
		// After recreation, playback continues from 4000, so 6000 ms remain and 5999 ms leave the
		// view attached.
		advance(LENGTH - 4001);
		assertNotNull(video());
		advance(2);
		assertNull(video());
		// With callback 0 and the fourth argument false, finishing records neither native call.
		assertTrue(ShadowXVideoView.calls.isEmpty());
	}
}
