package ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.font.StyledFont;
import ui.widget.Widget;

/**
 * WidgetCanvas - the Canvas handling Widget content.
 */
public class WidgetCanvas extends Canvas {

    public Registry registry;
    public Image background = null;

    private Widget currentWidget = null;

    /**
     * Convenience reference to locale strings.
     */
    public LocaleStrings strings;
    private Vector widgetStack = new Vector(10);

    protected Vector widgets;

    /** Name for the coded left soft key. */
    protected String leftText = "";
    /** Name for the coded right soft key. */
    protected String rightText = "";

    protected StyledFont softKeyFont = null;


    public WidgetCanvas(Registry registry_) {
        super();
        registry = registry_;
        // Full screen mode leaves the soft key area to the canvas. paintSoftKeys draws leftText
        // and rightText there.
        setFullScreenMode(true);
        // References in common locations
        strings = (LocaleStrings) registry.getTypedValue("tr", "tr");
        // strings stays null unless a "tr" entry of type "tr" was registered before this canvas is
        // built.
        softKeyFont = registry.getFont("contextFont");

        widgets = new Vector();
    }

    public final void setContextFontEnabled(boolean enable) {
        if (enable) {
            softKeyFont = registry.getFont("contextFont");
        } else {
            softKeyFont = null;
        }
    }

    /**
     * Overrides the size changed event to take screen size into account.
     */
    protected void sizeChanged(int w, int h) {
        // Notify device profile
        DeviceProfile dp = registry.getDeviceProfile();
        // The profile is updated before onLayout, so subclasses lay out against the new platform
        // name.
        dp.setScreenSize(w, h);
        // Let subclasses adjust their layout
        onLayout();
    }

    /**
     * Event called on all changes sizes and orientations of the Canvas.
     */
    protected void onLayout() {
    }

    /** Fired when left soft key is pressed. */
    protected void onLeftSoftKey() {
        // Send event to current widget
        if (currentWidget != null) {
            Widget w = currentWidget;
            w.onSelect();
        }
    }

    /** Fired when right soft key is pressed. */
    protected void onRightSoftKey() {
        // Send event to current widget
        if (currentWidget != null) {
            currentWidget.onBack();
        }
    }

    /** Fired when the user pressed one of the digit keys. */
    protected void onDigitKey(int key) {
        // Forward to current widget
        if (currentWidget != null) {
            currentWidget.onKeyReleased(key);
        }
    }

    protected void onGameAction(int gameAction) {
        // By default fire event to current widget.
        // Forward to current widget
        if (currentWidget != null) {
            currentWidget.handleKey(gameAction);
        }
    }

    public void keyPressed(int keyCode) {
        int ga;
        // Digit keys are passed on as key minus KEY_NUM0. Example: KEY_NUM5 (53) gives 5.
        if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
            onDigitKey(keyCode - Canvas.KEY_NUM0);
        } else {
            ga = getGameAction(keyCode);
            // A key with a game action always goes to onGameAction. The soft key codes are only
            // checked when the key has none.
            if (ga > 0) {
                onGameAction(ga);
                return;
            } else if (keyCode == -6) {
                onLeftSoftKey();
            } else if (keyCode == -7) {
                onRightSoftKey();
            }
        }
    }

    public final void popWidget() {
        // Pop one widget from the list and set as current
        if (widgetStack.size() > 0) {
            // Takes the top of the stack. A null stored on the stack deactivates the canvas, just
            // like an empty stack.
            currentWidget = (Widget) widgetStack
                    .elementAt(widgetStack.size() - 1);
            widgetStack.removeElementAt(widgetStack.size() - 1);
            if (currentWidget == null) {
                onDeactivate();
            } else {
                // Let the widget set its soft key
                currentWidget.setSoftKeys();
            }
        } else { // No widget left
            currentWidget = null;
            onDeactivate();
        }
    }

    public final void pushWidget(Widget w) {
        // Does nothing if the widget is already current
        if (currentWidget == w) {
            // Pushing the current widget again does nothing, so it is never stored on its own
            // stack.
            return;
        }
        // If there's another widget active, add it to stack
        if (currentWidget != null) {
            // Add last widget to widgets stack
            widgetStack.addElement(currentWidget);
        } else { // If stack > 0 then clear irregular stack
            // With no widget current, any leftover stack entries are dropped. onActivate then runs
            // before the new widget takes focus.
            if (widgetStack.size() > 0) {
                widgetStack = new Vector();
            }
            onActivate();
        }
        // Set new widget in focus
        currentWidget = w;
        // Pushing null while a widget is current saves that widget and deactivates. A later
        // popWidget brings it back.
        if (currentWidget != null) {
            // Serves as onActivate event for the widget
            currentWidget.setSoftKeys();
        } else {
            onDeactivate();
        }
    }

    public final Widget getCurrentWidget() {
        return currentWidget;
    }

    public final boolean isCurrentWidget(Widget w) {
        if (currentWidget == w) {
            return true;
        }
        return false;
    }

    /**
     * Adds a widget to the widget set and sets the current widget.
     */
    public final int addWidget(Widget w) {
        // List order is paint and update order. A widget becomes current only if none is, without
        // calling setSoftKeys or touching the stack.
        widgets.addElement(w);
        if (currentWidget == null) {
            currentWidget = w;
        }
        return widgets.size() - 1;
    }

    /**
     * Forwards events of information or command type from widgets to the
     * canvas.
     */
    public void onMessage(String msgId, Object msgData) {
    }

    protected final void paintSoftKeys(Graphics g) {
        if (softKeyFont != null) {
            // Labels are drawn only while no widget is current, since widgets set their own
            // through setSoftKeys. The right label is right-aligned by subtracting its width.
            if (isCurrentWidget(null)) {
                softKeyFont.drawTextAnchored(g, leftText, 0, getHeight()
                        - softKeyFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                softKeyFont.drawTextAnchored(g, rightText, getWidth()
                        - softKeyFont.getStringWidth(rightText), getHeight()
                        - softKeyFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    protected void onActivate() {
    }

    protected void onDeactivate() {
    }

    public final void paintGradient(Graphics g) {
        int x;
        int x1, y1, dx, dy;
        int red, endRed, green, endGreen, blue, endBlue;
        red = registry.getInt("bgColor");
        endRed = registry.getInt("bgColor2");
        x1 = getWidth();
        y1 = getHeight();
        // The ellipses shrink by 2 pixels a step, so they vanish after half the smaller side.
        dx = Math.min(x1, y1) / 2;
        dy = y1;
        g.setColor(red);
        g.fillRect(0, 0, x1, y1);
        // Each channel is shifted into bits 16..23 for the interpolation
        green = (red & 0xFF00) << 8;
        blue = (red & 0xFF) << 16;
        red = (red & 0xFF0000);
        endGreen = (endRed & 0xFF00) << 8;
        endBlue = (endRed & 0xFF) << 16;
        endRed = (endRed & 0xFF0000);
        // Needs a nonzero step count, since it divides by it. Because each channel sits in bits
        // 16..23, the low 16 bits carry the fraction. Example: red 0x00 to 0xFF over 240 steps
        // adds 69632 (about 1.06 units) a step, ending exactly at 0xFF0000.
        int redStep = (endRed - red) / dx;
        int greenStep = (endGreen - green) / dx;
        int blueStep = (endBlue - blue) / dx;
        for (x = 0; x < dx; x++) {
            // Takes the whole part of each channel from bits 16..23 and rebuilds a 0xRRGGBB
            // colour.
            g.setColor(((red & 0xFF0000) | ((green >> 8) & 0xFF00) | ((blue >> 16) & 0xFF)));
            // Each ellipse is 2 pixels narrower and shorter than the one before, drawn from the
            // top-left corner. Later, smaller ellipses cover earlier ones.
            g.fillArc(0, 0, x1 - x * 2, dy - x * 2, 0, 360);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    public final void setLeftText(String left) {
        leftText = left;
    }

    public final void setRightText(String right) {
        rightText = right;
    }

    protected void paintBackground(Graphics g) {
        g.setColor(registry.getInt("bgColor"));
        g.fillRect(0, 0, getWidth(), getHeight());
        if (background != null) {
            g.drawImage(background, getWidth() / 2, getHeight() / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    protected void paintOverlay(Graphics g) {
    }

    protected final void paintWidgets(Graphics g) {
        Widget w;
        Enumeration e = widgets.elements();
        while (e.hasMoreElements()) {
            w = (Widget) e.nextElement();
            // Only active widgets paint, in the order they were added.
            if (w.isActive()) {
                w.paint(g);
            }
        }
    }

    /**
     * Order matters: the background is painted first, widgets over it, then the overlay on top.
     */
    protected void paint(Graphics g) {
        // Paint background
        paintBackground(g);
        // Paint widgets
        paintWidgets(g);
        // Overlay an optional paint
        paintOverlay(g);
    }

    public void updateAll() {
        Widget w;
        Enumeration e = widgets.elements();
        while (e.hasMoreElements()) {
            w = (Widget) e.nextElement();
            if (w.isActive()) {
                w.update();
            }
        }
    }

}
