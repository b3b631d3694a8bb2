package ui;

/**
 * Class managing the device profile for different handsets.
 */
public final class DeviceProfile {
	protected boolean configured = false;
	protected String platformName;
	public int screenWidth = 0, screenHeight = 0;
	protected Registry registry;

	public DeviceProfile(Registry registry) {
		super();
		this.registry = registry;
	}

	/**
	 * Sets the screen size the canvas is using. According to the screen size
	 * the platform name is set.
	 */
	public final void setScreenSize(int w, int h) {
		// Detection runs on the first call whatever the size. After that it runs only when the
		// width or height changes, so a repeated size event leaves platformName as it is.
		if (!configured || screenWidth != w || screenHeight != h) {
			screenWidth = w;
			screenHeight = h;
			detectPlatform();
			configured = true;
		}
	}

	/**
	 * Detects platform according to screen size.
	 */
	private void detectPlatform() {
		// Any screen at least 176 by 220 is S60H, and one at least 176 by 208 is S60. The smaller
		// sizes below must match exactly, and every other size falls to DEF.
		if ((screenWidth >= 176) && (screenHeight >= 220)) {
			platformName = "S60H";
		} else if ((screenWidth >= 176) && (screenHeight >= 208)) {
			platformName = "S60";
		} else if ((screenWidth == 128) && (screenHeight == 128)) {
			platformName = "S40S";
		} else if ((screenWidth == 128) && (screenHeight == 160)) {
			platformName = "S40H";
		} else if ((screenWidth == 132) && (screenHeight == 176)) {
			platformName = "S40HH";
		} else {
			// Setting default (small) size
			platformName = "DEF";
		}
	}

}
