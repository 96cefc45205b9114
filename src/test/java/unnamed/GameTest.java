/*
 * Plays the game from the main menu through Phone: play reaches the board and seeds the game's
 * random, setBoard lays down a known board, and key presses or cell taps then swap gems while
 * waitFor polls the game's fields. The assertions read the score, the popups, the stage values,
 * the kept hiscore record and the game clock. Each test keeps its MIDlet in phone, which stop ends
 * afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.SOFT_RIGHT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class GameTest
{
	private Phone phone;

	@After
	public void stop() throws Exception
	{
		if (phone != null)
			phone.stop();
	}

	/** From the menu, PLAY and wait until READY has passed; from then on the same gems fall in on every run. */
	private GameScreen play() throws Exception
	{
		phone = Phone.toMenu();
		phone.press(FIRE);
		// The random is replaced only once this settled state is reached, so every refill after
		// READY comes from seed 1.
		phone.waitFor("the board", () -> phone.game() != null && state(phone.game()) == 2);
		Phone.set(phone.game(), "random", new Random(1));
		return phone.game();
	}

	private static int state(GameScreen game)
	{
		// Any nonzero pendingFlags answers -1, which no wait compares against, so a wait cannot
		// end while a change is still pending.
		return (Integer) Phone.get(game, "pendingFlags") == 0 ? (Integer) Phone.get(game, "state") : -1;
	}

	/** A board with no line, on which (2,0) and (2,7) each make one, swapped right. */
	private static int[][] twoMoves()
	{
		// The base pattern repeats each kind in pairs along a row and steps by one down a column,
		// so no three line up: row 4 reads 4, 4, 0, 0, 1, 1, 2, 2.
		int[][] kinds = new int[8][8];
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				kinds[x][y] = (x / 2 + y) % 5;
		// Kinds 5 and 6 appear only in rows 0 and 7: row 0 reads 5, 5, 6, 5, so swapping (2,0)
		// right makes 5, 5, 5 at x = 0..2. Row 7 is the same with 5 and 6 exchanged.
		kinds[0][0] = kinds[1][0] = kinds[3][0] = 5;
		kinds[2][0] = 6;
		kinds[0][7] = kinds[1][7] = kinds[3][7] = 6;
		kinds[2][7] = 5;
		return kinds;
	}

	/** Puts the kinds on the board at once, the gems staying where they stand. */
	private static void setBoard(GameScreen game, int[][] kinds)
	{
		// Position and target are copied from the Sprite that stood in the cell; every other field
		// is whatever new Sprite() gives.
		Sprite[][] grid = new Sprite[8][8];
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
			{
				Sprite old = game.grid[x][y];
				grid[x][y] = new Sprite();
				grid[x][y].posX = old.posX;
				grid[x][y].posY = old.posY;
				grid[x][y].targetX = old.targetX;
				grid[x][y].targetY = old.targetY;
				grid[x][y].kind = kinds[x][y];
			}
		game.grid = grid;
	}

	private void waitForMove(GameScreen game) throws Exception
	{
		phone.waitFor("the move to end", () -> state(game) == 2);
	}

	/** Picks the gem under the cursor with fire and swaps it with the key's direction. */
	private void swap(GameScreen game, int key) throws Exception
	{
		phone.press(FIRE);
		phone.waitFor("the gem to be picked", () -> state(game) == 3);
		phone.press(key);
		waitForMove(game);
	}

	private static void tapCell(Phone phone, int x, int y)
	{
		// Cells are 28 pixels with the board's top left at (8, 48), and 14 more reaches a cell's
		// centre: (2, 7) is tapped at (78, 258).
		phone.tap(8 + 28 * x + 14, 48 + 28 * y + 14);
	}

	@Test
	public void keysSwapAGemIntoALineAndAMoveWithoutALineIsSwappedBack() throws Exception
	{
		GameScreen game = play();
		setBoard(game, twoMoves());
		phone.press(RIGHT, RIGHT);
		swap(game, RIGHT);
		// One line of three is worth 10, as the popup shows; refills that cascade can add more,
		// hence only at least 10.
		assertTrue(game.score >= 10);
		assertEquals(10, game.effects[0].value);
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				assertTrue(game.grid[x][y].kind >= 0);

		int score = game.score;
		// The cursor stays on (2, 0), so three rights and four downs reach (5, 4). The base
		// pattern gives 1 there and 2 at (6, 4); once swapped, neither column nor row 4 gets three
		// alike, so the gems go back and the score stays.
		int left = game.grid[5][4].kind, right = game.grid[6][4].kind;
		phone.press(RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN);
		swap(game, RIGHT);
		assertEquals(score, game.score);
		assertEquals(left, game.grid[5][4].kind);
		assertEquals(right, game.grid[6][4].kind);
	}

	@Test
	public void aTapOnAGemAndThenOnItsNeighbourSwapsThem() throws Exception
	{
		GameScreen game = play();
		setBoard(game, twoMoves());
		tapCell(phone, 2, 7);
		tapCell(phone, 3, 7);
		waitForMove(game);
		// Row 7's line is of kind 6 at x = 0..2, and the 5 from (2, 7) stays at (3, 7), outside
		// the cleared cells.
		assertEquals(10, game.effects[0].value);
		assertEquals(5, game.grid[3][7].kind);
	}

	@Test
	public void aFullBonusBarRunsTheBonusAndTheNextStageAsksMore() throws Exception
	{
		GameScreen game = play();
		setBoard(game, twoMoves());
		// One short of matchTarget, so the single line of this swap fills the bar.
		game.matchCount = game.matchTarget - 1;
		phone.press(RIGHT, RIGHT);
		swap(game, RIGHT);
		phone.waitFor("the next stage", () -> game.stage == 2 && state(game) == 2);
		assertEquals(12, game.matchTarget);
		assertEquals(15, game.pointsPerMatch);
		assertEquals(2048, game.timeLimit);

		setBoard(game, twoMoves());
		int score = game.score;
		swap(game, RIGHT);
		assertTrue(game.score >= score + 15);
		boolean shown = false;
		// Every popup slot is searched for an active one showing 15, rather than slot 0 alone.
		for (ScorePopup popup : game.effects)
			shown |= popup.active == 1 && popup.value == 15;
		assertTrue(shown);
	}

	@Test
	public void theTimeBarEndsTheGameAndANewHiscoreIsKept() throws Exception
	{
		GameScreen game = play();
		setBoard(game, twoMoves());
		phone.press(RIGHT, RIGHT);
		swap(game, RIGHT);
		// From (2, 0), seven downs reach (2, 7), whose swap makes row 7's line.
		phone.press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		swap(game, RIGHT);
		int score = game.score;
		assertTrue(score >= 20);

		// stateStart one whole timeLimit back leaves no time on the bar, so the game ends at once.
		game.stateStart = GameScreen.time - game.timeLimit;
		phone.waitFor("the game to end", () -> state(game) == 11);
		phone.press(FIRE);
		phone.waitFor("the menu", () -> (Integer) Phone.get(phone.screen(), "state") == 3);
		assertNull(phone.game());

		// The starting table runs from 100 down to 10 by tens; with the score added, the highest
		// ten of the eleven must be kept, read as ints from offset 54 at every 12 bytes.
		List<Integer> table = new ArrayList<Integer>();
		for (int i = 0; i < 10; i++)
			table.add((10 - i) * 10);
		table.add(score);
		Collections.sort(table, Collections.reverseOrder());
		for (int i = 0; i < 10; i++)
			assertEquals((int) table.get(i), Phone.settingsInt(18 + 9 * 4 + i * 12));

		phone.press(DOWN, FIRE);
		phone.waitForTitle("HISCORES");
		assertTrue(phone.pageText().contains(") - " + score + " ^^"));
	}

	@Test
	public void aBoardWithNoMoveLeftEndsTheGame() throws Exception
	{
		GameScreen game = play();
		int[][] kinds = new int[8][8];
		// Along a row kinds step by 1 and down a column by 2, mod 5, so no two neighbours are
		// alike.
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				kinds[x][y] = (x + 2 * y) % 5;
		setBoard(game, kinds);
		phone.waitFor("the game to end", () -> state(game) == 8);
		phone.press(FIRE);
		phone.waitFor("the menu", () -> (Integer) Phone.get(phone.screen(), "state") == 3);
	}

	@Test
	public void thePauseMenuContinuesShowsHelpAndExitsWithoutAHiscore() throws Exception
	{
		GameScreen game = play();
		phone.press(SOFT_RIGHT);
		phone.waitForTitle("MENU");
		phone.press(FIRE);
		// Continue leads back to state 4 with an empty title, and the same GameScreen object is
		// kept.
		phone.waitFor("the game", () -> (Integer) Phone.get(phone.screen(), "state") == 4 && "".equals(phone.screen().titleText));
		assertSame(game, phone.game());

		phone.press(SOFT_RIGHT);
		phone.waitForTitle("MENU");
		phone.press(DOWN, FIRE);
		phone.waitForTitle("HELP");
		phone.press(FIRE);
		phone.waitFor("the pause menu", () -> (Integer) Phone.get(phone.screen(), "state") == 0x19);
		// A score of 1000 set just before exit would top the table, yet the first table still
		// starts with 100 afterwards.
		game.score = 1000;
		phone.press(DOWN, DOWN, FIRE);
		phone.waitFor("the menu", () -> (Integer) Phone.get(phone.screen(), "state") == 3);
		assertNull(phone.game());
		assertEquals(100, ((int[][]) Phone.get(phone.screen(), "hiscores"))[0][0]);
	}

	@Test
	public void frameTimesOf1And40MillisecondsRunTheClockAtOneRate() throws Exception
	{
		phone = Phone.start();
		GameScreen game = new GameScreen(0);
		Graphics g = Image.createImage(240, 320).getGraphics();
		int start = GameScreen.time;
		for (int i = 0; i < 1000; i++)
			game.renderFrame(g, 1, 1);
		// 1000 frames of 1 and 25 frames of 40 both total 1000, and each run adds 128 to time, so
		// time follows the total and not how it is split.
		assertEquals(128, GameScreen.time - start);
		for (int i = 0; i < 25; i++)
			game.renderFrame(g, 40, 40);
		assertEquals(256, GameScreen.time - start);
	}
}
