/*
 * Holds one laid-out piece of a text block at an x, y offset. A leading '/' makes it a sprite
 * loaded from that path, a leading '%' a hex color, and anything else text measured in the given
 * font. paint draws whichever of these it holds, shifted by the given origin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import app.sprite.FrameSet;

public class TextSegment
{
  public int x, y;
  public FrameSet sprite;
  public BitmapFont font;
  public String text;
  public int color;
  public int width, height;

  public TextSegment(String pstext, int px, int py, BitmapFont pfont)
  {
    x = px;
    y = py;
    
    color = -1;

    if(pstext != null)
    {
      if(pstext.length() > 0 && pstext.charAt(0) == '/')
      {
        sprite = FrameSet.load(pstext,0,null,null);
        width = sprite.width;
        height = sprite.height;
      }
      else if(pstext.length() > 0 && pstext.charAt(0) == '%')
      {
        // Digits and lowercase letters are read, so "%ff0000" gives 0xff0000; a zero width means
        // layout adds no gap after it.
        color = parseHex(pstext.substring(1));
        width = 0;
        height = 0;
      }
      else
      {
        text = pstext;
        width = pfont.drawString(null, text, 0, 0, 1); // 1: measure only
        height = pfont.lineHeight;
        font = pfont;
      }
    }
  }

  // Parses a hex value
  private int parseHex(String hexString)
  {
    int value = 0;
    for(int i = 0; i < hexString.length(); i++)
    {
      value <<= 4;
      char c = hexString.charAt(i);
      if(c >= '0' && c <= '9')
        value += c - '0';
      else
        value += c - 'a' + 10;
    }
    return value;
  }

  public final void paint(Graphics g,int dx,int dy)
  {
    if(sprite != null)
    {
      sprite.drawFrame(g,0,x + dx,y + dy);
    }
    else if(color != -1)
    {
      // Only sets the Graphics color for what is drawn afterwards; nothing is drawn here.
      g.setColor(color);
    }
    else
    {
      font.drawString(g, text, dx + x, dy + y, 0);
    }
  }
}
