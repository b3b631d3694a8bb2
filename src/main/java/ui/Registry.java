package ui;

import java.util.Hashtable;

import ui.font.FontRegistry;
import ui.font.StyledFont;

public class Registry {
	/**
	 * Maps each key to a RegistryEntry that holds the same key. Putting an existing key replaces
	 * its entry whatever the old type was.
	 */
	protected Hashtable entries = new Hashtable();

	/**
	 * registers a device profile manager and a font manager for general
	 * access.
	 */
	public Registry() {
		super();
		// Put object data that are on every UI
		putObject("devMan", new DeviceProfile(this), "devMan");
		// The type string equals the key, because getDeviceProfile and getFontManager check both.
		putObject("fntMan", new FontRegistry(), "fntMan");
	}

	/**
	 * Puts an object and its type into the registry.
	 */
	public final void putObject(String key, Object obj, String type) {
		entries.put(key, new RegistryEntry(key, obj, type));
	}

	/**
	 * Puts an integer object into the registry.
	 */
	public final void putInt(String key, int value) {
		entries.put(key, new RegistryEntry(key, new Integer(value), "int"));
	}

	public final void putRgb(String key, int r, int g, int b) {

		// Stored with type "int", so getInt reads the packed colour back.
		entries.put(key, new RegistryEntry(key, new Integer(packRgb(r, g, b)),
				"int"));

	}

	public final void putString(String key, String value) {
		entries.put(key, new RegistryEntry(key, value, "String"));
	}

	public final int getInt(String key) {
		RegistryEntry e;
		e = getEntry(key);
		if (e != null) {
			// The key must hold an Integer value, or the cast fails. A missing key gives 0.
			return ((Integer) e.getValue()).intValue();
		}
		return 0;
	}

	public final void putBoolean(String key, boolean b) {
		entries.put(key, new RegistryEntry(key, new Boolean(b), "bool"));
	}

	public final boolean getBoolean(String key) {
		RegistryEntry e;
		e = getEntry(key);
		if (e != null) {
			return ((Boolean) e.getValue()).booleanValue();
		}
		return false;
	}

	public final RegistryEntry getEntry(String key) {
		if (entries.containsKey(key)) {
			RegistryEntry e = (RegistryEntry) entries.get(key);
			return e;
		}
		return null;
	}

	public final Object getObject(String key) {
		if (entries.containsKey(key)) {
			RegistryEntry e = (RegistryEntry) entries.get(key);
			return e.getValue();
		}
		return null;
	}

	public final void putEntry(RegistryEntry e) {
		entries.put(e.getName(), e);
	}

	/**
	 * Retrieves a object of a given type.
	 */
	public final Object getTypedValue(String key, String type) {
		if (entries.containsKey(key)) {
			RegistryEntry e = (RegistryEntry) entries.get(key);
			// The type must match exactly. A mismatch returns null, the same as a missing key.
			if (e.getType().equals(type)) {
				return e.getValue();
			}
		}
		return null;
	}

	public final DeviceProfile getDeviceProfile() {
		return (DeviceProfile) getTypedValue("devMan", "devMan");
	}

	public final String getString(String key) {
		if (entries.containsKey(key)) {
			RegistryEntry e = (RegistryEntry) entries.get(key);
			if (e.getType().equals("String")) {
				return (String) e.getValue();
			}
		}
		// A missing or non-String entry returns this marker instead of null, so gaps show up as
		// text.
		return "!!!!!";
	}

	public final FontRegistry getFontManager() {
		return (FontRegistry) getTypedValue("fntMan", "fntMan");
	}

	/**
	 * Short way to load a font from registry.
	 */
	public final StyledFont getFont(String fontName) {
		FontRegistry fm = (FontRegistry) getTypedValue("fntMan", "fntMan");
		// Relies on the "fntMan" entry from the constructor. If that key is replaced by another
		// type, fm is null here.
		return fm.find(fontName);
	}

	/**
	 * Combines a usable integer color value with rgb values
	 * 
	 * @param red
	 *            placed in bits 16 .. 23
	 * @param green
	 *            placed in bits 8 .. 15
	 * @param blue
	 *            placed in bits 0 .. 7
	 */
	public static int packRgb(int red, int green, int blue) {
		// Components are not masked. Example: packRgb(0x12, 0x34, 0x56) gives 0x123456, but a
		// value above 255 spills into the next channel.
		return (red << 16) | (green << 8) | blue;
	}
}
