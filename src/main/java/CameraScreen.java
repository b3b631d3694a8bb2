import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import ui.WidgetCanvas;
import ui.DeviceProfile;
import ui.Registry;
import ui.font.StyledFont;
import ui.util.BitReader;
import ui.util.DataPack;
import ui.widget.BluetoothSendMenu;
import ui.widget.ConfirmDialog;
import ui.widget.ListMenu;
import ui.widget.MessagePanel;
import ui.widget.ProgressBar;
import ui.widget.Widget;
import ui.widget.WidgetListener;

/**
 * Camera screen UI.
 */
public final class CameraScreen extends WidgetCanvas implements WidgetListener, PlayerListener {
   
  /** Progress bar placed at the bottom of the screen. */
  public ProgressBar progressBar = null;
  
  
  
  /** Strip showing camera images at the bottom. */
   public GalleryWidget bottomStrip = null;
  
  /** Strip showing stored images at the top. */
   public GalleryWidget topStrip = null;
 
 /** List Menu for options */
   public ListMenu optionMenu = null;
  /** List Menu for thumbs (transfer) */
  public BluetoothSendMenu thumbList = null;

 public MessagePanel helpPopup = null;

 public ConfirmDialog picker = null;


  /** Parent object. */
  private FunnyEffects app;
  
  /** Live frame. */
  private Image liveFrame = null;

  /** Image waiting to be displayed. */
  private Image pendingFrame = null;

  /** Original pixels before filtering. */
  private int[] framePixels = null;

  /** Filtered pixels for drawing. */
  private int[] outPixels = null;

  /** Filter map (pixel indices). */
  private int[] remapTable = null;

  /** True until the first camera frame arrives. Help tips are shown then. */
  private boolean firstFrame = true;

  /** Help panel state. */
  private int helpFlags = 0;

  private String effectName = "Normal";

  protected StyledFont infoFont = null;

  protected String infoText = "";

/**
 * Set by the "onTransfer" event and consumed on the next updateWidgets call.
 */
protected Snapshot pendingSnapshot = null;

private boolean enabled = true;

private boolean soundEnabled = false;

	
	private int backgroundColor;

  
  /** 
   * Create a camera screen instance.
   */
  public CameraScreen(Registry registry) {
    super(registry);
  
    // store reference to the parent object
    app = (FunnyEffects)registry.getTypedValue("GMI", "GMI");
  
    // create images strips
    bottomStrip = new GalleryWidget(this, 0, getHeight() - 30, 
        getWidth(), 30, false, null);
    bottomStrip.setListener(this);
    addWidget(bottomStrip);
   


    // Only the top strip is given the gallery store; the bottom strip holds the session's shots.
    topStrip = new GalleryWidget(this, 0, 0, 
        getWidth(), 30, true, 
	(GalleryStore)registry.getTypedValue("RMSHandler", "RMSHandler"));
    topStrip.setListener(this);
    addWidget(topStrip);


  
	
	thumbList = new BluetoothSendMenu(this, registry.getInt("menuListXPos"), registry.getInt("menuListYPos") + 20,
		150, getHeight());
	thumbList.setListener(this);

	picker = new ConfirmDialog(this, registry.getInt("menuListXPos"), registry.getInt("menuListYPos") + 30,
		150, getHeight());
		picker.setListener(this);
		addWidget(picker);

    addWidget(thumbList);

   helpPopup = new ui.widget.MessagePanel(this, registry.getFont("infoFont"),
        getWidth() / 2, getHeight() / 2, 100, 20, "grow");
    // Every key later queued by showHelpTip must be registered here with its effect.
    helpPopup.showMessage("hlpMainIntro1", "flyinx");
    helpPopup.showMessage("hlpMainIntro2", "flyinx");
    helpPopup.showMessage("hlpMainIntro3", "flyinx");
    helpPopup.showMessage("hlpMainIntro4", "flyinx");
    helpPopup.showMessage("hlpMainIntro5", "flyinx");
    helpPopup.showMessage("hlpMainIntro6", "flyinx");
	helpPopup.showMessage("hlpMainIntro7", "flyinx");

    helpPopup.showMessage("hlpGalIntro1", "flyinx");
    helpPopup.showMessage("hlpGalIntro2", "flyinx");
    helpPopup.showMessage("hlpGalIntro3", "flyinx");
    helpPopup.showMessage("hlpGalIntro4", "flyinx");
    helpPopup.showMessage("hlpGalIntro5", "flyinx");
    helpPopup.showMessage("hlpGalIntro6", "flyinx");

   helpPopup.showMessage("hlppGalIntro1", "flyinx");
    helpPopup.showMessage("hlppGalIntro2", "flyinx");
    helpPopup.showMessage("hlppGalIntro3", "flyinx");
    // The second gallery help reuses hlpGalIntro4 and 5, so no hlpp keys exist for those.
    helpPopup.showMessage("hlppGalIntro6", "flyinx");
	helpPopup.showMessage("transferingtogal", "flyinx");

    infoFont = registry.getFont("infoFont");

    buildMenu();


    // create memory buffer for pixel data
    frameWidth = 160;
    frameHeight = 120;
    pixelCount = frameWidth * frameHeight;
    framePixels = new int[pixelCount];
    outPixels = new int[pixelCount];

    // create default filter map (no filter)
    remapTable = new int[pixelCount];
    for (int i=0; i<pixelCount; i++) {
      remapTable[i] = i;
    }
      
    try {
      logoImage = Image.createImage(registry.getString("logo"));
    } catch (Exception e) {
      logoImage = null;
    }

    // reset active widget
    pushWidget(null);

    if (!initialized) {
      initialized = true;
    }
	updateInfoText();
	backgroundColor = registry.getInt("bgColor");
	
	soundEnabled = registry.getBoolean("useSound");

    // set context text
    setRightText(strings.getString("exit"));
    setLeftText(strings.getString("menu"));

  }


  /** Display help tips for the main screen. */
  private void showMainHelp() {
    // helpFlags bit 0 marks main help, bit 1 gallery help and bit 2 second gallery help; each set
    // is shown at most once per screen.
    if (registry.getBoolean("useHelp") && 
	(helpFlags & (1 << 0)) == 0) {
	showHelpTip("hlpMainIntro1");
	showHelpTip("hlpMainIntro2");
	showHelpTip("hlpMainIntro3");
	showHelpTip("hlpMainIntro4");
	showHelpTip("hlpMainIntro5");
	showHelpTip("hlpMainIntro6");
	showHelpTip("hlpMainIntro7");

	helpFlags |= (1 << 0);
    }
    // Once all three sets have been shown (flags 7), help is switched off globally.
    if (helpFlags == 7) {
    registry.putBoolean("useHelp", false);
    }
  }


  /** Display help tips for the gallery screen. */
  private void showGalleryHelp() {
    if (registry.getBoolean("useHelp") && 
	(helpFlags & (1 << 1)) == 0) {
	showHelpTip("hlpGalIntro1");
	showHelpTip("hlpGalIntro2");
	showHelpTip("hlpGalIntro3");
	showHelpTip("hlpGalIntro4");
	showHelpTip("hlpGalIntro5");
	showHelpTip("hlpGalIntro6");
	helpFlags |= (1 << 1);
    }
    if (helpFlags == 7) {
    registry.putBoolean("useHelp", false);
    }
  }

/** Display help tips for the second gallery screen. */
  private void showSecondGalleryHelp() {
    if (registry.getBoolean("useHelp") && 
	(helpFlags & (1 << 2)) == 0) {
	showHelpTip("hlppGalIntro1");
	showHelpTip("hlppGalIntro2");
	showHelpTip("hlppGalIntro3");
	showHelpTip("hlpGalIntro4");
	showHelpTip("hlpGalIntro5");
	showHelpTip("hlppGalIntro6");
	helpFlags |= (1 << 2);
    }
    if (helpFlags == 7) {
    registry.putBoolean("useHelp", false);
    }
  }

  
  private void buildMenu() { 

	optionMenu = new ListMenu(this, getWidth() / 2, registry.getInt("menuListYPos"),
		getWidth(), getHeight());

 		  
	
	    optionMenu.setAlignment(Graphics.TOP | Graphics.HCENTER);

    String helpOnOff = new String("on");
	if (!registry.getBoolean("useHelp")) {
	    helpOnOff = new String("off");
	}

	 
	// Item indexes are kept so onWidgetEvent can tell which item an event belongs to.
	menuHelpIndex = optionMenu.addItem(
	    strings.getString("help") + ":" + strings.getString(helpOnOff));

	
		
	
	String soundOnOff = new String("on");
	if (!registry.getBoolean("useSound")) {
	    soundOnOff = new String("off");
	}
	menuSoundIndex = optionMenu.addItem(
	    strings.getString("sound") + ":" + strings.getString(soundOnOff));

	soundEnabled = registry.getBoolean("useSound");
	menuBackIndex = optionMenu.addItem(strings.getString("back"));
	optionMenu.setListener(this);
	optionMenu.setActive(false);
	addWidget(optionMenu);

	// set active widget 
	pushWidget(null);

  }

public final void onWidgetEvent(Widget widget, String event, int index) {

    if (widget == optionMenu) {

    // sound toggle
    	
	if (index == menuSoundIndex && (event.equals("menuRight") || event.equals("menuLeft"))) {
	    boolean newval;
	    String cstr;
	    boolean opt  = registry.getBoolean("useSound");
		if (opt) {
			newval = false;
			cstr = "off";
		} else {
			newval = true;
			cstr = "on";
		}
		registry.putBoolean("useSound", newval);
		
		optionMenu.setItem(index, strings.getString("sound") + ":" + strings.getString(cstr));
		soundEnabled = registry.getBoolean("useSound");
	}
		
	   if (index == menuHelpIndex && (event.equals("menuRight") || event.equals("menuLeft"))) {
	    boolean newval;
	    String cstr;
	    boolean opt  = registry.getBoolean("useHelp");
		if (opt) {
			newval = false;
			cstr = "off";
		} else {
			newval = true;
			cstr = "on";
		}
		registry.putBoolean("useHelp", newval);
		
		optionMenu.setItem(index, strings.getString("help") + ":" + strings.getString(cstr));
	  }
	  // The live view resumes only when closing the menu leaves no widget active.
	  if (event.equals("onReturn")) {

		    // if in main menu
		    if (isCurrentWidget(null)) {
			    soundEnabled = registry.getBoolean("useSound");
			     showMainHelp();
			    frozen = false;
		    }
		} else if (index == menuBackIndex) {

	// back button

	    if (!isCurrentWidget(null)) { // widget menu closing
		    // Closes and pops the active widget; if that leaves the main view, live view resumes
		    // below.
		    Widget w = getCurrentWidget();
		    w.setActive(false);
		    popWidget();
	    }
	    if (isCurrentWidget(null)) { // main menu closing
			    
		    showMainHelp();
		    frozen = false;
	    }
	    
	
	}
     

    } else if (widget == thumbList) {
	
	if (event.equals("close")) {
	 

	} else if (event.equals("open")) {
	
	}


   } else if (widget == bottomStrip) {

    // image selected event
    if (event.equals("onImgSelect")) {
	Snapshot s = bottomStrip.currentItem();
	if (s != null) {
	  // freeze upper part
	  frozen = true;
	  // show the image on screen
	  pendingFrame = s.getImage();
	}
    } else if (event.equals("onReturn")) {
    
    if (isCurrentWidget(null)) {
      showMainHelp();
	    updateInfoText();

    }
 
    } else if (event.equals("onTransfer")) {
	    // Transfer needs the bottom strip open and active, and the top strip holding at most 2
	    // items, so it never grows past 3 through this path.
	    if (bottomStrip.isOpen && isCurrentWidget(bottomStrip) && 
        topStrip.itemCount()<= 2) {
	 

	   	Snapshot s = bottomStrip.currentItem();
		  if (s != null) {
        helpPopup.setActive(true);
		   // The move itself is deferred to updateWidgets on the update thread.
		   pendingSnapshot = s;
		  }
      
	    }
    }
    

  } else if (widget == topStrip) {

    if (event.equals("onImgSelect")) { 
	Snapshot s = topStrip.currentItem();
	if (s != null) {
	  // freeze upper part
	  frozen = true;
	  // show the image on screen
	  pendingFrame = s.getImage();
	}
    }
    if (event.equals("onReturn")) { 

    	if (isCurrentWidget(null)) {
        showMainHelp();

		}

    }
  }



  // Packs image width, height and pixels, then the snapshot's date and effect, before handing them
  // to the send menu.
  if ((widget == topStrip || widget == bottomStrip)) {
    if (event.equals("btsend")) {		
      // get source strip
      Snapshot ps = null;
      if (widget == bottomStrip) {
       ps = bottomStrip.currentItem(); // get current item        

      } else if (widget == topStrip) {
       ps = topStrip.currentItem(); // get current item       

      }

      // hand the snapshot over to the send menu
      if (ps != null) {
	      // pack data to container
	      DataPack data = new DataPack();
	      // extract image
	      Image im = ps.getImage();
	      // add image size
	      data.addInt("imgw", im.getWidth());
	      data.addInt("imgh", im.getHeight());
	      // add image
	      data.addImage("img", im);
	      // add other parameters from snapshot
	      ps.writeTo(data);
        	thumbList.setSelectedIndex(0);
	        thumbList.startSending(data);
	    
	    
      }
    }
  }



  if (widget ==  picker) {

    // Choice 1 exits the application; any other choice only closes the dialog.
    if (index == 1) {
      // Exit
       FunnyEffects app = (FunnyEffects)registry.getTypedValue("GMI", "GMI");
    if (app != null) {
      app.exit();
    }

      
     
    }

     picker.setActive(false);

    popWidget(); 

  }
}


  /** 
   * Receive a value.
   */
  public final void onMessage(String varName, Object val) {
    if (varName.equals("info")) {
     // A null message only sets the status text; no popup is shown.
     if (val == null) {
     statusText = "infomsg=null";
     return;
    }
    statusText = (String)val; 
   showInfo(statusText);
    } else if (varName.equals("holdPic")) {
      String str = (String)val;
      // Any value other than "0" freezes the live view.
      if (!str.equals("0")) {
	frozen = true;
      } else {
	frozen = false;
      }
    } else if (varName.equals("setImg")) {
    

    } else if (varName.equals("do")) {
      String act = val.toString();
      if (act.equals("btsend")) {
     
      }
    }
  }

  protected final void onDigitKey(int keyCode) {
    // send key event to widgets if any widget is active
    if (!isCurrentWidget(null)) {
      Widget w = getCurrentWidget();
      w.onKeyReleased(keyCode);
     return;
    }
	
    // Restores the identity map directly without reading a file; effectIndex is left unchanged.
    if (keyCode == 2) {
      // normal filter
      for (int i=0; i<pixelCount; i++) {
	remapTable[i] = i;
      }
      effectName = "Normal";
    }
    
 
  }

  /** 
   * Override default key pressed handler to
   * include shortcut keys. 
   */
  protected final void onGameAction(int keyCode) {

    // send key event to widgets if any widget is active
    if (!isCurrentWidget(null)) {
      Widget w = getCurrentWidget();
      w.handleKey(keyCode);
      return;
    }

    if (keyCode == Canvas.FIRE) {

      // take snapshot of the current screen and place it
      // to the gallery strip
      if (isCurrentWidget(null)) { 
			// FIRE first releases a frozen view; otherwise it queues one snapshot, taken from a
			// later live frame.
			if (frozen) {
		 		frozen = false;
			} else {
		  	snapshotCountdown++;
			}
			return;
		} else {
			if (isCurrentWidget(bottomStrip)) {
				bottomStrip.selectItem(bottomStrip.itemCount() - 1);
			}
			if (isCurrentWidget(topStrip)) {
				topStrip.selectItem(topStrip.itemCount() - 1);
			}
    }

    } else if (keyCode == Canvas.DOWN) {
    // open the bottom gallery
    if (isCurrentWidget(null)) { 
	// The live view freezes while a gallery is open.
	frozen = true;
	bottomStrip.setVisibleGallery();
	showGalleryHelp();
	return;
    }

  } else if (keyCode == Canvas.UP) {
    // open the top gallery
    if (isCurrentWidget(null)) { 
      frozen = true;
      topStrip.setVisibleGallery();
      showSecondGalleryHelp();
      return;
    }

  } else if (keyCode == Canvas.KEY_NUM1) {

  } else if (keyCode == Canvas.KEY_NUM2) {

    } else {

      if (isCurrentWidget(null)) {
        // previous effect
        if (keyCode == Canvas.LEFT) {
	    // effectIndex cycles through 1..effectCount: LEFT from 1 wraps to 10, RIGHT from 10 wraps
	    // to 1. The file loads on the next update.
	    effectIndex--;
	    if (effectIndex < 1) {
	      effectIndex = effectCount;
	    }
	    refreshPending = true;
	}

        // next effect
	 if (keyCode == Canvas.RIGHT) {
	    effectIndex++;
	    if (effectIndex > effectCount) {
	      effectIndex = 1;
	    }
	    refreshPending = true;
	 }
      }

    } 

  }

  /** Left soft key: toggle the options menu. */
  protected final void onLeftSoftKey() {
    if (!isCurrentWidget(null)) {
      Widget w = getCurrentWidget();
      w.onSelect();
      return;
    }

    // The left soft key toggles the menu; the view freezes while it is open.
    if (isCurrentWidget(optionMenu)) {
      optionMenu.setActive(false);
      popWidget();
      if (isCurrentWidget(null)) {
        frozen = false;
      }
    } else if (isCurrentWidget(null)) {
      pushWidget(optionMenu);
      optionMenu.setActive(true);
      frozen = true;
    }
  }

  /** Right soft key: show the exit confirmation. */
  protected final void onRightSoftKey() {
    if (!isCurrentWidget(null)) {
      Widget w = getCurrentWidget();
      w.onBack();
      return;
    }

    picker.open(1);
  }

  protected final void onActivate() {
    // use context font
    setContextFontEnabled(false);
    // The view stays frozen on activation until something clears it.
    frozen = true;
  }

  protected final void onDeactivate() {
    setContextFontEnabled(true);
    frozen = false;
  }

  /** 
   * Resize the widgets if the screen resizes.
   */
  protected final void onLayout() {
    DeviceProfile dev = registry.getDeviceProfile();
    dev.setScreenSize(getWidth(), getHeight());
    if (progressBar != null) {
      progressBar.setPosition(0, getHeight() - 12);
      progressBar.setSize(getWidth(), 12);
    }
  }

  public String statusText = new String("test");

   int frameWidth = 0;
   int frameHeight = 0;
   int pixelCount = 0;
   /**
    * 1-based so it matches the filter file names eff1 to eff10.
    */
   int effectIndex = 1;
   int effectCount = 10;
   boolean showLive = true;
   boolean refreshPending = false;
   boolean frozen = false;
   int snapshotCountdown = 0;
   
   public boolean initialized = false;
    public int menuSoundIndex;
    public int menuBackIndex;
    public int menuHelpIndex;

  private void updateInfoText() {
   // Reads as effect label:index/count-name-snap label:number of shots in the bottom strip.
   infoText = strings.getString("effect") + ":" + effectIndex + "/" + effectCount +
          		 "-" + effectName + "-" +
          		 strings.getString("snap") + ":" + bottomStrip.itemCount();
  }



   Image logoImage = null;

   protected final void paintBackground(Graphics g) {
		g.setColor(backgroundColor);
	 	g.fillRect(0, 0, getWidth(), getHeight());

    int centerX = getWidth() / 2;
    int logoHeight = 0;

    // draw logo
    if (logoImage != null) {
      g.drawImage(logoImage, centerX, 0, Graphics.TOP | Graphics.HCENTER);
      logoHeight = logoImage.getHeight();
    }
	  
    // draw image
    if (liveFrame != null && showLive) {
 
		g.drawImage(liveFrame, centerX, 
		  logoHeight + 1, 
		  Graphics.TOP | Graphics.HCENTER);
	
		if (frozen) {
		  // Two 5x10 bars inside the right edge of the frame area mark the frozen state.
		  g.setColor(40,180,5);
		  int markerY = logoHeight + 3;
		  g.fillRect(centerX + frameWidth / 2 - 20, markerY, 5, 10);
		  g.fillRect(centerX + frameWidth / 2 - 10, markerY, 5, 10);
		}
    }

  paintSoftKeys(g);

   
  }
 

 protected final void paintOverlay(Graphics g) {
  if (isCurrentWidget(null)) {
   
    g.setColor(0x00FFFFFF);
    
    try { 	
      // If the font is missing, the exception path draws a fallback string instead.
      StyledFont f = infoFont;
      int lh = f.getHeight() + 1;
    
      f.drawText(g, infoText, 0, getHeight() - lh * 2);

      } catch (Exception e) {  g.drawString("othernull", 0, getHeight() - 10, Graphics.TOP | Graphics.LEFT);
      }
 
    }
   if (helpPopup != null) {
   helpPopup.paint(g);
  } 
   

}

   private void showInfo(String txt) {
    if (helpPopup != null) {
      helpPopup.showMessageWithEffect(txt, "info", "flyinx");
      helpPopup.enqueue("info");
    }
  }

  
    private void showHelpTip(String key) {
    if (helpPopup != null) {
      helpPopup.enqueue(key);
    }
  }
  
  /** 
   * Updates data from other threads to variables for the current frame.
   */
  public final void updateAll() {

   

    try {
      // update base screen widgets
      super.updateAll();

    
     if (helpPopup != null) {
      helpPopup.update();
      if (helpPopup.hasPending()) {
        // schedule repaint if any popup messages are active
        repaint();
      }
    }

    
    // The snapshot is copied to the top strip and then removed from the bottom strip.
    if (pendingSnapshot != null) {
      showInfo(strings.getString("transferingtogal"));
      repaint();
      
      topStrip.copyItem(pendingSnapshot);
      bottomStrip.deleteSelectedItem();

      pendingSnapshot = null;
    }



    // Loading a filter uses the whole tick: liveFrame is cleared and no frame is taken.
    if (refreshPending) {      
      // clear image (it is the filter guide)
      liveFrame = null;
      // load new filter pixels
      loadEffect(effectIndex);
      // clear state
      refreshPending = false;
      // skip snapshot operations
      return;
    }

    if (!frozen) {
      // display a live frame
      liveFrame = app.cameraPlayer.grabSnapshot();

      // show some help for the first frame
      if (liveFrame != null && firstFrame) {
        showMainHelp();          
        firstFrame = false;
      }
      // Without a frame there is nothing to remap; queued snapshots wait for the next one.
      if (liveFrame == null) {
        return;
      }

      // When the camera size changes, buffers are reallocated and the map reset to identity,
      // because a map only fits one pixel count.
      if (liveFrame.getHeight() != frameHeight ||
          liveFrame.getWidth() != frameWidth) {

        frameWidth = liveFrame.getWidth();
        frameHeight = liveFrame.getHeight();
        pixelCount = frameWidth * frameHeight;

        framePixels = new int[pixelCount];
        outPixels = new int[pixelCount];

        // initialize filter
        remapTable = new int[pixelCount];
        for (int i=0; i<pixelCount; i++) {
          remapTable[i] = i;
        }
      }

	  
      if (snapshotCountdown > 0) {
	
      }

      // apply filter
      remapPixels();

   
      
      // save
      if (snapshotCountdown > 0) {
        // Stores the frame after filtering, because remapPixels has already replaced liveFrame.
        Snapshot s = new Snapshot();
        s.image = liveFrame;
	      // The thumbnail is a quarter size, so 160x120 gives 40x30.
	      s.thumbnail = downscale(liveFrame, 4);
        s.setDate(new Date());
        s.effectName = effectName;
        // add snapshot to the bottom strip
        bottomStrip.addItem(s);
        
        // One queued snapshot is taken per live frame.
        snapshotCountdown--;
        updateInfoText();
	      playClick(0); 
      }
     
     

      // update screen
      repaint();
    } else {
      // show a frozen image from the gallery
      if (pendingFrame != null) {
        // A gallery image is swapped in once, then the frozen view keeps showing it.
        liveFrame = pendingFrame;
        pendingFrame = null;
      }
      repaint();
    }

  } catch (Exception e) {
    // Any failure during a tick is shown as status text instead of stopping the update thread.
    statusText = e.toString();
    repaint();
  }

  }

  
  public final void playerUpdate(Player player, String event, Object data) {

    }

  /**
   * Create a thumbnail by sampling every shrink-th pixel.
   */
  private static Image downscale(Image im, int shrink) {

    // read image data to buffer
    int w1 = im.getWidth(), h1 = im.getHeight();
    int size1 = w1 * h1;

    int w2 = w1 / shrink, h2 = h1 / shrink;
    int size2 = w2 * h2;

    int[] pixels = new int[size2];
    int[] whole = new int[size1];
    im.getRGB(whole, 0, w1, 0, 0, w1, h1);

    // target position is computed by dividing by four
    for (int xs=0; xs<w1; xs += shrink) {
      for (int ys=0; ys<h1; ys += shrink) {
        // The target index is divided by 4 with a shift, so it agrees with w2 and h2 only when
        // shrink is 4, the only value passed.
        int xa = xs >> 2;
        int ya = ys >> 2;
        pixels[ya * w2 + xa] = whole[ys * w1 + xs];
      }
    }

     return Image.createRGBImage(pixels, w2, h2, false);
  }

  
 
  /**
   * Read a filter pixels array from a filter file.
   */
  private void loadEffect(int i) {

    statusText = "Loading ..";
    repaint();

    // For example, effect 3 reads "/filter/eff3.fef2".
    String path = "/filter/eff" + i + ".fef2";
  
    DataInputStream in = null;
    try {
      InputStream is = getClass().getResourceAsStream(path);
      in = new DataInputStream(is);
      // File layout: a UTF name, then width and height as shorts, then a bit-packed map. The name
      // is taken even if the size check then rejects the file.
      effectName = in.readUTF();
      short fw = in.readShort();
      short fh = in.readShort();

      // check that the dimensions match
      int psize = fw * fh;
      // A map is applied only if its size equals the current frame's pixel count.
      if (psize != pixelCount) {
        showInfo("Not same Format!");
        repaint();
        in.close();
        return;
      }

      BitReader bin = new BitReader(in);
      PixelDecoder pdec = new PixelDecoder(fw, fh);
      pdec.decode(bin);

      // use the decoded filter map
      remapTable = pdec.getPixels();

      in.close();
      is.close();

      showInfo("Effect:" + effectName);
      repaint();
    
    } catch (Exception e) {
      showInfo("Not possible to load..");
      repaint();
      try {
        in.close();
      } catch (Exception ex) {
      }
    	return;
    }
    statusText = "Loading end..";
    updateInfoText();
	
    frozen = false;    
    repaint();
    
  }

  
  /**
   * Apply filter of indexes to the frame buffer and mark the top-left corner.
   */
  private void remapPixels() {

    // filter image through mapping
    if (liveFrame != null) {
      liveFrame.getRGB(framePixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
      for (int i=0; i<pixelCount; i++) {
        // Each map entry is a source pixel index and must lie in 0..pixelCount-1.
        outPixels[i] = framePixels[remapTable[i]];
      }

// White with alpha ignored, since the image is created without processing alpha.
int white = 0xFFFFFF;

    // white marker pixels in the top-left corner
    outPixels[0] = white;
    outPixels[1] = white;
    outPixels[frameWidth] = white;
    outPixels[frameWidth + 2] = white;
    outPixels[frameWidth * 2] = white;
    outPixels[frameWidth * 2 + 1] = white; 
   
      liveFrame = Image.createRGBImage(outPixels, frameWidth, frameHeight, false);
    }
  }


 private void playClick(int id) {
		if (!soundEnabled) {
			return;
		}

		try {
			if (id == 0) {
				// Plays note 63 for 200 ms at volume 80 out of 100.
				Manager.playTone(63, 200, 80);
			}
		} catch (MediaException e) { }
	}
}
