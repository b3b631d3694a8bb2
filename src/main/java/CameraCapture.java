import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture {
	private CameraScreen host;
	private Player player = null;
    private VideoControl videoControl = null;
    /**
     * Set once player.start succeeds, so later startPlayback calls do nothing while it stays true.
     */
    private boolean started = false;
    
    public CameraCapture(CameraScreen parent) {
    	host = parent;
    }
    public final void startCapture() {
		try { 
	    	player = Manager.createPlayer( "capture://video" );
	        player.addPlayerListener( host );
	        player.realize();
	        	        
	        // get the video control (for taking photos)
	        videoControl = (VideoControl) player.getControl("VideoControl");
	        // Without a VideoControl there can be no view and no snapshot, so the player is closed
	        // and the method returns without touching statusText.
	        if ( videoControl == null ) {
	        	releasePlayer();
	        	return;
	        }
	        // Direct video is drawn onto the host screen itself, and it stays hidden until made
	        // visible elsewhere.
	        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, host);
	        videoControl.setDisplaySize( 160, 120 );
	        videoControl.setVisible( false );
	        
	        host.statusText = new String("Ok init!");
	    } catch (Exception err) {
	    	// Releasing here keeps a half-built player from staying open; String.valueOf turns a
	    	// null message into the text "null".
	    	releasePlayer();
	        System.out.println(err.getMessage());
	        err.printStackTrace();
	        host.statusText = String.valueOf(err.getMessage());
	        return;
	    }
    }
    public final void releasePlayer() {
    	if ( player != null ) {
    		player.close();
    		player = null;
    	}
    	videoControl = null;
	}
    
    public final void startPlayback() throws Exception {
    	// Does nothing if startCapture failed or playback has already started.
    	if ( player != null && !started ) {
    		try { 
	    		player.start();
	    		videoControl.setVisible(false);
	        } catch (Exception e) {
	        	throw new Exception( "Kann player nicht starten!" );
	        }
	        started = true;
    	}
    }
    
    public final Image takeSnapshot() throws Exception {
		Image image = null;
    	// Requests a JPEG frame whose size matches the display size set in startCapture.
    	String imgType = "encoding=jpeg&width=160&height=120";
        if ( videoControl == null )
            throw new Exception( "no video control" );
        try {
            // A failure in either capturing or decoding is rethrown with one fixed message, and
            // the original cause is dropped.
            byte[] raw = videoControl.getSnapshot( imgType );
            image = Image.createImage(raw, 0, raw.length);
        } catch ( Exception e ) {
        	throw new Exception( "kein snapshot" );
        }
		return image;
    }
}
