/*
 * Tests the effect-map reading path. BitReader fields are written by a small writer that packs
 * each byte lowest bit first, and PackedBitmap runs are decoded into source pixel indexes.
 * FilterLoader is checked to stop at the first missing numbered file. The camera screen is
 * expected to keep the unmapped picture and show an error bubble when a map cannot be used.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

import ui.Registry;
import ui.util.BitReader;

/** The .fef2 effect maps: bit fields, run decoding, the numbered files, and bad maps on screen. */
public class EffectMapTest {

	/** Writes fields from each byte's lowest bit up, as BitReader reads them. */
	private static final class Bits {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int current, used;

		Bits put(int value, int bits) {
			for (int i = 0; i < bits; i++) {
				// Bit i of the value goes into position used of the byte being built; a negative
				// value keeps only its low bits, so put(-10, 7) writes the 7-bit two's complement
				// form.
				current |= ((value >> i) & 1) << used;
				if (++used == 8) {
					out.write(current);
					current = used = 0;
				}
			}
			return this;
		}

		BitReader reader() {
			// A partly filled last byte is written out with zero high bits.
			if (used > 0) {
				out.write(current);
			}
			return new BitReader(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
		}
	}

	@Test
	public void bitFieldsSpanBytesAndExtendTheirSign() {
		// The fields take 3 + 7 + 19 + 4 = 33 bits, five bytes, so the 19-bit field crosses byte
		// boundaries.
		BitReader reader = new Bits().put(5, 3).put(-10, 7).put(0x5A5A5, 19).put(6, 4).reader();
		assertEquals(5, reader.readBits(3, false));
		assertEquals(-10, reader.readBits(7, true));
		assertEquals(0x5A5A5, reader.readBits(19, false));
		// Read as signed, the 4-bit pattern of 6 has its top bit clear and stays 6.
		assertEquals(6, reader.readBits(4, true));
	}

	@Test
	public void runsDecodeToSourceIndexes() {
		Bits bits = new Bits();
		// A run begins with a flag bit (0 keeps pixels in place) and a 2-bit code choosing the
		// count's width (4, 6, 8 or 16 bits); remapped runs add a 2-bit code for 3-, 4- or 8-bit
		// offset pairs or 19-bit indexes.
		bits.put(0, 1).put(0, 2).put(2, 4); // 2 pixels that map to themselves
		bits.put(1, 1).put(0, 2).put(3, 4).put(0, 2); // 3 pixels, 3-bit offsets
		bits.put(1, 3).put(0, 3).put(-1, 3).put(0, 3).put(0, 3).put(1, 3);
		bits.put(1, 1).put(1, 2).put(2, 6).put(1, 2); // 2 pixels, 4-bit offsets
		bits.put(-2, 4).put(-1, 4).put(6, 4).put(0, 4);
		bits.put(1, 1).put(2, 2).put(1, 8).put(2, 2); // 1 pixel, 8-bit offsets
		bits.put(-1, 8).put(1, 8);
		bits.put(1, 1).put(3, 2).put(2, 16).put(3, 2); // 2 pixels given as 19-bit indexes
		bits.put(11, 19).put(0, 19);
		bits.put(0, 1).put(0, 2).put(2, 4);
		PackedBitmap map = new PackedBitmap(4, 3);
		map.decode(bits.reader());
		// Remapped pixels read index minus first offset minus 4 times the second: pixel 3 with
		// (-1, 0) gives 4, pixel 4 with (0, 1) gives 0.
		assertArrayEquals(new int[] { 0, 1, 1, 4, 0, 11, 0, 4, 11, 0, 10, 11 }, map.getPixels());
	}

	@Test
	public void filesAreReadUpToTheFirstMissingNumber() {
		Registry registry = new Registry();
		registry.putString("filterdir", "/filter/");
		registry.putString("filtername", "gap");
		FilterLoader loader = new FilterLoader(registry);
		assertEquals(2, loader.getFilterCount());
		assertEquals("Broken", loader.getFilters().elementAt(1).toString());
		PackedBitmap tiny = loader.loadFilter(0);
		assertEquals("Tiny", tiny.getName());
		assertEquals(1, tiny.getTag());
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 }, tiny.getPixels());
		assertNull("a map cut short", loader.loadFilter(1));
		assertNull(loader.loadFilter(2));
	}

	@Test
	public void wrongSizeAndBrokenMapsShowABubbleAndKeepThePicture() throws Exception {
		Phone phone = Phone.start().toCamera();
		try {
			EffectsScreen camera = phone.camera();
			int[] normal = phone.picture();
			Registry tiny = new Registry();
			tiny.putString("filterdir", "/filter/");
			tiny.putString("filtername", "gap");
			// The 4x3 set replaces the catalog; neither of its maps suits the 160x120 picture, so
			// each key leaves the picture unchanged.
			camera.effectCatalog = new FilterLoader(tiny);
			phone.press(Phone.RIGHT);
			assertArrayEquals(normal, phone.awaitPicture());
			assertEquals(camera.strings.getString("errLoadingEffect"), phone.lastBubble());
			phone.press(Phone.LEFT);
			assertArrayEquals(normal, phone.awaitPicture());
			assertEquals(camera.strings.getString("novalideffectformat"), phone.lastBubble());
		} finally {
			phone.stop();
		}
	}
}
