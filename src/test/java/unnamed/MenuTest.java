/*
 * Walks the menu screens through Phone: the start through logo and splash, moving the selection by
 * keys and taps, opening and leaving ABOUT, HISCORES, HELP and SETTINGS, scrolling help, and
 * TextBlock's line breaks. Titles are waited for until the screen's transition has ended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;
import static unnamed.Phone.UP;

import org.junit.After;
import org.junit.Test;

public class MenuTest
{
	private Phone phone;

	@After
	public void stop() throws Exception
	{
		// The exit test sets phone to null once its MIDlet has ended.
		if (phone != null)
			phone.stop();
	}

	@Test
	public void startShowsLogoSplashAndMenu() throws Exception
	{
		phone = Phone.start();
		phone.waitFor("the logo", () -> phone.screen().logoFont != null);
		phone.waitFor("the splash", () -> "-".equals(phone.screen().titleText));
		assertNotNull(phone.screen().titleImage);
		phone.press(FIRE);
		phone.waitForTitle("MENU");
	}

	@Test
	public void menuMovesByKeysAndTapsAndExitEndsTheMidlet() throws Exception
	{
		phone = Phone.toMenu();
		GameScreen2 screen = phone.screen();
		// Rows are two small-font lines apart; scrollPos counts 256 to the pixel, so the wait ends
		// once the list is within one pixel of the selected row.
		int spacing = screen.smallFont.getHeight() * 2;
		int first = screen.selected;
		phone.press(DOWN, DOWN);
		assertEquals(first + 2, screen.selected);
		phone.press(UP);
		assertEquals(first + 1, screen.selected);

		// A tap one row below the selection moves the selection there.
		phone.waitFor("the list to scroll", () -> Math.abs(screen.scrollPos - (screen.selected * spacing << 8)) < 256);
		// The selected row rests midway between listTop and listBottom, so one spacing lower is
		// the next row.
		int rowY = screen.listTop + (screen.listBottom - screen.listTop) / 2;
		phone.tap(120, rowY + spacing);
		assertEquals(first + 2, screen.selected);

		// From PLAY, one up is EXIT.
		phone.press(UP, UP, UP);
		phone.press(FIRE);
		// A null static canvas shows the MIDlet has ended; phone is cleared so stop is not called
		// on it.
		phone.waitFor("the MIDlet to end", () -> GameMIDlet031611_134143435.canvas == null);
		phone = null;
	}

	@Test
	public void tapOnTheSelectedItemOpensIt() throws Exception
	{
		phone = Phone.toMenu();
		GameScreen2 screen = phone.screen();
		int spacing = screen.smallFont.getHeight() * 2;
		// Six downs from PLAY reach ABOUT, as two ups do in another test, so the list wraps round.
		phone.press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		phone.waitFor("the list to scroll", () -> Math.abs(screen.scrollPos - (screen.selected * spacing << 8)) < 256);
		phone.tap(120, screen.listTop + (screen.listBottom - screen.listTop) / 2);
		phone.waitForTitle("ABOUT");
		// A tap on the bottom bar's left half is the left soft key.
		phone.tap(10, 310);
		phone.waitForTitle("MENU");
	}

	@Test
	public void helpScrollsByKeyAndDragAndReturns() throws Exception
	{
		phone = Phone.toMenu();
		GameScreen2 screen = phone.screen();
		phone.press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		phone.waitForTitle("HELP");
		assertTrue(phone.pageText().contains("TIME BAR"));
		// The text is taller than the list area, so there is room to scroll.
		assertTrue(screen.textPanel.getTextHeight() > screen.listBottom - screen.listTop);

		phone.press(DOWN);
		// One down scrolls 10240, which is 40 pixels at 256 to the pixel; one up returns to 0.
		assertEquals(10240, screen.scrollOffset);
		phone.press(UP);
		assertEquals(0, screen.scrollOffset);

		phone.canvas.pointerPressed(100, 200);
		phone.canvas.pointerDragged(100, 150);
		phone.canvas.pointerReleased(100, 150);
		// A drag of 50 pixels upward scrolls by those 50 pixels.
		assertEquals(50 << 8, screen.scrollOffset);

		phone.press(FIRE);
		phone.waitForTitle("MENU");
	}

	@Test
	public void aLineBreakRightAfterAWordEndsTheLineAfterThatWord() throws Exception
	{
		phone = Phone.toMenu();
		TextBlock block = new TextBlock(phone.screen().largeFont, "ONE^TWO THREE", 0, 0);
		block.setSize(240, 320);
		// "^" breaks the line: ONE, TWO and THREE are separate segments, TWO starts a new line at
		// x 0 and THREE follows on TWO's line.
		TextSegment[] segments = (TextSegment[]) Phone.get(block, "segments");
		assertEquals("ONE", segments[0].text);
		assertEquals("TWO", segments[1].text);
		assertTrue(segments[1].y > segments[0].y);
		assertEquals(0, segments[1].x);
		assertEquals(segments[1].y, segments[2].y);
	}

	@Test
	public void aboutAndHiscoresOpenAndReturn() throws Exception
	{
		phone = Phone.toMenu();
		phone.press(UP, UP, FIRE);
		phone.waitForTitle("ABOUT");
		phone.press(SOFT_LEFT);
		phone.waitForTitle("MENU");

		// One down from the menu opens HISCORES, so the selection is back on PLAY after ABOUT.
		phone.press(DOWN, FIRE);
		phone.waitForTitle("HISCORES");
		// Each entry reads "n) - score ^^", and the first table falls by tens from 100 to 10.
		assertTrue(phone.pageText().startsWith("^^1) - 100 ^^2) - 90 ^^"));
		assertTrue(phone.pageText().endsWith("10) - 10 ^^"));
		// Right shows the next table, medium's.
		((int[][]) Phone.get(phone.screen(), "hiscores"))[1][0] = 500;
		phone.press(RIGHT);
		assertTrue(phone.pageText().startsWith("^^1) - 500 ^^2) - 90 ^^"));
		phone.press(FIRE);
		phone.waitForTitle("MENU");
	}

	@Test
	public void soundFxOnEnablesTheSoundManager() throws Exception
	{
		phone = Phone.toMenu();
		assertFalse(SoundManager.enabled);
		phone.press(DOWN, DOWN, DOWN, DOWN, FIRE);
		phone.waitForTitle("SETTINGS");
		phone.press(FIRE);
		// Fire turns the first setting to ON; the manager's flag is checked after leaving with the
		// right soft key.
		assertEquals("ON", phone.screen().activeValues[0]);
		phone.press(SOFT_RIGHT);
		phone.waitForTitle("MENU");
		assertTrue(SoundManager.enabled);
	}
}
