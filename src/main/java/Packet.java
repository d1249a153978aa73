/*
 * Frames a message as a big-endian int type, an int payload length and the payload bytes, and
 * reads such a frame back into the same fields. encode returns null if writing fails, such as when
 * payload is null. decode checks the declared length against the bytes left before it allocates.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Packet
{
	public Packet()
	{
		type = 0;
		length = 0;
		payload = null;
	}

	public final byte[] encode()
	{
		byte [] result = null;
		try
		{
			ByteArrayOutputStream bis = new ByteArrayOutputStream();
			DataOutputStream dis = new DataOutputStream(bis);
			dis.writeInt(type);
			dis.writeInt(payload.length);
			dis.write( payload, 0, payload.length );
			result = bis.toByteArray();
			dis.close();
			bis.close();
		}
		catch ( Exception e )
		{
			System.out.println("encode error" + e.getMessage());
		}
		return result;
	}
	
	public final void decode(byte[] data)
	{
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			type = dis.readInt();
			length = dis.readInt();
			// For example, 8 header bytes declaring length 5 followed by only 3 bytes fail here,
			// before any array is allocated.
			if ( length < 0 || length > dis.available() )
			{
				throw new IOException("invalid payload length " + length);
			}
			payload = new byte[length];
			dis.readFully(payload);
			dis.close();
			bis.close();
		}
		catch (Exception e)
		{
			// A packet that can't be read is left empty, as a new one, so a reused one keeps
			// nothing of an earlier packet.
			type = 0;
			length = 0;
			payload = null;
			System.out.println("decode error" + e.getMessage());
		}	
	}

	int type = 0;
	int length = 0;
	byte [] payload = null;
}
