/*
 * A splash screen that runs and shows startup. The constructor stores the canvas size in the
 * registry, has AppContext register fonts, loads the logo and creates the progress bar stored as
 * "xProgress". The first updateAll from FunnyEffects' thread then runs AppContext.initWidgets
 * once. paintOverlay reads "stopped", "hasFilter", "bFirstTime" and the bar value to show a
 * download notice, an install notice or soft key text, and it sets ready, which gates the keys
 * that open the camera.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.DeviceProfile;
import ui.Registry;
import ui.WidgetCanvas;
import ui.font.StyledFont;
import ui.widget.ProgressBar;
import ui.widget.TextPage;

public final class StartScreen extends WidgetCanvas
{

	public ProgressBar progressBar;
	public TextPage startNotice = null;
	public TextPage downloadNotice = null;
	public boolean ready = false;
	public boolean started = false;

	public StartScreen(Registry registry)
	{
		super(registry);

		DeviceProfile dev = registry.getDeviceProfile();
		dev.setScreenSize(getWidth(), getHeight());

		// Stored before initWidgets runs, because initResolution picks the capture size from these
		// two values.
		registry.putInt("canvW", getWidth());
		registry.putInt("canvH", getHeight());

		// The registry must be an AppContext, or this cast fails.
		AppContext ctx = (AppContext) registry;
		ctx.initFonts();

		// Relies on initFonts, just above, having registered "contextFont".
		softKeyFont = super.registry.getFont("contextFont");
		setRightText(super.strings.getString("exit"));
		setFullScreenMode(true);
		try
		{
			if (super.background == null)
				super.background = Image.createImage(registry.getString("logo"));
		} catch (Exception e)
		{
		}

		ProgressBar pb = new ProgressBar(this, 5, getHeight() - 15, getWidth(), 15);
		pb.setActive(true);
		addWidget(pb);
		progressBar = pb;
		// initWidgets and paintOverlay fetch the bar by this key.
		super.registry.putObject("xProgress", progressBar, "xProgress");

		pushWidget(null);
	}

	protected final void onLayout()
	{
		DeviceProfile dev = super.registry.getDeviceProfile();
		dev.setScreenSize(getWidth(), getHeight());
		// The bar is one soft-key-font line plus 3 pixels tall, at the bottom edge, and the canvas
		// size is stored again for later use.
		int i = softKeyFont.getHeight() + 3;
		progressBar.setPosition(0, getHeight() - i);
		progressBar.setSize(getWidth(), i);
		super.registry.putInt("canvW", getWidth());
		super.registry.putInt("canvH", getHeight());
	}

	protected final void paintBackground(Graphics g)
	{
		paintGradient(g);
		// The logo is centred horizontally at one third of the height.
		if (super.background != null)
			g.drawImage(super.background, getWidth() / 2, getHeight() / 3, Graphics.HCENTER | Graphics.VCENTER);
	}

	protected final void onGameAction(int i)
	{
		FunnyEffects gmi;
		DeviceProfile dev;
		super.onGameAction(i);
		// FIRE starts the camera, but only once ready is set.
		if (i == FIRE)
		{
			gmi = (FunnyEffects) super.registry.getTypedValue("GMI", "GMI");
			// FIRE opens the camera only when ready, and it returns either way after the base
			// handler has run.
			if (gmi != null && ready)
				gmi.handleCommand("main");
			return;
		}
		if (i == RIGHT)
		{
			dev = super.registry.getDeviceProfile();
			dev.setScreenSize(getWidth(), getHeight());
			repaint();
		}
	}

	protected final void onDigitKey(int i)
	{
		// Acts only on digit 5 while the install notice is showing. It clears "stopped" and
		// "bFirstTime", which destroyApp saves, and sets ready.
		if (i == 5 && startNotice != null && startNotice.isActive())
		{
			super.registry.putBoolean("stopped", false);
			startNotice.hide();
			startNotice = null;
			super.registry.putBoolean("bFirstTime", false);
			ready = true;
			pushWidget(null);
			repaint();
		}
	}

	protected final void onLeftSoftKey()
	{
		super.onLeftSoftKey();
		FunnyEffects fe = (FunnyEffects) super.registry.getTypedValue("GMI", "GMI");
		if (fe != null && ready)
			fe.handleCommand("main");
	}

	protected final void onRightSoftKey()
	{
		super.onRightSoftKey();
		FunnyEffects fe = (FunnyEffects) super.registry.getTypedValue("GMI", "GMI");
		// Exits only while isCurrentWidget(null) holds, the state that pushWidget(null) sets in
		// the constructor and after the notice closes.
		if (fe != null && isCurrentWidget(null))
			fe.exit();
	}

	public final void updateAll()
	{
		// The started flag makes the long startup run once, on the updater thread rather than in
		// the constructor.
		if (!started)
		{
			started = true;
			AppContext ctx = (AppContext) super.registry;
			ctx.initWidgets();
		}
	}

	protected final void paintOverlay(Graphics g)
	{
		StyledFont smallinfo = super.registry.getFont("smallinfo");
		if (smallinfo == null)
		{
			return;
		} else
		{
			int h = smallinfo.getHeight() + 3;
			smallinfo.drawTextAnchored(g, super.strings.getString("copyright"), 0, getHeight() - h * 3, Graphics.TOP | Graphics.LEFT);
			smallinfo.drawTextAnchored(g, new StringBuffer().append(super.strings.getString("version")).append(" (").append(super.registry.getInt("imgxres")).append("x").append(super.registry.getInt("imgyres")).append(")").toString(), 0, getHeight() - h * 2, Graphics.TOP | Graphics.LEFT);
			ProgressBar progressbar;
			progressbar = (ProgressBar) super.registry.getTypedValue("xProgress", "xProgress");
			// While "stopped" is set, each paint forces ready to false, so the keys cannot open
			// the camera.
			if (super.registry.getBoolean("stopped"))
			{
				ready = false;
				// 260 is the value initWidgets sets just before it stops for a missing filter. The
				// notice is built once and ends with the platform name cut at the first '/', so
				// "X/1.0" gives "X".
				if (progressbar.getValue(0) >= 260 && !super.registry.getBoolean("hasFilter"))
				{
					if (downloadNotice == null)
					{
						StringBuffer stringbuffer = new StringBuffer();
						stringbuffer.append(super.strings.getString("downloadtext"));
						String s = System.getProperty("microedition.platform");
						if (s == null)
							s = "";
						int i = s.indexOf('/');
						if ( i >=0 )
							s = s.substring(0,i );
						stringbuffer.append(s );
						downloadNotice = new TextPage(this);
						downloadNotice.setText(stringbuffer);
						downloadNotice.setOverlayEnabled(true);
						addWidget(downloadNotice);
						downloadNotice.show();
					}
				}
				// A value above 200 means loadSettings has run, so "bFirstTime" holds the saved
				// value. The notice is built once, because startNotice stays set until digit 5
				// clears it.
				if (progressbar.getValue(0) > 200 && startNotice == null && super.registry.getBoolean("bFirstTime"))
				{
					StringBuffer stringbuffer = new StringBuffer();
					stringbuffer.append(super.strings.getString("installnotice"));
					startNotice = new TextPage(this);
					startNotice.setText(stringbuffer);
					startNotice.setOverlayEnabled(true);
					addWidget(startNotice);
					startNotice.show();
				}
				paintSoftKeys(g);
			} else
			{
				// ready is set once the bar reaches its maximum, 500 after initWidgets ends; until
				// then the left key shows "loading" plus the current step name.
				if (progressbar.getValue(0) >= progressbar.getMax(0))
				{
					setLeftText(super.strings.getString("pressstart"));
					ready = true;
				} else
				{
					setLeftText(new StringBuffer().append(super.strings.getString("loading")).append(super.registry.getString("doing")).toString());
				}
				paintSoftKeys(g);
			}
			return;
		}
	}
}
