/*
 * Runs the application lifecycle: the constructor publishes this instance statically, the first
 * startApp creates and shows the canvas, and destroyApp drops the canvas and tells the platform
 * the app has ended.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet031611_134143435
	extends MIDlet
{
	public static GameMIDlet031611_134143435 midlet;
  public static GameCanvas canvas;

	public static boolean paused = false;

  private boolean firstStart = true;

	public GameMIDlet031611_134143435()
	{
    midlet = this;
	}

	public static final void exit()
	{
		midlet.destroyApp(false);
	}

	@Override
	protected final void destroyApp(boolean unconditional)
	{
    canvas = null;
		notifyDestroyed();
	}

	@Override
	protected final void pauseApp()
	{
    paused = true;
	}

	@Override
	protected final void startApp()
	{
    // Later startApp calls, such as a resume, keep the existing canvas and only set paused.
    if(firstStart)
    {
      firstStart = false;
      canvas = new GameCanvas();
      Display.getDisplay(midlet).setCurrent(canvas);
    }
    else
      paused = true;
  }
}
