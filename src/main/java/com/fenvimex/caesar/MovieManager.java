/*
 * Plays a movie from the app's assets on a SurfaceView laid over the game, fitted to the movie's
 * aspect ratio with centred bars. initalize must come first, then setup creates the hidden surface
 * and the player; play sets the data source and marks a prepare as pending, which the surface
 * callback starts once the surface exists. onPrepared sizes the view, hides the main view and
 * starts playback. close, reached on completion, on a skip touch or on a failed open, hides the
 * surface, shows the main view and reports the finish to native code once. All state is static,
 * and the public calls post their work to the UI thread.
 */
package com.fenvimex.caesar;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fenvimex.platform.NPLog;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class MovieManager {
	/**
	 * Held weakly; isInitialized treats a cleared activity or root view as not initialized, and
	 * every public call then does nothing.
	 */
	static WeakReference<Activity> mRefActivity = null;
	static WeakReference<FrameLayout> mRefRootView = null;
	static WeakReference<View> mRefMainView = null;

	static SurfaceView mVideoView = null;
	static MediaPlayer mMediaPlayer = null;
	/**
	 * True from play until close; it guards onPrepared, the skip touch and the single finish
	 * callback.
	 */
	static boolean isPlaying = false;
	/** Set by play() until the surface that shows the movie starts preparing it. */
	static boolean mPreparePending = false;

	/**
	 * mainView is optional; when it is null, playback neither hides nor shows any other view.
	 */
	public static void initalize(Activity activity, FrameLayout rootView, View mainView) {
		mRefActivity = new WeakReference<Activity>(activity);
		mRefRootView = new WeakReference<FrameLayout>(rootView);
		if (mainView != null) {
			mRefMainView = new WeakReference<View>(mainView);
		}
	}

	private static boolean isInitialized() {
		if ((mRefActivity == null) || (mRefActivity.get() == null) || (mRefRootView == null) || (mRefRootView.get() == null)) {
			NPLog.e("Platform", "MovieManager is not initialized.");
			return false;
		}
		return true;
	}

	/**
	 * play uses both the surface and the player without checking for null, so setup must have run
	 * before it.
	 */
	static void setup() {
		if (isInitialized() == true) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Activity activity = mRefActivity.get();
					FrameLayout rootView = mRefRootView.get();
					mVideoView = new SurfaceView(activity);
					mVideoView.setVisibility(View.GONE);
					// Added last and full-size to the FrameLayout, the surface sits over the
					// children added before it.
					rootView.addView(mVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
					SurfaceHolder holderVideo = mVideoView.getHolder();
					holderVideo.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					holderVideo.addCallback(new SurfaceHolder.Callback() {
						@Override
						public void surfaceCreated(SurfaceHolder holder) {
							// The player is created later in this same runnable but before the
							// surface exists, so it is set by the time this callback runs. A surface
							// created again, on coming back to the app, only shows the player.
							mMediaPlayer.setDisplay(holder);
							if (mPreparePending == true) {
								mPreparePending = false;
								mMediaPlayer.prepareAsync();
							}
						}

						@Override
						public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

						}

						@Override
						public void surfaceDestroyed(SurfaceHolder holder) {

						}
					});
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							// A movie closed while it was preparing, by a skip, does not start.
							if (isPlaying == false) {
								return;
							}
							int wFrame = mp.getVideoWidth();
							int hFrame = mp.getVideoHeight();
							int wView = mVideoView.getWidth();
							int hView = mVideoView.getHeight();
							// Example: a 1280x720 movie (1.78) in a 1024x768 view (1.33) takes
							// this branch, so videoH = 1024 / 1.78 = 576 and marginTop = (768 -
							// 576) / 2 = 96, giving bars above and below. Equal ratios leave the
							// layout unchanged.
							float aFrame = (float) wFrame / (float) hFrame;
							float aView = (float) wView / (float) hView;

							if (aFrame > aView) {
								int videoH = (int) ((float) wView / aFrame);
								int marginTop = (hView - videoH) / 2;
								FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
								param.height = videoH;
								param.topMargin = marginTop;
								mVideoView.requestLayout();
							} else if (aFrame < aView) {
								int videoW = (int) ((float) hView * aFrame);
								int marginLeft = (wView - videoW) / 2;
								FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
								param.width = videoW;
								param.leftMargin = marginLeft;
								mVideoView.requestLayout();
							}

							if ((mRefMainView != null) && (mRefMainView.get() != null)) {
								mRefMainView.get().setVisibility(View.INVISIBLE);
							}

							mp.start();
							// Only cleanup clears this flag; close leaves it set.
							activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

							onMoviePlayerStart();
						}
					});
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							close();
						}
					});
					// Touches on the surface are always consumed, so they never reach views below
					// it; native code decides whether a touch skips the movie.
					mVideoView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (isPlaying == false) {
								return true;
							}
							if (onMovieOptionTouchSkip() == true) {
								close();
							}
							return true;
						}
					});
				}
			});
		}
	}

	/**
	 * After this, setup must run again before another play.
	 */
	static void cleanup() {
		if (isInitialized() == true) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mVideoView != null) {
						close();
						FrameLayout rootView = mRefRootView.get();
						rootView.removeView(mVideoView);
						mVideoView = null;
					}
					if (mMediaPlayer != null) {
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					mRefActivity.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
	}

	static void play(final String path) {
		if (isInitialized() == true) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isPlaying = true;

					try {
						AssetFileDescriptor videoFd = mRefActivity.get().getAssets().openFd(path);
						// reset returns the player to its idle state, so a new source can be set
						// after an earlier movie.
						mMediaPlayer.reset();
						mMediaPlayer.setDataSource(videoFd.getFileDescriptor(), videoFd.getStartOffset(), videoFd.getLength());
						videoFd.close();
						// Making the GONE view visible next lets its surface be created, and
						// surfaceCreated then starts the prepare with a display already set.
						mPreparePending = true;

						mVideoView.setVisibility(View.VISIBLE);
					} catch (IOException e) {
						// A movie that cannot be opened finishes at once.
						close();
					}
				}
			});
		}
	}

	/**
	 * Runs on the UI thread, from callbacks and posted runnables. Because isPlaying is cleared
	 * here, a second close does not report a second finish.
	 */
	private static void close() {
		if (isInitialized() == true) {
			if (mVideoView != null) {
				mVideoView.setVisibility(View.GONE);
				// The next movie is fitted to the whole view again.
				mVideoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			}
			// A player still preparing is not stopped here; onPrepared then sees isPlaying false
			// and does not start it.
			if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying() == true)) {
				mMediaPlayer.stop();
			}
			if ((mRefMainView != null) && (mRefMainView.get() != null)) {
				mRefMainView.get().setVisibility(View.VISIBLE);
			}
			if (isPlaying == true) {
				isPlaying = false;

				onMoviePlayerFinish();
			}
		}
	}

	static void pause() {
		if (isInitialized() == true) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mMediaPlayer != null) {
						mMediaPlayer.pause();
					}
				}
			});
		}
	}

	static void resume() {
		if (isInitialized() == true) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mMediaPlayer != null) {
						// Calls start on the player in whatever state it is in.
						mMediaPlayer.start();
					}
				}
			});
		}
	}

	/**
	 * If the activity has been collected, the runnable is dropped.
	 */
	private static void runOnUiThread(Runnable r) {
		if (mRefActivity != null) {
			Activity activity = mRefActivity.get();
			if (activity != null) {
				activity.runOnUiThread(r);
			}
		}
	}

	/**
	 * Native hooks: start is called once playback begins, finish once per closed movie, and skip
	 * answers whether a touch ends the movie.
	 */
	static native void onMoviePlayerStart();

	static native void onMoviePlayerFinish();

	static native boolean onMovieOptionTouchSkip();
}
