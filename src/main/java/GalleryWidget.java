/*
 * Shows Snapshot items as a horizontal thumbnail strip that slides in and out of view, optionally
 * backed by a GalleryStore. The constructor loads one item per stored key and builds the context
 * menu. setVisibleGallery pushes the widget and sets scrollSpeed to -3. update then moves currentY
 * each frame until it reaches the open position (isOpen true) or a closed position (fires
 * "onReturn"), and closeGallery starts the reverse slide. Keys move selectedIndex while the strip
 * is open. Menu actions and key-release codes delete items or forward "onTransfer" and "btsend" to
 * the listener. With a store, items are saved under unique numeric keys and deletions also remove
 * the stored entry; without one, the list lives only in memory.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.WidgetCanvas;
import ui.LocaleStrings;
import ui.font.StyledFont;
import ui.util.DataPack;
import ui.widget.ListMenu;
import ui.widget.Widget;
import ui.widget.WidgetListener;

public final class GalleryWidget extends Widget implements WidgetListener {
    public int margin = 20;
    protected StyledFont infoFont = null;
    protected String infoText = "No Image in Gallery";
    /**
     * These getWidth and getHeight calls run before the constructor body, which then overwrites
     * openOffset, slideLength and currentY.
     */
    public int openOffset = getWidth();
    public int slideLength = 30;
    public boolean isOpen = false;
    /**
     * This is the strip's current top edge; update animates it between the open and closed
     * positions.
     */
    public int currentY = getHeight();
    public int scrollSpeed = 0;
    public int selectedIndex = 0;
    /**
     * The order follows listKeys plus later additions, and selectedIndex indexes into it.
     */
    public Vector items = new Vector(); // items of Snapshot
    public boolean openFromBottom = false;
    GalleryStore store = null;
    ListMenu contextMenu = null;
    long lastFrameTime = System.currentTimeMillis(); 

	public GalleryWidget(WidgetCanvas parent, int x, int y, int iWidth, int iHeight, boolean bottomApp, GalleryStore db) {
		super(parent, x, y, iWidth, iHeight);
		top = y;
		left = x;
		width = iWidth;
		height = iHeight;
		// The strip starts one height away from y, on the side it slides in from.
		if (bottomApp) {
			currentY = y - iHeight;
		} else {
			currentY = y + iHeight;
		}
		openOffset = width;
		slideLength = height;
		store = db;
		openFromBottom = bottomApp;
		infoFont = parent.registry.getFont("infoFont");
		loadItems();
		buildContextMenu();
	}
	
	private void buildContextMenu() {
		contextMenu = new ListMenu(display, display.registry.getInt("menuListXPos"), display.registry.getInt("menuListYPos"),
				display.getWidth(), display.getHeight());
		
		LocaleStrings tr = display.strings;
		
		// The transfer entry exists only without a store, which shifts menu positions;
		// onWidgetEvent matches actions by label text, not by index.
		if ( store == null ) {
			contextMenu.addItem(tr.getString("transfertogal"));
		}
		contextMenu.addItem(tr.getString("menuDel"));
		contextMenu.addItem(tr.getString("menuDelAll"));
		contextMenu.addItem(tr.getString("menuSendBT"));
		contextMenu.addItem(tr.getString("back"));
		contextMenu.setActive(false);
		
		contextMenu.setListener(this);
	}
	
	public final void paint(Graphics g) {
		// The strip counts as hidden once currentY reaches its bottom edge, but an active menu is
		// still painted.
		if (currentY >= getY() + getHeight()) {
			if (contextMenu != null && contextMenu.isActive()) {
				contextMenu.paint(g);
			}
			return; // gallery is out of view
		}
		g.setColor(85, 147, 243);
		g.fillRect(0, currentY, getWidth(), getHeight());	
		Image img;
		Enumeration e;
		int curX = 0, cnt = 0;
		// Item cnt is drawn at currentOffset - wi*(selectedIndex-cnt), so the selected item sits
		// at currentOffset. Example: getWidth()=176 gives currentOffset 68. With 40-pixel
		// thumbnails and selectedIndex 2, items 0 to 3 land at -12, 28, 68 and 108.
		final int thumbWidth = getWidth() / 2, thumbHeight = 30;
		int wi = 40, hi = thumbHeight;
		int currentOffset = thumbWidth - 20;
		e = items.elements();
		while (e.hasMoreElements()) {
			Snapshot item = (Snapshot) e.nextElement();
			try {
				img = item.getThumbnail();
				wi = img.getWidth();
				hi = img.getHeight();
				curX = currentOffset - wi * (selectedIndex - cnt);
				// Items are laid out left to right in list order, so the first one past the right
				// edge ends the loop.
				if (curX >= getWidth()) {
					break;
				}
				// A partly visible item on the left is still drawn; items lying wholly to the left
				// are skipped.
				if (curX > -wi) {
					g.drawImage(img, curX, currentY, Graphics.TOP | Graphics.LEFT);
				}
			} catch (Exception oom) {
				System.out.println("Nip1");
			}
			cnt++;
		}
		if (cnt == 0) {
			infoText = display.strings.getString("nophotos");
		} else {
			Snapshot cx = currentItem();
			if (cx != null) {
				// The info text shows a 1-based position, for example "(3/5)  name-date" for
				// selectedIndex 2 of five items.
				String valueString = cx.effectName + "-" + cx.dateText;
				if (valueString != null) {
					infoText = "(" + (selectedIndex + 1) + "/" + items.size() + ")  " + valueString;
				} else {
					infoText = "(" + (selectedIndex + 1) + "/" + items.size() + ")";
				}			
			}
		}
		int infoY, partY1 = 0, linesY = 0, rectHeight = 0;
		// The caption row sits margin pixels above the strip when it is top-anchored, and below it
		// when it is bottom-anchored.
		if (openFromBottom) {
			infoY = 5 + getHeight();
			partY1 = 2 + currentY + height;
		} else {
			infoY = -margin + 2;
			partY1 = -2 + currentY;
		}
		linesY = partY1;
		if (cnt > 0) {
			g.setColor(250, 250, 250);
			// Frames the selected slot at currentOffset, using the size of the last thumbnail read
			// in the loop.
			g.drawRect(currentOffset, currentY, wi, hi);
			g.setColor(200, 200, 200);
			g.drawRect(currentOffset + 1, currentY + 1, wi - 2, hi - 2);
		}
		g.setColor(180, 180, 180);
		if (openFromBottom) {
			g.fillRect(0, currentY + getHeight(), display.getWidth(), margin);
		} else {
			g.fillRect(0, currentY - margin, display.getWidth(), margin);
		}
		g.setColor(200, 200, 200);
		// These lines draw a bracket that runs from linesY to currentY around the selected slot.
		g.drawLine(0, linesY, currentOffset, linesY);
		g.drawLine(currentOffset + wi, linesY, display.getWidth(), linesY);
		g.drawLine(currentOffset, linesY, currentOffset, currentY);
		g.drawLine(currentOffset + wi, linesY, currentOffset + wi, currentY);
		infoFont.drawTextAnchored(g, infoText, 1, currentY + infoY, Graphics.TOP | Graphics.LEFT);
		if (contextMenu != null && contextMenu.isActive()) {
			contextMenu.paint(g);
		} 
	}
	
	public final void onSelect() {
		if (contextMenu != null) {
			contextMenu.setActive(true);
		}
	}
	
	public final void onBack() {
		// Back closes an open menu first, without moving the strip.
		if (contextMenu != null && contextMenu.isActive()) {
			contextMenu.setActive(false);
			return;
		}
		// closeGallery pops the gallery itself once it is open.
		if (!isOpen) {
			display.popWidget();
		}
		closeGallery();
		
	}
	
	public final void handleKey(int keyCode) {
		if (contextMenu.isActive()) { // context menu
			contextMenu.handleKey(keyCode);
		} else if (keyCode == Canvas.RIGHT) {
			if (isOpen) {
				// At the last item the selection stays put; Math.max keeps it at 0 for an empty
				// list.
				if (selectedIndex + 1 >= items.size()) {
					selectedIndex = Math.max(items.size() - 1, 0);
				} else {
					selectedIndex++;
				}
				selectItem(selectedIndex);
			}
		} else if (keyCode == Canvas.LEFT) { // CAN_MOVE_LEFT
			if (isOpen) {
				if (selectedIndex - 1 < 0) {
					selectedIndex = 0;
				} else {
					selectedIndex--;
				}
				selectItem(selectedIndex);
			}
		}
		// NUM3, NUM9 and NUM2 are handled as no-ops.
		if (keyCode == Canvas.KEY_NUM3) {
		} else if (keyCode == Canvas.KEY_NUM9) {
		} else if (keyCode == Canvas.KEY_NUM2) {
		} else if (keyCode == Canvas.UP || keyCode == Canvas.DOWN) {
			// Up or down closes the gallery only while the menu is inactive.
			if (contextMenu != null && !contextMenu.isActive()) {
				closeGallery();
			}
		}
	}
	
	public final void onKeyReleased(int keyCode) {
		// keyCode is compared with the raw values 1, 2, 4 and 9.
		switch(keyCode) {
		case 1: // transfer
			if (listener != null && items.size() > 0) {
				listener.onWidgetEvent(this, "onTransfer", 0);
			}
			break;
		case 2: // BT
			if (listener != null) {
				listener.onWidgetEvent(this, "btsend", 0);
			}
			break;
		case 4: // DEL
			if (deleteSelectedItem()) {
				display.onMessage("info", display.strings.getString("photodeleted"));
			} else {
				display.onMessage("info", display.strings.getString("nothingtodelete"));
			}
			repaintScreen();
			break;
		case 9:
			deleteAllItems();
			repaintScreen();
			break;
		}
	}
	
	private void deleteAllItems() {
		int sz = items.size();
		// Walking backwards keeps removeElementAt from shifting indices not yet visited; errors
		// for single items are swallowed.
		for (int i = sz - 1; i >= 0; i--) {
			try{
				if (store != null) {
					Snapshot ss = (Snapshot)items.elementAt(i);
					store.removeEntry(ss.imagePath);
				}
				items.removeElementAt(i);
			} catch (Exception e) {
			}
		}
		selectedIndex = 0;
	}
	
	public final boolean deleteSelectedItem() {
		if (items.size() > 0 && selectedIndex < items.size() && selectedIndex >= 0) {
			if (store != null) {
				Snapshot ss = (Snapshot)items.elementAt(selectedIndex);
				store.removeEntry(ss.imagePath);
			}
			items.removeElementAt(selectedIndex);
			// After the last item is removed, selection moves to the new last item; an empty list
			// gives -1, which is then raised to 0. For example, with 3 items and selectedIndex 2,
			// deleting leaves size 2 and selectedIndex 1.
			if (selectedIndex >= items.size()) {
				selectedIndex = items.size() - 1;
			}
			if (selectedIndex < 0) {
				selectedIndex = 0;
			}
			return true;
		}	
		return false;
	}
	
	private void loadItems() {
		if (store == null) {
			return;
		}
		String[] keys = store.listKeys();
		if (keys == null) {
			return;
		}
		// Each key becomes a Snapshot with imagePath set to the key and its metadata read from the
		// store, when present.
		items = new Vector(keys.length);
		Snapshot im;
		for (int i = 0; i < keys.length; i++) {
			im = new Snapshot(store);
			im.imagePath = keys[i];
			DataPack dp = store.getData(keys[i]);
			if (dp != null) {
				im.readFrom(dp);
			}
			items.addElement(im);
		}
	}

	private void closeGallery() {
		// Does nothing unless open. A speed of 3 slides the strip down in top mode; update negates
		// it, so it moves up in bottom mode.
		if (isOpen) {
			scrollSpeed = 3;
			display.popWidget();
		}
	}
	
	public final void setVisibleGallery() {
		if (!isOpen) { 
			// In top mode the strip starts just below the display and slides up; bottom mode keeps
			// its current position.
			if (!openFromBottom) {
				currentY = display.getHeight() + 1;
			}
			if (listener != null) {
				listener.onWidgetEvent(this, "onOpenGallery", 0);
			}
			// Negative speed opens in both modes, because update negates it for bottom mode.
			scrollSpeed = -3;
			display.addWidget(this);
			setActive(true);
		}
	}
	private void repaintScreen() {
		display.repaint();
	}
	public final void update() {
		long diffTime = System.currentTimeMillis() - lastFrameTime;
		// Calls within 5 ms are skipped without updating lastFrameTime, so movement is scrollSpeed
		// pixels per accepted call, not per unit of time.
		if (diffTime <= 5) {
			return;
		}
		int offset = scrollSpeed;
		if (openFromBottom) { // open at bottom
			offset *= -1;
			if (offset > 0) {
				// In bottom mode the open position is top and the closed position is
				// top-(height+margin). For example, with top 0, height 30 and margin 20, closing
				// ends at -50 and opening climbs 3 pixels per frame back to 0.
				if (currentY + offset <= top) {
					currentY += offset;
				} else {
					scrollSpeed = 0;
					currentY = top;
					isOpen = true;
					selectItem(selectedIndex);
				}
			} else if (offset < 0) {
				if (currentY + offset >= top - (height + margin)) {
					currentY += offset;
				} else {
					scrollSpeed = 0;
					currentY = top - (height + margin);
					isOpen = false;
					setActive(false);
					if (listener != null) {
						listener.onWidgetEvent(this, "onReturn", 0);
					}
				}
			}
		} else {
			if (offset > 0) { // move down
				// In top mode the strip closes at top+height+1, which paint treats as hidden when
				// top and height match its own position and size.
				if (currentY + offset <= top + height) {
					currentY += offset;
				} else {
					scrollSpeed = 0;
					currentY = top + height + 1;
					isOpen = false;
					setActive(false);
					if (listener != null) {
						listener.onWidgetEvent(this, "onReturn", 0);
					}
				}
			} else if (offset < 0) { // moving up;
				if (currentY + offset >= top) {
					currentY += offset;
				} else {
					scrollSpeed = 0;
					currentY = top;
					isOpen = true;
					// Reaching the open position reselects the current item, so the listener
					// receives "onImgSelect".
					selectItem(selectedIndex);
				}
			}
		}	
		lastFrameTime = System.currentTimeMillis(); 
	}
	
		/**
		 * Returns unique key for Image.
		 */
	private String uniqueKeyFor(int i) {
		// The key is the decimal form of i; if an item already uses it, the method tries i+1
		// recursively. For example, with keys "0" and "2" and i 2, it returns "3". Items whose
		// imagePath is null are ignored.
		String id = Integer.toString(i);
		Enumeration e;
		Snapshot ss;
		e = items.elements(); 
		while(e.hasMoreElements()) {
			ss = (Snapshot)e.nextElement();
			if (ss.imagePath != null && ss.imagePath.equals(id)) {
				id = uniqueKeyFor(i + 1);
				break;
			}
		}
		return id;
	}
	
		/**
		 * Adds one image to Gallery and saves to RMS.
		 */
	public final int addItem(Snapshot img) {
		// Without a store, or when the image or thumbnail is missing, the item is kept only in
		// memory and no key is assigned.
		if (store == null || img.image == null || img.thumbnail == null) {
			items.addElement(img);
			return items.size() - 1;
		}
		img.imagePath = uniqueKeyFor(items.size());
		DataPack dp = new DataPack();
		img.writeTo(dp);
		// A failed save leaves the list unchanged and returns -1.
		if (store.saveEntry(dp, img.imagePath, img.image, img.thumbnail) == 1) {
			items.addElement(img);
			return items.size() - 1;
		} else {
			return -1;
		}
	}
	
	public final int copyItem(Snapshot img) {
		// The copy takes the image, thumbnail, date and effectName and is bound to this widget's
		// store, then follows the same path as addItem.
		Snapshot img2 = new Snapshot(store);
		img2.image = img.getImage();
		img2.thumbnail = img.getThumbnail();
		img2.setDate(img.date);
		img2.effectName = img.effectName;
		if (store == null || img2.image == null || img2.thumbnail == null) {
			items.addElement(img2);
			return items.size() - 1;
		}
		img2.imagePath = uniqueKeyFor(items.size());
		DataPack dp = new DataPack();
		img2.writeTo(dp);
		if (store.saveEntry(dp, img2.imagePath, img2.image, img2.thumbnail) == 1) {
			items.addElement(img2);
			return items.size() - 1;
		} else {
			return -1;
		}
	}
	
	public final int itemCount() {
		return items.size();
	}
	
	public final int selectItem(int n) {
		// n is clamped into range; on an empty list it is returned unchanged and no event fires.
		if (items.size() > 0) {
			if (n < 0) {
				n = 0;
			}
			if (n >= items.size()) {
				n = items.size() - 1;
			}
			selectedIndex = n;
			if (listener != null) {
				listener.onWidgetEvent(this, "onImgSelect", selectedIndex);
			}
			repaintScreen();
		}
		return n;
	}
	
	public final Snapshot currentItem() {
		try {
			if (selectedIndex >= 0 && items.size() > 0 && selectedIndex < items.size()) {
				return (Snapshot)items.elementAt(selectedIndex);
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	public final void onWidgetEvent(Widget widget, String event, int v) {
		if (widget == contextMenu) {
			LocaleStrings locale = display.strings;
			// The action is identified by its localized label, which stays correct whether or not
			// the transfer entry is present.
			String action = contextMenu.getItem(v).toString();
			if (action.equals(locale.getString("menuDel"))) {
				if (deleteSelectedItem()) {
					display.onMessage("info", display.strings.getString("photodeleted"));
				} else {
					display.onMessage("info", display.strings.getString("nothingtodelete"));
				}
				repaintScreen();
			} else if (action.equals(locale.getString("menuDelAll"))) {
				deleteAllItems();
				repaintScreen();
			} else  if (action.equals(locale.getString("menuSendBT"))) {
				if (listener != null) {
					listener.onWidgetEvent(this, "btsend", 0);
				}
			} else if (action.equals(locale.getString("transfertogal"))) {
				contextMenu.setActive(false);
				if (listener != null && items.size() > 0) {
					listener.onWidgetEvent(this, "onTransfer", 0);
				}
			}
			// The menu closes after any action, including "back", which matches no branch.
			contextMenu.setActive(false);
		}
	}
}
