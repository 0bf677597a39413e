/*
 * Robolectric tests of MovieManager, which plays a video asset in a view above the GL view, pauses
 * and resumes it with the activity, sizes it to the movie's aspect ratio and reports start, finish
 * and skip decisions to the engine. Any source the player asks about gets a 1000 ms duration, so
 * moving the looper clock ahead by that much ends playback. Playback waits for the video view's
 * surface, which the tests create by calling the fake surface holder's callbacks themselves.
 * MovieManager keeps its view and player in static fields, so a test that builds a new activity
 * calls cleanup first, as the old activity's teardown would.
 */
package com.fenvimex.caesar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fenvimex.platform.FenvimexPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import stub.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class MovieManagerTest {
	private ActivityController<GameActivity> mController;
	private GameActivity mActivity;

	@Before
	public void setUp() {
		GoogleGameService.mInstance = null; // a helper of an earlier test's activity would sign in too
		Engine.reset();
		// Returns a 1000 ms duration and no preparation delay for every source, so playback
		// finishes after idling the looper for 1000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		mController = Robolectric.buildActivity(GameActivity.class).setup();
		mActivity = mController.get();
		// Calls made while the activity starts are dropped, so each test's expected list holds
		// only movie calls.
		Engine.clear();
	}

	/** Plays the asset; showing the video view creates its surface, which starts the player. */
	private void play() {
		MovieManager.play("movies/opening.mp4");
		shadowOf(getMainLooper()).idle();
		// The surface is created by hand through the holder's callbacks; without this step the
		// player would not start.
		createSurface();
		shadowOf(getMainLooper()).idle();
	}

	private void createSurface() {
		for (SurfaceHolder.Callback callback : shadowOf(MovieManager.mVideoView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(MovieManager.mVideoView.getHolder());
		}
	}

	private boolean keepsScreenOn() {
		// True only while the window carries FLAG_KEEP_SCREEN_ON, which playback is expected to
		// set and cleanup to clear.
		return (mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void playPausedAndResumedWithTheAppFinishAndCleanup() {
		View glView = FenvimexPlatform.getGLView();
		play();
		assertEquals(View.VISIBLE, MovieManager.mVideoView.getVisibility());
		// While the movie plays, the GL view is INVISIBLE rather than GONE, so it keeps its place
		// in the layout, and the screen is kept on.
		assertEquals(View.INVISIBLE, glView.getVisibility());
		assertTrue(MovieManager.mMediaPlayer.isPlaying());
		assertTrue(keepsScreenOn());
		// Pausing the activity pauses the player; resuming restarts it only after the surface has
		// been created again.
		mController.pause();
		shadowOf(getMainLooper()).idle();
		assertFalse(MovieManager.mMediaPlayer.isPlaying());
		createSurface(); // coming back from the background creates the surface again
		mController.resume();
		shadowOf(getMainLooper()).idle();
		assertTrue(MovieManager.mMediaPlayer.isPlaying());
		// Advancing the clock 1000 ms reaches the end of the movie; finishing hides the video view
		// with GONE and shows the GL view again.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(Arrays.asList("onMoviePlayerStart()", "onMoviePlayerFinish()"), Engine.calls());
		assertEquals(View.GONE, MovieManager.mVideoView.getVisibility());
		assertEquals(View.VISIBLE, glView.getVisibility());
		// with no movie playing, coming back to the app starts no player
		mController.pause().resume();
		shadowOf(getMainLooper()).idle();
		assertFalse(MovieManager.mMediaPlayer.isPlaying());

		View videoView = MovieManager.mVideoView;
		// The view was saved in a local before cleanup so its parent can still be checked; cleanup
		// detaches it, drops the player and clears the keep-screen-on flag.
		MovieManager.cleanup();
		assertNull(videoView.getParent());
		assertNull(MovieManager.mMediaPlayer);
		assertFalse(keepsScreenOn());
	}

	@Test
	public void wideMovieIsLetterboxedAndTallOnePillarboxed() {
		// One landscape size (1920x1080) and one portrait size (270x1920): the wider movie fills
		// the root's width with equal top and bottom margins, and the taller one fills the height
		// with equal side margins.
		int[][] sizes = { { 1920, 1080 }, { 270, 1920 } };
		for (int[] size : sizes) {
			MovieManager.cleanup(); // as the last activity's onDestroy does
			mActivity = Robolectric.setupActivity(GameActivity.class);
			// The shadow player's video size is set by reflection before play, so the layout step
			// sees these dimensions.
			ReflectionHelpers.setField(shadowOf(MovieManager.mMediaPlayer), "videoWidth", size[0]);
			ReflectionHelpers.setField(shadowOf(MovieManager.mMediaPlayer), "videoHeight", size[1]);
			play();
			View view = MovieManager.mVideoView;
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			View root = (View) view.getParent();
			float aspect = (float) size[0] / size[1];
			if (size[0] > size[1]) {
				// For 1920x1080 the aspect is about 1.78, so a root 320 wide would give a height
				// of (int)(320 / 1.78) = 180, with the top margin half of the height left over.
				assertEquals((int) (root.getWidth() / aspect), view.getHeight());
				assertEquals((root.getHeight() - view.getHeight()) / 2, params.topMargin);
				assertTrue(params.topMargin > 0);
			} else {
				// For 270x1920 the aspect is 0.140625, so the width is the root's height times
				// that, truncated, and the left margin is half of the width left over.
				assertEquals((int) (root.getHeight() * aspect), view.getWidth());
				assertEquals((root.getWidth() - view.getWidth()) / 2, params.leftMargin);
				assertTrue(params.leftMargin > 0);
			}
		}
	}

	@Test
	public void movieThatCannotOpenOrIsSkippedWhilePreparingFinishes() {
		View glView = FenvimexPlatform.getGLView();
		// An asset that cannot be opened never plays: the only call reported is finish, with no
		// start, and isPlaying stays false.
		MovieManager.play("movies/missing.mp4");
		shadowOf(getMainLooper()).idle();
		assertFalse(MovieManager.isPlaying);
		assertEquals(Arrays.asList("onMoviePlayerFinish()"), Engine.calls());

		Engine.clear();
		// With skip answered true, a touch made before the player has started skips straight to
		// finish, so no start call is recorded.
		Engine.setAnswer("onMovieOptionTouchSkip", true);
		MovieManager.play("movies/opening.mp4");
		shadowOf(getMainLooper()).idle();
		createSurface();
		long t = SystemClock.uptimeMillis();
		MovieManager.mVideoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
		shadowOf(getMainLooper()).idle();
		assertFalse(MovieManager.mMediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, glView.getVisibility());
		assertEquals(Arrays.asList("onMovieOptionTouchSkip()", "onMoviePlayerFinish()"), Engine.calls());
	}

	@Test
	public void touchSkipsOnlyWhenTheEngineSaysSo() {
		play();
		long t = SystemClock.uptimeMillis();
		// The engine has no skip answer yet, so this touch is passed on but playback continues.
		MovieManager.mVideoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
		assertTrue(MovieManager.mMediaPlayer.isPlaying());
		Engine.setAnswer("onMovieOptionTouchSkip", true);
		// Both down and up touches ask the engine; with the answer now true, the up touch stops
		// the player.
		MovieManager.mVideoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5f, 5f, 0));
		assertFalse(MovieManager.mMediaPlayer.isPlaying());
		// once skipped, touches no longer reach the engine
		MovieManager.mVideoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
		assertEquals(Arrays.asList("onMoviePlayerStart()", "onMovieOptionTouchSkip()",
				"onMovieOptionTouchSkip()", "onMoviePlayerFinish()"), Engine.calls());
	}
}
