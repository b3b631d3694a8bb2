/*
 * Runs a live camera preview in which every frame is remapped through a per-pixel lookup table,
 * with galleries, menus, prompts and help bubbles stacked on top as widgets. The constructor
 * builds the widgets, sizes three pixel arrays from the registry resolution with an identity map,
 * and loads the effect catalog. Key and widget callbacks mostly just set fields (selectedIndex,
 * refreshNeeded, selectionPending, snapshotCount, pendingImage, pendingSnapshot). updateAll reads
 * those fields on its next pass: it copies a queued transfer, loads a chosen effect or grabs,
 * remaps and stores a frame. While selectionPending is set, no frames are grabbed and the last
 * output or a picked gallery image stays on screen.
 */
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import ui.DeviceProfile;
import ui.Registry;
import ui.WidgetCanvas;
import ui.font.StyledFont;
import ui.util.DataPack;
import ui.widget.ActionListener;
import ui.widget.AnimatedLabel;
import ui.widget.BluetoothSender;
import ui.widget.ChoicePrompt;
import ui.widget.ProgressBar;
import ui.widget.ListMenu;
import ui.widget.TextPage;
import ui.widget.Widget;

public final class EffectsScreen extends WidgetCanvas implements ActionListener,
		PlayerListener {
	/**
	 * Only onLayout touches this, and only once something has assigned it; it is then laid out as
	 * a 12 px strip along the bottom edge.
	 */
	public ProgressBar slider = null;

	/**
	 * Gallery along the bottom edge; new snapshots are added here by updateAll, and its size is
	 * the counter shown in the overlay.
	 */
	public ImageGallery bottomBar = null;

	/**
	 * Gallery along the top edge, backed by the record storage from the registry; transferred
	 * entries are copied into it.
	 */
	public ImageGallery topBar = null;

	public ListMenu optionsMenu = null;

	public BluetoothSender btPanel = null;

	public AnimatedLabel infoBubble = null;

	/**
	 * Yes/no prompt whose question id (1 quit, 2 bottom gallery, 3 top gallery) is passed to show
	 * and read back in onWidgetEvent.
	 */
	public ChoicePrompt actionBar = null;

	public TextPage helpPanel = null;

	public TextPage helpFilePanel = null;

	public ListMenu effectList = null;

	public FilterLoader effectCatalog = null;

	/**
	 * Supplies cameraPlayer, from which updateAll grabs each preview frame.
	 */
	private FunnyEffects effectsEngine;

	/**
	 * Image drawn by paintBackground; each remap replaces it, and a picked gallery image replaces
	 * it while the preview is held.
	 */
	private Image outputImage = null;

	/**
	 * Gallery image picked by the user, moved into outputImage on the next held pass of updateAll
	 * and then cleared.
	 */
	private Image pendingImage = null;

	private Image sourceImage = null;

	private int[] srcPixels = null;

	private int[] dstPixels = null;

	/**
	 * For each output pixel index, the source pixel index to copy from; the identity map leaves
	 * the frame unchanged. All three arrays must hold pixelCount entries and every map value must
	 * lie in 0..pixelCount-1, since remapPixels indexes srcPixels with it.
	 */
	private int[] pixelMap = null;

	/**
	 * Makes the main help appear once, after the first successful frame grab rather than at
	 * construction.
	 */
	private boolean firstFrame = true;

	/**
	 * Bit set of HELP_MAIN, HELP_GAL and HELP_SUBGAL recording which help sequences were already
	 * queued this session.
	 */
	private int helpFlags = 0;

	/**
	 * Effect name shown in the status line and stamped onto each snapshot.
	 */
	private String modeName = "Normal";

	protected StyledFont textFont = null;

	protected String statusLine = "";

	protected String counterLine = "";

	/**
	 * Bottom-gallery entry queued by a transfer request; updateAll copies it to the top gallery
	 * and clears it.
	 */
	protected PhotoEntry pendingSnapshot = null;

	private boolean initialized = true;

	private boolean soundOn = false;

	private boolean smoothingOn = false;

	/**
	 * Read from registry key "ir"; while false the gallery size limits and the bottom-gallery send
	 * restriction apply.
	 */
	private boolean fullAccess = false;

	protected Image footerImage = null;

	private int bgColor;

	int imgWidth = 0;

	int imgHeight = 0;

	int pixelCount = 0;

	/**
	 * 1-based effect number in 1..effectCount; applyEffect loads catalog entry selectedIndex - 1.
	 */
	int selectedIndex = 1;

	/**
	 * Placeholder until buildEffectList replaces it with the catalog's filter count.
	 */
	int effectCount = 10;

	boolean showOverlay = true;

	boolean refreshNeeded = false;

	/**
	 * Holds the live preview: while true updateAll grabs no frames, and FIRE first clears it
	 * instead of taking a snapshot.
	 */
	boolean selectionPending = false;

	/**
	 * FIRE presses not yet turned into gallery entries; each processed frame consumes one.
	 */
	int snapshotCount = 0;

	public boolean started = false;

	/**
	 * When all three bits are set, every help sequence has run and the help flag is switched off
	 * in the registry.
	 */
	private static final int HELP_MAIN = 1;

	private static final int HELP_GAL = 2;

	private static final int HELP_SUBGAL = 4;

	Image logoImage = null;

	/**
	 * Last message received by onMessage or text of the last exception caught in updateAll.
	 */
	public String infoMessage = new String("test");

	/**
	 * Item ids returned by addItem, compared against the value argument in onWidgetEvent.
	 */
	public int soundMenuId;

	public int backMenuId;

	public int smoothMenuId;

	public int helpMenuId;

	public int unusedMenuId;

	public int effectsMenuId;

	public EffectsScreen(Registry registry) {
		super(registry);

		// The engine is fetched from the registry, so it must be stored under "GMI" before this
		// screen is built.
		effectsEngine = (FunnyEffects) registry.getTypedValue("GMI", "GMI");
		try {
			// The logo is optional; if loading fails the layout simply has no logo height.
			logoImage = Image.createImage(registry.getString("logo"));
		} catch (Exception e) {
			logoImage = null;
		}
		registry.putString("doing", "Modules...");
		// Menus start 30 px from the top plus the logo height, e.g. a 40 px logo gives 70; later
		// widgets read this back from the registry.
		int yPos = 30;
		if (logoImage != null) {
			yPos += logoImage.getHeight();
		}
		registry.putInt("menuListYPos", yPos);

		// 30 px strip at the bottom; buildEffectList later uses its height, so it must exist
		// first.
		bottomBar = new ImageGallery(this, 0, this.getHeight() - 30, this
				.getWidth(), 30, false, null);
		bottomBar.setListener(this);
		this.addWidget(bottomBar);

		topBar = new ImageGallery(this, 0, 0, this.getWidth(), 30, true,
				(RecordStorage) registry.getTypedValue("RMSHandler", "RMSHandler"));
		topBar.setListener(this);
		this.addWidget(topBar);

		btPanel = new BluetoothSender(this, this.getWidth() / 2, registry
				.getInt("menuListYPos"), 150, this.getHeight());
		btPanel.setListener(this);
		btPanel.setAlignment(Graphics.HCENTER | Graphics.TOP);

		actionBar = new ChoicePrompt(this, this.getWidth() / 2, registry
				.getInt("menuListYPos"), 150, this.getHeight());
		actionBar.setListener(this);
		actionBar.setAlignment(Graphics.HCENTER | Graphics.TOP);

		this.addWidget(actionBar);

		this.addWidget(btPanel);

		this.infoBubble = new AnimatedLabel(this, registry
				.getFont("infoFont"), this.getWidth() / 2, this.getHeight() / 2,
				100, 20, "grow");
		// Each key later queued through showBubble is first registered here with the fly-in
		// effect.
		this.infoBubble.show("hlpMainIntro1", "flyinx");
		this.infoBubble.show("hlpMainIntro2", "flyinx");
		this.infoBubble.show("hlpMainIntro3", "flyinx");
		this.infoBubble.show("hlpMainIntro4", "flyinx");
		this.infoBubble.show("hlpMainIntro5", "flyinx");
		this.infoBubble.show("hlpMainIntro6", "flyinx");
		this.infoBubble.show("hlpMainIntro7", "flyinx");
		this.infoBubble.show("hlpGalIntro1", "flyinx");
		this.infoBubble.show("hlpGalIntro2", "flyinx");
		this.infoBubble.show("hlpGalIntro3", "flyinx");
		this.infoBubble.show("hlpGalIntro4", "flyinx");
		this.infoBubble.show("hlpGalIntro5", "flyinx");
		this.infoBubble.show("hlpGalIntro6", "flyinx");
		this.infoBubble.show("hlppGalIntro1", "flyinx");
		this.infoBubble.show("hlppGalIntro2", "flyinx");
		this.infoBubble.show("hlppGalIntro3", "flyinx");
		this.infoBubble.show("hlppGalIntro6", "flyinx");
		this.infoBubble.show("transferingtogal", "flyinx");
		this.infoBubble.show("intransfer", "flyinx");
		this.infoBubble.show("buy", "flyinx");
		this.infoBubble.show("demotext", "flyinx");
		this.infoBubble.show("PLEASE", "flyinx");

		this.helpPanel = new TextPage(this);

		// Needs helpPanel already built because it writes into it; it also stores the device
		// identifier in the registry.
		this.showSystemInfo();
		this.addWidget(this.helpPanel);

		this.helpFilePanel = new TextPage(this);
		this.helpFilePanel.appendResource("/img/help_Deutsch.txt");

		this.addWidget(this.helpFilePanel);

		registry.putString("doing", "Menus...");
		textFont = registry.getFont("infoFont");
		this.buildOptionsMenu();

		registry.putString("doing", "Effects...");

		// Initial buffers follow the registry resolution; updateAll reallocates them if the camera
		// delivers a different size.
		imgWidth = registry.getInt("imgxres");
		imgHeight = registry.getInt("imgyres");
		pixelCount = (imgWidth * imgHeight);

		srcPixels = new int[pixelCount];
		dstPixels = new int[pixelCount];
		pixelMap = new int[pixelCount];

		// Identity map: output index i copies source index i, which is the "Normal" mode.
		for (int i = 0; i < pixelCount; ++i) {
			pixelMap[i] = i;
		}

		this.buildEffectList();

		// Pushes the null entry that isCurrentWidget(null) tests for, the state in which keys
		// drive the preview directly.
		this.pushWidget(null);

		if (!started) {
			this.started = true;
		}
		// Must follow buildEffectList so the status line shows the real effect count.
		this.updateStatus();
		bgColor = registry.getInt("bgColor");

		soundOn = registry.getBoolean("useSound");
		smoothingOn = registry.getBoolean("useSmoothing");

		setRightText(strings.getString("exit"));
		setLeftText(strings.getString("menu"));

		footerImage = (Image) registry.getObject("iRu");
		fullAccess = registry.getBoolean("ir");
	}

	/**
	 * Queues the seven main-help bubbles at most once, and only when help is enabled; the all-bits
	 * check runs even if nothing was queued.
	 */
	private void showMainHelp() {
		if (registry.getBoolean("useHelp") && ((helpFlags & HELP_MAIN) == 0)) {
			this.showBubble("hlpMainIntro1");
			this.showBubble("hlpMainIntro2");
			this.showBubble("hlpMainIntro3");
			this.showBubble("hlpMainIntro4");
			this.showBubble("hlpMainIntro5");
			this.showBubble("hlpMainIntro6");
			this.showBubble("hlpMainIntro7");
			helpFlags = (helpFlags | HELP_MAIN);
		}
		if (this.helpFlags == (HELP_MAIN + HELP_GAL + HELP_SUBGAL)) {
			registry.putBoolean("useHelp", false);
		}
	}

	private void showGalleryHelp() {
		if (registry.getBoolean("useHelp") && ((helpFlags & HELP_GAL) == 0)) {
			this.showBubble("hlpGalIntro1");
			this.showBubble("hlpGalIntro2");
			this.showBubble("hlpGalIntro3");
			this.showBubble("hlpGalIntro4");
			this.showBubble("hlpGalIntro5");
			this.showBubble("hlpGalIntro6");
			this.helpFlags = (this.helpFlags | HELP_GAL);
		}
		if (this.helpFlags == (HELP_MAIN + HELP_GAL + HELP_SUBGAL)) {
			registry.putBoolean("useHelp", false);
		}
	}

	/**
	 * Same pattern as showGalleryHelp for the top gallery, reusing two of the bottom gallery's
	 * messages (4 and 5).
	 */
	private void showSecondGalleryHelp() {
		if (registry.getBoolean("useHelp") && ((helpFlags & HELP_SUBGAL) == 0)) {
			this.showBubble("hlppGalIntro1");
			this.showBubble("hlppGalIntro2");
			this.showBubble("hlppGalIntro3");
			this.showBubble("hlpGalIntro4");
			this.showBubble("hlpGalIntro5");
			this.showBubble("hlppGalIntro6");
			this.helpFlags = (this.helpFlags | HELP_SUBGAL);
		}
		if (this.helpFlags == (HELP_MAIN + HELP_GAL + HELP_SUBGAL)) {
			registry.putBoolean("useHelp", false);
		}
	}

	/**
	 * Each toggle item is labelled "name:on" or "name:off" from the current registry flag; the
	 * returned ids route later events.
	 */
	private void buildOptionsMenu() {
		optionsMenu = new ListMenu(this, this.getWidth() / 2, registry
				.getInt("menuListYPos"), this.getWidth(), this.getHeight());
		optionsMenu.setAlignment(Graphics.HCENTER | Graphics.TOP);
		String helpOnOff = new String("on");
		if (registry.getBoolean("useHelp") == false) {
			helpOnOff = new String("off");
		}
		this.helpMenuId = optionsMenu.addItem(strings.getString("help") + ":"
				+ strings.getString(helpOnOff));

		String onOff = new String("on");
		if (registry.getBoolean("useSound") == false) {
			onOff = new String("off");
		}
		this.soundMenuId = optionsMenu.addItem(strings.getString("sound") + ":"
				+ strings.getString(onOff));
		soundOn = registry.getBoolean("useSound");

		String smoothOnOff = new String("on");
		if (registry.getBoolean("useSmoothing") == false) {
			smoothOnOff = new String("off");
		}
		this.smoothMenuId = optionsMenu.addItem(strings.getString("smooth")
				+ ":" + strings.getString(smoothOnOff));

		this.effectsMenuId = optionsMenu.addItem(strings
				.getString("effectlist"));
		this.backMenuId = optionsMenu.addItem(strings.getString("back"));
		optionsMenu.setTitle(strings.getString("mainmenu"));
		optionsMenu.setListener(this);
		optionsMenu.setActive(false);
		optionsMenu.setAlignment(Graphics.HCENTER | Graphics.TOP);
		this.addWidget(optionsMenu);
		this.pushWidget(null);
	}

	private void buildEffectList() {
		effectCatalog = new FilterLoader(registry);

		// List height is the screen minus two bar heights and the logo, e.g. 320 - 2*30 - 40 =
		// 200.
		int listHeight = this.getHeight() - bottomBar.getHeight() * 2;
		if (logoImage != null) {
			listHeight -= logoImage.getHeight();
		}
		effectList = new ListMenu(this, this.getWidth() / 2, registry
				.getInt("menuListYPos"), this.getWidth(), listHeight);
		effectList.setListener(this);
		effectList.setActive(false);
		effectList.setAlignment(Graphics.HCENTER | Graphics.TOP);
		effectList.setTitle(strings.getString("effectlist"));
		effectList.setItems(effectCatalog.getFilters());
		this.addWidget(effectList);

		// Replaces the default count so that wrapping in onGameAction follows the catalog.
		effectCount = effectCatalog.getFilterCount();
	}

	/**
	 * Dispatches by source widget through several separate if blocks, so one event can match more
	 * than one block (the gallery chain and the btsend block both test topBar and bottomBar).
	 */
	public final void onWidgetEvent(Widget widget, String event, int value) {
		if (widget == optionsMenu) {
			// Left or right on the sound item flips the registry flag; the label shows the new
			// state, so true becomes "off".
			if ((value == this.soundMenuId)
					&& (event.equals("menuRight") || event.equals("menuLeft"))) {
				boolean currVal = registry.getBoolean("useSound");
				String onOff = new String("on");
				boolean sound = true;
				if (currVal) {
					onOff = new String("off");
					sound = false;
				}
				registry.putBoolean("useSound", sound);
				optionsMenu.setItem(value, strings.getString("sound") + ":"
						+ strings.getString(onOff));
				soundOn = registry.getBoolean("useSound");
			}
			if (value == this.helpMenuId) {
				if (event.equals("menuRight") || event.equals("menuLeft")) {
					boolean currVal = registry.getBoolean("useHelp");
					String onOff = new String("on");
					boolean enabled = true;
					if (currVal) {
						onOff = new String("off");
						enabled = false;
					}
					registry.putBoolean("useHelp", enabled);
					optionsMenu.setItem(value, strings.getString("help") + ":"
							+ strings.getString(onOff));
				}
			}
			if (value == this.smoothMenuId) {
				if (event.equals("menuRight") || event.equals("menuLeft")) {
					boolean currVal = registry.getBoolean("useSmoothing");
					String onOff = new String("on");
					boolean enabled = true;
					if (currVal) {
						onOff = new String("off");
						enabled = false;
					}
					registry.putBoolean("useSmoothing", enabled);
					optionsMenu.setItem(value, strings.getString("smooth")
							+ ":" + strings.getString(onOff));
					smoothingOn = registry.getBoolean("useSmoothing");
				}
			}
			if (value == this.unusedMenuId) {
				if (event.equals("menuSelect")) {
				}
			}
			// The list is 0-based while selectedIndex is 1-based, hence the - 1 to highlight the
			// current effect.
			if (value == this.effectsMenuId) {
				if (event.equals("menuSelect")) {
					optionsMenu.hide();
					effectList.setSelectedIndex(selectedIndex - 1);
					effectList.show();
				}
			}
			// When a widget closes back to the main view, sound state is re-read and the main help
			// may appear.
			if (event.equals("onReturn")) {
				if (this.isCurrentWidget(null)) {
					soundOn = registry.getBoolean("useSound");
					this.showMainHelp();
				}
			} else if (value == backMenuId) {
				if (this.isCurrentWidget(null) == false) {
					this.getCurrentWidget().setActive(false);
					this.popWidget();
				}
				if (this.isCurrentWidget(null)) {
					this.showMainHelp();
					this.selectionPending = false;
				}
			}
		} else if (widget == btPanel) {
			if (event.equals("close") || event.equals("open")) {
			} else if (event.equals("nobt")) {
			}
		} else if (widget == bottomBar) {
			// Picking an image holds the preview; updateAll shows the image on its next pass.
			if (event.equals("onImgSelect")) {
				PhotoEntry p = bottomBar.getSelectedItem();
				if (p != null) {
					this.selectionPending = true;
					this.pendingImage = p.getImage();
				}
			} else if (event.equals("onReturn")) {
				if (this.isCurrentWidget(null)) {
					this.showMainHelp();
					this.updateStatus();
				}
			} else if (event.equals("onTransfer")) {
				// Only acts while the bottom gallery is open and current. Without full access the
				// top gallery is capped: with 3 or more entries the demo bubbles appear instead.
				if (bottomBar.open && this.isCurrentWidget(bottomBar)) {
					if ((topBar.size() > 2) && (!fullAccess)) {
						this.showBubble("demotext");
						this.showBubble("buy");
						this.showBubble("PLEASE");
						this.getCurrentWidget().hide();
					} else {
						PhotoEntry p = bottomBar.getSelectedItem();
						if (p != null) {
							this.infoBubble.setActive(true);
							pendingSnapshot = p;
							this.showBubble("intransfer");
						}
					}
				}
			}
		} else if (widget == topBar) {
			if (event.equals("onImgSelect")) {
				PhotoEntry p = topBar.getSelectedItem();
				if (p != null) {
					this.selectionPending = true;
					this.pendingImage = p.getImage();
				}
			}
			if (event.equals("onReturn")) {
				if (this.isCurrentWidget(null)) {
					this.showMainHelp();
				}
			}
		}

		// A send from the top gallery always proceeds; one from the bottom gallery needs full
		// access. The pack carries width, height and image, plus the entry's own fields added by
		// saveTo.
		if (widget == topBar || widget == bottomBar) {
			if (event.equals("btsend")) {
				if ((widget == topBar) || (fullAccess)) {
					PhotoEntry p = null;
					if (widget == bottomBar) {
						p = bottomBar.getSelectedItem();
					} else if (widget == topBar) {
						p = topBar.getSelectedItem();
					}
					if (p != null) {
						DataPack data = new DataPack();
						Image img = p.getImage();
						data.addInt("imgw", img.getWidth());
						data.addInt("imgh", img.getHeight());
						data.addImage("img", img);
						p.saveTo(data);
						this.btPanel.setSelectedIndex(0);
						this.btPanel.startTransfer(data);
					}
				} else {
					this.showBubble("demotext");
					this.showBubble("buy");
					this.showBubble("PLEASE");
				}
			}
		}

		if (widget == actionBar) {
			// The prompt is hidden before the answer is handled, so any event from it closes it;
			// only "menuSelect" with yes acts on the question id.
			int question = actionBar.getSelected();
			actionBar.hide();
			if (event.equals("menuSelect")) {
				if (question == 1) {
					if (actionBar.isYes()) {
						FunnyEffects e = (FunnyEffects) registry.getTypedValue("GMI",
								"GMI");
						if (e != null) {
							e.exit();
						}
					}
				} else if (question == 2) {
					if (actionBar.isYes()) {
						bottomBar.onActivate(true);
					}
				} else if (question == 3) {
					if (actionBar.isYes()) {
						topBar.onActivate(true);
					}
				}
			}
		}

		// The value is the 0-based list row; the loaded filter's tag, not the row, becomes
		// selectedIndex, and applyEffect loads tag - 1 again.
		if (widget == effectList) {
			if (event.equals("menuSelect")) {
				PackedBitmap pb = effectCatalog.loadFilter(value);
				int filterId = 0;
				if (pb != null) {
					filterId = pb.getTag();
				}
				// Filter tags are 1-based ids; a filter that fails to load or a tag outside
				// 1..effectCount leaves the list open and the current effect unchanged.
				if (filterId > 0 && filterId <= effectCount) {
					effectList.hide();
					selectedIndex = filterId;
					refreshNeeded = true;
					selectionPending = false;
				}
			}
		}
	}

	/**
	 * "info" with a null payload only stores a placeholder text; any other payload must be a
	 * String and is shown as a bubble.
	 */
	public final void onMessage(String name, Object info) {
		if (name.equals("info")) {
			if (info == null) {
				this.infoMessage = "infomsg=null";
			} else {
				this.infoMessage = (String) info;
				this.showInfo(this.infoMessage);
			}
		} else if (name.equals("holdPic")) {
			// The payload must be a non-null String: "0" releases the held preview, any other
			// value holds it.
			String holdPicStr = (String) info;
			if (holdPicStr.equals("0") == false) {
				selectionPending = true;
			} else {
				selectionPending = false;
			}
		} else if (name.equals("setImg")) {
		} else if (name.equals("do")) {
			String toDo = info.toString();
			if (toDo.equals("btsend")) {
			}
		} else if (name.equals("ask")) {
			// Asks the delete-all question with id 2 or 3 depending on which gallery is current;
			// nothing happens if neither is.
			if (this.isCurrentWidget(bottomBar)) {
				actionBar.show("suredelall", 2);
			} else if (this.isCurrentWidget(topBar)) {
				actionBar.show("suredelall", 3);
			}
		}
	}

	/**
	 * An active widget takes every game action; the cases below apply only on the main view.
	 */
	protected final void onGameAction(int gameAction) {
		if (this.isCurrentWidget(null) == false) {
			Widget w = this.getCurrentWidget();
			w.handleKey(gameAction);
			return;
		}

		if (gameAction == Canvas.FIRE) {
			if (this.isCurrentWidget(null)) {
				// The first FIRE after a hold resumes the preview instead of taking a picture.
				if (selectionPending) {
					selectionPending = false;
					return;
				}
				// Without full access the bottom gallery is capped: with 6 or more entries FIRE
				// shows the demo bubbles.
				if (bottomBar.size() > 5 && (!fullAccess)) {
					this.showBubble("demotext");
					this.showBubble("buy");
					this.showBubble("PLEASE");
					return;
				}
				// The snapshot itself is taken by updateAll from the next remapped frame.
				snapshotCount++;
				return;
			} else if (this.isCurrentWidget(bottomBar)) {
				bottomBar.select(bottomBar.size() - 1);
			}
			if (this.isCurrentWidget(topBar)) {
				topBar.select(topBar.size() - 1);
				return;
			}

		} else if (gameAction == Canvas.DOWN) {
			// Down opens the bottom gallery and up opens the top one; both hold the preview while
			// browsing.
			if (this.isCurrentWidget(null)) {
				selectionPending = true;
				bottomBar.show();
				this.showGalleryHelp();
				return;
			}
		} else if (gameAction == Canvas.UP) {
			if (this.isCurrentWidget(null)) {
				selectionPending = true;
				topBar.show();
				this.showSecondGalleryHelp();
				return;
			}
		} else if (gameAction == Canvas.KEY_NUM1) {
			return;
		} else if (gameAction == Canvas.KEY_NUM2) {
			return;
		} else if (this.isCurrentWidget(null)) {
			// Effects wrap around: with effectCount 10, RIGHT from 10 gives 1 and LEFT from 1
			// gives 10; refreshNeeded makes updateAll load the new map.
			if (gameAction == Canvas.RIGHT) {
				selectedIndex++;
				if (selectedIndex > effectCount) {
					selectedIndex = 1;
				}
				refreshNeeded = true;
			} else if (gameAction == Canvas.LEFT) {
				selectedIndex--;
				if (selectedIndex < 1) {
					selectedIndex = effectCount;
				}
				refreshNeeded = true;
			}
		}

	}

	/**
	 * Digit keys go to an active widget as key releases; otherwise 2, 5, 7 and 8 act on the
	 * preview.
	 */
	protected final void onDigitKey(int digit) {
		if (this.isCurrentWidget(null) == false) {
			Widget w = this.getCurrentWidget();
			w.onKeyReleased(digit);
			return;
		}

		if (digit == 2) {
			// Back to the identity map without changing selectedIndex, so the status number stays
			// while the name reads "Normal".
			for (int i = 0; i < pixelCount; ++i) {
				pixelMap[i] = i;
			}
			modeName = "Normal";
		} else if (digit == 7) {
			// Toggles smoothing, stores it, keeps the options menu label in step and shows
			// "smooth-on" or "smooth-off".
			String smoothOnOff = strings.getString("smooth") + "-";
			String onOff = new String("on");
			if (smoothingOn == true) {
				smoothingOn = false;
				onOff = new String("off");
				smoothOnOff = smoothOnOff + strings.getString("off");
			} else {
				smoothingOn = true;
				smoothOnOff = smoothOnOff + strings.getString("on");
			}
			registry.putBoolean("useSmoothing", smoothingOn);
			optionsMenu.setItem(smoothMenuId, strings.getString("smooth") + ":"
					+ strings.getString(onOff));
			this.showInfo(smoothOnOff);
		} else if (digit == 8) {
			this.helpPanel.show();

		} else if (digit == 5) {
			effectList.setSelectedIndex(selectedIndex - 1);
			effectList.show();
		}
	}

	/**
	 * With a widget active the left soft key selects in it; on the main view it holds the preview
	 * and opens the options menu.
	 */
	protected final void onLeftSoftKey() {
		if (this.isCurrentWidget(null) == false) {
			Widget w = this.getCurrentWidget();
			w.onSelect();
			return;
		}
		if (this.isCurrentWidget(optionsMenu)) {
			optionsMenu.show();
			if (this.isCurrentWidget(null)) {
				selectionPending = false;
				return;
			}
		} else if (this.isCurrentWidget(null)) {
			selectionPending = true;
			optionsMenu.show();
		}
	}

	/**
	 * On the main view the right soft key asks the quit question (id 1); a yes makes onWidgetEvent
	 * call exit on the engine.
	 */
	protected final void onRightSoftKey() {
		if (this.isCurrentWidget(null) == false) {
			Widget w = this.getCurrentWidget();
			w.onBack();
			return;
		}
		this.actionBar.show("surequit", 1);
	}

	/**
	 * Holds the preview and blanks the soft-key labels; onDeactivate puts the "exit" and "menu"
	 * labels back.
	 */
	protected final void onActivate() {
		selectionPending = true;
		this.setRightText("");
		this.setLeftText("");
		this.setContextFontEnabled(false);
	}

	protected final void onDeactivate() {
		this.setContextFontEnabled(true);
		this.setRightText(strings.getString("exit"));
		this.setLeftText(strings.getString("menu"));
	}

	/**
	 * Keeps the device profile's screen size in step with the canvas before placing the optional
	 * slider.
	 */
	protected final void onLayout() {
		DeviceProfile cfg = registry.getDeviceProfile();
		cfg.setScreenSize(this.getWidth(), this.getHeight());
		if (slider != null) {
			slider.setPosition(0, this.getHeight() - 12);
			slider.setSize(this.getWidth(), 12);
		}
	}

	/**
	 * The output image is centred horizontally 1 px below the logo; with no logo it starts at y =
	 * 1.
	 */
	protected final void paintBackground(Graphics g) {
		g.setColor(bgColor);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		int halfWidth = this.getWidth() / 2;
		int logoHeight = 0;
		if (logoImage != null) {
			g.drawImage(this.logoImage, halfWidth, 0, Graphics.HCENTER | Graphics.TOP);
			logoHeight = logoImage.getHeight();
		}
		if (outputImage != null) {
			if (showOverlay) {
				g.drawImage(outputImage, halfWidth, logoHeight + 1,
						Graphics.HCENTER | Graphics.TOP);
				if (this.selectionPending && this.isCurrentWidget(null)) {
					// pause marker shown while the live preview is held
					g.setColor(40, 180, 5);
					// The two 5x10 bars sit 20 and 10 px left of the image's right edge; e.g.
					// screen 240 and imgWidth 160 put them at x 180 and 190.
					int markerY = logoHeight + 1 + 2;
					int halfImgWidth = imgWidth / 2;
					g.fillRect(halfWidth + halfImgWidth - 20, markerY, 5, 10);
					g.fillRect(halfWidth + halfImgWidth - 10, markerY, 5, 10);
				}
			}
		}
		this.paintSoftKeys(g);
	}

	/**
	 * Builds e.g. "3/10 - Normal" and the bottom-gallery count; callers must rerun it after
	 * changing either.
	 */
	private void updateStatus() {
		this.statusLine = selectedIndex + "/" + effectCount + " - " + modeName;
		this.counterLine = ("" + this.bottomBar.size());
	}

	/**
	 * Status and counter sit two text lines above the bottom edge and appear only on the main
	 * view; the bubble is painted in every state.
	 */
	protected final void paintOverlay(Graphics g) {
		if (this.isCurrentWidget(null)) {

			g.setColor(0x00FFFFFF);
			try {
				int lineHeight = this.textFont.getHeight() + 1;
				this.textFont.drawText(g, this.statusLine, 0, this.getHeight()
						- lineHeight * 2);
				this.textFont.drawTextAnchored(g, this.counterLine, this.getWidth(),
						this.getHeight() - lineHeight * 2, Graphics.RIGHT | Graphics.TOP);

			} catch (Exception e) {
				g.drawString("othernull", 0, this.getHeight() - 10, Graphics.TOP
						| Graphics.LEFT);
			}

			if (footerImage != null) {
				g.drawImage(footerImage, this.getWidth() / 2,
						this.getHeight() - footerImage.getHeight(),
						Graphics.HCENTER | Graphics.TOP);

			}

		}
		if (this.infoBubble != null) {
			this.infoBubble.paint(g);
		}

	}

	/**
	 * Plays the text under the "info" key and then queues that key for display.
	 */
	private void showInfo(String s) {
		if (this.infoBubble != null) {
			this.infoBubble.playEffect(s, "info", "flyinx");
			this.infoBubble.enqueue("info");
		}
	}

	private void showBubble(String s) {
		if (this.infoBubble != null) {
			this.infoBubble.enqueue(s);
		}
	}

	/**
	 * The order matters: a queued transfer is done first, then a pending effect change, which
	 * returns early so no frame is grabbed on that pass. Otherwise a frame is remapped or the held
	 * image is shown. Any exception is stored in infoMessage instead of escaping the frame loop.
	 */
	public final void updateAll() {
		try {
			super.updateAll();

			if (this.infoBubble != null) {
				this.infoBubble.update();
				if (this.infoBubble.hasPending()) {
					this.repaint();
				}
			}
			if (this.pendingSnapshot != null) {
				this.repaint();
				this.topBar.addCopy(this.pendingSnapshot);
				this.bottomBar.removeSelected();
				this.pendingSnapshot = null;
			}
			if (this.refreshNeeded) {
				outputImage = null;
				this.applyEffect(selectedIndex);
				this.refreshNeeded = false;
				this.selectionPending = false;
				return;
			}
			if (selectionPending == false) {
				sourceImage = effectsEngine.cameraPlayer.grabSnapshot();
				if (sourceImage != null && this.firstFrame) {
					this.showMainHelp();
					this.firstFrame = false;
				}
				// Without a frame there is nothing to remap; queued snapshots wait for the next one.
				if (sourceImage == null) {
					return;
				}
				// A frame of a new size resets all three buffers and the identity map, so a loaded
				// effect map is dropped while modeName is kept.
				if (sourceImage.getHeight() != imgHeight
						|| sourceImage.getWidth() != imgWidth) {
					imgWidth = sourceImage.getWidth();
					imgHeight = sourceImage.getHeight();
					pixelCount = (imgWidth * imgHeight);

					srcPixels = new int[pixelCount];
					dstPixels = new int[pixelCount];
					pixelMap = new int[pixelCount];

					for (int i = 0; i < pixelCount; ++i) {
						pixelMap[i] = i;
					}
				}

				if (smoothingOn) {

					this.applyBlur();
				} else {
					this.remapPixels();
				}
				if (snapshotCount > 0) {
					PhotoEntry photo = new PhotoEntry();
					photo.image = this.outputImage;
					// Thumbnails shrink by imgWidth / 40, e.g. a 160x120 frame uses factor 4 and
					// gives a 40x30 thumbnail.
					int scaler = imgWidth / 40;
					Image scaled = shrinkImage(this.outputImage, scaler);
					photo.thumbnail = scaled;
					photo.setDate(new Date());
					photo.effect = this.modeName;
					this.bottomBar.addItem(photo);
					snapshotCount--;
					this.updateStatus();
					this.playClick(0);
				}
				this.repaint();
			} else {
				// While held, the picked gallery image is shown once and the output is otherwise
				// left unchanged.
				if (this.pendingImage != null) {
					this.outputImage = this.pendingImage;
					this.pendingImage = null;
				}
				this.repaint();
			}
		} catch (Exception e) {
			this.infoMessage = e.toString();
			this.repaint();
		}
	}

	/**
	 * Player events need no handling here.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
	}

	// nearest-neighbour downscale by an integer factor
	private static Image shrinkImage(Image image, int f) {
		int w = image.getWidth();
		int h = image.getHeight();

		int pixelCount = w * h;
		int targetWidth = w / f;
		int targetHeight = h / f;
		int targetCount = targetWidth * targetHeight;

		int[] targetPixels = new int[targetCount];
		int[] sourcePixels = new int[pixelCount];

		image.getRGB(sourcePixels, 0, w, 0, 0, w, h);

		// Only whole blocks of f pixels are sampled: rows and columns past targetWidth * f and
		// targetHeight * f are dropped, and each block keeps its top-left pixel.
		for (int y = 0; y < targetHeight * f; y += f) {
			// Each sampled source row y maps to target row y / f, e.g. f = 4 and y = 8 give target
			// row 2, starting at index 2 * targetWidth.
			int targetRow = ((y / f) * targetWidth);
			int sourceRow = y * w;
			int targetX = 0;
			for (int x = 0; x < targetWidth * f; x += f) {
				targetPixels[targetRow + targetX] = sourcePixels[sourceRow + x];
				targetX++;
			}
		}

		return Image.createRGBImage(targetPixels, targetWidth, targetHeight, false);
	}

	/**
	 * The catalog is 0-based, hence the - 1. A filter must match the camera size exactly; its
	 * pixel data becomes the lookup map directly.
	 */
	private void applyEffect(int selectedFilter) {
		this.repaint();
		PackedBitmap filter = effectCatalog.loadFilter(selectedFilter - 1);
		if (filter != null) {
			int filterWidth = filter.getWidth();
			int filterHeight = filter.getHeight();
			if (filterWidth == imgWidth && filterHeight == imgHeight) {
				modeName = filter.getName();
				pixelMap = filter.getPixels();
				this.updateStatus();
				this.repaint();
			} else {
				this.showInfo(this.strings.getString("novalideffectformat"));
				this.repaint();
			}
		} else {
			this.showInfo(this.strings.getString("errLoadingEffect"));
			this.repaint();
		}
	}

	/**
	 * Gather step: output pixel i copies source pixel pixelMap[i]; e.g. a map with pixelMap[i] =
	 * pixelCount - 1 - i turns the frame upside down.
	 */
	private void remapPixels() {
		if (sourceImage == null)
			return;
		sourceImage
				.getRGB(this.srcPixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
		for (int i = 0; i < pixelCount; i++) {
			dstPixels[i] = srcPixels[pixelMap[i]];
		}
		outputImage = Image.createRGBImage(dstPixels, imgWidth, imgHeight,
				false);
	}

	// remaps pixels and averages each inner pixel (double weight) with its four neighbours
	private void applyBlur() {
		if (sourceImage == null)
			return;
		sourceImage
				.getRGB(this.srcPixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
		// The loop starts at the second row and second column, matching x = 1 and y = 1, and stops
		// one pixel short of the last row.
		int bottomI = pixelCount - imgWidth - 1;
		int red = 0, green = 0, blue = 0;
		int x = 1;
		int y = 1;
		for (int i = imgWidth + 1; i < bottomI; ++i) {
			// Edge columns are copied through the map without averaging, because their left or
			// right neighbour would wrap to another row.
			if (x == 0 || x == imgWidth - 1 || y == 0 || y == imgHeight - 1) {
				dstPixels[i] = srcPixels[pixelMap[i]];
			} else {
				// Neighbours are looked up through pixelMap at the neighbouring output positions,
				// so the blur works on the remapped image.
				int c = srcPixels[pixelMap[i]];
				red += ((c >> 16) & 0xFF) << 1;
				green += ((c >> 8) & 0xFF) << 1;
				blue += ((c) & 0xFF) << 1;
				c = srcPixels[pixelMap[i + 1]];
				red += (c >> 16) & 0xFF;
				green += (c >> 8) & 0xFF;
				blue += (c) & 0xFF;
				c = srcPixels[pixelMap[i - 1]];
				red += (c >> 16) & 0xFF;
				green += (c >> 8) & 0xFF;
				blue += (c) & 0xFF;
				c = srcPixels[pixelMap[i - imgWidth]];
				red += (c >> 16) & 0xFF;
				green += (c >> 8) & 0xFF;
				blue += (c) & 0xFF;
				c = srcPixels[pixelMap[i + imgWidth]];
				red += (c >> 16) & 0xFF;
				green += (c >> 8) & 0xFF;
				blue += (c) & 0xFF;
				// The total weight is 2 + 4 = 6; e.g. a centre red of 120 and four neighbours of
				// 60 give (240 + 240) / 6 = 80. The result carries no alpha bits, but alpha is not
				// processed.
				c = (((red / 6) << 16))
						| (((green / 6) << 8)) | ((blue / 6));
				dstPixels[i] = c;
				red = green = blue = 0;
			}
			x++;
			if (x == imgWidth) {
				x = 0;
				y++;
				if (y == imgHeight) {
					break;
				}
			}
		}
		outputImage = Image.createRGBImage(dstPixels, imgWidth, imgHeight,
				false);
	}

	/**
	 * Plays a short tone (note 66, 200 ms, volume 100) only when sound is on and duration is 0; a
	 * media failure is ignored.
	 */
	private void playClick(int duration) {
		if (soundOn && duration == 0)
			try {
				Manager.playTone(66, 200, 100);
			} catch (MediaException e) {
			}
	}

	/**
	 * Builds tagged text for the help panel, where "<f=...>" picks a font and "<p>" starts a line.
	 * It also stores the device identifier, or "1" when none is found, under "imei" in the
	 * registry.
	 */
	private void showSystemInfo() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<f=stdTitle>Snapshot Encodings:<p><f=stdInfo>");
		buffer.append(System
				.getProperty("video.snapshot.encodings"));
		buffer.append("<p>");
		buffer.append("<f=stdTitle>Video Encodings:");
		buffer.append("<p><f=stdInfo>");
		buffer.append(System.getProperty("video.encodings"));
		buffer.append("<p>");
		buffer.append("<p>");

		// Content types go through the same filter as identifier properties, so short values are
		// left out.
		String[] contentTypes = Manager.getSupportedContentTypes(null);
		if (contentTypes != null) {
			buffer.append("<f=stdTitle>Properties:");
			buffer.append("<p><f=stdInfo>");
			for (int i = 0; i < contentTypes.length; i++) {
				String p = contentTypes[i];
				if (isUsefulProperty(p)) {
					buffer.append(p);
					buffer.append("<p>");
				}
			}
		}
		buffer.append("<f=stdTitle>Platform:<p><f=stdInfo>");
		buffer.append(System.getProperty("microedition.platform"));

		buffer.append("<p><f=stdTitle>IMEI:<p><f=stdInfo>");
		String imei = findImei();
		if (imei == null) {
			registry.putString("imei", "1");
			buffer.append("NO IMEI!");
		} else {
			registry.putString("imei", imei);
			buffer.append(imei);
		}
		buffer.append("<p><f=stdTitle>Registered to:<p><f=stdInfo>");
		buffer.append(registry.getString("reg"));
		this.helpPanel.setText(buffer);
		System.out.println(buffer.toString());
	}

	private String findImei() {
		// Property names are tried in order and the first useful value wins.
		String[] props = { "phone.IMEI",
				"IMEI",
				"com.nokia.mid.imei",
				"com.nokia.IMEI",
				"phone.imei",
				"com.samsung.IMEI",
				"com.siemens.IMEI",
		};
		for (int i = 0; i < props.length; i++) {
			String v = System.getProperty(props[i]);
			if (isUsefulProperty(v)) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Rejects null, values containing "java.lang" and values of 5 characters or fewer; e.g.
	 * "audio" is rejected and "audio/x-wav" is kept.
	 */
	private static boolean isUsefulProperty(String v) {
		if (v == null) {
			return false;
		} else if (v.indexOf("java.lang") >= 0) {
			return false;
		} else if (v.length() <= 5) {
			return false;
		} else {
			return true;
		}
	}

}
