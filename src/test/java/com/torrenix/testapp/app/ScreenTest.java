/*
 * Draws game frames through onDraw into a 1280x720 bitmap and checks single pixels against colours
 * sampled from the drawables, and checks the scores the game-over screen writes to the default
 * shared preferences. Native graphics mode makes Robolectric really rasterise the drawing, so
 * pixels can be read back. Each test sets positions by hand after startHeld or gameOver, so every
 * element lands at a known place on screen.
 */
package com.torrenix.testapp.app;

import static com.torrenix.testapp.app.StartTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;

import com.torrenix.testapp.app.GameView.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {
	@Test
	public void aRunningFrameShowsTheWorldAndTheScore() throws Exception {
		GameView view = startHeld();
		// With the gap centred at y 360 and the building 600 px right of the camera, it draws at
		// screen x 600: x 660 shows building at y 200 and 520 and space in the gap at 360.
		float[] building = pos(obs().get(0));
		building[1] = 360;
		cameraPos()[0] = building[0] - 600;
		// The player draws at screen x 10, so x 40 falls on its body and x 5 on the tail to its
		// left.
		Player.pos[0] = cameraPos()[0] + 10;
		float[] coin = pos(coins().get(0));
		// The coin draws at screen (900, 100), so (920, 120) lies on its back.
		coin[0] = cameraPos()[0] + 900;
		coin[1] = 100;
		GameView.score = 5;
		Bitmap frame = draw(view);
		assertEquals(colour(R.drawable.space), frame.getPixel(1000, 700));
		assertEquals(colour(R.drawable.rainbow), frame.getPixel(5, Player.tailDrawRect[0].centerY()));
		assertEquals(colour(R.drawable.doge), frame.getPixel(40, (int) Player.pos[1] + 30));
		assertEquals(colour(R.drawable.building), frame.getPixel(660, 200));
		assertEquals(colour(R.drawable.space), frame.getPixel(660, 360));
		assertEquals(colour(R.drawable.building), frame.getPixel(660, 520));
		assertEquals(colour(R.drawable.coin_back), frame.getPixel(920, 120));
		// The score text is only required to put some white pixel in this band, since its exact
		// glyphs are not checked.
		assertTrue(shows(frame, Color.WHITE, 30, 60, 200, 102));

		// The loop thread reuses a building, adding its coin, while onDraw walks the coins.
		int coinColour = colour(R.drawable.coin_back);
		float[] camera = cameraPos();
		GameView.ObstacleList buildings = obs();
		view.onDraw(new Canvas(frame) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				super.drawBitmap(bitmap, left, top, paint);
				// This fires only on the first coin drawn while the building is still ahead;
				// moving the building behind stops it firing again, and onDraw must finish without
				// an exception.
				if (building[0] > camera[0] && bitmap.getPixel(20, 20) == coinColour) {
					building[0] = camera[0] - 1000;
					buildings.update();
				}
			}
		});
	}

	@Test
	public void theTailShowsBesideThePlayerOnEveryFrame() throws Exception {
		GameView view = startHeld();
		// With no buildings nothing can end the run, and pinning y at 300 each frame keeps the
		// player on screen for all 300 frames.
		obs().clear();
		int rainbow = colour(R.drawable.rainbow);
		for (int i = 0; i < 300; i++) {
			Player.pos[1] = 300;
			frame();
			// The band runs from 4 px below the player's top to 8 px above its bottom, in screen
			// columns 0 to 9 beside the player.
			int top = (int) Player.pos[1] + 4;
			assertTrue("frame " + i, shows(draw(view), rainbow, 0, top, 10, top + Player.height - 12));
		}
	}

	@Test
	public void gameOverShowsTheScreenAndStoresANewBest() throws Exception {
		GameView view = gameOver();
		// Scores set after the game ends are stored only when the screen is drawn: 4 beats the
		// best of 2, and the total becomes 10 + 4 = 14.
		GameView.score = 4;
		GameView.highScore = 2;
		GameView.total = 10;
		Bitmap screen = draw(view);
		// These pixels fall on the grey panel and on the restart and title buttons.
		assertTrue(shows(screen, Color.LTGRAY, 512, 225, 640, 240));
		assertEquals(colour(R.drawable.restart), screen.getPixel(517, 274));
		assertEquals(colour(R.drawable.title), screen.getPixel(773, 274));
		assertTrue(shows(screen, Color.WHITE, 30, 170, 300, 205));
		assertTrue(shows(screen, Color.WHITE, 30, 275, 300, 308));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals(4, prefs.getInt("highscore", 0));
		assertEquals(14, prefs.getInt("total", 0));

		// A redraw adds nothing more; the next game's lower score adds to the total and keeps the best.
		draw(view);
		assertEquals(14, prefs.getInt("total", 0));
		// A fresh game scoring 1 adds to the stored 14, giving 15, and leaves the best at 4.
		view = gameOver();
		GameView.score = 1;
		draw(view);
		assertEquals(4, prefs.getInt("highscore", 0));
		assertEquals(15, prefs.getInt("total", 0));
	}

	@Test
	public void scoresAreKeptForTheNextStart() throws Exception {
		GameView view = gameOver();
		GameView.score = 6;
		draw(view);
		// A new process starts with nothing in memory.
		GameView.highScore = 0;
		GameView.total = 0;
		startHeld();
		assertEquals(6, GameView.highScore);
		assertEquals(6, GameView.total);
	}

	private static Bitmap draw(GameView view) {
		// Each call draws onto a new blank bitmap of the screen size, so nothing from an earlier
		// frame remains.
		Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		view.onDraw(new Canvas(bitmap));
		return bitmap;
	}

	/** The colour at the top middle of a drawable, clear of any word on it. */
	private static int colour(int drawable) {
		// Decoding the drawable itself gives the exact colour to compare, independent of how it is
		// scaled on screen.
		Bitmap bitmap = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
		return bitmap.getPixel(bitmap.getWidth() / 2, 5);
	}

	private static boolean shows(Bitmap bitmap, int colour, int left, int top, int right, int bottom) {
		// Checks x in [left, right) and y in [top, bottom) for an exact colour match, and returns
		// true at the first one.
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				if (bitmap.getPixel(x, y) == colour) return true;
			}
		}
		return false;
	}
}
