package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Reads entries of the packed resource files. A pack starts with a big-endian u16 entry count,
 * then one {i32 offset, i32 length} pair per entry, offsets counted from the start of the file;
 * a length of 0 marks an absent entry. Each file is read once and its bytes kept per path.
 */
public final class ByteReader {
	private static Hashtable files = new Hashtable();

	private ByteReader() {
	}

	/**
	 * Returns the whole file, or null while GameCanvas is not yet activated or the file is
	 * missing; a null is not cached, so a later call tries again.
	 */
	private static byte[] readFile(String path) {
		byte[] data = (byte[]) files.get(path);
		if (data != null) {
			return data;
		}
		try {
			InputStream in = GameCanvas.openStream(ByteReader.class, path);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			data = out.toByteArray();
			files.put(path, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Offset and length of entry index, or null when the file or the entry is absent.
	 */
	private static int[] locate(byte[] data, int index) {
		if (data == null || index < 0 || index >= readUnsigned(data, 0, 2)) {
			return null;
		}
		int offset = readUnsigned(data, 2 + index * 8, 4);
		int length = readUnsigned(data, 6 + index * 8, 4);
		if (length == 0) {
			return null;
		}
		return new int[] {offset, length};
	}

	public static InputStream open(String path, int index) {
		byte[] data = readFile(path);
		int[] entry = locate(data, index);
		if (entry == null) {
			return null;
		}
		return new ByteArrayInputStream(data, entry[0], entry[1]);
	}

	/**
	 * A copy, since FrameSprite patches the bytes it gets in place.
	 */
	public static byte[] readBlock(String path, int index) {
		byte[] data = readFile(path);
		int[] entry = locate(data, index);
		if (entry == null) {
			return null;
		}
		byte[] block = new byte[entry[1]];
		System.arraycopy(data, entry[0], block, 0, entry[1]);
		return block;
	}

	public static Image loadImage(String path, int index) {
		try {
			byte[] block = readBlock(path, index);
			return Image.createImage(block, 0, block.length);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Signed; the end of the stream gives -1.
	 */
	public static byte readByte(InputStream in) {
		try {
			return (byte) in.read();
		} catch (java.io.IOException e) {
			return -1;
		}
	}

	public static short readShort(InputStream in) {
		return (short) ((readByte(in) & 0xff) << 8 | readByte(in) & 0xff);
	}

	/**
	 * Big-endian and unsigned: bytes {1, 2} read with length 2 give 258.
	 */
	public static int readUnsigned(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = value << 8 | data[offset + i] & 0xff;
		}
		return value;
	}

	/**
	 * Returns cell [0][0] of a table entry and fills layout with the wrapped line count, the lines
	 * per page and the x, y and width that drawParagraph gets: text starts at (10, 20), is 156
	 * wide and pages end above y 180.
	 */
	public static String loadText(String path, int index, int[] layout) {
		StringTable.getInstance().load(path, index);
		String text = StringTable.readStringTable()[0][0];
		Font font = Font.getFont(0, 0, 8);
		layout[0] = RandomSource.wrap(text, font, 156).size();
		layout[1] = (180 - 20) / font.getHeight();
		layout[2] = 10;
		layout[3] = 20;
		layout[4] = 156;
		return text;
	}
}
