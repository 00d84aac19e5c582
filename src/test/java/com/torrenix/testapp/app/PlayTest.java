/*
 * Drives the game through frames and touches to check play: climbing and falling, scoring coins,
 * hitting and reusing buildings, restarting, leaving to the title and stopping when the surface
 * goes. Four tests begin with startHeld, which leaves the loop stopped after its first frame, then
 * step the world by hand with frame(), which runs the loop's updates in the loop's order. Others
 * use gameOver, which lets the loop run until the player falls into the first building. Game state
 * sits in GameView's static fields, so tests read and set it directly or through the StartTest
 * helpers.
 */
package com.torrenix.testapp.app;

import static com.torrenix.testapp.app.StartTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;

import com.torrenix.testapp.app.GameView.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	@Test
	public void holdingRisesReleasingFallsAndTheWorldScrolls() throws Exception {
		GameView view = startHeld();
		float y = Player.pos[1];
		float vy = Player.vel[1];
		// Holding down should take 3.5 off the vertical speed in one frame, so the player rises.
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		frame();
		assertEquals(vy - 3.5f, Player.vel[1], 0);
		assertTrue(Player.pos[1] < y);
		vy = Player.vel[1];
		// After the release a frame adds 1.5 to the vertical speed instead.
		touch(view, MotionEvent.ACTION_UP, 100, 100);
		frame();
		assertEquals(vy + 1.5f, Player.vel[1], 0);
		// The player starts at x 10 and moves 25 a frame; one frame from startHeld plus two here
		// gives 10 + 3 * 25 = 85.
		assertEquals(10 + 3 * 25, Player.pos[0], 0);
		// The camera trails the player by 10 px: 85 - 10 = 75.
		assertEquals(Player.pos[0] - 10, cameraPos()[0], 0);
		// 5 px of tail bitmap a frame, from 0 after the first frame.
		assertEquals(2 * 5, Player.tailSrcRect[1].left);
	}

	@Test
	public void aCoinFlownThroughScoresOnceAndCoinsMoveAhead() throws Exception {
		startHeld();
		float[] coin = pos(coins().get(0));
		// Placing the player 25 px short of the coin means the next 25 px step lands on it, and
		// -1.5 cancels the frame's 1.5 of gravity, so the height stays the coin's.
		Player.pos[0] = coin[0] - 25;
		Player.pos[1] = coin[1];
		Player.vel[1] = -1.5f;
		frame();
		assertEquals(1, GameView.score);
		assertTrue(shadowOf(GameView.sp).wasResourcePlayed(R.raw.coin_get));
		// A collected coin is expected to move ahead of the player, not vanish; the next frame
		// then scores nothing more.
		assertTrue(coin[0] > Player.pos[0] + Player.width);
		frame();
		assertEquals(1, GameView.score);

		float[] behind = pos(coins().get(1));
		// A coin 100 px behind the camera's left edge must also be moved ahead by the next update.
		behind[0] = cameraPos()[0] - 100;
		frame();
		assertTrue(behind[0] > Player.pos[0] + Player.width);
	}

	@Test
	public void flyingIntoABuildingEndsTheGame() throws Exception {
		// The loop ends on its own here, so the thread must be dead and the bark sound played.
		gameOver();
		assertEquals(OVER, GameView.gameStatus);
		assertFalse(GameView._thread.isAlive());
		assertTrue(shadowOf(GameView.sp).wasResourcePlayed(R.raw.bark));
	}

	@Test
	public void aBuildingHitsOutsideItsGapOnly() throws Exception {
		startHeld();
		float[] building = pos(obs().get(0));
		Player.pos[0] = building[0];
		Player.pos[1] = building[1] - 100;
		// Calling only the obstacle update checks the hit without moving the world; the gap spans
		// the building's y ± 100, so a top at y - 100 is still inside.
		obs().update();
		assertEquals(RUNNING, GameView.gameStatus);
		Player.pos[1] = building[1] - 101;
		obs().update();
		assertEquals(OVER, GameView.gameStatus);
		// The status is reset by hand so the lower edge is checked on its own: a bottom edge (y +
		// height) one px past y + 100 is a hit.
		GameView.gameStatus = RUNNING;
		Player.pos[1] = building[1] + 100 - Player.height + 1;
		obs().update();
		assertEquals(OVER, GameView.gameStatus);
	}

	@Test
	public void aBuildingLeftBehindIsReusedAheadWithItsCoinInItsGap() throws Exception {
		startHeld();
		float[] first = pos(obs().get(0));
		float[] second = pos(obs().get(1));
		// Putting the camera 1000 px past the first building leaves it behind; it should reappear
		// 1000 px after the second, with a new last coin exactly at its position.
		cameraPos()[0] = first[0] + 1000;
		obs().update();
		assertEquals(second[0] + 1000, first[0], 0);
		assertArrayEquals(first, pos(coins().get(coins().size() - 1)), 0);
	}

	@Test
	public void releasingOnRestartStartsANewGameAndElsewhereDoesNothing() throws Exception {
		GameView view = gameOver();
		GameView.score = 3;
		Thread over = GameView._thread;
		// A release at y 600 hits neither button, so the game stays over and no new thread starts.
		touch(view, MotionEvent.ACTION_UP, 100, 600);
		assertEquals(OVER, GameView.gameStatus);
		assertSame(over, GameView._thread);
		// Holding the holder's lock makes the new loop block after its first frame, as in
		// startHeld, so the reset can be checked before play goes on.
		synchronized (view.getHolder()) {
			touch(view, MotionEvent.ACTION_UP, GameView.restartButtonX + 10, GameView.restartButtonY + 10);
			await(GameView._thread, Thread.State.BLOCKED);
			assertEquals(RUNNING, GameView.gameStatus);
			assertEquals(0, GameView.score);
			// The new loop's first frame comes after the reset.
			assertEquals(10 + 25, Player.pos[0], 0);
			assertEquals(25, cameraPos()[0], 0);
			GameView._thread.setRunning(false);
		}
		GameView._thread.join();
	}

	@Test
	public void releasingOnTitleClosesTheGameScreen() throws Exception {
		GameView view = gameOver();
		touch(view, MotionEvent.ACTION_UP, GameView.titleButtonX + 10, GameView.titleButtonY + 10);
		assertTrue(((Activity) view.getContext()).isFinishing());
	}

	@Test
	public void destroyingTheSurfaceStopsTheLoop() throws Exception {
		GameView view = launch();
		// surfaceDestroyed runs on its own thread, since the destroyer has to wait for the blocked
		// loop to finish.
		Thread destroyer = new Thread(() -> destroySurface(view));
		synchronized (view.getHolder()) {
			createSurface(view);
			await(GameView._thread, Thread.State.BLOCKED);
			destroyer.start();
			// The destroyer reaching WAITING while the loop is still blocked shows
			// surfaceDestroyed waits for the loop instead of returning at once.
			await(destroyer, Thread.State.WAITING);
		}
		// Leaving the lock lets both threads finish; the 10 s limit keeps a hang from stalling the
		// run.
		destroyer.join(10000);
		assertFalse(GameView._thread.isAlive());
		// Stopped where it was, not played out to a game over.
		assertEquals(RUNNING, GameView.gameStatus);
	}
}
