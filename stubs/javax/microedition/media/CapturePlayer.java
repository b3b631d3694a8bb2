/*
 * Stand-in for a phone's camera: the Player that Manager (beside this file) gives for the capture
 * locators, with its VideoControl. A snapshot is the picture from the image file named by the
 * system property camera.image, or a generated test picture without it, scaled and encoded as the
 * snapshot parameters ask ("encoding=jpeg|png&width=W&height=H"; null gives png at 160x120).
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CapturePlayer implements Player, VideoControl {

	private int state = UNREALIZED;

	public void realize() throws MediaException {
		checkOpen();
		if (state < REALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state < PREFETCHED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		state = STARTED;
	}

	public void stop() throws MediaException {
		checkOpen();
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		if (state > REALIZED) {
			state = REALIZED;
		}
	}

	/**
	 * Only the state changes here; MMAPI's Player also releases its resources and reports CLOSED
	 * to its listeners.
	 */
	public void close() {
		state = CLOSED;
	}

	/**
	 * The time argument is ignored and 0 is returned, where MMAPI's Player returns the media time
	 * it actually set.
	 */
	public long setMediaTime(long now) throws MediaException {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "image/png";
	}

	/**
	 * Every count is ignored, even 0, which MMAPI's Player rejects with IllegalArgumentException.
	 */
	public void setLoopCount(int count) {
	}

	/** The camera sends no player events. */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) {
			return this;
		}
		return null;
	}

	// VideoControl: the preview is never drawn, only snapshots are taken.

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setDisplaySize(int width, int height) throws MediaException {
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setVisible(boolean visible) {
	}

	/**
	 * Without parameters this gives png at 160x120, where MMAPI leaves the default format to the
	 * device.
	 */
	public byte[] getSnapshot(String imageType) throws MediaException {
		if (state == CLOSED || state == UNREALIZED) {
			throw new IllegalStateException("camera not realized");
		}
		String encoding = "png";
		int width = 160;
		int height = 120;
		if (imageType != null) {
			encoding = parameter(imageType, "encoding", encoding);
			width = Integer.parseInt(parameter(imageType, "width", "" + width));
			height = Integer.parseInt(parameter(imageType, "height", "" + height));
		}
		if (!encoding.equals("png") && !encoding.equals("jpeg")) {
			throw new MediaException("unsupported encoding: " + encoding);
		}
		BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = frame.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(picture(), 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(frame, encoding, out);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return out.toByteArray();
	}

	private static String parameter(String params, String name, String otherwise) {
		String[] pairs = params.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0 && pairs[i].substring(0, eq).equals(name)) {
				return pairs[i].substring(eq + 1);
			}
		}
		return otherwise;
	}

	/** What the lens sees: the camera.image file, or a test picture that tells left from right. */
	private static BufferedImage picture() throws MediaException {
		String file = System.getProperty("camera.image");
		if (file != null) {
			try {
				BufferedImage image = ImageIO.read(new File(file));
				if (image != null) {
					return image;
				}
			} catch (IOException e) {
			}
			throw new MediaException("cannot read camera.image " + file);
		}
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 120; y++) {
			for (int x = 0; x < 160; x++) {
				image.setRGB(x, y, new Color(x * 255 / 159, y * 255 / 119, 128).getRGB());
			}
		}
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(10, 20, 20, 80);
		g.fillRect(10, 20, 60, 20);
		g.drawString("CAM", 40, 80);
		g.dispose();
		return image;
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("player closed");
		}
	}
}
