/*
 * Stand-in for the JSR-135 (MMAPI) VideoControl, which no registry serves and MicroEmulator lacks.
 * Only the members that CameraPlayer and CameraCapture call are declared; the camera stand-in in
 * stubs/javax/microedition/media implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	/** Display mode in which the video is drawn straight onto a Canvas. */
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayLocation(int x, int y);

	void setVisible(boolean visible);

	/** Returns the picture encoded as the parameters ask, or in the camera's own format for null. */
	byte[] getSnapshot(String imageType) throws MediaException;
}
