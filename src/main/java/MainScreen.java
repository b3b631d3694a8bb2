
import ui.Registry;
import ui.font.FontRegistry;
import ui.font.StyledFont;
import ui.widget.ProgressBar;

/**
 * Main screen registry. The constructor registers the string table and the default settings. Fonts
 * and widgets are set up by the separate init methods.
 */
public final class MainScreen extends Registry {
	public MainScreen() {
		putObject("tr", new StringTable(), "tr");
		initSettings();
	}
	
	/**
	 * Registers text styles under the names other code looks up. GalleryWidget, for example, reads
	 * "infoFont" when it is built.
	 */
	protected final void initFonts() {
		FontRegistry registry;
		StyledFont	label;
		
		registry = getFontManager();
		
			// Settings for standard title
		label = new StyledFont("largebold", 16777215, true, 8421504, 1, 1);
		registry.register("stdTitle", label);
		
			// Settings for info text
		label = new StyledFont("smallplain", 14539559, true, 1052688, 1, 1);
		registry.register("infoFont", label);
		
			// Settings for context text
		label = new StyledFont("smallplain", 14539559, true, 1052688, 1, 1);
		registry.register("contextFont", label);
		
			// Settings for standard menu entries
		label = new StyledFont("mediumplain", 12829271, true, 1052688, 1, 1);
		registry.register("stdMenu", label);

			// Settings for selected menu entries
		label = new StyledFont("largebolditalic", 14539559, true, 1052688, 1, 1);
		registry.register("stdMenuFocused", label);

		// initWidgets registers "smallinfo" again with the same arguments.
		label = new StyledFont("small", 14539559, true, 1052688, 1, 1);
		registry.register("smallinfo", label);
	}
	
	/**
	 * Moves the progress bar from 0 to 500 in steps of 100 while settings load and the first
	 * screen opens.
	 */
	protected final void initWidgets() {
		ProgressBar		xProgress;
		FontRegistry 	fr;
		
		fr = getFontManager();
		
			// initialize progress bar
		xProgress = (ProgressBar) getTypedValue("xProgress", "xProgress");
		// The bar's range ends at 500, so each setValue below is one fifth of the way.
		xProgress.setRange(0, 0, 500, 0);
		
		xProgress.setValue(0, 100);
		StyledFont smallInfoFont = new StyledFont("small", 14539559, true, 1052688, 1, 1);
		fr.register("smallinfo", smallInfoFont);
		xProgress.setValue(0, 200);
		// Stored settings are loaded after initSettings has registered the defaults.
		GalleryStore rms = (GalleryStore) getObject("RMSHandler");
		rms.loadSettings(this);
		xProgress.setValue(0,300);
		FunnyEffects effects = (FunnyEffects)getObject("GMI");
		effects.handleCommand("initmain");
		xProgress.setValue(0,400);
		xProgress.setValue(0,500);
	}
	
		/* set global settings */
	private void initSettings() {
		// GalleryWidget places its context menu at menuListXPos and menuListYPos.
		putInt("menuListXPos", 10);
		putInt("menuListYPos", 60);
		putInt("menuHeight", 100);
		
			/* define logo image */
		putString("logo", "/img/funny_logo4.png");
		
			/* define if help screen is used */
		putBoolean("useHelp", false);
		
			/* define if sound is used */
		putBoolean("useSound", true);

			/* define background colours of screen */
		putRgb("bgColor", 161, 179, 201);
		putRgb("bgColor2", 200, 250, 250);
	}
}
