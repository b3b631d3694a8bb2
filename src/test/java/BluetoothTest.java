/*
 * Sends a stored snapshot from the camera's Bluetooth panel to PhotoReceiver, which runs on a
 * second BlueCove emulated stack inside the same JVM, and then unpacks the received bytes with
 * DataPack. The image, width and effect name it finds are compared with the photo the phone
 * stored. A latch makes sure the receiver thread has its own stack before the phone's stack
 * becomes the default for new threads. The panel is then checked once the receiver has gone: a
 * search comes back empty, and Back ends the worker thread.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

import ui.util.DataPack;
import ui.widget.BluetoothSender;

/** Job 13: a stored photo sent over BlueCove's emulated radio to the receiver stand-in. */
public class BluetoothTest {

	@Test
	public void sendPhotoToReceiver() throws Exception {
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistry", "true");
		// Port 0 lets the OS pick a free port; the socket is closed at once so the emulator's RMI
		// registry can bind that number itself.
		ServerSocket free = new ServerSocket(0);
		System.setProperty("bluecove.emu.rmiRegistryPort", "" + free.getLocalPort());
		free.close();
		// Two emulated devices in this JVM: the phone's (this thread's, and the default for the
		// threads the MIDlet starts) and the receiver's (its own thread's).
		BlueCoveImpl.useThreadLocalBluetoothStack();
		// getLocalDevice creates this thread's stack, so its ID can be read on the next line and
		// made the default later.
		LocalDevice.getLocalDevice();
		Object phoneRadio = BlueCoveImpl.getThreadBluetoothStackID();
		final File received = File.createTempFile("received", ".bin");
		received.deleteOnExit();
		// The main thread waits on this latch before setting the default stack, so the receiver's
		// stack is created first; the count drops before PhotoReceiver.main is entered.
		final CountDownLatch pcRadio = new CountDownLatch(1);
		// A one-element array lets the anonymous thread hand an exception back, since it can only
		// capture final locals; it is checked after the join.
		final Exception[] failure = new Exception[1];
		Thread pc = new Thread() {
			public void run() {
				try {
					BlueCoveImpl.useThreadLocalBluetoothStack();
					LocalDevice.getLocalDevice();
					pcRadio.countDown();
					PhotoReceiver.main(new String[] { received.getPath() });
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		pc.start();
		pcRadio.await();
		// From here on, threads the MIDlet starts get the phone's stack rather than the
		// receiver's.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(phoneRadio);

		Phone phone = Phone.start().toCamera();
		try {
			final EffectsScreen camera = phone.camera();
			phone.press(Phone.RIGHT);
			phone.awaitStatus("2/4 - Upside down");
			phone.storeSnapshot();
			phone.press(Phone.UP);
			phone.awaitOpen(camera.topBar);
			phone.digit(2);
			assertSame(camera.btPanel, camera.getCurrentWidget());
			phone.press(Phone.FIRE);
			// Discovery puts the receiver's service as the panel's first item; the second FIRE
			// sends the photo to it.
			Phone.await("the receiver's service is listed", () -> camera.btPanel.getItem(0).toString().endsWith(":FunnyEffects PC"));
			phone.press(Phone.FIRE);
			// The wait is capped at 60 s; failure[0] and the status text then show whether the
			// transfer worked.
			pc.join(60000);
			assertNull(failure[0]);
			assertEquals("Photo transferred!", camera.btPanel.statusText);

			byte[] payload = Files.readAllBytes(received.toPath());
			DataPack pack = new DataPack();
			// The received file is read as a DataPack of its own length: "imgw" and "effect" sit
			// at the top level, and the image sits under "img" in the "root" pack.
			pack.load(payload.length, new Vector(), new ByteArrayInputStream(payload), null);
			DataPack root = (DataPack) pack.findItem("root").getValue();
			Image image = (Image) root.findItem("img").getValue();
			assertEquals(160, image.getWidth());
			assertEquals(120, image.getHeight());
			assertEquals(160, pack.getInt("imgw", 0));
			assertEquals("Upside down", pack.getString("effect", null));
			assertArrayEquals(JobsTest.pixels(camera.topBar.getSelectedItem().getImage()), JobsTest.pixels(image));

			// the receiver is gone: a search finds nothing and gives Search back, and Back ends the worker
			final BluetoothSender panel = camera.btPanel;
			// With the receiver gone, item 1 starts a search and reads "Abort..." while it runs;
			// once nothing is found, item 0 reads "Search..." again.
			panel.setSelectedIndex(1);
			phone.press(Phone.FIRE);
			assertEquals("Abort...", panel.getItem(1).toString());
			Phone.await("Search after finding nothing", () -> panel.getItem(0).toString().equals("Search..."));
			panel.setSelectedIndex(1);
			phone.press(Phone.FIRE);
			// The worker thread has no accessor, so it is read by reflection; the join waits at
			// most 5 s.
			Thread worker = (Thread) Phone.field(panel, "worker");
			worker.join(5000);
			assertFalse(worker.isAlive());
		} finally {
			phone.stop();
		}
	}
}
