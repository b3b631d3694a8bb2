/*
 * A scrolling one-column menu widget keeps its entries in a Vector and draws each one through its
 * toString(), with the selected entry in the focused font and the others in the normal font. Key
 * presses move the selection, which wraps at both ends, or are passed on as select, left and right
 * events to the listener. paint recomputes the scroll offset each time, so the selected row is
 * always within the visible rows. The pulse arrays are stepped by update(), and the screen is
 * repainted only while one of them is switched on.
 */
package ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ui.Registry;
import ui.WidgetCanvas;
import ui.font.StyledFont;

public class ListMenu extends Widget {

    /**
     * Cached copy of items.size(); addItem, insertItem and every paint refresh it, and
     * setSelectedIndex wraps against it.
     */
    protected int itemCount = 0;
    protected int selectedIndex = 0;
    protected int scrollOffset = 0;
    protected int alignment = Graphics.LEFT | Graphics.TOP;
    protected Vector items;
    /**
     * paint draws the entries only when this is 2, the one-column mode.
     */
    protected int displayMode = 2;
    protected StyledFont normalFont = null;
    protected StyledFont titleFont = null;
    protected StyledFont focusedFont = null;
    protected Registry theme = null;
    
    /**
     * Slots are on-flag, lower bound, upper bound, current value and step direction; with the flag
     * at 0, stepPulse leaves the array unchanged.
     */
    protected int[] normalPulse = { 0, 17, 25, 20, 1 }; // Off,min,max,current,dir
    protected int[] focusedPulse = { 0, 17, 25, 20, 1 };// Off,min,max,current,dir

    protected String title = null;
    
    
    public ListMenu(WidgetCanvas display, int aLeft, int aTop, int aWidth, int aHeight) {

        super(display, aLeft, aTop, aWidth, aHeight);

        this.items = new Vector(10);
        theme = display.registry;
        normalFont = theme.getFont("stdMenu");
        titleFont = theme.getFont("stdMenuTitle");
        focusedFont = theme.getFont("stdMenuFocused");

        this.setOverlayEnabled(true);
    }

    public final void setAlignment(int aAlignment) {
        this.alignment = aAlignment;
    }

    public final int getAlignment() {
        return this.alignment;
    }

    /**
     * Wraps instead of clamping: with 5 items, index 5 becomes 0 and index -1 becomes 4, so UP on
     * the first row jumps to the last.
     */
    public final void setSelectedIndex(int index) {
        if (index >= this.itemCount)
            this.selectedIndex = 0;
        else if (index < 0)
            this.selectedIndex = this.itemCount - 1;
        else
            this.selectedIndex = index;
        display.repaint();
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Adds an Item to the end of the menu list; index of added item
     */
    public final int addItem(Object aItem) {
        items.addElement(aItem);
        itemCount = items.size();
        return itemCount - 1;
    }

    /**
     * Returns the index of the last element, not aIndex, so after inserting at 0 into 3 items it
     * returns 3.
     */
    public final int insertItem(Object aItem, int aIndex) {
        items.insertElementAt(aItem, aIndex);
        itemCount = items.size();
        return itemCount - 1;
    }

    /**
     * An index outside the list is ignored without any error.
     */
    public final void setItem(int aIndex, Object aItem) {
        try {
            items.setElementAt(aItem, aIndex);
        } catch (Exception e) {
        }
    }

    public final void clearItems() {
        try {
            items.removeAllElements();
        } catch (Exception e1) {
        }
    }
    
    /**
     * Returns null for an index outside the list, so callers that cast or call toString on the
     * result must expect null.
     */
    public final Object getItem(int aIndex) {
        try {
            return items.elementAt(aIndex);
        } catch (Exception e) {
            return null;
        }
    }

    protected final int getNormalItemHeight() {
        return normalFont.getHeight();
    }

    protected final int getFocusedItemHeight() {
        return focusedFont.getHeight();
    }

    /**
     * Returns true only when the pulse is on, and that tells update whether to repaint.
     */
    protected static boolean stepPulse(int[] pulse) {

        if (pulse[0] == 1) {

            pulse[3] += pulse[4];

            // Bounces the value between the bounds; with current 24, max 25 and direction 1,
            // current becomes 25, reaches max, turns the direction to -1 and steps back to 24.
            if (pulse[3] >= pulse[2]) {
                pulse[4] = -1;
                pulse[3]--;
            }
            if (pulse[3] <= pulse[1]) {
                pulse[4] = 1;
                pulse[3]++;
            }

            return true;
        }

        return false;
    }

    public final void update() {

        boolean refresh = false;

        // Uses |= so both pulses step on every call, even when the first one already asked for a
        // repaint.
        refresh |= stepPulse(normalPulse);

        refresh |= stepPulse(focusedPulse);

        if (refresh)
            display.repaint();
    }

    protected final void drawNormalItem(Graphics g, Object item, int x, int y) {
        if (item == null)
            return;

        normalFont.drawTextAnchored(g, item.toString(), x, y, alignment);
    }

    protected final void drawFocusedItem(Graphics g, Object item, int x, int y) {
        if (item == null)
            return;

        focusedFont.drawTextAnchored(g, item.toString(), x, y, alignment);
    }

    protected void paintTitle(Graphics g) {
        if (title != null) {
            // Centred titles are anchored at half the screen width; all others start at the
            // widget's left edge, one title-font height above top.
            if ((alignment & Graphics.HCENTER) > 0)
                titleFont.drawTextAnchored(g, title, display.getWidth() / 2, top - titleFont.getHeight(),
                        getAlignment());
            else
                titleFont.drawTextAnchored(g, title, getX(), top - titleFont.getHeight(), getAlignment());

        }

    }

    protected final void fireMenuRight(int aIndex) {
        if (listener != null)
            listener.onWidgetEvent(this, "menuRight", aIndex);
    }

    protected final void fireMenuLeft(int aIndex) {
        if (listener != null)
            listener.onWidgetEvent(this, "menuLeft", aIndex);
    }

    protected void fireMenuSelect(int aIndex) {
        if (listener != null)
            listener.onWidgetEvent(this, "menuSelect", aIndex);
    }

    /**
     * Each branch is checked on its own, but a key code matches at most one game-action constant,
     * so one key triggers one action.
     */
    public final void handleKey(int aKey) {

        if (aKey == Canvas.FIRE)
            fireMenuSelect(selectedIndex);

        if (aKey == Canvas.LEFT)
            fireMenuLeft(selectedIndex);

        if (aKey == Canvas.RIGHT)
            fireMenuRight(selectedIndex);

        if (aKey == Canvas.UP)
            setSelectedIndex(selectedIndex - 1);

        if (aKey == Canvas.DOWN)
            setSelectedIndex(selectedIndex + 1);

    }

    /**
     * Deactivates and pops the widget before it notifies the listener, so the listener already
     * sees the previous widget on top.
     */
    public final void onBack() {

        if (listener != null) {
            setActive(false);
            display.popWidget();

            listener.onWidgetEvent(this, "onReturn", 0);
        } else {
            setActive(false);
            display.popWidget();
        }

    }

    /**
     * Sends menuSelect to the listener directly, so an overriding fireMenuSelect in a subclass is
     * not run on this path.
     */
    public final void onSelect() {
        if (listener != null)
            listener.onWidgetEvent(this, "menuSelect", getSelectedIndex());
    }

    public final void paint(Graphics g) {
        
        paintOverlay(g);

        paintTitle(g);

        itemCount = items.size();
        // Visible rows are counted with the normal font: height 100 and font height 20 give 5
        // rows, and selectedIndex 7 gives scrollOffset 3, which shows rows 3 to 7 with the
        // selection last.
        int displayCount = getHeight() / normalFont.getHeight();
        if (selectedIndex >= (displayCount - 1))
            scrollOffset = selectedIndex - (displayCount - 1);
        else
            scrollOffset = 0;

        // One column
        if (displayMode == 2) {
            int displayX = left;
            int displayY = top;
            int index = 0;

            if ((alignment & Graphics.HCENTER) > 0)
                displayX = display.getWidth() / 2;

            for (int i = scrollOffset; i < itemCount; i++) {
                Object item = null;

                try {
                    item = items.elementAt(i);
                } catch (Exception e) {
                }

                if (i == selectedIndex) {
                    drawFocusedItem(g, item, displayX, displayY);
                    displayY += getFocusedItemHeight();
                } else {
                    drawNormalItem(g, item, displayX, displayY);
                    displayY += getNormalItemHeight();
                }

                // A row taller than the normal font, such as the focused one, can push content
                // past the bottom, so drawing also stops on overflowing pixels and not just on the
                // row count.
                if (displayY > top + height)
                    break;

                index++;

                if (index >= displayCount)
                    break;
            }
        }
        
        drawSoftKeys(g);
    }

    public final void setSoftKeys() {
        setRightLabel(display.strings.getString("back"));
        setLeftLabel(display.strings.getString("select"));
    }
    
    /**
     * Replaces the list without refreshing itemCount; the count catches up at the next paint.
     */
    public final void setItems(Vector aItems) {
        this.items = aItems;
    }

    public final void setTitle(String aTitle) {
        title = aTitle;
    }

}
