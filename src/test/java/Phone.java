import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import ui.WidgetCanvas;

/**
 * FunnyEffects started in MicroEmulator's headless host inside the test JVM, with a memory record
 * store, and driven by the phone's key codes on the current Displayable.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final FunnyEffects midlet;

	private Phone(FunnyEffects midlet) {
		this.midlet = midlet;
	}

	/** A new phone: a new emulator with an empty record store. */
	static Phone start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "FunnyEffects" });
		return attach(null);
	}

	/** Quits with "yes" and starts the MIDlet again on the same emulator, record store kept. */
	Phone restart() throws Exception {
		quit();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return attach(midlet);
	}

	private static Phone attach(final FunnyEffects old) throws Exception {
		final FunnyEffects[] found = new FunnyEffects[1];
		await("FunnyEffects starts", new Callable<Boolean>() {
			public Boolean call() {
				Object m = MIDletBridge.getCurrentMIDlet();
				if (m instanceof FunnyEffects && m != old
						&& Display.getDisplay((FunnyEffects) m).getCurrent() instanceof StartScreen) {
					found[0] = (FunnyEffects) m;
				}
				return found[0] != null;
			}
		});
		final FunnyEffects midlet = found[0];
		await("the start sequence loads the settings and ends", new Callable<Boolean>() {
			public Boolean call() {
				String doing = midlet.context.getString("doing");
				return doing.equals("Ready") || doing.equals("stopped!");
			}
		});
		return new Phone(midlet);
	}

	/**
	 * The right soft key, and on the camera screen its "sure?" answered with yes; open widgets are
	 * closed with it first.
	 */
	void quit() throws Exception {
		boolean asks = current() instanceof EffectsScreen;
		while (asks && !camera().isCurrentWidget(null)) {
			press(SOFT_RIGHT);
			Thread.sleep(300);
		}
		press(SOFT_RIGHT);
		if (asks) {
			while (!camera().actionBar.isYes()) {
				press(DOWN);
			}
			press(FIRE);
		}
		await("the MIDlet is destroyed", new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
		midlet.running = false;
	}

	void stop() {
		midlet.running = false;
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	StartScreen startScreen() {
		return midlet.startScreen;
	}

	EffectsScreen camera() {
		return (EffectsScreen) current();
	}

	void press(int keyCode) throws Exception {
		((WidgetCanvas) current()).keyPressed(keyCode);
		settle();
	}

	void digit(int digit) throws Exception {
		press(Canvas.KEY_NUM0 + digit);
	}

	/** Lets the update thread run a few ticks and the widgets' animations finish. */
	void settle() throws InterruptedException {
		Thread.sleep(150);
	}

	/** Takes n snapshots with FIRE, each waited for in the strip. */
	void snapshots(int n) throws Exception {
		final ImageGallery strip = camera().bottomBar;
		for (int i = 0; i < n; i++) {
			final int expected = strip.size() + 1;
			press(FIRE);
			await("snapshot " + expected, new Callable<Boolean>() {
				public Boolean call() {
					return strip.size() == expected;
				}
			});
		}
	}

	/**
	 * Takes a snapshot, transfers it to the stored gallery with 1 from the strip, closes the strip
	 * and resumes the live view.
	 */
	void storeSnapshot() throws Exception {
		final EffectsScreen camera = camera();
		final int expected = camera.topBar.size() + 1;
		snapshots(1);
		press(DOWN);
		awaitOpen(camera.bottomBar);
		digit(1);
		await("the transfer", new Callable<Boolean>() {
			public Boolean call() {
				return camera.topBar.size() == expected;
			}
		});
		press(DOWN);
		await("the strip closes", new Callable<Boolean>() {
			public Boolean call() {
				return camera.isCurrentWidget(null);
			}
		});
		press(FIRE);
	}

	void awaitStatus(final String status) throws Exception {
		await("the status " + status, new Callable<Boolean>() {
			public Boolean call() {
				return camera().statusLine.equals(status);
			}
		});
	}

	void awaitOpen(final ImageGallery gallery) throws Exception {
		await("the gallery opens", new Callable<Boolean>() {
			public Boolean call() {
				return gallery.open;
			}
		});
	}

	/** The picture once a chosen effect is applied and a few frames went through it. */
	int[] awaitPicture() throws Exception {
		await("the effect is applied", new Callable<Boolean>() {
			public Boolean call() {
				return !camera().refreshNeeded;
			}
		});
		Thread.sleep(300);
		return picture();
	}

	/** Paints the current screen's background layer (the camera picture) into an image. */
	int[] picture() {
		EffectsScreen screen = camera();
		Image shot = Image.createImage(screen.getWidth(), screen.getHeight());
		screen.paintBackground(shot.getGraphics());
		int w = screen.imgWidth;
		int h = screen.imgHeight;
		int[] rgb = new int[w * h];
		shot.getRGB(rgb, 0, w, (screen.getWidth() - w) / 2, logoHeight(), w, h);
		return rgb;
	}

	int logoHeight() {
		return camera().logoImage.getHeight() + 1;
	}

	/** Starts through the install notice and START, and waits for the first camera frame. */
	Phone toCamera() throws Exception {
		final StartScreen start = startScreen();
		await("the start screen stops or is ready", new Callable<Boolean>() {
			public Boolean call() {
				start.repaint();
				return start.ready || start.startNotice != null;
			}
		});
		if (start.startNotice != null) {
			digit(5);
		}
		press(SOFT_LEFT);
		await("the first camera frame", new Callable<Boolean>() {
			public Boolean call() {
				if (!(current() instanceof EffectsScreen)) {
					return false;
				}
				int background = 0xFF000000 | camera().registry.getInt("bgColor");
				return picture()[0] != background;
			}
		});
		return this;
	}

	/** A private field of the program, read where no accessor tells it. */
	static Object field(Object target, String name) throws Exception {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The text of the newest info bubble on the camera screen. */
	String lastBubble() throws Exception {
		java.util.Vector frames = (java.util.Vector) field(field(camera().infoBubble, "animator"), "frames");
		return ((ui.ani.MovingFrame) frames.lastElement()).text;
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call().booleanValue()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			Thread.sleep(20);
		}
	}
}
