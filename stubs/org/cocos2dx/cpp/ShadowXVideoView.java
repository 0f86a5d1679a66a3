/*
 * Stand-in for the game engine's native side of XVideoView, which is not rebuilt here: a
 * Robolectric shadow whose two native callbacks print the call and keep it in calls. It also
 * stands in for the media decoder that Robolectric lacks, giving every source one fixed length.
 */
package org.cocos2dx.cpp;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(XVideoView.class)
public class ShadowXVideoView extends ShadowSurfaceView {
	public static final int VIDEO_LENGTH_MS = 10000;
	public static final List<String> calls = new ArrayList<String>();
	
	public static void giveEverySourceFixedLength() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_LENGTH_MS, 0));
	}
	
	@Implementation
	protected void doLuaFinishCallback(int luaCallback) {
		record("doLuaFinishCallback(" + luaCallback + ")");
	}
	
	@Implementation
	protected void skipVideo(int completed) {
		record("skipVideo(" + completed + ")");
	}
	
	private static void record(String call) {
		System.out.println(call);
		calls.add(call);
	}
}
