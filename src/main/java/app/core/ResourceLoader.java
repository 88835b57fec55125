/*
 * Static helpers that read big-endian values from streams and load short arrays, fixed-size short
 * records and images from classpath resources. Each loader catches its failure, prints a message
 * and returns null; readBytes returns -1 instead.
 */
package app.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	public static int readUnsignedShort(InputStream inputStream) throws IOException {
		// The high byte comes first, so bytes 0x01 and 0x02 give 258.
		return (inputStream.read() & 255) << 8 | inputStream.read() & 255;
	}

	public static int readBytes(InputStream inputStream, byte buffer[], int offset, int length) {
		try {
			for (int i = 0; i < length; i++) {
				// At end of stream read() returns -1, which is stored as byte -1 without stopping
				// the loop; only a thrown exception yields -1.
				buffer[i + offset] = (byte) inputStream.read();
			}
			return length;
		} catch (Exception e) {
			return -1;
		}
	}

	public static short[] loadShortArray(String resourcePath) {
		try {
			DataInputStream stream;
			// The leading short is the element count, and that many shorts follow.
			short values[] = new short[(stream = new DataInputStream(
					resourcePath.getClass().getResourceAsStream(resourcePath))).readShort()];
			for (short i = 0; i < values.length; i++) {
				values[i] = stream.readShort();
			}
			stream.close();
			return values;
		} catch (Exception e) {
			System.out.println("ActorScript: err=".concat(String.valueOf(resourcePath)));
			return null;
		}
	}

	public static short[][] loadShortRecords(String resourcePath) {
		try {
			DataInputStream stream;
			short records[][] = new short[(stream = new DataInputStream(resourcePath.getClass()
					.getResourceAsStream(resourcePath))).readShort() / 7][8];
			for (short i = 0; i < records.length; i++) {
				records[i][0] = stream.readShort();
				records[i][1] = stream.readShort();
				records[i][2] = stream.readShort();
				records[i][3] = stream.readShort();
				records[i][4] = stream.readShort();
				records[i][5] = stream.readShort();
				records[i][6] = stream.readShort();
				records[i][7] = 0;
			}
			stream.close();
			return records;
		} catch (Exception e) {
			System.out.println("Script: err");
			return null;
		}
	}

	public static Image loadImage(String resourcePath) {
		try {
			return Image.createImage(resourcePath);
		} catch (IOException e) {
			System.out.println("LoadingImage err:".concat(String.valueOf(resourcePath)));
			return null;
		}
	}
}
