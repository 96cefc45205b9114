/*
 * Loads images and raw bytes from the application's bundled resources and keeps one byte record
 * per named record store. loadImage memoises decoded images in a static table that every caller
 * shares; it reads through readResource, which drains the stream with readAll. saveRecord writes
 * the first record that loadRecord later enumerates.
 */
package app.media;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

public class ResourceLoader {
	
	/**
	 * Keyed by image name without a leading slash, so "/hud" and "hud" share one entry; entries
	 * are only overwritten on a forced reload, never removed.
	 */
	private static Hashtable imageCache = new Hashtable();
	
	public static final SpriteImage loadImage (String imgname, boolean force_reload)
	{
		String key = imgname;
		// A name of one character, even a lone "/", is used unchanged as the key.
		if (key.length () > 1)
			if (key.charAt (0) == '/')
				key = imgname.substring (1);
		SpriteImage img = (SpriteImage) imageCache.get (key);
		if (img == null || force_reload) {
			// The name passed on keeps any leading slash and gets ".png" appended, e.g. "/hud"
			// reads "/hud.png".
			img = new SpriteImage (ResourceLoader.readResource (imgname + ".png"));
			imageCache.put (key, img);
		}
		return (img);
	}
	
	public static final void saveRecord (String name, byte[] data)
	{
		// The one record, the one loadRecord reads back, is replaced in place, so a failed write
		// leaves the old record and the store is closed either way.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore (name, true);
			RecordEnumeration re = rs.enumerateRecords (null, null, false);
			if (re.hasNextElement ())
				rs.setRecord (re.nextRecordId (), data, 0, data.length);
			else
				rs.addRecord (data, 0, data.length);
		} catch (Exception e) {}
		try { rs.closeRecordStore (); } catch (Exception e) {}
	}
	
	public static final byte[] loadRecord (String name)
	{
		// Stays null when the store does not exist, since it is opened without creating it, or
		// when the store holds no record.
		byte[] data = null;
		try {
			RecordStore rs = RecordStore.openRecordStore (name, false);
			RecordEnumeration re = rs.enumerateRecords (null, null, false);
			if (re.hasNextElement ())
				data = rs.getRecord (re.nextRecordId ());
			rs.closeRecordStore ();
		} catch (Exception e) {}
		return (data);
	}
	
	public static final byte[] readResource (String name)
	{
		byte[] data = null;
		
		try {
			Class cls = name.getClass ();
			InputStream is = MIDletBridge.getResourceAsStream (cls, name);
			if (is == null) {
				System.out.println ("File not found! (" + name + ")");
				return (null);
			}
			data = readAll (is);
			is.close ();
		} catch (Exception e) {
			return (null);
		}
		
		return (data);
	}
	
	public static final byte[] readAll (InputStream in)
	{
		try {
			// Grows the result with a fresh array after each read of up to 1024 bytes; an empty
			// stream yields an empty array and any read error yields null.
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
	
}
