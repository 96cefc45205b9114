package app.media;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage {
	
	public int width, frames;
	public int getHeight () { return image.getHeight(); }
	public Image image;
	
	public SpriteImage ()
	{
		width = 0;
		// One frame keeps frameWidth from dividing by zero on an empty sprite.
		frames = 1;
	}
	public SpriteImage (byte[] data)
	{
		image = Image.createImage (data, 0, data.length);
		width = image.getWidth();
		
		frames = 1;
		// Walk the PNG chunks until the PLTE chunk is found.
		int i = 8;
		// i starts at 8, past the fixed PNG signature; each chunk is then a 4-byte big-endian
		// length followed by a 4-byte type.
		int chunkLabel;
		for (;;)
		{
			int chunkLength = readInt (data, i);
			chunkLabel = readInt (data, i + 4);
			if (chunkLabel != 0x504C5445) {
				// The length counts only the chunk data, so 12 more bytes skip the length, type
				// and trailing CRC fields.
				i += (chunkLength + 12);
				if (i >= data.length)
					break;
				continue;
			}
			
			break;
		}
		
		// A "YO" marker at the start of the palette data is followed by the frame count.
		if ((chunkLabel == 0x504C5445) &&
			(data[i + 8] == 'Y') &&
			(data[i + 9] == 'O'))
			frames = data[i + 10];
	}
	private int readInt (byte[] data, int index)
	{
		return ((data[index + 3] & 0xFF) + ((data[index + 2] & 0xFF) << 8) + ((data[index + 1] & 0xFF) << 16) + ((data[index + 0] & 0xFF) << 24));
	}
	
	public final int frameWidth ()
	{
		// Frames sit side by side: width 96 with 4 frames gives 24.
		return (width / frames);
	}
	
	public final void draw (Graphics g, int x, int y)
	{
		g.drawImage (image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
