/*
 * Plays a full-screen video in this SurfaceView over the activity's decor view, with an optional
 * skip-button overlay. The static launchers run on the UI thread: they build the view, set the
 * data source, attach it, and may inflate the overlay. Attaching leads to surfaceCreated, which
 * prepares the player; onPrepared then scales the surface and starts playback. Surface destruction
 * and pause save the position, and surface recreation and resume seek back to it. Completion or a
 * skip click ends in onVideoFinish, which releases the player, removes the views and calls the
 * native finish callback.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.crackwind.xclient.R;

import java.io.IOException;
import java.io.InputStream;

public class XVideoView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener {
	
	/**
	 * Set after the first surfaceCreated, so that only the first creation prepares the player and
	 * later ones just seek and restart.
	 */
	private boolean surfaceCreated;
	/**
	 * Set to null in onVideoFinish, which makes any later onVideoFinish call do nothing.
	 */
	private MediaPlayer mPlayer;
	
	/**
	 * Which of this and mAfdDataSource is set depends on the setVideo overload used; resume
	 * re-applies whichever is non-null.
	 */
	private String mDataSource;
	private AssetFileDescriptor mAfdDataSource;
	
	
	private Activity gameActivity;
	
	/**
	 * Becomes true 5000 ms after the skip overlay is built; before that, tapping the video doesn't
	 * reveal the skip button.
	 */
	private boolean mCanSkipNow;
	/**
	 * When true, skipVideo is called with 1 on natural completion and with 0 on a skip click; it
	 * also picks the skip drawables and the button margin.
	 */
	private boolean mSkipLog;
	private ImageButton mSkipButton;
	/**
	 * Zero means no callback; any other value is passed to doLuaFinishCallback at teardown.
	 */
	int luaOnFinishCallback;
	
	/**
	 * Playback position in milliseconds, saved on pause or surface destruction and restored
	 * through seekTo; it is 0 before any save, so onPrepared starts from the beginning.
	 */
	int position;
	
	/**
	 * Static, so it holds the overlay inflated most recently by either launcher, and that overlay
	 * is the one onVideoFinish removes.
	 */
	private static View layout = null;
	
	/**
	 * Set by jniPlayVideoInAssets to vol, then by setVideo to the music stream volume before it is
	 * scaled; when nonzero, the stream is set back to it on completion or skip, unless it is muted.
	 */
	private int mVol;
	public XVideoView(Activity context) {
		super(context);
		
		this.gameActivity = context;
		
		SurfaceHolder holder = getHolder();
		// Playback can't start until surfaceCreated fires, which requires the view to be attached.
		holder.addCallback(this);
		
		setOnTouchListener(this);
		
		// Listeners are registered before any data source, so onPrepared and onCompletion reach
		// this view.
		mPlayer = new MediaPlayer();
		mPlayer.setScreenOnWhilePlaying(true);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnInfoListener(this);
		mCanSkipNow = false;
		mSkipLog = false;
	}
	
	public void setVideo(AssetFileDescriptor afdDataSource, int vol) {
		mAfdDataSource = afdDataSource;
		
		try {
			// Plays only the asset's byte range; the descriptor stays open until onVideoFinish
			// closes it.
			mPlayer.setDataSource(afdDataSource.getFileDescriptor(), afdDataSource.getStartOffset(), afdDataSource.getLength());
			// vol is a percentage of the stream maximum, e.g. max 15 and vol 60 give
			// (int)(15*60/100.0) = 9. Nothing changes if vol is 0 or the stream is muted. The volume
			// before is saved in mVol, to be restored at the end.
			if (vol !=0) {
				AudioManager am = (AudioManager)(AppActivity.instance.getSystemService(Context.AUDIO_SERVICE));
	            int type = AudioManager.STREAM_MUSIC;
	            int volume = am.getStreamVolume(type);// 获取系统多媒体当前音量
	            mVol = volume;
	            if (volume != 0) {
	            	am.setStreamVolume(type, 
	            			(int)(am.getStreamMaxVolume(type) * vol / 100.0F), 0);
	            }
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * vol is ignored here and mVol stays 0, so this path neither scales nor restores the stream
	 * volume.
	 */
	public void setVideo(String dataSource, int vol) {
		mDataSource = dataSource;
		
		try {
			mPlayer.setDataSource(mDataSource);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("XVideoView", "surfaceCreated");
		// The display is reattached on every creation because the previous surface was destroyed.
		mPlayer.setDisplay(holder);	
		
		// 如果第一次会调用，旋转后回来也会调用，不知道为什么
		if (!surfaceCreated) {
			// The first creation prepares synchronously, which fires onPrepared to start playback;
			// a source that fails to prepare ends in onVideoFinish.
			try {
				Log.i("XVideoView", "prepare");
				mPlayer.prepare();
			} catch (Exception e) {
				onVideoFinish();
			}
			
		} else {
			mPlayer.seekTo(position);
			mPlayer.start();			
		}

		surfaceCreated = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("XVideoView", "surfaceDestroyed");
		if (mPlayer != null) {
			// The position is saved before pausing, so the next surfaceCreated can seek back to
			// it.
			position = mPlayer.getCurrentPosition();
			mPlayer.pause();
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i("XVideoView", "onPrepared");
		int wWidth  = getWidth();
		int wHeight = getHeight();
	 
		int vWidth  = mPlayer.getVideoWidth();
		int vHeight = mPlayer.getVideoHeight();
	 
		// The larger ratio wins, so the video fits inside the view with its aspect kept. For
		// example, 1280x720 in a 1920x1200 view gives ratios 0.667 and 0.6, which scale to about
		// 1920x1080.
		float wRatio = (float)vWidth / wWidth;
		float hRatio = (float)vHeight / wHeight;
	 
		float ratio = Math.max(wRatio, hRatio);
	 
		vWidth = (int)Math.ceil(vWidth / ratio);
		vHeight = (int)Math.ceil(vHeight / ratio);
	 
		// Fixes the surface buffer at the scaled size rather than the view size.
		getHolder().setFixedSize(vWidth, vHeight);
	 
		mPlayer.seekTo(position);
		mPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i("XVideoView", "onCompletion");
		
		if (mSkipLog) {
			// Reports natural completion with argument 1 before teardown.
			skipVideo(1); 
		}

		
		// Undoes setVideo's scaling by setting the stream back to the saved mVol, unless it is muted.
		if (mVol !=0) {
			AudioManager am = (AudioManager)(AppActivity.instance.getSystemService(Context.AUDIO_SERVICE));
	        int type = AudioManager.STREAM_MUSIC;
	        int volume = am.getStreamVolume(type);// 获取系统多媒体当前音量
	        if (volume != 0) {
	        	am.setStreamVolume(type, 
	        			mVol, 0);
	        }
		}
		this.onVideoFinish();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Ends in onVideoFinish; returning true marks the error as handled, so MediaPlayer does
		// not follow it with onCompletion.
		onVideoFinish();
		return true;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Once mCanSkipNow is set, a press reveals the skip button and schedules it to hide after
		// 5000 ms; presses while it is visible schedule nothing more. The event is always
		// consumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mCanSkipNow) {
				if (mSkipButton.getVisibility() != View.VISIBLE && mSkipButton != null) {
					mSkipButton.setVisibility(View.VISIBLE);
					mSkipButton.requestLayout();
					final Handler handler = new Handler(); 
					Runnable runnable = new Runnable(){ 
					    @Override 
					    public void run() { 
					    	mSkipButton.setVisibility(View.INVISIBLE);
					    }   
					};
					handler.postDelayed(runnable, 5000);// 打开定时器，5000ms后执行runnable操作 
				}
			}
		}
		return true;
	}
	
	public void pause() {
		Log.i("XVideoView", "pause");
		position = mPlayer.getCurrentPosition();
		mPlayer.pause();
	}
	
	public void resume() {
		Log.i("XVideoView", "resume");
		// With a live surface, resumes from the saved position; otherwise it only re-applies the
		// stored source and leaves preparation to surfaceCreated.
		if (this.surfaceCreated) {
			mPlayer.seekTo(position);
			mPlayer.start();
		} else {
			try {
				if (mAfdDataSource != null) {
					mPlayer.setDataSource(mAfdDataSource.getFileDescriptor(), 
										  mAfdDataSource.getStartOffset(),
										  mAfdDataSource.getLength());
				}
				
				if (mDataSource != null) {
					mPlayer.setDataSource(mDataSource);
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Because this is guarded by mPlayer being non-null, only the first of completion or a skip
	 * click tears down and fires the callback.
	 */
	public void onVideoFinish() {
		if (mPlayer != null) {
			
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			
			if (mAfdDataSource != null) {
				try {
					mAfdDataSource.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mAfdDataSource = null;
			}

			// Removes both this view and the static overlay from the decor view.
			ViewGroup mainLayout = (ViewGroup)gameActivity.getWindow().getDecorView();
			mainLayout.removeView(this);
			mainLayout.removeView(layout);
			
			// The callback runs only after the player is released and the views are removed.
			if (luaOnFinishCallback != 0) {
				doLuaFinishCallback(luaOnFinishCallback);
			}
			
		}		
	}
	
	/**
	 * Implemented in native code, as is skipVideo.
	 */
	public native void doLuaFinishCallback(int luaCallback);
	
	public native void skipVideo(int completed);
	
	public void setLuaOnFinishCallback(int luaCallback) {
		luaOnFinishCallback = luaCallback;
	}
	
	private static Bitmap getImageFromAssetsFile(String fileName)
    {
        // Returns null when the asset can't be opened or decoded.
        Bitmap image = null;
        AssetManager am = AppActivity.instance.getResources().getAssets();
        try
        {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
 
        return image;
 
    }
	
	/**
	 * All view work is posted to the UI thread. If openFd throws, the error is printed, nothing is
	 * attached and onVideoFinish releases the player and fires the callback.
	 */
	public static void jniPlayVideoInAssets(final String name, final int luaCallback, final boolean showSkip, final boolean skipLog, final int vol) {
		final AppActivity instance = AppActivity.instance;
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final XVideoView vv = new XVideoView(instance);
				vv.setLuaOnFinishCallback(luaCallback);
				vv.mSkipLog = skipLog;
				vv.mVol = vol;
				try {
					AssetFileDescriptor afd = instance.getAssets().openFd(name);
					
					vv.setVideo(afd, vol);
					
					ViewGroup mainLayout = (ViewGroup)instance.getWindow().getDecorView();
					mainLayout.addView(vv);
					
					// Layers the video surface as a media overlay above the window's other
					// surfaces.
					vv.setZOrderMediaOverlay(true);

					if (showSkip) {
						LayoutInflater inflater = (LayoutInflater) instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						layout = inflater.inflate(R.layout.video, null);
						mainLayout.addView(layout);
						ImageButton button = layout.findViewById(R.id.skipbutton);
						button.setImageDrawable(instance.getResources().getDrawable(vv.mSkipLog ? R.drawable.skip1 : R.drawable.skipall1));						
						vv.mSkipButton = button;
					
						int width = instance.getWindowManager().getDefaultDisplay().getWidth();
						int height = instance.getWindowManager().getDefaultDisplay().getHeight();
					
						Log.d("XVideoView", String.format("%d %d", width, height));
						FrameLayout.LayoutParams param=new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						// Places the button near the bottom right; on a 1920x1080 screen, the left
						// margin is 920 with mSkipLog and 1520 without it, and the top margin is
						// 930.
						param.setMargins(width - (vv.mSkipLog ? 1000 : 400), height - 150, 0, 0);
						// Starts hidden; a tap on the video reveals it once mCanSkipNow is true.
						button.setVisibility(View.INVISIBLE);
						button.setLayoutParams(param);
					
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								// A skip reports 0 when mSkipLog is set, restores the volume as
								// onCompletion does, then tears down.
								if (vv.mSkipLog) {
									vv.skipVideo(0);
								}
								
								if (vv.mVol !=0) {
									AudioManager am = (AudioManager)(AppActivity.instance.getSystemService(Context.AUDIO_SERVICE));
									int type = AudioManager.STREAM_MUSIC;
									int volume = am.getStreamVolume(type);// 获取系统多媒体当前音量
									if (volume != 0) {
										am.setStreamVolume(type, 
												vv.mVol, 0);
									}
								}
								vv.onVideoFinish();
							} 
						});
						button.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Swaps the pressed and normal images; returning false lets the
								// click listener still fire.
								if (event.getAction() == MotionEvent.ACTION_DOWN) { 
									((ImageButton)v).setImageDrawable(instance.getResources().getDrawable(vv.mSkipLog ? R.drawable.skip2 : R.drawable.skipall2));
								} else if (event.getAction() == MotionEvent.ACTION_UP) { 
									((ImageButton)v).setImageDrawable(instance.getResources().getDrawable(vv.mSkipLog ? R.drawable.skip1 : R.drawable.skipall1));
								}
								return false; 
							}
						});
						final  Handler handler = new Handler();  
					   	Runnable runnable = new Runnable(){  
						    @Override  
						   	public void run() {  
						   		vv.mCanSkipNow = true;
						      }   
					   	};  
						// Enables tap-to-reveal 5000 ms after setup.
						handler.postDelayed(runnable, 5000);// 打开定时器，5000ms后执行runnable操作 
					} 
				} catch (IOException e) {
					e.printStackTrace();
					vv.onVideoFinish();
				}
			}
		});
	}
	
	
	/**
	 * Plays from a string source with no volume handling; the overlay is always added, and this
	 * code never hides its button.
	 */
	public static void jniPlayVideo(final String name, final int luaCallback, final int vol) {
		final AppActivity instance = AppActivity.instance;
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final XVideoView vv = new XVideoView(instance);
				vv.setLuaOnFinishCallback(luaCallback);
				vv.setVideo(name, vol);
				
				ViewGroup mainLayout = (ViewGroup)instance.getWindow().getDecorView();
				mainLayout.addView(vv);
				
				vv.setZOrderMediaOverlay(true);

				LayoutInflater inflater = (LayoutInflater) instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = inflater.inflate(R.layout.video, null);
				mainLayout.addView(layout);
				
				ImageButton button = layout.findViewById(R.id.skipbutton);
				
				int width = instance.getWindowManager().getDefaultDisplay().getWidth();
				int height = instance.getWindowManager().getDefaultDisplay().getHeight();
				
				Log.d("XVideoView", String.format("%d %d", width, height));
				FrameLayout.LayoutParams param=new FrameLayout.LayoutParams(
	                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			    // On a 1920x1080 screen this gives a left margin of 1720 and a top margin of 930.
			    param.setMargins(width - 200, height - 150, 0, 0);
			    button.setLayoutParams(param);
			    button.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View v) {
                		vv.onVideoFinish();
                	} 
                });				
			}
		});
	}
}
