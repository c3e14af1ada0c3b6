package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Makes the images that the stand-in server (see StubServer) serves in place of real pictures:
 * RGB PNG bytes drawn in code, one colour per pixel from the given function; and tells PNG bytes
 * from others.
 */
public final class Png {

	/** The colour, 0xRRGGBB, of a pixel. */
	public interface Pixels {
		int rgb(int x, int y);
	}

	private Png() {
	}

	/** The colour halfway between rgb and white. */
	public static int pale(int rgb) {
		return (rgb >> 1 & 0x7f7f7f) + 0x808080;
	}

	/** image/png for PNG bytes, else image/jpeg. */
	public static String typeOf(byte[] bytes) {
		return bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G' ? "image/png" : "image/jpeg";
	}

	public static byte[] solid(int width, int height, int rgb) {
		return draw(width, height, (x, y) -> rgb);
	}

	public static byte[] draw(int width, int height, Pixels pixels) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < height; y++) {
					z.write(0);
					for (int x = 0; x < width; x++) {
						int c = pixels.rgb(x, y);
						z.write(c >> 16);
						z.write(c >> 8);
						z.write(c);
					}
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(width);
			h.writeInt(height);
			h.write(new byte[] {8, 2, 0, 0, 0});
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes("US-ASCII");
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
