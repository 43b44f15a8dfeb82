/*
 * Parses a binary interface description into one shared instance: a name, a list of enum types,
 * then a list of tables, where each table reads its own part of the same stream. Integers are
 * 4-byte little-endian and strings are an integer length followed by that many bytes. The static
 * name lists read the shared instance, so readMetaData must have run on it first.
 */
package mice.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class Structure {
	private static final Structure STRUCTURE = new Structure();
	private String name;
	private EnumType[] types;
	private Table[] tables;

	public static Structure getStructure() {
		return STRUCTURE;
	}

	/**
	 * Each call replaces the name, types and tables read by any earlier call.
	 */
	public void readMetaData(InputStream in) throws IOException {
		name = readString(in);
		types = new EnumType[readInt(in)];
		for (int i = 0; i < types.length; i++) {
			types[i] = new EnumType(readString(in), readString(in));
		}
		tables = new Table[readInt(in)];
		for (int i = 0; i < tables.length; i++) {
			tables[i] = new Table();
			tables[i].readMetaData(in);
		}
	}

	/** Bytes past the end of the stream read as 0. */
	public static int readInt(InputStream in) throws IOException {
		// Bytes 03 00 00 00 give 3, and a stream holding only 01 02 gives 0x0201 = 513.
		return ByteBuffer.wrap(Arrays.copyOf(in.readNBytes(4), 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	static String readString(InputStream in) throws IOException {
		// A length of 0 gives an empty string, and a negative length makes readNBytes throw
		// IllegalArgumentException; the bytes are decoded with the platform default charset.
		return new String(in.readNBytes(readInt(in)));
	}

	public String getName() {
		return name;
	}

	public EnumType[] getTypes() {
		return types;
	}

	public Table[] getTables() {
		return tables;
	}

	/**
	 * Returns the first table whose name matches, or null when none does.
	 */
	public Table getTable(String name) {
		return Arrays.stream(tables).filter(t -> t.name.equals(name)).findFirst().orElse(null);
	}

	public static List<String> getStaticTables() {
		return names(false);
	}

	public static List<String> getUpdateableTables() {
		return names(true);
	}

	/**
	 * getStaticTables passes false, so it lists tables whose flag bit is clear.
	 */
	private static List<String> names(boolean updateable) {
		return Arrays.stream(STRUCTURE.tables).filter(t -> t.updateable == updateable).map(t -> t.name).toList();
	}
}
