/*
 * Checks what the start sequence depends on. AppContext.initResolution is called for several
 * platforms and canvas sizes, and the resulting capture size, encoding, map set and map presence
 * are read back. The LocaleStrings string table is loaded from CSV resources through a subclass.
 * These tests check that records must end in CRLF and that the language column follows
 * microedition.locale.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

import ui.LocaleStrings;

/** What the start rests on: the capture size and map set per platform, and the string table. */
public class StartupRulesTest {

	@After
	public void english() {
		System.setProperty("microedition.locale", "en");
	}

	/** AppContext.initResolution for a platform and a canvas size. */
	private static AppContext resolve(String platform, int width, int height) throws Exception {
		System.setProperty("microedition.platform", platform);
		AppContext context = new AppContext();
		context.putInt("canvW", width);
		context.putInt("canvH", height);
		// initResolution is private, so it is called by reflection after canvW and canvH are set.
		Method initResolution = AppContext.class.getDeclaredMethod("initResolution");
		initResolution.setAccessible(true);
		initResolution.invoke(context);
		return context;
	}

	private static void assertCapture(AppContext context, int width, int height, String encoding, String maps,
			boolean hasMap) {
		assertEquals(width, context.getInt("imgxres"));
		assertEquals(height, context.getInt("imgyres"));
		assertEquals(encoding, context.getString("imgenc"));
		assertEquals(maps, context.getString("filtername"));
		assertEquals(hasMap, context.getBoolean("hasFilter"));
	}

	@Test
	public void nokiaChoosesByTheSmallerCanvasSide() throws Exception {
		// 1h240.fef2 exists but declares 160x120, so the size check refuses it.
		assertCapture(resolve("Nokia6630/4.0", 320, 240), 240, 180, "png", "h240", false);
		// For Nokia, the smaller canvas side picks the set: 400 gives h320, 128 gives h120, and
		// 176 gives h160 at 160x120.
		assertCapture(resolve("NokiaN95", 400, 480), 320, 200, "jpeg", "h320", false);
		assertCapture(resolve("Nokia6230", 128, 128), 120, 90, "jpeg", "h120", true);
		assertCapture(resolve("NokiaE61", 176, 208), 160, 120, "jpeg", "h160", true);
	}

	@Test
	public void sonyTakesPortraitSnapshotsWithoutParameters() throws Exception {
		// The Sony platform gets a portrait 120x160 capture with imgresnull set, while
		// MicroEmulator at the same canvas size gets the landscape h160 set.
		AppContext sony = resolve("SonyEricssonK750/R1A", 176, 220);
		assertCapture(sony, 120, 160, "jpeg", "v120", false);
		assertTrue(sony.getBoolean("imgresnull"));
		AppContext other = resolve("MicroEmulator-2.0", 176, 220);
		assertCapture(other, 160, 120, "jpeg", "h160", true);
		assertFalse(other.getBoolean("imgresnull"));
	}

	/** A table loaded from a resource in onInit, as AboutScreen does. */
	static final class Table extends LocaleStrings {
		/**
		 * These fields are static because onInit runs while new Table() is still constructing:
		 * resource must be set beforehand, and result is read afterwards.
		 */
		static String resource;
		static int result;

		public void onInit() {
			result = load(resource);
		}
	}

	@Test
	public void stringTableRecordsEndInCrLf() {
		Table.resource = "/strings/crlf.csv";
		Table table = new Table();
		// load returns 0 on success; a missing key reads as "!NF:" plus the key and "!".
		assertEquals(0, Table.result);
		assertEquals("A-en", table.getString("a"));
		assertEquals("B-en", table.getString("b"));
		assertEquals("!NF:c!", table.getString("c"));

		Table.resource = "/strings/nocr.csv";
		table = new Table();
		// Loading stops at a record without CR: it returns 1, keeps the records before it, and
		// leaves the later keys missing.
		assertEquals("a record without CR fails", 1, Table.result);
		assertEquals("A-en", table.getString("a"));
		assertEquals("!NF:b!", table.getString("b"));
	}

	@Test
	public void languageFollowsTheLocale() {
		Table.resource = "/strings/crlf.csv";
		// The language part of the locale picks the column, so de-AT reads German; fr has no
		// column and, like an unset locale, falls back to English.
		System.setProperty("microedition.locale", "de-AT");
		assertEquals("A-de", new Table().getString("a"));
		System.setProperty("microedition.locale", "es-ES");
		assertEquals("A-es", new Table().getString("a"));
		System.setProperty("microedition.locale", "it");
		assertEquals("A-it", new Table().getString("a"));
		System.setProperty("microedition.locale", "fr");
		assertEquals("A-en", new Table().getString("a"));
		System.clearProperty("microedition.locale");
		assertEquals("A-en", new Table().getString("a"));
	}
}
