/*
 * Reads length-prefixed data from a stream. readString takes one length byte and decodes the bytes
 * that follow as big-endian 16-bit characters. readImage takes an int length, reads that many
 * bytes in chunks and builds an image from them. Read failures are printed rather than thrown.
 */
package tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Image;

public final class StreamUtil {

	public static boolean showSplash=true;
	public static final String decodeUtf16(byte b[], int i, int j){
	     int k = 0;
	     // Only the low 8 bits count, and an odd last byte is dropped. Example: j = 7 gives 3
	     // characters.
	     int l = j & 255;
	     int l1 = l / 2;
	     char ac[] = new char[l / 2];
	     for(int i1 = 0; i1 < l1; i1++){
	         // A zero pair ends the string early.
	         if(b[i + i1 * 2] == 0 && b[i + i1 * 2 + 1] == 0)
	             break;
	         // High byte first, so bytes 0x01 and 0x41 give the character 0x0141.
	         ac[k++] = (char)(((b[i + i1 * 2] & 255) << 8) | (b[i + i1 * 2 + 1] & 255));
	     }
	     return new String(ac, 0, k);
	}
	public static final String readString(DataInputStream c) {
		 int i = 0;
		 int j = 0;
		 byte b[] = null;
		 try {
			j = c.readByte();
			// readByte is signed, so lengths above 127 read as negative and become 0.
			if (j < 0) {
				j = 0;
			}
			b = new byte[j];
			for (i=0;i<j;i++) {
				b[i] = c.readByte();
			}
			} catch (Exception ex) {
			// If the length read failed, b is null and j is 0, so the result is an empty string.
			// If it failed partway, the unread bytes stay 0, which ends the string.
			System.out.println("in getString:"+ex);
		}
		return decodeUtf16(b, 0, j);
	};
	public static final Image readImage(DataInputStream c) {
		Image img = null;
		byte[] p = null;
		int piclength = 0;
		try {
			System.out.println("loadint");
			piclength = c.readInt();
			System.out.println("loadintover");
			System.out.println("piclength="+piclength);
			// A length of zero or less yields null.
			if (piclength > 0) {
				int chunk = Math.min(piclength, 4096);
				ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
				byte[] buf = new byte[chunk];
				int remaining = piclength;
				while (remaining > 0) {
					// read may return fewer bytes than asked, so the loop repeats until the full
					// length has arrived. End of stream throws, is caught, and makes the method
					// return null.
					int n = c.read(buf, 0, Math.min(remaining, buf.length));
					if (n < 0) {
						throw new EOFException();
					}
					out.write(buf, 0, n);
					remaining -= n;
				}
				p = out.toByteArray();
			}
		} catch (Exception mfs) {
			System.out.println(mfs);
		}
		if (p == null || p.length == 0) {
			return null;
		} else {
			// Errors from createImage fall outside the try, so they reach the caller.
			img = Image.createImage(p, 0, p.length);
		}
		return img;
	};
}
