/*
 * Wraps a camera capture player for an EffectsScreen. The constructor reads the snapshot size and
 * encoding from the screen's registry. start creates and realizes a player and sets up a video
 * control that draws on the screen but stays hidden. startPlayer starts the player once, and
 * grabSnapshot turns a captured frame into an Image. close releases both, and start must succeed
 * first or startPlayer does nothing and grabSnapshot throws.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraPlayer
{

	private EffectsScreen owner;
	private Player player = null;
	private VideoControl videoControl = null;
	private boolean started = false;
	private String encodingParams = null;
	private int width = 160;
	private int height = 160;

	public CameraPlayer(EffectsScreen screen)
	{
		owner = screen;
		if (screen.registry.getBoolean("imgresnull"))
		{
			// A null parameter string asks getSnapshot for the platform's default format.
			encodingParams = null;
		} else
		{
			width = screen.registry.getInt("imgxres");
			height = screen.registry.getInt("imgyres");
			String encoding = screen.registry.getString("imgenc");
			// For example, png at 240x180 gives "encoding=png&width=240&height=180".
			encodingParams = new StringBuffer().append("encoding=").append(encoding).append("&width=").append(width).append("&height=").append(height).toString();
		}
	}

	public final void start()
	{
		try
		{
			// A failure here is swallowed so the video locator can still be tried.
			player = Manager.createPlayer("capture://image");
			player.addPlayerListener(owner);
			player.realize();
		} catch (Exception e)
		{
			if (player != null)
				player.close();
			player = null;
		}
		// The video locator is tried after the image one. When both realize, the video player is
		// the one kept and the image player is closed; when only the image one realizes, it is kept.
		Player video = null;
		try
		{
			video = Manager.createPlayer("capture://video");
			video.addPlayerListener(owner);
			video.realize();
			if (player != null)
				player.close();
			player = video;
		} catch (Exception ex)
		{
			if (video != null)
				video.close();
		}
		// If neither locator realized, player stays null, so startPlayer returns at once and
		// grabSnapshot throws.
		if (player == null)
		{
			return;
		}
		try
		{
			videoControl = (VideoControl) player.getControl("VideoControl");
			if (videoControl == null)
			{
				close();
				return;
			}
			// Drawn straight into owner.
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, owner);
			// The size is read again here even when imgresnull made the constructor skip it.
			width = owner.registry.getInt("imgxres");
			height = owner.registry.getInt("imgyres");
			videoControl.setDisplaySize(width, height);
			// keep the preview off screen
			videoControl.setDisplayLocation(-width, -height);
			videoControl.setVisible(false);
			owner.infoMessage = new String("Ok init!");
		} catch (Exception exception)
		{
			close();
			return;
		}
	}

	public final void close()
	{
		if (player != null)
		{
			player.close();
			player = null;
		}
		videoControl = null;
	}

	public final void startPlayer() throws Exception
	{
		if (player == null)
			return;
		if (!started)
		{
			try
			{
				player.start();
				// Hidden again after starting, so the preview placed off screen never shows.
				videoControl.setVisible(false);
			} catch (Exception e)
			{
				throw new Exception("Kann player nicht starten!");
			}
			// Set only after a successful start, so a failed start can be tried again.
			started = true;
		}
	}

	public final Image grabSnapshot() throws Exception
	{
		if (videoControl == null)
			throw new Exception("no video control");
		try
		{
			// Any failure to capture or decode is rethrown with one generic message.
			byte data[] = videoControl.getSnapshot(encodingParams);
			return Image.createImage(data, 0, data.length);
		} catch (Exception ex)
		{
			throw new Exception("kein snapshot");
		}
	}
}
