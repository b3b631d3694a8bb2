import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.WidgetCanvas;
import ui.DeviceProfile;
import ui.Registry;
import ui.font.StyledFont;
import ui.widget.ProgressBar;

/**
 * Intro screen that shows loading progress and lets the user start once loading completes.
 */
public final class SplashScreen extends WidgetCanvas {
	/** Progress widget to show loading progress. */   
	public ProgressBar progressBar;

	/** Becomes true when the application is ready to start. */
	public boolean ready = false;




	public long tick = 0;

	/** True when started. */
	public boolean started = false;	


	/**
	 * Create a new splash screen instance.
	 * @param	registry	object registry for acquiring resources
	 */
	public SplashScreen(Registry registry) {
		// important: pass a reference to Registry to superclass
		super(registry);

		// initialize device information service
		DeviceProfile dev = registry.getDeviceProfile();
		// The device service is given the current size here, in onResize and on the RIGHT key.
		dev.setScreenSize(getWidth(), getHeight());

		// initialize UI fonts
		MainScreen reg = (MainScreen)registry;
		// The registry must be a MainScreen; fonts are initialised before any font lookup below.
		reg.initFonts();


		softKeyFont = this.registry.getFont("contextFont");
		setRightText(strings.getString("exit"));
		setFullScreenMode(true);
		
		// attempt loading backgound image 
		try {
			if (background == null) {
				// If the logo cannot be loaded, background stays null and paintBackground draws
				// only the gradient.
				background = Image.createImage(registry.getString("logo"));
			}
		} catch (Exception e) {  }
					
		ProgressBar pr = new ProgressBar(this, 5, getHeight() - 15, getWidth(), 15);
		addWidget(pr);
		progressBar = pr;

		// register the progress bar so the loader can update it
		this.registry.putObject("xProgress", progressBar, "xProgress");
	}



	/** 
	 * Resize the widgets if the screen resizes.
	 */
	protected final void onLayout() {

		// resize device information service
		DeviceProfile dev = registry.getDeviceProfile();
		dev.setScreenSize(getWidth(), getHeight());

		// place progress bar to the bottom of the canvas
		int h = softKeyFont.getHeight() + 3;
		// Height is the context font height plus 3 pixels, anchored to the bottom edge at full
		// width.
		progressBar.setPosition(0, getHeight() - h);
		progressBar.setSize(getWidth(), h);
	}


	protected final void onGameAction(int action) {

		super.onGameAction(action);

		if (action == Canvas.FIRE) {
			FunnyEffects gmi = (FunnyEffects)registry.getTypedValue("GMI", "GMI");
			// Starting is ignored until paintOverlay has set ready.
			if (gmi != null && ready) {
				gmi.handleCommand("main");
			}

		} else if (action == Canvas.RIGHT) {
			// resize device information service
			DeviceProfile dev = registry.getDeviceProfile();
			dev.setScreenSize(getWidth(), getHeight());

			repaint();

		}
	}
	protected final void onLeftSoftKey() {

		FunnyEffects gmi = (FunnyEffects)registry.getTypedValue("GMI", "GMI");
		if (gmi != null && ready) {
			gmi.handleCommand("main");
		}

	}


	protected final void onRightSoftKey() {
		// get registered object for exiting
		FunnyEffects gmi = (FunnyEffects)registry.getTypedValue("GMI", "GMI");
		if (gmi != null) {
			gmi.exit();
		}

	}

	protected final void paintBackground(Graphics g) {
		paintGradient(g);
		if (background != null) {
			g.drawImage(background, getWidth() / 2, getHeight() / 3, 
				Graphics.HCENTER | Graphics.VCENTER);
		}	  
	}

	/**
	* Updates additional widgets that are not part of the normal
	* drawing operation (like clocks, gauges, counters etc).
	*/
	public final void updateAll() {
		// initWidgets runs once, on the first tick of the update thread, so loading happens while
		// this screen is visible.
		if (!started) {
			started = true;
			MainScreen reg = (MainScreen)registry;
			reg.initWidgets();
		}

		// tick alternates between 0 and 1.
		tick++;
		if (tick > 1) {
			tick = 0;
		}
	}


	/**
	 * Paint the splash screen overlay.
	 */
	protected final void paintOverlay(Graphics g) {


		// prevent null pointer if resource is not yet loaded
		StyledFont f = registry.getFont("smallinfo");
		// Until fonts are loaded nothing is drawn, and ready cannot become true.
		if (f != null) {

			int lh = f.getHeight() + 3;
		
			// With a font height of 10, lh is 13, so the lines sit 39 and 26 pixels above the
			// bottom.
			f.drawTextAnchored(g, strings.getString("copyright"), 0, getHeight() - 3 * lh, 
				Graphics.TOP | Graphics.LEFT);
			
			f.drawTextAnchored(g, strings.getString("version"), 0, getHeight() - 2 * lh, 
				Graphics.TOP | Graphics.LEFT);
						
			

			// if the progress bar has reached 100%, enable the select button
			ProgressBar prb = (ProgressBar)registry.getTypedValue("xProgress", "xProgress");
			// ready is set here once the bar is full and is not reset in this class.
			if (prb.getValue(0) >= prb.getMax(0)) {
				setLeftText(strings.getString("pressstart"));
				ready = true;
			} else {
				setLeftText(strings.getString("loading"));
			}

			paintSoftKeys(g);
	
		}	  
		

	}


}
