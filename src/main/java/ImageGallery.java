import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.LocaleStrings;
import ui.WidgetCanvas;
import ui.font.StyledFont;
import ui.util.DataPack;
import ui.widget.ActionListener;
import ui.widget.ListMenu;
import ui.widget.Widget;

/**
 * Thumbnails gallery widget
 * Contains records storage
 */
public final class ImageGallery extends Widget implements ActionListener {
  /** label bar height */
  public int barHeight = 20;
  /** label font  */
  protected StyledFont font = null;
  /** label text */
  protected String caption = "No Image in Gallery";
  /** selected item width */
  public int itemWidth = getWidth();
  /** selected item height */
  public int itemHeight = 30;
  /**  gallery is visible */
  public boolean open = false;
  /** vertical position of the gallery strip */
  public int offsetY = getHeight(); 
  /** opening/closing speed */
  public int animSpeed = 0;
  /** current selected index */
  public int selected = 0;
  /** array of gallery PhotoEntry's */
  public Vector items = new Vector();
  /** gallery position: top or bottom of the screen */
  public boolean bottomAligned = false;
  /** optional record storage */
  RecordStorage store = null;
  /** menu */
  ListMenu menu = null;
  /** right arrow image */
  protected Image rightArrow = null;
  /** left arrow image */
  protected Image leftArrow = null;
  /** animation time */
  long lastTick = System.currentTimeMillis();
  
  /**
   * Strip position and size come from the arguments, overriding the field defaults. Items come
   * from the store when one is given; otherwise the list starts empty and entries live only in
   * memory.
   */
  public ImageGallery (WidgetCanvas aDisplay, int left, int top, int width, int height, 
      boolean bottomAligned, RecordStorage store) {
    super(aDisplay, left, top, width, height);
    this.top = top;
    this.left = left;
    this.width = width;
    this.height = height;
    if (bottomAligned) {
      this.offsetY = top - height; 
    } else
      this.offsetY = top + height;
    this.itemWidth = width;
    this.itemHeight = height;
    this.store = store;
    this.bottomAligned = bottomAligned;
    font = aDisplay.registry.getFont("contextFont");
    loadItems();
    buildMenu();
    rightArrow = (Image)display.registry.getObject("iRi");
    leftArrow = (Image)display.registry.getObject("iLi");
  }

  private void buildMenu ()  {
    this.menu = new ListMenu(display,
        display.registry.getInt("menuListXPos"), 
        display.registry.getInt("menuListYPos"),
        display.getWidth(), display.getHeight());
    LocaleStrings s = display.strings;
    if (this.store == null)
      this.menu.addItem(s.getString("transfertogal"));
    this.menu.addItem(s.getString("menuDel"));
    this.menu.addItem(s.getString("menuDelAll"));
    this.menu.addItem(s.getString("menuSendBT"));
    this.menu.addItem(s.getString("back"));
    this.menu.setTitle(localize("gallerymenu"));
    this.menu.setAlignment(Graphics.TOP | Graphics.HCENTER);
    this.menu.setActive(false);
    this.menu.setListener(this);
  }


  /**
   * The strip and caption are painted only while offsetY is above getY() plus
   * getHeight(). The menu, when active, is painted last so it stays on top.
   */
  public final void paint (Graphics g) {
    PhotoEntry e;
    Image img;
    // draw background
    if (offsetY < getY() + getHeight()) {
      g.setColor(85, 147, 243);
      g.fillRect(0, offsetY, 
          this.display.getWidth(), getHeight());
      // DRAW IMAGES for each item
      int count = 0;
      int imgW = 80/2;
      int imgH = 60/2;
      // x is the left edge of the centred selected thumbnail, sized for a 40x30 default (half of
      // 80x60).
      int tmpX = (this.display.getWidth() / 2)  - imgW/2;
      int x = tmpX;

      for (Enumeration en = items.elements(); en.hasMoreElements();) {
        e = (PhotoEntry) en.nextElement();
        try {
          // thumbnails of reduced size
          img = e.getThumbnail();
          imgW = img.getWidth();
          imgH = img.getHeight();

          // Each item is shifted by its distance from the selection. With width 40 and selected 3,
          // item 1 sits 80 pixels left of x. Once a thumbnail starts past getWidth(),
          // later ones of the same width lie further right, so the loop stops.
          tmpX = x - (imgW * (selected - count));
          if (tmpX < getWidth()) { 
            if (tmpX > -imgW)
              // draw image:
              g.drawImage(img, tmpX, offsetY, Graphics.TOP|Graphics.LEFT);
          } else 
            break;
        } catch (Exception ex) {
          // A thumbnail that fails to load is skipped but still counted, so later items keep their
          // positions.
          System.out.println("Nip1");
        }
        count++;
      }
      if (count == 0)
        caption = this.display.strings.getString("nophotos");
      else {
        // The position is shown 1-based, e.g. "(2/5)" when selected is 1 of five items.
        if ((e = getSelectedItem()) != null) {
          String text = null;
          if (e.effect != null && e.dateText != null)
            text = e.effect + "-" + e.dateText;
          if (text == null)
            caption = "(" +(selected+1) + "/" + items.size() + ")";
          else
            caption = "(" +(selected+1) + "/" + items.size() + ")  " + text;
        }
      }
      //
      // Draw header for screen item selected
      int shift = 0;
      int lineY;
      // Caption and connector sit below the strip when bottom-aligned and above it otherwise.
      // shift is the caption's y offset from offsetY.
      if (bottomAligned) {
        shift = getHeight() + 5;
        lineY = offsetY + height + 2;
      } else {
        shift = -barHeight;
        shift += 2;
        lineY = offsetY - 2;
      }
      // draw rect 
      if (count > 0) {
        g.setColor(250, 250, 250);
        g.drawRect(x, offsetY, imgW, imgH);
        g.setColor(200, 200, 200);
        g.drawRect(x + 1, offsetY + 1, imgW -2 , imgH -2);
      }
      g.setColor(180, 180, 180);
      if (bottomAligned)
        g.fillRect(0, offsetY + getHeight(),
            this.display.getWidth(), barHeight);
      else
        g.fillRect(0, offsetY - barHeight,
            this.display.getWidth(), barHeight);

      // These lines join the selected frame to the bar like a tab: two horizontals either side of
      // it and two verticals to its top edge.
      g.setColor(200, 200, 200);
      g.drawLine(0, lineY, x, lineY);
      g.drawLine(x + imgW, lineY, this.display.getWidth(), lineY);
      g.drawLine(x, lineY, x, offsetY);
      g.drawLine(x + imgW, lineY, x + imgW, offsetY);

      // draw label
      font.drawTextAnchored(g, caption, 1, offsetY + shift, Graphics.TOP|Graphics.LEFT);
      if (items.size() > 0) {
        if (leftArrow != null)
          g.drawImage(leftArrow, 0, offsetY, Graphics.TOP|Graphics.LEFT);
        if (rightArrow != null)
          g.drawImage(rightArrow, 
              this.display.getWidth(), offsetY, Graphics.TOP|Graphics.RIGHT);
      }
    } // end of is visible

    if (menu != null && menu.isActive())
      menu.paint(g);
  }

 /**
  * The menu opens only when there is something to act on. An empty gallery shows a notice instead.
  */
 public final void onSelect ()  {
   if (menu != null && items.size() > 0)
     menu.show();
   else if (items.size() == 0) 
     display.onMessage("info", display.strings.getString("nophotonomenu"));
 }

 /**
  * Back closes an open menu first, and the gallery only on a later press, so each press undoes one
  * level.
  */
 public final void onBack() {
   // try to close menu 1st
   if (display.isCurrentWidget(this) && menu != null && menu.isActive())
     menu.onBack();
   else 
     startClose();
 }
 
 /**
  * Every activation removes all items, and with a store their records too, before repainting.
  */
 public final void  onActivate (boolean state) {
    if (state) {
      removeAll();
      repaint ();
    }
 }
 
 /**
  * Keys go to the menu while it is active. RIGHT and LEFT move the selection only while the strip
  * is fully open, held within the ends.
  */
 public final void handleKey(int keyCode) {
   if (this.menu.isActive())
     this.menu.handleKey(keyCode);
   else if (keyCode == Canvas.RIGHT) {
     if (this.open) {
       if ((this.selected + 1) >= this.items.size())
         this.selected = Math.max(this.items.size() -1, 0);
       else
         this.selected += 1;
       select(this.selected);
     }
   } else if (keyCode == Canvas.LEFT && this.open) {
     if ((this.selected - 1) < 0) {
       this.selected = 0;
     } else
       this.selected -= 1;
     select(this.selected);
   }
   // ignore
   if (keyCode == Canvas.KEY_NUM3)  { 
   } else if (keyCode == Canvas.KEY_NUM9) {
   } else if (keyCode == Canvas.KEY_NUM2) {
   } else
     if (keyCode == Canvas.UP || 
         keyCode == Canvas.DOWN) {
       // UP and DOWN close the gallery, but not while the menu is showing.
       if (menu == null || menu.isActive())
         return;
       startClose();
     }
 }

 /**
  * On release, 1 asks the listener to transfer (only if items exist), 2 to send, and 4 deletes the
  * selection. 9 only shows a confirmation question; nothing is deleted here.
  */
 public final void  onKeyReleased (int keyCode) { 
   if (keyCode == 1) {
     if (listener != null && items.size() > 0)
       listener.onWidgetEvent(this, "onTransfer", 0);
   } else if (keyCode == 2) {
     if (listener != null)
       listener.onWidgetEvent(this, "btsend", 0);
   } else if (keyCode == 4) { 
     // delete selected item
     if (removeSelected())
       this.display.onMessage("info", this.display.strings.getString("photodeleted"));
     else
       this.display.onMessage("info", this.display.strings.getString(
           "nothingtodelete"));
     repaint();
   } else if (keyCode == 9) { 
     this.display.onMessage("ask", this.display.strings.getString("suredelall"));
     repaint();
   }
 }

  /**
   * Walks from the end so removals do not shift indexes still to visit. Each record leaves the
   * store before its item leaves the list. A failure on one element does not stop the rest.
   */
  private void removeAll () {
    int i = items.size() - 1;
    for (; i >= 0; i--) {
      try {
        if (this.store != null) {
          PhotoEntry e = (PhotoEntry) items.elementAt(i); 
          this.store.removeEntry(e.imageName);
        }
        items.removeElementAt(i);
      } catch (Exception e) {}
    }
    this.selected = 0;
  }
  
  /**
   * The selection is clamped after removal: deleting index 2 of 3 leaves it at 1, and an emptied
   * gallery leaves it at 0. Returns false when no valid item is selected.
   */
  public final boolean removeSelected () {
    if (this.items.size() > 0 && this.selected < this.items.size() &&
        this.selected >= 0) {
      if (this.store != null) {
        PhotoEntry e = (PhotoEntry) items.elementAt(selected); 
        this.store.removeEntry(e.imageName);
      }
      this.items.removeElementAt(selected);
      if (this.selected >= this.items.size())
        this.selected = this.items.size() -1;
      if (this.selected < 0)
        this.selected = 0;
      return true;
    } else 
      return false;
  }

  /**
   * Read all items of the gallery store
   */
  private void loadItems () {
    // keys = images
    String[] keys = null;
    // An entry whose data record is missing keeps its defaults but is still listed. A null key
    // list leaves items untouched.
    if (store != null && (keys = store.loadKeys()) != null) {
      items = new Vector(keys.length);
      PhotoEntry e;
      DataPack ibag;
      for (int  i = 0; i < keys.length; i++) {
        e = new PhotoEntry(store);
        e.imageName = keys[i];
        if ((ibag = store.loadData(keys[i])) != null)
          e.loadFrom(ibag);
        items.addElement(e);
      }
    }
  }
  /**
   * Close gallery slowly
   */
  public final void hide () {
    startClose();
  }
  /**
   * Open gallery slowly
   */
  public final void show () {
    startOpen();
  }
  /**
   * Close gallery slowly
   */
  private void startClose () {
    // Only sets the speed; update() moves the strip and finishes the close. Does nothing while
    // closed.
    if (open)
      animSpeed = 3;
  }
  /**
   * Open gallery slowly
   */
  private void startOpen () {
    if (!open) {
      // A top-aligned strip starts just below the display and slides up. The widget is pushed
      // before it is activated.
      if (!bottomAligned)
        offsetY = display.getHeight() + 1;
      if (listener != null)
        listener.onWidgetEvent(this, "onOpenGallery", 0);
      animSpeed = -3;
      display.pushWidget(this);
      setActive(true);
    }
  }

  private void repaint () {
    display.repaint();
  }
  
  


  /**
   * Runs a step only when more than 5 ms have passed, moving animSpeed pixels. A step that would
   * pass the end snaps to it and stops. Opening then marks open and reselects; closing marks
   * closed, deactivates, pops the widget and reports onReturn.
   */
  public final void update () {
    long delta = System.currentTimeMillis() - lastTick; 
    if (delta > 5) {
      int dx = animSpeed;
      // Bottom-aligned flips direction: startOpen's -3 becomes +3, so the strip opens downward to
      // top.
      if (this.bottomAligned) {
        dx *= -1;
        if (dx > 0) {
            // open animation going down 
            if (offsetY + dx <= top)
              offsetY += dx;
            else {
              animSpeed = 0;
              offsetY = top;
              open = true;
              select(this.selected);
            }
        } else if (dx < 0) {
            // close animation going up
            if (offsetY + dx >= (top - (height + barHeight)))
              offsetY += dx;
            else {
              animSpeed = 0;
              // The closed position hides both strip and bar: top minus height minus barHeight.
              offsetY = top - (height + barHeight);
              open = false;
              setActive(false);
              display.popWidget();
              if (listener != null)
                listener.onWidgetEvent(this, "onReturn", 0);
            }
        }
      } else {
        if (dx > 0) {
          // close animation going down
          if (offsetY + dx <= top + height)
            offsetY += dx;
          else {
            animSpeed = 0;
            offsetY = top + height + 1;
            open = false;
            setActive(false);
            display.popWidget();
            if (listener != null)
              listener.onWidgetEvent(this, "onReturn", 0);
          }
        } else if (dx < 0) {
          // open animation going up 
          if (offsetY + dx >= top)
            offsetY += dx;
          else {
            animSpeed = 0;
            offsetY = top;
            open = true;
            select(this.selected);
          }
        }
      }
      lastTick = System.currentTimeMillis();
    }
  }
  /**
   * Generate unique string key
   */
  private String uniqueName (int n) {
    String s = Integer.toString(n);
    PhotoEntry e;
    for  (Enumeration en = items.elements(); en.hasMoreElements();) {
      e = (PhotoEntry) en.nextElement();
      if (e.imageName != null && e.imageName.equals(s)) {
        s = uniqueName(n+1);
        break;
      }
    }
    return s;
  }

  /**
   * Add item to the gallery
   * @return index of the added item or -1
   */
  public final int addItem (PhotoEntry e) {
    // Without a store or either image, the entry stays in memory only and is always added.
    // Otherwise it is listed only after the store reports 1, so list and store stay in step. -1
    // leaves the list unchanged.
    if (this.store == null || e.thumbnail == null || e.image == null) {
      // temporary if no recordstorage
      this.items.addElement(e);
      return this.items.size() -1;
    } else {
      // The key is seeded from the count, e.g. "4" is tried first with four items.
      e.imageName = uniqueName(this.items.size());
      DataPack bag = new DataPack();
      e.saveTo(bag);
      if (this.store.saveEntry(bag, e.imageName,
          e.image,e.thumbnail) == 1) {
        this.items.addElement(e);
        return this.items.size() -1;
      } else 
        return -1;
    }
  }

  /**
   * Add copy of the item to the gallery
   * @return index of the added item or -1
   */
  public final int addCopy (PhotoEntry e) {
    // The copy is a new entry bound to this gallery's store. It follows the same storing rules as
    // addItem.
    PhotoEntry e1 = new PhotoEntry(this.store);
    e1.image = e.getImage();
    e1.thumbnail = e.getThumbnail();
    e1.setDate(e.date);
    e1.effect = e.effect;
    if (this.store == null || e1.thumbnail == null || e1.image == null) {
      // temporary if no recordstorage
      this.items.addElement(e1);
      return this.items.size() -1;
    } else {
      e1.imageName = uniqueName(this.items.size());
      DataPack bag = new DataPack();
      e1.saveTo(bag);
      if (this.store.saveEntry(bag, e1.imageName,
          e1.image,e1.thumbnail) == 1) {
        this.items.addElement(e1);
        return this.items.size() -1;
      } else 
        return -1;
    }
  }

  
  /**
   * @return number of items in the gallery
   */
  public final int size() {
    return items.size();
  }
  /** 
   * Select item in gallery
   */
  public final  int select (int index) {
    // Clamps into range, e.g. 7 with five items becomes 4, then notifies the listener. On an empty
    // gallery the selection stays as it was and index is returned unchanged.
    if (this.items.size() > 0) {
      // select item
      if (index < 0)
        index = 0;
      if (index >= items.size())
        index = items.size()-1;
      selected = index;
      if (listener != null)
        listener.onWidgetEvent(this, "onImgSelect", selected);
      repaint();
    }
    return index;
  }

  /** 
   * Get current item
   */
  public final PhotoEntry getSelectedItem () {
    // Returns null rather than throwing when empty or out of range.
    try {
      if (selected < 0 || items.size() <= 0 || selected >= items.size())
        return null;
      return (PhotoEntry) items.elementAt(selected);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Handle selection in the gallery menu
   */
  public final void onWidgetEvent (Widget menu, String action, int value) {
    // Choices are matched by localized label, so these keys must match those added in buildMenu.
    // Send, transfer and delete all hide the menu and return. Every other path falls through to the hide at
    // the end.
    if (menu == this.menu) {
      String itemLabel;
      LocaleStrings s = this.display.strings;
      if (action.equals("menuSelect")) {
        itemLabel = this.menu.getItem(value).toString(); 
        if (itemLabel.equals(s.getString("menuDel"))) {
          if (removeSelected())
            this.display.onMessage("info", 
                this.display.strings.getString("photodeleted"));
          else 
            this.display.onMessage("info", 
                this.display.strings.getString("nothingtodelete"));
          repaint();
        } else if (itemLabel.equals(s.getString("menuDelAll"))) { 
          // The question is asked of the gallery, so the menu is closed first.
          this.menu.hide();
          this.display.onMessage("ask", this.display.strings.getString("suredelall"));
          repaint();
          return;
        } else if (itemLabel.equals(s.getString("menuSendBT"))) {
          if (this.listener != null) {
            this.menu.hide();
            listener.onWidgetEvent(this, "btsend", 0);
            return;
          }
        } else if (itemLabel.equals(s.getString("transfertogal"))) {
          this.menu.hide();
          if (this.listener != null && items.size() > 0) { 
            this.listener.onWidgetEvent(this, "onTransfer", 0);
          }
          return;
        }
        this.menu.hide();
      }
    }
  }


}
