package ui;

/**
 * A named value with a type string, as kept by Registry and DataPack.
 */
public final class RegistryEntry {
	private final String name;
	private final Object value;
	private final String type;

	public RegistryEntry(String name, Object value, String type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public final String getName() {
		return name;
	}

	public final Object getValue() {
		return value;
	}

	public final String getType() {
		return type;
	}
}
