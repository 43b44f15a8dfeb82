/*
 * Holds one enumerated type's name and description, read as two strings in order from the
 * structure stream.
 */
package mice.metadata;

public class EnumType {
	private final String name;
	private final String description;

	EnumType(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
