package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped text split into segments. Lines are aligned horizontally after layout and
 * vertically when painted.
 */
public class TextBlock
{
  private TextSegment[] segments;
 
    
  int width, height;
  private int textHeight; //height of the text region
  
  private int hAlign; //0 left, 1 center, 2 right
  private int vAlign; //0 top, 1 middle, 2 bottom
  
  private BitmapFont font;
  private String text;
  private String[] lines;
  
  /**
   * Creates a text block with the given font, text, and alignment
   */
  public TextBlock(BitmapFont pfont, String ptext, int phAlign, int pvAlign)
  {
    // The two markers push the first line down by two font line heights, and textHeight includes
    // them.
    text = "^^" + ptext; //prefixed with two line break markers
    font = pfont;
    lines = null;
    
    hAlign = phAlign;
    vAlign = pvAlign;
  }
  
  /**
   * Aligns all of the segments per line
   */
  private void alignSegments()
  {
    int start = 0;  
    // The loop runs to segments.length inclusive so that the last line is aligned too.
    for(int i = 1; i <= segments.length; i++)
    {
      // Layout puts the first segment of every line at x 0, so x == 0 marks a line start.
      if(i == segments.length || segments[i].x == 0) //new line!
      {
        int offset = 0;
        switch(hAlign)
        {
          case 0:
            offset = 0;
            break;
          case 1:
            // The offset is measured from the right edge of the line's last segment. For width 100
            // and a last segment at x 60 with width 20, centering gives (100-80)>>1 = 10.
            offset = width - (segments[i - 1].x + segments[i - 1].width);
            offset = offset >> 1;
            break;
          case 2:
            offset = width - (segments[i - 1].x + segments[i - 1].width);
            break;
        }
        for(int j = start; j < i; j++)
          segments[j].x += offset;
        start = i;
      }
    }
  }

  /**
   * Gets the text height of this block
   * @return The text height
   */
  public final int getTextHeight()
  {
    return textHeight;
  }
  
  /**
   * Sets the size of this text block and performs word wrapping at the specified width
   */
  public final void setSize(int pwidth, int pheight)
  {
    // Layout runs only here, so a block has no segments until setSize is called.
    width = pwidth;
    height = pheight;
    layout(font, text, width);
  }
  
  /**
   * Splits the text into segments and wraps them at the given width.
   * '^' starts a new line.
   */
  public final void layout(BitmapFont pfont, String text, int maxWidth)
  {
    segments = null;
    if(text == null || text.length() == 0)
      return;
    segments = new TextSegment[10];
    char[] chars = text.toCharArray();
    // The gap scales with the screen: 240 pixels wide gives 8.
    int spaceWidth = GameCanvas.screenWidth / 30;
    int left = 0, up = 0;
    int numSegments = 0;
    int maxSegments = 10;
    int inc = 10;
    int lineHeight = 0;
    int spanStart = 0;
    // Parse and dynamically layout the text
    if(chars.length == 0)
      return;
    for(int i = 0;;)
    {
      
      // Check if we need to print a new line; a word right before the '^' is laid out first
      if(i < chars.length && chars[ i ] == '^')
      {
        // See if just a new line first
        if(spanStart == i)
        {
          // A '^' on an empty line still advances one font line, so blank lines keep their spacing.
          if(lineHeight == 0)
          {
            up += pfont.lineHeight;
            left = 0;
          }
          else
          {
            left = 0;
            up += lineHeight;
            lineHeight = 0;
          }
          i++;
          spanStart = i;
          continue;
        }
      }
      
      // Skip to the end of the current word
      else if(i < chars.length && chars[i] != ' ')
      {
        i++;
        continue;
      }

      // See if just a space first
      else if(i < chars.length && spanStart == i)
      {
        i++;
        spanStart = i;
        continue;
      }
      
      TextSegment span;
      if(i == chars.length)
      {
        span = new TextSegment(text.substring(spanStart),left,up,pfont);
      }
      else
      {
        span = new TextSegment(text.substring(spanStart, i), left, up, pfont);
      }
      // A '^' that ends the word is kept for the next pass, which starts the new line
      if(i == chars.length || chars[i] != '^')
        i++;
      
      // Check if we need to put it on a new line
      if(span.width + left >= maxWidth)
      {
        if(left == 0)
        {
          if(i < chars.length)
          {
            up += span.height;
            lineHeight = 0;
          }
        }
        else
        {
          span.x = 0;
          up += lineHeight;
          span.y = up;
          lineHeight = span.height;
          left = span.width;
          if(span.width > 0)
            left += spaceWidth;
          if(span.width >= maxWidth)
          {
            left = 0;
            up += lineHeight;
            lineHeight = 0;
          }
        }
      }
      
      // Otherwise, continue on...
      else
      {
        left += span.width;
        if(span.width > 0)
          left += spaceWidth;
        if(lineHeight < span.height)
          lineHeight = span.height;
      }

      // Add the span to the list
      segments[numSegments] = span;
      numSegments++;
      // Capacity grows 10, 30, 70, 110 and then by 40 each time.
      if(numSegments >= maxSegments)
      {
        if(maxSegments < 40)
          inc = inc << 1;
        maxSegments += inc;
        TextSegment[] newLines = new TextSegment[maxSegments];
        System.arraycopy(segments, 0, newLines, 0, segments.length);
        segments = newLines;
      }
      if(i >= chars.length)
        break;
      spanStart = i;
    }
    // Adds one font line so the height covers the last line.
    textHeight = up += pfont.lineHeight;
    TextSegment[] newLines = new TextSegment[numSegments];
    System.arraycopy(segments, 0, newLines, 0, newLines.length);
    segments = newLines;
    
    alignSegments();
  }

  /**
   * Draws this TextBlock
   */
  public final void paint(Graphics g, int drawX, int drawY, int drawHeight)
  {
    int y = drawY;
    int h = font.lineHeight;
    switch(vAlign)
    {
      case 0:
        break;
      case 1:
        // For height 200, textHeight 90 and h 10, the text starts at drawY + 50.
        y = ((height - textHeight - h) >> 1) + drawY;
        break;
      case 2:
        y = (height - textHeight - h) + drawY;
        break;
    }

    // Each segment carries its own line offset, so y stays the block origin for all of them.
    if(segments != null)
      for(int i = 0; i < segments.length && y <= drawHeight; i++)
        segments[i].paint(g, drawX, y);
  }

}
