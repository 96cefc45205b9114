package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows a score value that rises and fades out.
 */
public final class ScorePopup
{
  public int startTime;
  public int x, y;
  public int active; //0 if not active
  public int value;

  /**
   * Starts the Displaying of the score popup
   * at the given coordinates with the given value
   */
  public final void start(int px, int py, int pvalue)
  {
    startTime = GameScreen.time;
    x = px;
    y = py;
    value = pvalue;
    active = 1;
  }
  
  /**
   * displays the current score popup
   */
  public final void draw(Graphics g)
  {
    int time = GameScreen.time - startTime;
    // A popup lasts 512 time units and turns itself off on the next draw after that.
    if(time >= 512)
    {
      active = 0;
      return;
    }
    int px = x;
    // Rises 8 fixed-point units per tick, 16 pixels over its life. Grey fades from 255 to 0 at
    // time 511.
    int py = y - time * 8;
    int q = 255 - (time / 2);
    g.setColor(q,q,q);
    g.drawString("+" + value, px >> 8, py >> 8, Graphics.TOP | Graphics.LEFT);
  }
}
