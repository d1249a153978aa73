package tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Image;

public final class StreamUtil {

	public static boolean showSplash=true;
	/**
	 * Reads big-endian UTF-16 from length&255 bytes and stops at the first zero pair. An odd last
	 * byte is ignored.
	 */
	public static final String decodeUtf16(byte data[], int offset, int length){
	     int count = 0;
	     int byteCount = length & 255;
	     int charCount = byteCount / 2;
	     char chars[] = new char[byteCount / 2];
	     for(int n = 0; n < charCount; n++){
	         if(data[offset + n * 2] == 0 && data[offset + n * 2 + 1] == 0)
	             break;
	         chars[count++] = (char)(((data[offset + n * 2] & 255) << 8) | (data[offset + n * 2 + 1] & 255));
	     }
	     return new String(chars, 0, count);
	}
	public static final String readString(DataInputStream in) {
		 int n = 0;
		 int length = 0;
		 byte data[] = null;
		 try {
			// Reads one signed length byte, so 128 to 255 count as 0. A read error gives a short
			// or empty string rather than an exception.
			length = in.readByte();
			if (length < 0) {
				length = 0;
			}
			data = new byte[length];
			for (n=0;n<length;n++) {
				data[n] = in.readByte();
			}
			} catch (Exception ex) {
			System.out.println("in getString:"+ex);
		}
		return decodeUtf16(data, 0, length);
	};
	public static final Image readImage(DataInputStream in) {
		Image img = null;
		byte[] data = null;
		int piclength = 0;
		try {
			System.out.println("loadint");
			// A 4-byte length comes first. The bytes are read in chunks of up to 4096 because read
			// may return fewer. A non-positive length or a read error gives null.
			piclength = in.readInt();
			System.out.println("loadintover");
			System.out.println("piclength="+piclength);
			if (piclength > 0) {
				int chunk = Math.min(piclength, 4096);
				ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
				byte[] buf = new byte[chunk];
				int remaining = piclength;
				while (remaining > 0) {
					int n = in.read(buf, 0, Math.min(remaining, buf.length));
					if (n < 0) {
						throw new EOFException();
					}
					out.write(buf, 0, n);
					remaining -= n;
				}
				data = out.toByteArray();
			}
		} catch (Exception ex) {
			System.out.println(ex);
		}
		if (data == null || data.length == 0) {
			return null;
		} else {
			img = Image.createImage(data, 0, data.length);
		}
		return img;
	};
}
