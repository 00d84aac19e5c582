package com.torrenix.testapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: GameViewActivity launched as its users launch it, on the 1280x720 landscape screen that
 * robolectric.properties gives, with the surface created as Android creates it. Its helpers serve the
 * other tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	static final int RUNNING = 1;
	static final int OVER = 2;

	@Test
	public void startRunsTheGame() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("highscore", 7).putInt("total", 30).commit();
		GameView view = launch();
		synchronized (view.getHolder()) {
			createSurface(view);
			await(GameView._thread, Thread.State.BLOCKED);
			assertEquals(RUNNING, GameView.gameStatus);
			assertEquals(0, GameView.score);
			assertEquals(7, GameView.highScore);
			assertEquals(30, GameView.total);
			// The loop has updated the world once.
			assertEquals(10 + 25, GameView.Player.pos[0], 0);
			assertEquals(25, cameraPos()[0], 0);
			assertEquals(2, obs().size());
			assertEquals(1280 + 1000, pos(obs().get(0))[0], 0);
			assertEquals(1280 + 2000, pos(obs().get(1))[0], 0);
			assertFalse(coins().isEmpty());
			for (Object coin : coins()) assertTrue(pos(coin)[0] >= 1280);
			assertTrue(GameView.coinGetSound != GameView.barkSound);
		}
		GameView._thread.join(10000);
		assertTrue(GameView.Player.pos[0] > 10 + 25);
	}

	/** Launches GameViewActivity and returns the GameView that it shows. */
	static GameView launch() {
		shadowOf(GameView.sp).clearPlayed();
		Activity activity = Robolectric.buildActivity(GameViewActivity.class).setup().get();
		return (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The host's part, which Robolectric's SurfaceView leaves out. */
	static void createSurface(GameView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
	}

	static void destroySurface(GameView view) {
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(view.getHolder());
		}
	}

	/** Starts the game, holds its loop after the first frame and stops it there: tests step it with frame(). */
	static GameView startHeld() throws Exception {
		GameView view = launch();
		synchronized (view.getHolder()) {
			createSurface(view);
			await(GameView._thread, Thread.State.BLOCKED);
			GameView._thread.setRunning(false);
		}
		GameView._thread.join();
		return view;
	}

	/** Starts the game and lets the loop play it out: the player falls into the first building. */
	static GameView gameOver() throws Exception {
		GameView view = launch();
		createSurface(view);
		GameView._thread.join(10000);
		return view;
	}

	static void await(Thread thread, Thread.State state) throws InterruptedException {
		for (int i = 0; thread.getState() != state; i++) {
			assertTrue("thread never " + state, i < 10000);
			Thread.sleep(1);
		}
	}

	/** One frame of the loop: PanelThread's updates in its order. */
	static void frame() throws Exception {
		GameView.Player.update();
		Class.forName(GameView.class.getName() + "$GameCamera").getDeclaredMethod("update").invoke(null);
		obs().update();
		coins().update();
	}

	static void touch(GameView view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static GameView.ObstacleList obs() throws Exception {
		return (GameView.ObstacleList) field(GameView.class, "obs").get(null);
	}

	static GameView.CoinList coins() throws Exception {
		return (GameView.CoinList) field(GameView.class, "coins").get(null);
	}

	static float[] cameraPos() throws Exception {
		return (float[]) field(Class.forName(GameView.class.getName() + "$GameCamera"), "pos").get(null);
	}

	/** The pos of a building or a coin. */
	static float[] pos(Object thing) throws Exception {
		return (float[]) field(thing.getClass(), "pos").get(thing);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
