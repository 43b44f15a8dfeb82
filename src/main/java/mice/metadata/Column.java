/*
 * Immutable name and byte width of one column in a table's fixed-width row.
 */
package mice.metadata;

public class Column {
	private final String name;
	private final int size;

	Column(String name, int size) {
		this.name = name;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return size;
	}
}
