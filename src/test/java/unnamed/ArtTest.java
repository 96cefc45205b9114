package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.media.SpriteImage;
import app.sprite.FrameSet;

/** The loaders of the PNG images and the sprite packages, on data in the formats they read. */
public class ArtTest
{
	private Phone phone;

	@Before
	public void start() throws Exception
	{
		phone = Phone.start();
	}

	@After
	public void stop() throws Exception
	{
		phone.stop();
	}

	@Test
	public void aPngWithALongChunkBeforeItsPaletteKeepsTheFrameCountOfItsPalette() throws Exception
	{
		// The palette's first entry is the "YO" marker and the frame count, 4.
		byte[] red = {'Y', 0, 0}, green = {'O', 0, 0}, blue = {4, 0, 0};
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 2, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 3, red, green, blue)), "png", png);
		byte[] plain = png.toByteArray();

		// A text chunk of 200 bytes, a length with its top bit set in its low byte, goes after the header.
		ByteArrayOutputStream withText = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(withText);
		out.write(plain, 0, 33);
		byte[] chunk = new byte[204];
		System.arraycopy("tEXtComment".getBytes("ISO-8859-1"), 0, chunk, 0, 11);
		CRC32 crc = new CRC32();
		crc.update(chunk);
		out.writeInt(200);
		out.write(chunk);
		out.writeInt((int) crc.getValue());
		out.write(plain, 33, plain.length - 33);

		SpriteImage image = new SpriteImage(withText.toByteArray());
		assertEquals(4, image.frames);
		assertEquals(2, image.frameWidth());
	}

	/**
	 * A package of an 8x4 sprite with 2x2 frames: the flags, its own palette of the given colour
	 * count (0 stands for 256), then each frame as {x, y, frame flags, the frame it reuses}.
	 */
	private static void spritePackage(String name, int flags, int colours, int[]... frames) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(new byte[] {'J', 'I', 'Z', (byte) flags, (byte) colours});
		bytes.write(new byte[(colours == 0 ? 256 : colours) * 3 + 12]);
		bytes.write(new byte[] {8, 0, 4, 0, (byte) frames.length});
		int mirrorX = flags & 1, mirrorY = flags >> 1 & 1;
		for (int[] frame : frames)
		{
			bytes.write(new byte[] {(byte) frame[0], 0, (byte) frame[1], 0, 2, 0, 2, 0, 0, 0, (byte) frame[2], 0});
			if ((frame[2] & 2) != 0)
				bytes.write(frame[3]);
			else // three bytes a row and the checksums of each mirrored variant
				bytes.write(new byte[3 * 2 + 8 * (1 + mirrorX + mirrorY + mirrorX * mirrorY)]);
		}
		Files.write(Paths.get(ArtTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve(name), bytes.toByteArray());
	}

	@Test
	public void aReusedFrameOfAMirroredSetIsPlacedMirroredToo() throws Exception
	{
		spritePackage("mirrored.bin", 1, 2, new int[] {0, 0, 0, 0}, new int[] {1, 0, 2, 0});
		FrameSet set = FrameSet.load("/mirrored.bin", 1, null, null);
		assertEquals(2, set.frameCount);
		assertEquals(6, set.frameX[0]);
		assertEquals(5, set.frameX[1]);
		assertSame(set.frames[0], set.frames[1]);
	}

	@Test
	public void aGivenPaletteSkipsAPackagePaletteOf256Colours() throws Exception
	{
		spritePackage("colours256.bin", 0, 0, new int[] {0, 1, 0, 0});
		FrameSet set = FrameSet.load("/colours256.bin", 0, null, new byte[] {0, 0, 0, (byte) 255, (byte) 255, (byte) 255});
		assertEquals(8, set.width);
		assertEquals(4, set.height);
		assertEquals(1, set.frameCount);
		assertEquals(1, set.frameY[0]);
	}
}
