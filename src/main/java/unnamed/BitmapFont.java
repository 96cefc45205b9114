package unnamed;

import javax.microedition.lcdui.Graphics;

import app.sprite.FrameSet;

/**
 * Draws text from a sprite sheet whose frames are consecutive characters starting at firstChar.
 */
public final class BitmapFont
{
  private FrameSet sheet;
  public int firstChar, endChar;
  public int spaceWidth;
  public int lineHeight;
  public int letterSpacing;

  /**
   * Loads a bitmap font from the given sprite sheet and first character
   */
  public BitmapFont(String sheetFile, int firstChar)
  {
    sheet = FrameSet.load(sheetFile,0,null,null);
    this.firstChar = firstChar;
    // endChar is exclusive. Characters outside the range are skipped with no advance.
    endChar = this.firstChar + sheet.frameCount;
    // Spacing scales with screen width: 240 gives spaceWidth 9 and letterSpacing 1.
    spaceWidth = GameCanvas.screenWidth / 25;
    letterSpacing = GameCanvas.screenWidth / 140;
    lineHeight = sheet.height;
  }

  /**
   * Returns the lineHeight of this bitmap font
   */
  public final int getHeight()
  {
    return lineHeight;
  }
  
  /**
   * Draws the given string according to the provided paramaters
   * @param g Graphics object to draw to
   * @param string The text to draw
   * @param x The x coordinate to draw at
   * @param y The y coordinate to draw at
   * @param flags 1 measures without drawing, 2 centers on x, 4 centers on y, 8 aligns right; OR'ed together.
   * @return The width of the string drawn.
   */
  public final int drawString(Graphics g, String string, int x, int y, int flags)
  {
    if((flags & 2) != 0)
    {
      // Measures first with flag 1 alone, so the nested call never recurses further.
      x -= drawString(g, string, x, y, 1) / 2;
    }
    if((flags & 8) != 0)
    {
      x -= drawString(g, string, x, y, 1);
    }
    if((flags & 4) != 0)
      y -= sheet.height / 2;
    int result = 0;
    for(int i = 0; i < string.length(); i++)
    {
      char c = string.charAt(i);
      if(c < firstChar || c >= endChar)
        continue;
      int frame = c - firstChar;
 
      if((flags & 1) == 0)
        sheet.drawFrame(g, frame, x - sheet.frameX[frame] + result, y);
      if(sheet.frames[frame] != null && frame != 0) //frame 0 and missing frames advance by the space width
        result += sheet.frames[frame].getWidth() + letterSpacing;
      else
        result += spaceWidth + letterSpacing;
    }
    // The width includes the letter spacing after the last character.
    return result;
  }
}
