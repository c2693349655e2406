package unnamed;

import java.io.DataInputStream;

/**
 * The table reader. A table entry is a u16 row count, then per row a u16 cell count and the cells
 * as writeUTF strings; rows may differ in length. load makes an entry the current table, which the
 * static readers return, each load building new arrays.
 */
public final class StringTable {
	public static StringTable instance = new StringTable();
	private static String[][] current;

	private StringTable() {
	}

	public static StringTable getInstance() {
		return instance;
	}

	/**
	 * An absent or broken entry leaves an empty table.
	 */
	public final void load(String path, int index) {
		current = new String[0][];
		try {
			DataInputStream in = new DataInputStream(ByteReader.open(path, index));
			String[][] rows = new String[in.readUnsignedShort()][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new String[in.readUnsignedShort()];
				for (int j = 0; j < rows[i].length; j++) {
					rows[i][j] = in.readUTF();
				}
			}
			in.close();
			current = rows;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String[][] readStringTable() {
		return current;
	}

	/**
	 * Every cell parsed as an int, an empty cell giving 0.
	 */
	public static int[][] readIntTable() {
		int[][] table = new int[current.length][];
		for (int i = 0; i < table.length; i++) {
			table[i] = new int[current[i].length];
			for (int j = 0; j < table[i].length; j++) {
				if (current[i][j].length() > 0) {
					table[i][j] = Integer.parseInt(current[i][j]);
				}
			}
		}
		return table;
	}

	public static int[] readIntRow() {
		return readIntTable()[0];
	}
}
