/*
 * Loads sprite frame sets from packaged resource files and draws their frames, keeping a
 * class-wide cache of loaded sets keyed by upper-cased name and flags. load either finds a set in
 * the cache or builds a new one and appends it. The constructor parses the package header, the
 * palette and each frame record, and calls buildPng for each frame. buildPng assembles a complete
 * indexed-color PNG in memory, which the platform then decodes into an Image. Header settings and
 * the palette scale live in static fields that the constructor writes and buildPng reads, and
 * buildPng needs the palette buffers that the constructor sets up and discards when it ends.
 */
package app.sprite;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

public class FrameSet {

    // *****************************************************************************
    // CLASS VARIABLES
    // *****************************************************************************

    // FRAME SET DATA --------------------------------------------------------------
    public static String[] names = new String[0];

    /**
     * Loaded sets, parallel to names and flags; entry c of each array describes the same set.
     */
    public static FrameSet[] sprites = new FrameSet[0];

    /**
     * Composition flags each set was loaded with, compared together with the name on a cache
     * lookup.
     */
    public static int[] flags = new int[0];

    // GENERAL SETTINGS EXTRACTED FROM SPRITE DATA ---------------------------------
    public static boolean mirrorX = false;

    /**
     * Set from header bit 0x02, as mirrorX is from bit 0x01; each only takes effect on a frame
     * when the caller's flags also request it (0x0002 and 0x0001).
     */
    public static boolean mirrorY = false;

    /**
     * Header bit 0x08: each frame carries its own length-prefixed IDAT payload and CRC instead of
     * raw pixel rows, and no pixel mirroring is applied to it.
     */
    public static boolean streamed = false;

    /**
     * Header bit 0x10: raw pixel rows are stored as two 4-bit palette indices per byte and
     * expanded in buildPng.
     */
    public static boolean packed = false;

    // PALETTE SETTINGS ------------------------------------------------------------
    public static int fillValue = 128;

    /**
     * Brightness multiplier in 1/256 steps for the scaled palette; starts at 384, but each package
     * load overwrites it with 256 minus the high byte of flags, e.g. 0x4000 gives 192.
     */
    public static int scale = 0x600 / 4;

    // STREAMING INTERMEDIATE BUFFER -----------------------------------------------
    private static byte[] headerBuf = new byte[4];

    // *****************************************************************************
    // INSTANCE VARIABLES
    // *****************************************************************************

    // IMAGE DATA FOR EACH INDIVIDUAL FRAME ----------------------------------------
    final int opaqueFlag = 0x01;

    /**
     * Per-frame bit: the frame has no pixel data of its own, only a one-byte index of an earlier
     * frame whose Image it shares; opaqueFlag (0x01) marks frames that need no transparency chunk.
     */
    final int reuseFlag = 0x02;

    /**
     * Read as a single byte, so a package holds at most 255 frames; 1 for a plain PNG.
     */
    public int frameCount;

    /**
     * Offset of each frame inside the width by height sprite box, already mirrored when mirroring
     * applies.
     */
    public short frameX[];

    public short frameY[];

    /**
     * Per-frame 16-bit value read from the package; left zero for blank frames and never allocated
     * for a plain PNG.
     */
    public short frameTag[];

    /**
     * Null for blank frames, for frames not listed in the reference set and for frames whose PNG
     * failed to decode; reused frames point at the same Image.
     */
    public Image frames[];

    // SPRITE SIZE SETTINGS --------------------------------------------------------
    public int width;

    /**
     * width and height are the full sprite bounds read from the package, or the PNG's own size,
     * and are the reference for mirroring frame offsets.
     */
    public int height;

    // ENHANCEMENT BUFFERS ---------------------------------------------------------
    private byte[] paletteData;

    /**
     * Copy of paletteData with every color byte scaled, made only when flags contain 0x40. Both
     * buffers are dropped when construction ends, after which buildPng returns null.
     */
    private byte[] scaledData;

    // *****************************************************************************
    // CONSTRUCTOR
    // *****************************************************************************

    public FrameSet(String filename, int flags, byte[] palette, byte[] refSet) {

        // flags bits: 0x0001 and 0x0002 request horizontal and vertical mirroring, 0x0020 gives
        // non-opaque frames alpha fillValue on palette entries other than 0, 0x0040 selects the
        // scaled palette, and the high byte sets the scale. refSet lists the frame numbers to
        // keep, or null for all. Any failure ends loading silently, keeping the frames read so
        // far.
        try {

            // A name ending in .png is decoded directly by the platform as a one-frame set at
            // offset 0, skipping all package parsing.
            if (filename.endsWith(".png")) {
                // Special case for a single PNG image
                frameCount = 1;
                frameX = new short[1];
                frameX[0] = 0;
                frameY = new short[1];
                frameY[0] = 0;
                frames = new Image[1];
                frames[0] = Image.createImage(filename);
                width = frames[0].getWidth();
                height = frames[0].getHeight();
                return;
            }

            // Get lighting level optimal for the game palette --------------------------
            FrameSet.scale = 256 - ((flags & 0xFF00) >> 8);
            
            // Read package header ------------------------------------------------------
            InputStream is = MIDletBridge.getResourceAsStream(filename.getClass(), filename);

            byte[] header = new byte[4];
            // Length 0 reads the whole four-byte buffer.
            readFully(is, header, 0, 0);
            // The first three bytes must spell JIZ; otherwise the thrown exception lands in the
            // catch below and the set is left without frame arrays.
            if (header[0] != 'J' || header[1] != 'I' || header[2] != 'Z') {
                throw new Exception();
            }
            
            // Extract settings from compressed package ---------------------------------
            mirrorX = (header[3] & 0x01) != 0;
            mirrorY = (header[3] & 0x02) != 0;
            streamed = (header[3] & 0x08) != 0;
            packed = (header[3] & 0x10) != 0;
            // Header bit 0x04 means the package carries no palette of its own.
            boolean sharedPalette = (header[3] & 0x04) != 0;

            // Read the package palette if no palette was given --------------------------
            if (palette == null && !sharedPalette) {
                // The stored palette is a complete PLTE chunk preceded by a color-count byte,
                // where 0 stands for 256 colors.
                int palColors = is.read();
                if (palColors == 0) palColors = 0x100;
                // Three bytes per color plus 8 for length and type and 4 for the CRC, e.g. 16
                // colors give 60 bytes.
                paletteData = new byte[(palColors * 3) + 8 + 4];
                readFully(is, paletteData, 0, 0);
            } else if (palette != null) {
                // Create a PNG palette chunk from the given byte array -----------------
                paletteData = new byte[(palette.length) + 8 + 4];
                // A supplied palette of RGB triplets is wrapped into a PLTE chunk of the same
                // layout, so buildPng can copy either kind verbatim.
                writeInt(paletteData, 0, palette.length);
                paletteData[4] = 'P';
                paletteData[5] = 'L';
                paletteData[6] = 'T';
                paletteData[7] = 'E';
                System.arraycopy(palette, 0, paletteData, 8, palette.length);
                // The CRC covers the chunk type and data, bytes 4 up to 8 plus the data length.
                writeInt(paletteData, 8 + palette.length, crc32(paletteData, 4,
                        8 + palette.length));
                if (!sharedPalette) {
                    // The package's own palette is skipped so the stream reaches the dimension
                    // fields.
                    int palColors = is.read();
                    if (palColors == 0) palColors = 0x100;
                    is.skip((palColors * 3) + 8 + 4);
                }
            }
            
            // Read dimensions and create arrays ----------------------------------------
            width = (is.read() & 0x00FF);
            // Dimensions are 16-bit little-endian values, low byte first.
            width += (is.read() & 0x00FF) << 8;
            height = (is.read() & 0x00FF);
            height += (is.read() & 0x00FF) << 8;
            frameCount = (is.read() & 0x00FF);
            frameX = new short[frameCount];
            frameY = new short[frameCount];
            frameTag = new short[frameCount];
            frames = new Image[frameCount];

            // Create scaled palette ----------------------------------------------------
            if ((flags & 0x40) != 0) {
                scaledData = new byte[paletteData.length];
                System.arraycopy(paletteData, 0, scaledData, 0, paletteData.length);
                // end is the number of color bytes between the 8-byte prefix and the 4-byte CRC,
                // which stay untouched.
                int end = scaledData.length - (8 + 4);
                for (int c = 0; c < end; c++) {
                    int value = scaledData[8 + c] & 0xFF;
                    // E.g. with scale 192, a byte of 200 becomes (200 * 192) >> 8 = 150.
                    value = (value * scale) >> 8;
                    if (value > 0xFF) value = 0xFF;
                    scaledData[8 + c] = (byte) value;
                }
                // The changed color bytes need a fresh CRC over type and data.
                writeInt(scaledData, 8 + (end), crc32(scaledData, 4, 8 + (end)));
            }
            
            // Extract frames from PDB data ---------------------------------------------
            for (int c = 0; c < frameCount; c++) {

                // Read frame dimensions --------------------------------------------------
                frameX[c] = (short) (is.read() & 0x00FF);
                // Each frame record starts with x, y, width and height as 16-bit little-endian
                // values.
                frameX[c] += (short) ((is.read() & 0x00FF) << 8);
                frameY[c] = (short) (is.read() & 0x00FF);
                frameY[c] += (short) ((is.read() & 0x00FF) << 8);
                int frameWidth = (is.read() & 0x00FF);
                frameWidth += (is.read() & 0x00FF) << 8;
                int frameHeight = (is.read() & 0x00FF);
                frameHeight += (is.read() & 0x00FF) << 8;

                // Skip blank frames ------------------------------------------------------
                if (frameWidth <= 0 || frameHeight <= 0) {
                    // A blank frame's record ends after its size, so nothing more is read and its
                    // Image stays null.
                    continue;
                }
                frameTag[c] = (short) (is.read() & 0x00FF);
                frameTag[c] += (short) ((is.read() & 0x00FF) << 8);

                // Create the frame by extracting the data and building the image ---------
                short frameFlags = (short) (is.read() & 0x00FF);
                frameFlags += (short) ((is.read() & 0x00FF) << 8);
                // Copy individual frame settings into compound flags
                int compoundFlags = flags;
                // Bit 0x0004 of the compound flags tells buildPng to leave out the tRNS chunk.
                if ((frameFlags & opaqueFlag) != 0) {
                    compoundFlags |= 0x0004;
                }
                // Whether the loaded frame is kept
                boolean keep = true;
                // Adjust metrics if mirroring of this frame, reused or not, is required
                if (mirrorX && (flags & 0x0001) != 0) {
                    // The offset is reflected within the sprite box, e.g. width 32, x 4 and frame
                    // width 10 give 18; this runs before the reuse check, so shared frames are
                    // placed mirrored too.
                    frameX[c] = (short) (width - frameX[c] - frameWidth);
                }
                
                if (mirrorY && (flags & 0x0002) != 0) {
                    frameY[c] = (short) (height - frameY[c] - frameHeight);
                }

                // Reuse the image of an earlier frame
                if ((frameFlags & reuseFlag) != 0) {
                    // This record has no pixel data, so the loop moves straight on to the next
                    // record.
                    int index = is.read() & 0x00FF;
                    frames[c] = frames[index];
                    continue;
                }

                // Probe created frame to determine, if needs to persist ------------------
                // When a reference set is given, only the frames listed in it are kept
                if (refSet != null) {
                    // Only frames whose number appears in refSet are kept.
                    keep = false;
                    for (int i = 0; i < refSet.length; i++) {
                        if (refSet[i] == c) {
                            keep = true;
                            break;
                        }
                    }
                }
                // Load an image frame from PDB data
                frames[c] = buildPng(is, frameWidth, frameHeight, palette, compoundFlags);

                // Free loaded image to preserve RAM
                if (!keep) {
                    // The frame was still built above because its data must be consumed for the
                    // stream to reach the next record.
                    frames[c] = null;
                }
            }
            is.close();
        } catch (Exception x) {
        }
        
        // Destroy unnecessary buffers --------------------------------------------------
        paletteData = null;
        // Runs whether or not loading failed.
        scaledData = null;
    }

    /**
     * Returns a cached set when palette is null and an entry with the same upper-cased, trimmed
     * name and identical flags exists; frameIndices is not part of that match. Otherwise,
     * including every call with a palette, a new set is built and appended to the cache.
     */
    public static final FrameSet load(String filename, int flags, byte[] frameIndices, byte[] palette) {

        // If basic PDB is supposed to be loaded ------------------------------------
        if (palette == null) {
            // Search all loaded frame sets for the requested PDB --------------------------
            for (int c = 0; c < names.length; c++) {
                // Look for identical filename (ignoring case) and composition flags ---
                if (filename.toUpperCase().trim().compareTo(names[c]) == 0 && flags == FrameSet.flags[c]) {
                    return sprites[c];
                }
            }
        }

        // Increase set size for newly created frame set --------------------------------
        int length = names.length;
        // The three parallel arrays grow by exactly one entry per new set, copied and then swapped
        // in.
        String newNames[] = new String[length + 1];
        FrameSet newSprites[] = new FrameSet[length + 1];
        int newFlags[] = new int[length + 1];

        // Copy set data ----------------------------------------------------------------
        try {
            System.arraycopy(names, 0, newNames, 0, length);
            System.arraycopy(sprites, 0, newSprites, 0, length);
            System.arraycopy(FrameSet.flags, 0, newFlags, 0, length);
        } catch (Exception x) {
        }

        names = newNames;
        sprites = newSprites;
        FrameSet.flags = newFlags;

        // Add new set to the collection
        names[length] = filename.toUpperCase().trim();
        // The entry is registered before construction, so even a set that fails to load is cached
        // and returned on later lookups.
        FrameSet.flags[length] = flags;
        // Create the sprite frameSet
        sprites[length] = new FrameSet(filename, flags, palette, frameIndices);

        // Return the new frameSet
        return sprites[length];
    }

    /**
     * Fills b from pos with len bytes, or the whole buffer when len is 0, looping over partial
     * reads; it stops quietly at end of stream or on an exception, so the buffer may be only
     * partly filled.
     */
    private static void readFully(InputStream in, byte[] b, int pos, int len) {
        try {
            if (len == 0) {
                len = b.length;
            }
            while (true) {
                int count = in.read(b, pos, len);
                if (count == -1 || count == len) {
                    return;
                }
                pos += count;
                len -= count;
            }
        }
        catch (Exception x) {
        }
    }

    /**
     * Stores value big-endian, as PNG length and CRC fields require.
     */
    private void writeInt(byte[] buffer, int ofs, int value) {
        buffer[ofs++] = (byte) (value >> 24);
        buffer[ofs++] = (byte) (value >> 16);
        buffer[ofs++] = (byte) (value >> 8);
        buffer[ofs++] = (byte) value;
    }

    /**
     * Computes the CRC-32 used by PNG over buf[start] to buf[end - 1], rebuilding its 256-entry
     * table on each call.
     */
    public static final int crc32(byte[] buf, int start, int end) {
        final long[] crc_table = new long[256];

        long c;

        for (int n = 0; n < 256; n++) {
            c = n;
            for (int k = 7; k >= 0; k--) {
                if ((c & 1) == 0) {
                    c = c >> 1;
                } else {
                    // 0xedb88320 is the bit-reversed CRC-32 polynomial, so bits are processed
                    // least significant first.
                    c = 0xedb88320L ^ (c >> 1);
                }
            }
            crc_table[n] = c;
        }

        long crc;
        crc = 0xffffffffL;
        for (int n = start; n < end; n++) {
            // The mask keeps only the low byte, so sign extension of the byte value cannot affect
            // the table index.
            crc = crc_table[(int) ((crc ^ buf[n]) & 0xffL)] ^ (crc >> 8);
        }
        // The final inversion completes the CRC; the cast keeps the low 32 bits.
        return (int) (crc ^ 0xffffffffL);
    }

    /**
     * Draws a frame with its top-left corner at the anchor plus the frame's stored offset; null
     * frames draw nothing.
     */
    public final void drawFrame(Graphics g, int frameIndex, int ax, int ay) {
        Image frame = frames[frameIndex];
        if (frame != null) {
            // Draw the given frame
            ax += frameX[frameIndex];
            ay += frameY[frameIndex];
            // Draw the frame with its desired location
            g.drawImage(frame, ax, ay, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Reads one frame's data from compData and returns the decoded Image, or null on any failure.
     * The byte array is sized exactly from the palette chunk, frame size and flags, then filled
     * with signature, IHDR, PLTE, optional tRNS, one IDAT and IEND.
     */
    public final Image buildPng(InputStream compData, int width, int height, byte[] palette, int frameFlags) {
        Image result = null;

        try {

            // Create new buffer -----------------------------------------------
            int chunkSize = 0;
            int pngSize;

            // Streamed frames begin with a 4-byte big-endian IDAT data length.
            if (streamed) {
                readFully(compData, headerBuf, 0, 0);
                chunkSize = (headerBuf[0] & 0x00FF) << 24;
                chunkSize |= (headerBuf[1] & 0x00FF) << 16;
                chunkSize |= (headerBuf[2] & 0x00FF) << 8;
                chunkSize |= (headerBuf[3] & 0x00FF) << 0;

                // 33 covers the 8-byte signature and the 25-byte IHDR chunk; the rest is IDAT
                // length, type, data and CRC, plus 12 bytes of IEND.
                pngSize = paletteData.length + 33 + 4 + 4 + chunkSize + 4 + 4
                        + 4 + 4;
            } else {
                // Each row is a filter byte plus width indices, hence (width + 1) * height; 7 is
                // the 2-byte zlib header and 5-byte stored block header, and the trailing fields
                // are Adler-32, IDAT CRC and IEND's length, type and CRC.
                pngSize = paletteData.length + 33 + 4 + 4 + 7 + (width + 1)
                        * height + 4 + 4 + 4 + 4 + 4;
            }

            if ((frameFlags & 0x0004) == 0) {
                // A non-opaque frame adds a tRNS chunk: length, type, one alpha entry and CRC.
                pngSize += 4 + 4 + 5;
            }

            // Palette entries in the chunk, e.g. a 780-byte chunk gives 256.
            int colorCount = (paletteData.length - 12) / 3;

            if ((frameFlags & 0x0020) != 0) {
                // With 0x0020 the tRNS chunk lists alpha for every entry, not just the first.
                pngSize += (colorCount) - 1;
            }

            byte[] png = new byte[pngSize];
            int ofs = 0;

            // Write PNG header ------------------------------------------------
            png[ofs++] = (byte) 0x89;
            png[ofs++] = (byte) 'P';
            png[ofs++] = (byte) 'N';
            png[ofs++] = (byte) 'G';
            png[ofs++] = (byte) 0x0D;
            png[ofs++] = (byte) 0x0A;
            png[ofs++] = (byte) 0x1A;
            png[ofs++] = (byte) 0x0A;

            // Write IHDR ------------------------------------------------------
            writeInt(png, ofs, 13);
            ofs += 4;

            png[ofs++] = 'I';
            png[ofs++] = 'H';
            png[ofs++] = 'D';
            png[ofs++] = 'R';

            writeInt(png, ofs, width);
            ofs = ofs + 4;
            writeInt(png, ofs, height);
            ofs = ofs + 4;
            // Bit depth - 8 bit
            png[ofs++] = 0x08;
            // Color type - indexed color
            png[ofs++] = 0x03;

            // Compression method & filter & interlace
            png[ofs++] = 0x00;
            png[ofs++] = 0x00;
            png[ofs++] = 0x00;

            // Write CRC for IHDR ----------------------------------------------
            writeInt(png, ofs, crc32(png, ofs - 4 - 8 - 1 - 1 - 3, ofs));
            // ofs minus 17 points back at the IHDR type, so the CRC covers the type and the 13
            // data bytes.
            ofs += 4;

            // Write PLTE ------------------------------------------------------
            if ((frameFlags & 0x40) != 0) {
                // The scaled chunk has the same length as paletteData, so the advance below fits
                // both.
                System.arraycopy(scaledData, 0, png, ofs, scaledData.length);
            } else {
                System.arraycopy(paletteData, 0, png, ofs, paletteData.length);
            }

            ofs += paletteData.length;

            if ((frameFlags & 0x0004) == 0) {
                // Write tRNS ------------------------------------------------------
                if ((frameFlags & 0x0020) != 0) {
                    // tRNS data length: one byte per palette entry with 0x0020, otherwise a single
                    // byte.
                    writeInt(png, ofs, colorCount);
                } else {
                    writeInt(png, ofs, 1);
                }
                ofs += 4;

                // The CRC starts at the chunk type, after the length field.
                int crcStart = ofs;
                png[ofs++] = (byte) 't';
                png[ofs++] = (byte) 'R';
                png[ofs++] = (byte) 'N';
                png[ofs++] = (byte) 'S';

                // First palette entry is fully transparent
                png[ofs++] = 0x00;

                // If alpha channels are required, write into all extra palette positions
                if ((frameFlags & 0x0020) != 0) {
                    // Entries 1 onward get fillValue as alpha; 128 is about half opacity on PNG's
                    // 0 to 255 scale.
                    int fillCount = colorCount - 1;
                    while (fillCount-- > 0) {
                        png[ofs++] = (byte) fillValue;
                    }
                    writeInt(png, ofs, crc32(png, crcStart, ofs));
                } else {
                    // Precomputed CRC of a tRNS chunk with a single zero entry
                    writeInt(png, ofs, 0x40E6D866);
                }

                ofs += 4;
            }

            if (!streamed) {
                // Write header for IDAT -------------------------------------------
                int length = ((width + 1) * height) + 7;
                writeInt(png, ofs, length + 4);
                ofs = ofs + 4;
                png[ofs++] = (byte) 'I';
                png[ofs++] = (byte) 'D';
                png[ofs++] = (byte) 'A';
                png[ofs++] = (byte) 'T';

                // Write zlib header - this one is for max compression
                png[ofs++] = (byte) 0x78;
                png[ofs++] = (byte) 0xDA;

                // Write header of a single stored deflate block -------------------
                png[ofs++] = (byte) 0x01;
                // A final stored deflate block with LEN written low byte first; this layout needs
                // (width + 1) * height to fit in 16 bits, at most 65535.
                png[ofs++] = (byte) ((((width + 1) * height)) & 0xFF);
                png[ofs++] = (byte) ((((width + 1) * height)) >> 8 & 0xFF);

                // NLEN is the one's complement of LEN, e.g. LEN 8 gives 65527.
                length = 65535 - ((width + 1) * height);
                png[ofs++] = (byte) ((length) & 0xFF);
                png[ofs++] = (byte) (((length) >> 8) & 0xFF);

                if (packed) {
                    // Two indices per byte, rounded up: width 3 and height 2 give 8 row bytes from
                    // 4 packed bytes.
                    int packedSize = (((width + 1) * height) + 1) / 2;
                    readFully(compData, png, ofs, packedSize);

                    // Expand each byte into two 4-bit indices, starting from the end
                    for (int c = packedSize - 1, x = ofs + packedSize - 1, y = ofs + packedSize * 2 - 1; c >= 0; c--, x--) {
                        // Expanding backwards in place never overwrites a packed byte before it is
                        // read, since y falls by two each step while x falls by one; the high
                        // nibble goes to the lower address.
                        byte nibble = png[x];
                        png[y--] = (byte) (nibble & 0x0F);
                        png[y--] = (byte) ((nibble >> 4) & 0x0F);
                    }
                } else {
                    readFully(compData, png, ofs, (width + 1) * height);
                }

                // Number of checksum bytes to skip to reach the variant for the applied mirroring
                int checksumSkip = 0;

                // Mirror color data horizontally
                if (mirrorX && (frameFlags & 0x0001) != 0) {
                    // Row data starts one byte after each row's filter byte, and rows are width +
                    // 1 bytes apart; each row's indices are reversed in place.
                    int rowStart = ofs + 1;
                    for (int y = 0; y < height; y++) {
                        int start = rowStart;
                        int end = rowStart + width - 1;
                        for (int c = 0; c < width / 2; c++, start++, end--) {
                            byte swap = png[start];
                            png[start] = png[end];
                            png[end] = swap;
                        }
                        rowStart += width + 1;
                    }
                    // The package stores an 8-byte Adler-32 and CRC pair per mirror variant, since
                    // the pixels change after they are read.
                    checksumSkip = 8;
                }

                // Mirror color data vertically
                if (mirrorY && (frameFlags & 0x0002) != 0) {
                    // bottomRow starts at the data of the last row.
                    int bottomRow = ofs + 1 + ((height - 1) * (width + 1));
                    int topRow = ofs + 1;

                    // Swaps top and bottom rows pairwise toward the middle, leaving filter bytes
                    // in place; an odd middle row stays.
                    for (int y = 0; y < height / 2; y++) {
                        int start = topRow;
                        int end = bottomRow;
                        for (int c = 0; c < width; c++, start++, end++) {
                            byte swap = png[start];
                            png[start] = png[end];
                            png[end] = swap;
                        }
                        topRow += (width + 1);
                        bottomRow -= (width + 1);
                    }
                    // Pairs follow the order plain, horizontal, vertical, both: skip 8 for X only,
                    // 8 or 16 for Y only, 24 for both.
                    checksumSkip += mirrorX ? 16 : 8;
                }

                ofs += ((width + 1) * height);

                // Skip to the checksums matching the applied mirroring
                for (int c = 0; c < checksumSkip; c++) {
                    compData.read();
                }

                // The first 4 bytes end the zlib stream as its Adler-32; the next 4 are the IDAT
                // chunk CRC.
                readFully(compData, png, ofs, 4);
                ofs += 4;
                readFully(compData, png, ofs, 4);
                ofs += 4;

                // Skip the remaining checksum variants
                int variants = (mirrorX ? 8 : 0) + (mirrorY ? 8 : 0) + (mirrorX && mirrorY ? 8 : 0);
                // Consumes the remaining pairs so the stream sits at the next frame record, e.g.
                // both header mirrors with only Y applied: skip 16, read 8, skip 8.
                for (int c = 0; c < variants - checksumSkip; c++) {
                    compData.read();
                }

            } else {
                // The streamed chunk is copied as is: chunkSize data bytes followed by its 4-byte
                // CRC.
                writeInt(png, ofs, chunkSize);
                ofs += 4;
                png[ofs++] = (byte) 'I';
                png[ofs++] = (byte) 'D';
                png[ofs++] = (byte) 'A';
                png[ofs++] = (byte) 'T';
                readFully(compData, png, ofs, chunkSize + 4);
                ofs += chunkSize + 4;
            }

            // Write trailing zero-length chunk --------------------------------
            writeInt(png, ofs, 0);
            // IEND has no data, so the value written after its type is a fixed CRC.
            ofs += 4;

            png[ofs++] = 'I';
            png[ofs++] = 'E';
            png[ofs++] = 'N';
            png[ofs++] = 'D';

            writeInt(png, ofs, 0xAE426082);
            ofs += 4;

            // Create final image ----------------------------------------------
            result = Image.createImage(png, 0, png.length);

        } catch (Exception x) {
        }

        // Null when reading, sizing or decoding failed; the constructor stores it as a missing
        // frame.
        return result;
    }

}
