/*
 * Base screen element holding bounds, an active flag, an event listener, soft-key labels and an
 * optional tiled background overlay. show and hide push it onto and pop it off the WidgetCanvas
 * stack and switch the active flag, and subclasses override paint, handleKey and the other empty
 * hooks to draw and react.
 */
package ui.widget;

import javax.microedition.lcdui.Graphics;

import ui.WidgetCanvas;
import ui.font.StyledFont;

public class Widget {

    protected int left, top; // top left position of this widget
    protected int width, height; // width and height, either for content or for entire widget
    protected boolean active = true; // active flag for this widget
    protected WidgetCanvas display; // pointer to main display class
    protected ActionListener listener = null; // pointer to associated Action Listener
    protected String leftLabel = "", rightLabel = ""; // labels for the bottom left and right softkeys
    protected StyledFont softKeyFont = null;
	private TiledBackground overlay = null;
	protected boolean overlayEnabled = false;

    /**
     * Every widget starts inactive; show() is what activates it and puts it on the canvas.
     */
    public Widget(WidgetCanvas aDisplay, int aLeft, int aTop, int aWidth, int aHeight) {
        this.display = aDisplay;
        setPosition(aLeft, aTop);
        setSize(aWidth, aHeight);
        // The soft-key font comes from the canvas registry, so the registry must be set up before
        // any widget is built.
        softKeyFont = display.registry.getFont("contextFont");
        this.setActive(false);
    }
    
    /**
     * Widget constructor for fullscreen widget.
     * 
     * @param aDisplay 	- Reference to WidgetCanvas
     */
    public Widget(WidgetCanvas aDisplay) {

        this.display = aDisplay;
        setPosition(0, 0);
        setSize(display.getWidth(), display.getHeight());
        softKeyFont = display.registry.getFont("contextFont");
        this.setActive(false);
    }

    public final void setPosition(int aLeft, int aTop) {
        left = aLeft;
        top = aTop;
    }

    public final void setSize(int aWidth, int aHeight) {
        width = aWidth;
        height = aHeight;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getX() {
        return left;
    }

    public final int getY() {
        return top;
    }

    public final void setActive(boolean aActive) {
        active = aActive;
    }

    public final boolean isActive() {
        return active;
    }

    public void paint(Graphics g) {
    }

    public void onSelect() {
    }

    /**
     * Default back handling removes the top widget from the canvas and notifies no listener.
     */
    public void onBack() {
        setActive(false);
        display.popWidget();
    }

    public void onKeyReleased(int keyCode) {
    }

    public void handleKey(int aKey) {
    }

    public void update() {
    }

    public void setSoftKeys() {
    }

    /**
     * Draws both labels on the bottom line of the whole screen, not of the widget; the right label
     * is moved left by its own width so it ends at the right edge.
     */
    protected final void drawSoftKeys(Graphics g) {
        
        if (softKeyFont != null) {
            softKeyFont.drawTextAnchored(g, leftLabel, 0, display.getHeight() - softKeyFont.getHeight(), Graphics.LEFT | Graphics.TOP);
            softKeyFont.drawTextAnchored(g, rightLabel, display.getWidth()
                    - softKeyFont.getStringWidth(rightLabel), display.getHeight()
                    - softKeyFont.getHeight(), Graphics.LEFT | Graphics.TOP);
        }

    }
    
    public final void setListener(ActionListener aListener) {
        listener = aListener;
    }

    public final void setLeftLabel(String aText) {
        leftLabel = aText;
    }

    public final void setRightLabel(String aText) {
        rightLabel = aText;
    }

    /**
     * Pushes before activating, whereas hide deactivates before popping, so the widget is active
     * only while it sits on the stack.
     */
    public void show() {
        display.pushWidget(this);
        this.setActive(true);
    }

    public void hide() {
        setActive(false);
        display.popWidget();

    }

    /**
     * Looks the key up in the canvas string table, so text follows that table and not the widget.
     */
    public final String localize(String aKey) {
        return this.display.strings.getString(aKey);
    }

    /**
     * The overlay is built on the first enable and reused afterwards. Disabling deactivates it,
     * and an inactive overlay draws nothing.
     */
    public final void setOverlayEnabled(boolean aEnabled) {
    	
		overlayEnabled = aEnabled;
		
		if (overlayEnabled) {
			if (overlay == null)
				overlay = new TiledBackground(display);
			overlay.setActive(true);
		} else {
			if (overlay != null)
				overlay.setActive(false);
		}

	}
	
	/**
	 * ListMenu calls this before drawing its own content, so the overlay lies underneath the title
	 * and entries.
	 */
	public final void paintOverlay(Graphics aG) {
		if (overlay != null) overlay.paint(aG);
	}
    

}
