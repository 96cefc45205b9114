package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;

/**
 * Vector font whose glyph outlines are loaded from a resource and drawn with a rasterizer
 */
public final class GlyphFont
{
  private byte[] data;
  Rasterizer rasterizer;
  /**
   * Point coordinates plus prev and next links that join points into closed contours.
   */
  int[] xs,ys,prev,next;
  public char firstChar;
  private int spaceWidth;
  public int mode;
  
  /**
   * Loads the glyph data from the given resource. Glyphs start at 'A'.
   * @param strip Resource to load
   * @param space Width of a space
   */
  public GlyphFont(String strip, int space)
  {
    data = load(strip);
    spaceWidth = space;
    // The first two bytes are a little-endian point count, so 0x40, 0x01 gives 320. Every outline
    // array is indexed up to it.
    int n = (data[1] & 0xFF) << 8;
    n += data[0] & 0xFF;
    rasterizer = new Rasterizer(n);
    xs = new int[n];
    ys = new int[n];
    prev = new int[n];
    next = new int[n];
    firstChar = 'A';
    mode = 1;
  }
  
  /**
   * Loads a resource as a byte array
   * @return the bytes, or null if the resource could not be read
   */
  public static final byte[] load(String filename)
  {
    try
    {
      InputStream is = MIDletBridge.getResourceAsStream(GameMIDlet031611_134143435.midlet.getClass(), filename);
      if(is == null)
        return null;
      
      byte[] array = readAll(is);

      is.close();
      return array;
    }
    catch(Exception e)
    {
    }
    return null;
  }
  
  /**
   * Converts an inputstream into byte[].
   * @return the bytes, or null on a read error
   */
  public static final byte[] readAll(InputStream inputStream)
  {
    try
    {
      // Grows by each chunk read, up to 1024 bytes at a time. An empty stream gives an empty
      // array.
      byte[] array = new byte[0];
      byte[] buffer = new byte[1024];
      for(;;)
      {
        int len = inputStream.read(buffer);
        if(len == -1)
          break;
        byte[] newArray = new byte[array.length + len];
        System.arraycopy(array, 0, newArray, 0, array.length);
        System.arraycopy(buffer, 0, newArray, array.length, len);
        array = newArray;
      }
      return array;

    }
    catch(Exception e)
    {
    }
    return null;
  }
  
  /**
   * Draws the string at the given 8-bit fixed point position, scaled by size.
   * Passing a null Graphics only measures the string.
   * @return The unscaled width of the string
   */
  public final int drawString(Graphics g, String string, int size, int x, int y, int colorFill, int colorOutline)
  {
    int lx = 0;
    for(int i = 0; i < string.length(); i++)
    {
      if(string.charAt(i) == ' ')
      {
        // x is 8-bit fixed point, so with size 256 a width of 10 moves 2560, which is 10 pixels.
        x += spaceWidth * size;
        lx += spaceWidth;
        continue;
      }
      // Offset table: two little-endian bytes per glyph after the count. 'C' uses bytes 6 and 7.
      int n = (string.charAt(i) - firstChar) << 1;
      int pos = (data[n + 3] & 0xFF) << 8;
      pos += data[n + 2] & 0xFF;
      // Record layout: width, contour count, then x,y byte pairs. An x of 255 ends a contour, and
      // the next contour's first point follows unless it was the last.
      int width = data[pos++] & 0xFF;
      // Glyphs outside the screen horizontally are not decoded, but they still advance x.
      if((x >> 8) < GameCanvas.screenWidth && (x >> 8) + width >= 0)
      {
        int count = data[pos++];
        xs[0] = x + (data[pos++] & 0xFF) * size;
        ys[0] = y + (data[pos++] & 0xFF) * size;
        // The first contour starts at point 0, and last tracks the start of the current contour.
        next[0] = 1;
        int j = 1;
        int last = 0;
        while(count > 0)
        {
          n = data[pos++] & 0xFF;
          if(n != 255)
          {
            xs[j] = x + n * size;
            ys[j] = y + (data[pos++] & 0xFF) * size;
            next[j] = j + 1;
            prev[j] = j - 1;
            j++;
          }
          else
          {
            // 255 closes the current contour
            next[j - 1] = last;
            prev[last] = j - 1;
            count--;
            if(count == 0)
              break;
            xs[j] = x + (data[pos++] & 0xFF) * size;
            ys[j] = y + (data[pos++] & 0xFF) * size;
            next[j] = j + 1;
            last = j;
            j++;
          }
        }
        if(g != null)
        {
          // Bit 1 and bit 2 each make a separate pass, and both may be set.
          if((mode & 1) == 1)
            rasterizer.drawSpans(g, j, xs, ys, prev, next, 0, 0, GameCanvas.screenWidth << 8, GameCanvas.screenHeight << 8, colorFill, colorOutline, 0);
          if((mode & 2) == 2)
            rasterizer.drawSpans(g, j, xs, ys, prev, next, 0, 0, GameCanvas.screenWidth << 8, GameCanvas.screenHeight << 8, colorFill, colorOutline, 1);
        }
      }
      x += width * size;
      lx += width;
    }
    // Returns the unscaled sum of advances, spaces included.
    return lx;
  }
}
