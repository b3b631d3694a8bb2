/*
 * Runs one test per job through FunnyEffects in MicroEmulator, driven with Phone key presses and
 * waits. Each test starts a phone, and the After method stops it and resets the system properties
 * the tests change. Several tests call restart, which quits with yes and starts the MIDlet again
 * on the same record store. This lets settings and stored photos be checked across runs. The
 * pixels helper turns an image into ARGB ints, so pictures can be compared with the shown frame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import ui.widget.ProgressBar;

/** One short test for each job of ../shared/JOBS.md, through FunnyEffects as MicroEmulator runs it. */
public class JobsTest {
	private Phone phone;

	@After
	public void stop() {
		if (phone != null) {
			phone.stop();
		}
		// The locale and the encodings list are system properties that outlast the test, so they
		// are reset for the tests that follow.
		System.setProperty("microedition.locale", "en");
		System.clearProperty("video.snapshot.encodings");
	}

	/** Job 1: progress to "Ready", START, and FIRE goes on to the camera. */
	@Test
	public void startScreenLoadsAndStarts() throws Exception {
		phone = Phone.start();
		final StartScreen start = phone.startScreen();
		// On a first run, 5 dismisses the install notice; each poll asks for a repaint, as
		// Phone.toCamera does, while waiting for the ready flag.
		phone.digit(5);
		Phone.await("ready", () -> {
			start.repaint();
			return start.ready;
		});
		ProgressBar bar = start.progressBar;
		assertTrue(bar.isActive());
		assertEquals(500, bar.getValue(0));
		assertEquals("Ready", start.registry.getString("doing"));
		assertEquals("START", start.strings.getString("pressstart"));
		assertEquals("Version:1.01", start.strings.getString("version"));
		phone.press(Phone.FIRE);
		Phone.await("the camera screen", () -> phone.current() instanceof EffectsScreen);
	}

	/** Job 2: the notice stops the first run, 5 dismisses it, and a new version shows it again. */
	@Test
	public void installNoticeOnFirstRunAndVersionChange() throws Exception {
		phone = Phone.start();
		StartScreen start = phone.startScreen();
		Phone.await("the install notice", () -> {
			phone.startScreen().repaint();
			return phone.startScreen().startNotice != null;
		});
		// A result above 0 means the "5" appears in the notice text after its first character.
		assertTrue(start.startNotice.text.toString().indexOf("5") > 0);
		// While the notice is shown, the left soft key does not leave the start screen; only 5
		// clears it.
		phone.press(Phone.SOFT_LEFT);
		assertSame(start, phone.current());
		phone.digit(5);
		assertNull(start.startNotice);
		phone.toCamera();

		// restart keeps the record store, so the second run shows no notice; an older stored
		// version then makes the third run show it again.
		phone = phone.restart();
		phone.toCamera();
		assertFalse(phone.midlet.context.getBoolean("stopped"));
		phone.midlet.context.putString("version", "Version:1.00");
		phone = phone.restart();
		Phone.await("the notice again", () -> {
			phone.startScreen().repaint();
			return phone.startScreen().startNotice != null;
		});
	}

	/** Job 3: with no map for the capture size the start stops and names the platform. */
	@Test
	public void downloadNoticeWhenNoMapFits() throws Exception {
		phone = Phone.start();
		phone.toCamera();
		// The K750 platform resolves to the v120 map set, for which no map is found, so the start
		// stops; the notice ends with the platform name without "/R1A".
		String emulator = System.getProperty("microedition.platform");
		System.setProperty("microedition.platform", "SonyEricssonK750/R1A");
		try {
			phone = phone.restart();
			final StartScreen start = phone.startScreen();
			Phone.await("the download notice", () -> {
				start.repaint();
				return start.downloadNotice != null;
			});
			assertTrue(start.downloadNotice.text.toString().endsWith("SonyEricssonK750"));
			phone.press(Phone.SOFT_LEFT);
			assertSame(start, phone.current());
		} finally {
			// The platform property is restored even if a wait times out, so later tests resolve
			// the emulator's own capture size.
			System.setProperty("microedition.platform", emulator);
		}
	}

	/** Job 4: frames are shown through the map, with the status line and snapshot count. */
	@Test
	public void livePreview() throws Exception {
		phone = Phone.start().toCamera();
		EffectsScreen camera = phone.camera();
		assertEquals("1/4 - Normal", camera.statusLine);
		assertEquals("0", camera.counterLine);
		// MicroEmulator resolves to a 160x120 capture, the h160 set.
		assertEquals(160 * 120, camera.pixelCount);
		assertFalse(camera.selectionPending);

		// a resize, and a logo that does not load: the screen is still built and painted
		camera.onLayout();
		phone.midlet.context.putString("logo", "/img/missing.png");
		assertNull(new EffectsScreen(phone.midlet.context).logoImage);
		camera.logoImage = null;
		camera.paintBackground(Image.createImage(camera.getWidth(), camera.getHeight()).getGraphics());
	}

	/** Job 5: RIGHT/LEFT cycle, 5 picks from the list (a mirror mirrors), 2 goes back to Normal. */
	@Test
	public void chooseEffect() throws Exception {
		phone = Phone.start().toCamera();
		EffectsScreen camera = phone.camera();
		int[] normal = phone.picture();
		phone.press(Phone.LEFT);
		phone.awaitStatus("4/4 - Bulge");
		phone.press(Phone.RIGHT);
		phone.awaitStatus("1/4 - Mirror");
		phone.press(Phone.RIGHT);
		phone.awaitStatus("2/4 - Upside down");

		phone.digit(5);
		assertSame(camera.effectList, camera.getCurrentWidget());
		// UP is pressed until the list reaches its first entry, Mirror.
		while (camera.effectList.getSelectedIndex() != 0) {
			phone.press(Phone.UP);
		}
		phone.press(Phone.FIRE);
		phone.awaitStatus("1/4 - Mirror");
		int[] mirrored = phone.awaitPicture();
		for (int y = 0; y < 120; y++) {
			for (int x = 0; x < 160; x++) {
				// Each row is reversed: column x shows the normal picture's column 159 - x.
				assertEquals(normal[y * 160 + 159 - x], mirrored[y * 160 + x]);
			}
		}
		phone.digit(2);
		assertArrayEquals(normal, phone.awaitPicture());
	}

	/** Job 6: 7 turns a blur of the remapped picture on: centre twice, four neighbours once. */
	@Test
	public void smoothing() throws Exception {
		phone = Phone.start().toCamera();
		int[] sharp = phone.picture();
		phone.digit(7);
		assertTrue(phone.camera().registry.getBoolean("useSmoothing"));
		assertEquals("Smoothing:On", phone.camera().optionsMenu.getItem(phone.camera().smoothMenuId));
		int[] smooth = phone.awaitPicture();
		// This is the pixel at row 60, column 80, so all four neighbours, ±1 and ±160, lie inside
		// the 160x120 picture.
		int i = 60 * 160 + 80;
		// Shifts 0, 8 and 16 check the blue, green and red channels; for example, a centre of 100
		// with neighbours 90, 110, 80 and 120 gives (200 + 400) / 6 = 100, with integer division.
		for (int shift = 0; shift <= 16; shift += 8) {
			int sum = 2 * channel(sharp[i], shift) + channel(sharp[i - 1], shift) + channel(sharp[i + 1], shift)
					+ channel(sharp[i - 160], shift) + channel(sharp[i + 160], shift);
			assertEquals(sum / 6, channel(smooth[i], shift));
		}
	}

	private static int channel(int rgb, int shift) {
		return (rgb >> shift) & 0xFF;
	}

	/** Job 7: FIRE stores the shown picture in the strip; on a held view it only resumes. */
	@Test
	public void snapshot() throws Exception {
		phone = Phone.start().toCamera();
		EffectsScreen camera = phone.camera();
		phone.press(Phone.FIRE);
		Phone.await("one snapshot", () -> camera.bottomBar.size() == 1);
		assertEquals("1", camera.counterLine);
		PhotoEntry photo = camera.bottomBar.getSelectedItem();
		assertEquals(160, photo.getImage().getWidth());
		// The thumbnail is a quarter of the 160-pixel width.
		assertEquals(40, photo.getThumbnail().getWidth());
		assertEquals("Normal", photo.effect);

		phone.press(Phone.DOWN);
		phone.awaitOpen(camera.bottomBar);
		// A second DOWN closes the strip and holds the view; FIRE then only resumes it, and the
		// strip stays at one photo.
		phone.press(Phone.DOWN);
		Phone.await("the strip closes", () -> camera.isCurrentWidget(null));
		assertTrue(camera.selectionPending);
		phone.press(Phone.FIRE);
		assertFalse(camera.selectionPending);
		phone.settle();
		assertEquals(1, camera.bottomBar.size());
	}

	/** Job 8: browse the strip, see the photo large, transfer (1), delete (4), delete all (9, yes). */
	@Test
	public void snapshotStrip() throws Exception {
		phone = Phone.start().toCamera();
		EffectsScreen camera = phone.camera();
		phone.snapshots(1);
		phone.press(Phone.RIGHT);
		phone.awaitStatus("2/4 - Upside down");
		// The strip ends up with one Normal photo and two Upside down photos, and the large view
		// shows the selected one.
		phone.snapshots(2);
		phone.press(Phone.DOWN);
		phone.awaitOpen(camera.bottomBar);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		assertEquals(2, camera.bottomBar.selected);
		phone.press(Phone.LEFT);
		assertEquals(1, camera.bottomBar.selected);
		Image shown = camera.bottomBar.getSelectedItem().getImage();
		assertArrayEquals(pixels(shown), phone.awaitPicture());

		// The left soft key opens the strip's menu, and the right closes it again.
		phone.press(Phone.SOFT_LEFT);
		assertSame(camera.bottomBar.menu, camera.getCurrentWidget());
		phone.press(Phone.SOFT_RIGHT);
		assertSame(camera.bottomBar, camera.getCurrentWidget());

		phone.digit(1);
		Phone.await("the transfer", () -> camera.topBar.size() == 1);
		assertEquals(2, camera.bottomBar.size());
		phone.digit(4);
		assertEquals(1, camera.bottomBar.size());
		// 9 asks for confirmation in the action bar; DOWN moves to yes, as Phone.quit does, and
		// FIRE empties the strip.
		phone.digit(9);
		assertSame(camera.actionBar, camera.getCurrentWidget());
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(0, camera.bottomBar.size());
		assertSame(camera.bottomBar, camera.getCurrentWidget());
	}

	/** Job 9: stored photos stay across restarts, full size and thumbnail, and can be deleted. */
	@Test
	public void storedGallery() throws Exception {
		phone = Phone.start().toCamera();
		EffectsScreen camera = phone.camera();
		// When closed, the gallery is drawn above its place.
		assertTrue("closed above its place, it slides down when opened", camera.topBar.offsetY < camera.topBar.getY());
		phone.storeSnapshot();
		int[] stored = pixels(camera.topBar.getSelectedItem().getImage());

		phone = phone.restart().toCamera();
		EffectsScreen again = phone.camera();
		phone.press(Phone.UP);
		phone.awaitOpen(again.topBar);
		assertEquals(1, again.topBar.size());
		PhotoEntry photo = again.topBar.getSelectedItem();
		assertEquals("Normal", photo.effect);
		assertEquals(40, photo.getThumbnail().getWidth());
		// After the restart, the stored photo's pixels and the shown picture both match the image
		// stored before.
		assertArrayEquals(stored, pixels(photo.getImage()));
		assertArrayEquals(stored, phone.awaitPicture());
		phone.press(Phone.SOFT_LEFT);
		again.topBar.menu.setSelectedIndex(1);
		assertEquals(again.strings.getString("menuDelAll"), again.topBar.menu.getItem(1));
		phone.press(Phone.FIRE);
		assertSame(again.actionBar, again.getCurrentWidget());
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(0, again.topBar.size());

		// The delete-all also removed the photos from the record store, so they do not come back
		// after another restart.
		phone = phone.restart().toCamera();
		assertEquals(0, phone.camera().topBar.size());
	}

	/** Job 10: the left soft key's menu toggles help, sound and smoothing, opens the effects, goes back. */
	@Test
	public void optionsMenu() throws Exception {
		phone = Phone.start().toCamera();
		EffectsScreen camera = phone.camera();
		phone.press(Phone.SOFT_LEFT);
		assertSame(camera.optionsMenu, camera.getCurrentWidget());
		// In the menu, RIGHT on the first item turns help on and LEFT on the second turns sound
		// off; RIGHT on the third turns smoothing on, and FIRE on the fourth opens the effect
		// list.
		phone.press(Phone.RIGHT);
		assertTrue(camera.registry.getBoolean("useHelp"));
		assertEquals("Instructions:On", camera.optionsMenu.getItem(camera.helpMenuId));
		phone.press(Phone.DOWN);
		phone.press(Phone.LEFT);
		assertFalse(camera.registry.getBoolean("useSound"));
		phone.press(Phone.DOWN);
		phone.press(Phone.RIGHT);
		assertTrue(camera.registry.getBoolean("useSmoothing"));
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertSame(camera.effectList, camera.getCurrentWidget());
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.SOFT_LEFT);
		camera.optionsMenu.setSelectedIndex(camera.backMenuId);
		phone.press(Phone.FIRE);
		assertTrue(camera.isCurrentWidget(null));
	}

	/** Job 11: tips on the first frame and when each strip first opens; then help switches off. */
	@Test
	public void helpBubbles() throws Exception {
		phone = Phone.start();
		// Help is set before the camera opens, so the first frame queues a tip.
		phone.midlet.context.putBoolean("useHelp", true);
		phone.toCamera();
		EffectsScreen camera = phone.camera();
		assertTrue(camera.infoBubble.hasPending());
		phone.press(Phone.DOWN);
		phone.awaitOpen(camera.bottomBar);
		assertTrue(camera.registry.getBoolean("useHelp"));
		phone.press(Phone.DOWN);
		Phone.await("the strip closes", () -> camera.isCurrentWidget(null));
		// Opening the second strip for the first time shows its tip and switches help off.
		phone.press(Phone.UP);
		assertFalse(camera.registry.getBoolean("useHelp"));
		assertTrue(camera.infoBubble.hasPending());
	}

	/** Job 12: 8 shows the encodings, content types, platform, IMEI and registration. */
	@Test
	public void systemInfo() throws Exception {
		// The encodings property is set before the MIDlet starts, so the info page lists it.
		System.setProperty("video.snapshot.encodings", "encoding=jpeg");
		phone = Phone.start().toCamera();
		EffectsScreen camera = phone.camera();
		phone.digit(8);
		assertSame(camera.helpPanel, camera.getCurrentWidget());
		String page = camera.helpPanel.text.toString();
		assertTrue(page, page.indexOf("Encodings:<p><f=stdInfo>encoding=jpeg<p>") > 0);
		assertTrue(page, page.indexOf("image/jpeg<p>") > 0);
		assertTrue(page, page.indexOf("MicroEmulator-2.0") > 0);
		assertTrue(page, page.indexOf("NO IMEI!") > 0);
		assertTrue(page, page.endsWith("demo"));
	}

	/** Job 14: quitting with yes saves the settings, and the next start reads them. */
	@Test
	public void quitSavesSettings() throws Exception {
		phone = Phone.start().toCamera();
		// 7 turns smoothing on, and RIGHT on the menu's second item turns sound off.
		phone.digit(7);
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.DOWN);
		phone.press(Phone.RIGHT);
		phone.press(Phone.SOFT_RIGHT);
		FunnyEffects first = phone.midlet;
		// The exit question defaults to no, so FIRE keeps the same MIDlet running; the restart
		// then quits with yes and saves.
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.FIRE);
		assertSame("no keeps it running", first, MIDletBridge.getCurrentMIDlet());
		phone = phone.restart();
		assertFalse(phone.midlet.context.getBoolean("bFirstTime"));
		assertFalse(phone.midlet.context.getBoolean("useSound"));
		assertTrue(phone.midlet.context.getBoolean("useSmoothing"));
		assertNull(phone.startScreen().startNotice);
		// 7 toggles smoothing, so finding it off afterwards shows that the restored value was on.
		phone.toCamera().digit(7);
		assertFalse("the saved smoothing was on", phone.midlet.context.getBoolean("useSmoothing"));
	}

	/** Job 15: pause closes the camera and the record stores; resume reopens both. */
	@Test
	public void pauseAndResume() throws Exception {
		phone = Phone.start().toCamera();
		EffectsScreen camera = phone.camera();
		RecordStorage store = (RecordStorage) camera.registry.getObject("RMSHandler");
		phone.storeSnapshot();

		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		// Pausing closes the camera, so the screen shows the missing video control; with the
		// stores closed, loadKeys returns null.
		Phone.await("the camera is closed", () -> "java.lang.Exception: no video control".equals(camera.infoMessage));
		assertNull(store.loadKeys());
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		// Resuming reopens the store with the one stored photo, and a new snapshot leaves no error
		// message.
		assertEquals(1, store.loadKeys().length);
		camera.infoMessage = "";
		phone.snapshots(1);
		assertEquals("", camera.infoMessage);
	}

	/** Job 16: the texts follow microedition.locale. */
	@Test
	public void language() throws Exception {
		System.setProperty("microedition.locale", "de-DE");
		phone = Phone.start();
		assertEquals("Ende", phone.startScreen().strings.getString("exit"));
		assertEquals("Zurück", phone.startScreen().strings.getString("back"));
	}

	/**
	 * getRGB with the image width as the scan length fills the array row by row.
	 */
	static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}
}
