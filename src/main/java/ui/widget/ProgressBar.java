/*
 * Draws a filled gray bar whose length is proportional to a value within a min..max range. Ranges
 * are stored by index in a vector; the setters and getters look them up by that index, and the
 * constructor creates exactly one range with defaults 0..100 and value 0. setValue triggers a
 * repaint of the whole display only when the value actually changes.
 */
package ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ui.WidgetCanvas;

/**
 * Progress bar. It may hold several ranges (one row each), though only the first one is drawn.
 */
public final class ProgressBar extends Widget {
    protected Vector ranges = new Vector();
    
    /**
     * Creates a new instance of ProgressBar
     */
    public ProgressBar(WidgetCanvas display, int x, int y, int w, int h) {
        super(display, x, y, w, h);
        // right now only support 1 range
        ranges.addElement(new Range());
    }
    
    public final void setRange(int index, int min, int max, int value) {
        Range r;
        // An index outside the vector makes elementAt throw rather than return null, so callers
        // must pass an existing index, which is 0 for the single range created here.
        if ((r = (Range) ranges.elementAt(index)) != null) {
            r.min = min;
            r.max = max;
            r.value = value;
        }
    }

    public final void setValue(int index, int value) {
        Range r;
        if ((r = (Range) ranges.elementAt(index)) != null) {
            if (value != r.value) {
                r.value = value;

                display.repaint();
            }
        }
    }
    
    public final void paint(Graphics g) {
        g.setColor(200, 200, 200);
        
        Range range = (Range) ranges.elementAt(0);
        // Each range gets an equal share of the height; with the one range the bar uses the full
        // widget height.
        int linePercent = height / ranges.size();
        
        // Scales the offset from min into pixels, e.g. width 80, min 0, max 100, value 25 gives 80
        // * 25 / 100 = 20 pixels.
        int w = width * (range.value - range.min) / (range.max - range.min);
        g.fillRect(left, top, w, linePercent);
    }
    
    public final int getValue(int index) {
        Range r;
        if ((r = (Range) ranges.elementAt(index)) != null) {
            return r.value;
        }
        return -1;
    }
    
    public final int getMax(int index) {
        Range r;
        if ((r = (Range) ranges.elementAt(index)) != null) {
            return r.max;
        }
        return -1;
    }
    
    /**
     * Range we are tracking
     */
    private static final class Range {
        public int min = 0;
        public int max = 100;
        public int value = 0;
    }
}
