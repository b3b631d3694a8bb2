/*
 * Checks that saved data reads back unchanged: a DataPack written with save and read with load
 * keeps each item type, nested packs and the order of items, and RecordStorage keeps photos,
 * thumbnails, data and settings after it is closed and a fresh instance is opened. All tests share
 * one emulator session, started once before the class and stopped after it. Images are compared
 * pixel by pixel through JobsTest.pixels.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ui.Registry;
import ui.RegistryEntry;
import ui.util.DataPack;

/** The saved formats: DataPack, and RecordStorage's photos and settings across close and open. */
public class StorageRulesTest {
	private static Phone phone;

	@BeforeClass
	public static void emulator() throws Exception {
		phone = Phone.start(); // MIDP images and record stores need the emulator's MIDlet context
	}

	@AfterClass
	public static void stop() {
		phone.stop();
	}

	private static Image image(int width, int height, int seed) {
		int[] rgb = new int[width * height];
		for (int i = 0; i < rgb.length; i++) {
			// The top byte forces every pixel opaque, and seed and index mix into the colour bits,
			// e.g. seed 1 gives 0xFF010203 at i 0 and 0xFF080706 at i 1.
			rgb[i] = 0xFF000000 | (seed * 0x10203 + i * 0x070503);
		}
		return Image.createRGBImage(rgb, width, height, false);
	}

	/**
	 * Saves the pack under the given name, loads those bytes into an empty pack with their exact
	 * length, and returns the value of the item with that name, so the saved pack comes back
	 * nested one level down.
	 */
	private static DataPack reload(DataPack pack, String name) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(pack.save(out, name));
		byte[] data = out.toByteArray();
		DataPack loaded = new DataPack();
		assertTrue(loaded.load(data.length, new Vector(), new ByteArrayInputStream(data), null));
		return (DataPack) loaded.findItem(name).getValue();
	}

	@Test
	public void dataPackKeepsEveryItemTypeAndNesting() throws Exception {
		DataPack inner = new DataPack();
		inner.addInt("deep", -70000);
		inner.addString("where", "drinnen, zurück");
		DataPack outer = new DataPack();
		outer.addString("effect", "Bulge");
		outer.addImage("img", image(3, 2, 1));
		outer.addItem(new RegistryEntry("inner", inner, "GDItemPack"));
		// An empty nested pack checks that a zero-length pack neither swallows nor drops the items
		// that follow it.
		outer.addItem(new RegistryEntry("empty", new DataPack(), "GDItemPack"));
		outer.addInt("after", 7);
		outer.addItem(new RegistryEntry("on", Boolean.TRUE, "bool"));
		outer.addItem(new RegistryEntry("off", Boolean.FALSE, "bool"));

		DataPack loaded = reload(outer, "root");
		// Seven items: effect, img, inner, empty, after, on and off.
		assertEquals(7, loaded.getItems().size());
		assertEquals("Bulge", loaded.getString("effect", null));
		assertArrayEquals(JobsTest.pixels(image(3, 2, 1)), JobsTest.pixels((Image) loaded.findItem("img").getValue()));
		assertEquals(-70000, loaded.getInt("deep", 0));
		assertEquals("drinnen, zurück", loaded.getString("where", null));
		DataPack nested = (DataPack) loaded.findItem("inner").getValue();
		// Only deep and where; a third item would mean the read ran past the end of the nested
		// pack.
		assertEquals(2, nested.getItems().size());
		assertNull("the item after a nested pack stays outside it", nested.findItem("after"));
		assertEquals(0, ((DataPack) loaded.findItem("empty").getValue()).getItems().size());
		assertEquals(7, loaded.getInt("after", 0));
		assertEquals(Boolean.TRUE, loaded.findItem("on").getValue());
		assertEquals(Boolean.FALSE, loaded.findItem("off").getValue());
	}

	@Test
	public void photosSurviveCloseAndOpen() throws Exception {
		RecordStorage store = new RecordStorage();
		assertTrue(store.open());
		DataPack data = new DataPack();
		data.addString("effect", "Mirror");
		// The first image comes back as the photo and the second as the thumbnail, through
		// loadImage and loadThumb below.
		assertEquals(1, store.saveEntry(data, "7", image(4, 3, 2), image(2, 1, 3)));
		store.close();

		// A new instance after close shows the entry is read from the record store, not kept in
		// the object.
		store = new RecordStorage();
		store.open();
		assertArrayEquals(new String[] { "7" }, store.loadKeys());
		assertArrayEquals(JobsTest.pixels(image(4, 3, 2)), JobsTest.pixels(store.loadImage("7")));
		assertArrayEquals(JobsTest.pixels(image(2, 1, 3)), JobsTest.pixels(store.loadThumb("7")));
		assertEquals("Mirror", store.loadData("7").getString("effect", null));
		// A key that was never saved gives null.
		assertNull(store.loadImage("8"));
		assertEquals(1, store.removeEntry("7"));
		store.close();

		store = new RecordStorage();
		store.open();
		// With its only entry removed the store gives null for its keys, not an empty array.
		assertNull(store.loadKeys());
		store.close();
	}

	@Test
	public void onlyTheSixSettingsArePersisted() throws Exception {
		Registry saved = new Registry();
		saved.putBoolean("useSound", false);
		saved.putBoolean("useHelp", true);
		saved.putBoolean("bFirstTime", false);
		saved.putString("version", "Version:9");
		saved.putBoolean("ir", false);
		saved.putBoolean("useSmoothing", true);
		saved.putString("reg", "someone");
		RecordStorage store = new RecordStorage();
		store.open();
		store.saveSettings(saved);
		store.close();

		Registry loaded = new Registry();
		// Opposite and dummy values before loading, so a false useSound proves it was overwritten
		// and a kept "demo" proves reg was not stored.
		loaded.putBoolean("useSound", true);
		loaded.putString("reg", "demo");
		store = new RecordStorage();
		store.open();
		store.loadSettings(loaded);
		store.close();
		assertFalse(loaded.getBoolean("useSound"));
		assertTrue(loaded.getBoolean("useHelp"));
		assertFalse(loaded.getBoolean("bFirstTime"));
		assertEquals("Version:9", loaded.getString("version"));
		assertTrue(loaded.getBoolean("useSmoothing"));
		assertEquals("demo", loaded.getString("reg"));
	}
}
