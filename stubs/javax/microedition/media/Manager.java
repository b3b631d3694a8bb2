/*
 * Stand-in for the MMAPI Manager of a camera phone. It takes the place of MicroEmulator's Manager,
 * whose createPlayer(String) always gives null, so that the program gets a camera: the capture
 * locators give a CapturePlayer (beside this file). Tones are handed on to MicroEmulator's PCTone.
 */
package javax.microedition.media;

import java.io.IOException;

import org.microemu.midp.media.audio.PCTone;

public final class Manager {

	private static PCTone tone;

	/** A camera player for "capture://image" and "capture://video"; like MicroEmulator, no player otherwise. */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if ("capture://image".equals(locator) || "capture://video".equals(locator)) {
			return new CapturePlayer();
		}
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		if (tone == null) {
			tone = new PCTone();
		}
		tone.play(note, duration, volume);
	}

	/** The content types the camera stand-in can give, for any protocol. */
	public static String[] getSupportedContentTypes(String protocol) {
		return new String[] { "image/jpeg", "image/png" };
	}
}
