/*
 * A registry of settings, fonts and shared objects for the app, filled with defaults when it is
 * built. initFonts registers named styled fonts, and initWidgets runs the startup sequence. That
 * sequence moves the "xProgress" bar from 0 to 500 while it loads saved settings, picks the
 * capture size and filter set, checks the filter file, loads arrow images and finally calls the
 * "GMI" object with "initmain". The progress bar, "RMSHandler" and "GMI" entries must be stored
 * before initWidgets runs. initResolution reads "canvW" and "canvH" from this registry.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import ui.LocaleStrings;
import ui.Registry;
import ui.RegistryEntry;
import ui.font.FontRegistry;
import ui.font.StyledFont;
import ui.widget.ProgressBar;

public final class AppContext extends Registry
{


	public AppContext()
	{
		super();
		// The "tr" entry is stored before initDefaults because that method reads the "version"
		// string from it.
		putObject("tr", new AboutScreen(), "tr");
		initDefaults();
	}

	protected final void initFonts()
	{
		int xheaderTextFontColor = 0xffffff;
		int xheaderTextFontColor2 = 0x808080;
		int xmenuTextFontBlend = 0xc3c257;
		int xinfoTextFontColor = 0xdddb27;
		int xinfoTextFontColor2 = 0xeeee27;
		int xinfoTextFontColor3 = 0x101010;

		FontRegistry mgr = getFontManager();
		mgr.register("stdTitle",
			new StyledFont("largebold", xheaderTextFontColor, true, xheaderTextFontColor2, 1, 1));

		mgr.register("stdMenuTitle",
			new StyledFont("largebold", xheaderTextFontColor, true, xheaderTextFontColor2, 1, 1));

		mgr.register("infoFont",
			new StyledFont("smallplain", xinfoTextFontColor, true, xinfoTextFontColor3, 1, 1));

		mgr.register("stdInfo",
			new StyledFont("small", xinfoTextFontColor2, true, xinfoTextFontColor3, 1, 1));

		mgr.register("contextFont",
			new StyledFont("small", 0x608060, true, xinfoTextFontColor3, 1, 1));

		mgr.register("stdMenu",
			new StyledFont("mediumplain", xmenuTextFontBlend, true, xinfoTextFontColor3, 1, 1));

		mgr.register("stdMenuFocused",
			new StyledFont("largebolditalic", xinfoTextFontColor, true, xinfoTextFontColor3, 1, 1));

		mgr.register("smallinfo",
			new StyledFont("small", xinfoTextFontColor, true, xinfoTextFontColor3, 1, 1));
	}

	protected final void initWidgets()
	{
		FontRegistry mgr = getFontManager();
		// The values passed to setValue below are on the scale set here, and StartScreen compares
		// them against 200, 260 and the bar's maximum.
		ProgressBar progressBar = (ProgressBar) getTypedValue("xProgress", "xProgress");
		progressBar.setRange(0, 0, 500, 0);

		putString("doing", "Fonts");
		progressBar.setValue(0, 100);
		// Uses the same font, colours and flags that initFonts gives "smallinfo".
		mgr.register("smallinfo",
			new StyledFont("small", 0xdddb27, true, 0x101010, 1, 1));

		putString("doing", "Data");
		progressBar.setValue(0, 200);

		RecordStorage rms;
		rms = (RecordStorage) getObject("RMSHandler");
		// The version and first-run checks below run after loadSettings has been given this
		// registry.
		rms.loadSettings(this);

		// On a first run "stopped" is set while the bar is at 200, which is when StartScreen shows
		// the install notice; this method still goes on with the later steps.
		if (getBoolean("bFirstTime"))
		{
			putBoolean("stopped", true);
		} else
		{
			// a new version shows the install notice again
			LocaleStrings ls = (LocaleStrings) getTypedValue("tr", "tr");
			if (!getString("version").equals(ls.getString("version")))
			{
				putBoolean("bFirstTime", true);
				putBoolean("stopped", true);
				putString("version", ls.getString("version"));
			}
		}
		progressBar.setValue(0, 250);
		initResolution();

		progressBar.setValue(0, 260);
		// hasFilter is set by initResolution just above; without a matching filter file the
		// sequence ends at 260, the value at which StartScreen shows the download notice.
		if (!getBoolean("hasFilter"))
		{
			putString("doing", "stopped!");
			putBoolean("stopped", true);
			return;
		}
		putString("doing", "Images");
		progressBar.setValue(0, 300);
		try
		{
			// All three images share one try block, so a failure on one skips the images after it
			// and the error is ignored.
			putEntry(new RegistryEntry("iRi", Image.createImage("/img/pf_rechts.png"), "Image"));
			putEntry(new RegistryEntry("iLi", Image.createImage("/img/pf_links.png"), "Image"));
			putEntry(new RegistryEntry("iRu", Image.createImage("/img/pf_runter.png"), "Image"));

		} catch (Exception ex1)
		{
		}
		putString("doing", "Mainscreen");
		progressBar.setValue(0, 350);

		String imei;
		imei = getString("imei");
		imei.equals("1");
		putBoolean("ir", false);
		FunnyEffects gmi;
		// Hands over to FunnyEffects, which builds the camera screen and starts capture before the
		// bar is marked ready.
		gmi = (FunnyEffects) getObject("GMI");
		gmi.handleCommand("initmain");
		putString("doing", "Ready");
		// 500 equals the upper value passed to setRange, which is what lets StartScreen switch to
		// the start prompt.
		progressBar.setValue(0, 500);
		progressBar.setValue(0, 500);
	}

	private void initDefaults()
	{
		// Defaults are written before any saved settings are read, and the version is taken from
		// the locale strings.
		putString("version", ((LocaleStrings) getTypedValue("tr", "tr")).getString("version"));
		putBoolean("stopped", false);
		putString("doing", "...");
		putInt("menuListXPos", 10);
		putInt("menuListYPos", 60);
		putInt("menuHeight", 100);
		putString("logo", "/img/funny_logo4.png");
		putBoolean("useSmoothing", false);
		putString("reg", "demo");
		putBoolean("useHelp", false);
		putBoolean("useSound", true);
		putBoolean("bFirstTime", true);
		putBoolean("ir", false);
		putRgb("bgColor", 0xa1, 0xb3, 0xc9);
		putRgb("bgColor2", 200, 250, 250);
	}

	// picks capture size and filter set for the device
	private void initResolution()
	{
		// A platform not matched below keeps these values: 160x120 jpeg with the "h160" filters.
		putInt("imgxres", 160);
		putInt("imgyres", 120);
		putString("imgenc", "jpeg");
		putBoolean("imgresnull", false);
		putString("filterdir", "/filter/");
		putString("filtername", "h160");
		String platform = System.getProperty("microedition.platform");
		if (platform == null)
			platform = "";
		String platlowercase = platform.toLowerCase();
		if (platlowercase.startsWith("nokia"))
		{
			// For Nokia the smaller canvas side picks the size. A 240x320 canvas gives 240, so
			// 240x180 png with "h240"; a side above 320 gives 320x200; a side of 128 or less gives
			// 120x90. A side from 129 to 239 keeps the defaults.
			int size = Math.min(getInt("canvW"), getInt("canvH"));
			if (size >= 240 && size <= 320)
			{
				putString("imgenc", "png");
				putInt("imgxres", 240);
				putInt("imgyres", 180);
				putString("filtername", "h240");
			} else if (size > 320)
			{
				putInt("imgxres", 320);
				putInt("imgyres", 200);
				putString("filtername", "h320");
			} else if (size <= 128)
			{
				putInt("imgxres", 120);
				putInt("imgyres", 90);
				putString("filtername", "h120");
			}
		} else if (platlowercase.startsWith("sony"))
		{
			// Sony gets a portrait 120x160 set, and imgresnull makes CameraPlayer pass null
			// snapshot parameters.
			putInt("imgxres", 120);
			putInt("imgyres", 160);
			putBoolean("imgresnull", true);
			putString("filtername", "v120");
		}
		// Checked after the size and filter name are chosen, so the check sees the final set.
		putBoolean("hasFilter", hasFilterFile());
	}

	private boolean hasFilterFile()
	{
		try
		{
			// With the defaults this builds "/filter/1h160.fef2". Only the header is read: a UTF
			// name, then width and height as shorts. The result is true only when both match the
			// chosen resolution, and a missing resource or a read error gives false.
			String filename = new StringBuffer().append(getString("filterdir")).append("1").append(getString("filtername")).append(".fef2").toString();
			InputStream is = getClass().getResourceAsStream(filename);
			DataInputStream dis = new DataInputStream(is);
			dis.readUTF();
			short w = dis.readShort();
			short h = dis.readShort();
			dis.close();
			if (w == getInt("imgxres") && h == getInt("imgyres"))
				return true;
			return false;
		} catch (Exception ex)
		{
		}
		return false;
	}


}
