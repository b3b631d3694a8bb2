/*
 * Covers the demo limits, sending with no radio, and the selection bounds, all driven through
 * Phone key presses on the camera screen. The helpers open a gallery and wait for it, or close it
 * and resume the live view. Each test starts its own phone, and the After method stops it.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The demo limits, sending without a radio, and the selection bounds of the lists and galleries. */
public class GalleryRulesTest {
	private Phone phone;

	@After
	public void stop() {
		// phone stays null if Phone.start throws.
		if (phone != null) {
			phone.stop();
		}
	}

	private void openStrip(ImageGallery gallery, int key) throws Exception {
		phone.press(key);
		phone.awaitOpen(gallery);
	}

	private void closeStrip(final EffectsScreen camera, int key) throws Exception {
		phone.press(key);
		// Closing a strip leaves the view held; FIRE resumes the live picture.
		Phone.await("the gallery closes", () -> camera.isCurrentWidget(null));
		phone.press(Phone.FIRE);
	}

	@Test
	public void demoKeepsSixSnapshotsThreeStoredAndNoSendingFromTheStrip() throws Exception {
		phone = Phone.start().toCamera();
		final EffectsScreen camera = phone.camera();
		// After six snapshots, the seventh FIRE is refused: the strip stays at 6 and a bubble is
		// queued.
		phone.snapshots(6);
		phone.press(Phone.FIRE);
		phone.settle();
		assertEquals(6, camera.bottomBar.size());
		assertTrue(camera.infoBubble.hasPending());

		openStrip(camera.bottomBar, Phone.DOWN);
		// Each transfer moves a photo from the strip to the stored gallery and is awaited; the
		// fourth is refused, leaving 3 in each.
		for (int stored = 1; stored <= 3; stored++) {
			final int expected = stored;
			phone.digit(1);
			Phone.await("transfer " + stored, () -> camera.topBar.size() == expected);
		}
		phone.digit(1);
		phone.settle();
		assertEquals(3, camera.topBar.size());
		assertEquals(3, camera.bottomBar.size());

		Phone.await("the refusal closed the strip", () -> camera.isCurrentWidget(null));
		openStrip(camera.bottomBar, Phone.DOWN);
		// In the demo, 2 on the snapshot strip leaves the send panel inactive and the strip
		// current.
		phone.digit(2);
		assertFalse(camera.btPanel.isActive());
		assertSame(camera.bottomBar, camera.getCurrentWidget());
	}

	@Test
	public void sendingWithoutARadioSaysSoAndCloses() throws Exception {
		phone = Phone.start().toCamera();
		final EffectsScreen camera = phone.camera();
		phone.storeSnapshot();
		openStrip(camera.topBar, Phone.UP);
		phone.digit(2);
		// With no radio, the btNoBT text appears, the send panel closes and the stored gallery
		// stays current.
		Phone.await("the no-radio message", () -> camera.strings.getString("btNoBT").equals(camera.infoMessage));
		Phone.await("the send menu closes", () -> !camera.btPanel.isActive());
		assertSame(camera.topBar, camera.getCurrentWidget());
		closeStrip(camera, Phone.UP);
		// A snapshot afterwards still succeeds, so the live view came back.
		phone.snapshots(1);
	}

	@Test
	public void selectionsStayInBounds() throws Exception {
		phone = Phone.start().toCamera();
		EffectsScreen camera = phone.camera();
		phone.snapshots(3);
		ImageGallery strip = camera.bottomBar;
		openStrip(strip, Phone.DOWN);
		phone.press(Phone.LEFT);
		// LEFT at index 0 stays at 0, and RIGHT stops at the last index, 2; select(7) clamps to 2
		// and returns it.
		assertEquals(0, strip.selected);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		assertEquals(2, strip.selected);
		assertEquals(2, strip.select(7));
		// Deleting the last of three photos moves the selection to 1; once the strip is empty, the
		// selection is 0, there is no item, and removeSelected returns false.
		phone.digit(4);
		assertEquals(1, strip.selected);
		phone.digit(4);
		phone.digit(4);
		assertEquals(0, strip.selected);
		assertNull(strip.getSelectedItem());
		assertFalse(strip.removeSelected());

		// The right soft key closes the strip, and the left opens the options menu at item 0.
		closeStrip(camera, Phone.SOFT_RIGHT);
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.UP);
		assertEquals("UP from the first item wraps to the last", camera.backMenuId,
				camera.optionsMenu.getSelectedIndex());
		phone.press(Phone.DOWN);
		assertEquals(0, camera.optionsMenu.getSelectedIndex());
	}
}
