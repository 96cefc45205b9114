/*
 * Full-screen canvas that drives the game: the first paint creates the scene and starts a thread
 * whose loop only requests and services repaints, so each frame's logic runs inside paint. Key
 * events are folded into bit masks in static fields, and paint turns them into per-frame pressed
 * and released sets before passing averaged timing to the scene's renderFrame. Its return value
 * picks the next scene or, at -1, ends the loop and exits the MIDlet.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;

public final class GameCanvas extends FullCanvas implements Runnable
{
	public static int screenWidth = 0, screenHeight = 0;
	public static int keyBits = 0;
	public static int pressedKeys = 0, prevKeys = 0, releasedKeys = 0;
	public static char lastChar = 0;
	public GameScreen2 scene;
	
	private volatile Thread gameThread = null;
	private long lastTime = 0;
	/**
	 * Set from renderFrame's result: a value above zero builds that scene on the next paint, and
	 * -1 stops the game thread.
	 */
	private int nextScreen = 0;
	/**
	 * The last 16 frame durations in milliseconds, oldest first; all slots start at zero.
	 */
	private int[] frameTimes = new int[16];
	
	public static final byte[] loadResource (String name)
	{
		byte[] _data = null;
		
		try {
			Class cls = name.getClass ();
			InputStream is = MIDletBridge.getResourceAsStream (cls, name);
			if (is == null) {
				System.out.println ("File not found! (" + name + ")");
				return (null);
			}
			_data = readAll (is);
			is.close ();
		} catch (Exception e) {
			return (null);
		}
		
		return (_data);
	}
	private int keyMask (int key)
	{
		// Soft keys -6, -7 and -8 return their own bit with no game-action bits; other keys can
		// set both a digit bit and a direction bit when the device maps the key to a game action.
		// Codes that make getGameAction throw are ignored.
		int val = 0;
		switch (key) {
			case -8: return (0x80000);
			case -7: return (0x40);
			case -6: return (0x20);
			case KEY_POUND: val |= 0x100; break;
			case KEY_STAR: val |= 0x80; break;
			case KEY_NUM0: val |= 0x200; break;
			case KEY_NUM1: val |= 0x400; break;
			case KEY_NUM2: val |= 0x800; break;
			case KEY_NUM3: val |= 0x1000; break;
			case KEY_NUM4: val |= 0x2000; break;
			case KEY_NUM5: val |= 0x4000; break;
			case KEY_NUM6: val |= 0x8000; break;
			case KEY_NUM7: val |= 0x10000; break;
			case KEY_NUM8: val |= 0x20000; break;
			case KEY_NUM9: val |= 0x40000; break;
		}
		try {
			switch (getGameAction (key)) {
				case UP: val |= 8; break;
				case LEFT: val |= 2; break;
				case RIGHT: val |= 4; break;
				case DOWN: val |= 16; break;
				case FIRE: val |= 1; break;
			}
		} catch (Exception e) {}
		
		return (val);
	}
	
	public static final byte[] readAll (InputStream in)
	{
		try {
			byte[] buffer = new byte[0];
			byte[] tmp = new byte[1024];
			int bytesRead = 0;
			while (true) {
				
				bytesRead = in.read (tmp);
				if (bytesRead == -1)
					break;
				
				byte[] tmp2 = new byte[buffer.length + bytesRead];
				System.arraycopy (buffer, 0, tmp2, 0, buffer.length);
				System.arraycopy (tmp, 0, tmp2, buffer.length, bytesRead);
				buffer = tmp2;
			}
			
			return (buffer);
			
		} catch (Exception e) {
			return (null);
		}
	}
	
	@Override
	protected final void hideNotify ()
	{
		GameMIDlet031611_134143435.paused = true;
	}
	
	@Override
	protected final void keyPressed (int keyCode)
	{
		int mask = keyMask (keyCode);
		keyBits |= mask;
		if (scene != null)
			scene.keyPressed (mask);
	}
	
	@Override
	protected final void keyReleased (int keyCode)
	{
		int mask = keyMask (keyCode);
		keyBits &= ~mask;
		if (scene != null)
			scene.keyReleased (mask);
	}
	
	@Override
	protected final void paint (Graphics g)
	{
		// Runs only on the first paint, because both sizes are non-zero afterwards.
		if ((screenWidth == 0) ||
			(screenHeight == 0))
		{
			screenWidth = 240;
			screenHeight = 320;
			
			if ((screenWidth <= 0) ||
				(screenHeight <= 0))
			{
				screenWidth = getWidth ();
				screenHeight = getHeight ();
			}
			
			scene = new GameScreen2 (0);
			
			lastTime = System.currentTimeMillis ();
			gameThread = new Thread (this);
			gameThread.start ();
		}
		
		if (scene != null) {
			long nowTime;
			
			if (nextScreen > 0) {
				scene = null;
				System.gc ();
				scene = new GameScreen2 (nextScreen);
				
				nowTime = System.currentTimeMillis ();
				// Set one millisecond back so deltaTime is positive and the new scene renders at
				// once.
				lastTime = nowTime - 1;
			} else {
				nowTime = System.currentTimeMillis ();
			}
			// Keeps only bits set now but not last frame; e.g. prev 0110 and now 0011 give pressed
			// 0001 and released 0100.
			pressedKeys = keyBits & (keyBits ^ prevKeys);
			releasedKeys = prevKeys & (prevKeys ^ keyBits);
			prevKeys = keyBits;
			int deltaTime = (int) (nowTime - lastTime);
			
			// A zero delta skips rendering and leaves nextScreen unchanged.
			if (deltaTime > 0) {
				// Average the frame time over the last 16 frames.
				for (int i = 0; i < 16-1; i++)
					frameTimes[i] = frameTimes[i+1];
				frameTimes[16-1] = deltaTime;
				
				int totalTime = 0;
				for (int i = 0; i < 16; i++)
					totalTime += frameTimes[i];
				
				// Early frames average in the starting zeros, e.g. a first 32 ms frame gives 2.
				int optimizedDeltaTime = totalTime / 16;
				
				nextScreen = scene.renderFrame (g, optimizedDeltaTime, deltaTime);
				
				lastTime = nowTime;
			}
			
			if (nextScreen == -1) {
				scene = null;
				gameThread = null;
			}
		}
	}
	@Override
	protected final void pointerDragged (int x, int y)
	{
		if (scene != null)
			scene.pointerDragged (x, y);
	}
	@Override
	protected final void pointerPressed (int x, int y)
	{
		if (scene != null)
			scene.pointerPressed (x, y);
	}
	@Override
	protected final void pointerReleased (int x, int y)
	{
		if (scene != null)
			scene.pointerReleased (x, y);
	}
	@Override
	public final void run ()
	{
		Thread thread = Thread.currentThread ();
		try {
			// Loops until paint clears gameThread or an exception, such as an interrupt during
			// sleep, ends it; either way the MIDlet then exits.
			while (thread == gameThread) {
				repaint (); serviceRepaints ();
				
				// Let other threads do their work, too.
				Thread.yield ();
				
				Thread.sleep (1);
			}
		} catch (Exception e) {}
		GameMIDlet031611_134143435.exit ();
	}
	
}
