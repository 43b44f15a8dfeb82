/*
 * Reads one table's entry from the structure stream: its name, a flags integer whose lowest bit
 * marks it updateable, then two field lists, of which only the second is kept as the output
 * columns.
 */
package mice.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Table {
	String name;
	boolean updateable;
	private Column[] outputFields;

	public void readMetaData(InputStream in) throws IOException {
		name = Structure.readString(in);
		updateable = (Structure.readInt(in) & 1) != 0;
		// The first field list is read only to move the stream past it.
		readFields(in);
		outputFields = readFields(in);
	}

	/** Reads at most as many fields as the stream holds. */
	private static Column[] readFields(InputStream in) throws IOException {
		List<Column> fields = new ArrayList<>();
		// On a ByteArrayInputStream, available() is the count of bytes left, so a count larger
		// than the data ends the loop early instead of padding with zero-filled columns.
		for (int n = Structure.readInt(in); n > 0 && in.available() > 0; n--) {
			fields.add(new Column(Structure.readString(in), Structure.readInt(in)));
		}
		return fields.toArray(new Column[0]);
	}

	public Column[] getOutputFields() {
		return outputFields;
	}
}
