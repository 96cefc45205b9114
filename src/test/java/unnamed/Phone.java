package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

import app.media.ResourceLoader;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the program is started, and drives it
 * through GameCanvas's key and pointer handlers with the device's key codes.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	GameCanvas canvas;

	/** Starts a new MIDlet and waits for the main menu, passing the logo and the splash. */
	static Phone toMenu() throws Exception
	{
		Phone phone = start();
		phone.waitFor("the splash", () -> "-".equals(phone.screen().titleText));
		phone.press(FIRE);
		phone.waitForTitle("MENU");
		return phone;
	}

	static Phone start() throws Exception
	{
		// A fresh process starts with the screen unsized; the first paint builds the scene.
		GameCanvas.screenWidth = GameCanvas.screenHeight = 0;
		GameCanvas.keyBits = GameCanvas.prevKeys = 0;
		GameMIDlet031611_134143435.canvas = null;
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
				"unnamed.GameMIDlet031611_134143435"});
		Phone phone = new Phone();
		phone.waitFor("the canvas", () -> GameMIDlet031611_134143435.canvas != null && GameMIDlet031611_134143435.canvas.scene != null);
		phone.canvas = GameMIDlet031611_134143435.canvas;
		return phone;
	}

	/** Ends the MIDlet's loop, as the program ends it, so that the next test starts alone. */
	void stop() throws Exception
	{
		Thread loop = (Thread) get(canvas, "gameThread");
		set(canvas, "gameThread", null);
		if (loop != null)
			loop.join(5000);
	}

	GameScreen2 screen()
	{
		return canvas.scene;
	}

	GameScreen game()
	{
		return (GameScreen) get(screen(), "game");
	}

	void press(int... keys)
	{
		for (int key : keys)
		{
			canvas.keyPressed(key);
			canvas.keyReleased(key);
		}
	}

	void tap(int x, int y)
	{
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
	}

	void waitForTitle(String title) throws Exception
	{
		waitFor("the title " + title, () -> title.equals(screen().titleText) && !(Boolean) get(screen(), "transitioning"));
	}

	void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call())
		{
			assertTrue("waited too long for " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** The text the current page shows. */
	String pageText()
	{
		return (String) get(screen().textPanel, "text");
	}

	/** The kept "settings" record's int at the given offset, decoded as the game writes it. */
	static int settingsInt(int offset)
	{
		byte[] bytes = ResourceLoader.loadRecord("settings");
		int res = 0;
		for (int i = 3; i >= 0; i--)
			res = (res << 8) + (bytes[offset + i] + 128);
		return res;
	}

	static Object get(Object owner, String name)
	{
		try
		{
			return field(owner, name).get(owner);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value)
	{
		try
		{
			field(owner, name).set(owner, value);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
