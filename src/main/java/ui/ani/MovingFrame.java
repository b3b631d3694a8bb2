package ui.ani;

import javax.microedition.lcdui.Graphics;

import ui.font.StyledFont;

/**
 * A more sophisticated animation class rendering a text that moves on screen.
 * 
 */
public final class MovingFrame {
    public StyledFont font = null;

    public String text = null;
    public int offsetX = 0, offsetY = 0;
    public int color = 0;

    /**
     * Sets up a moving frame that draws text at an offset position.
     */
    public MovingFrame(TextAnimation parent, StyledFont tf, String textValue_,
            int offsetX_, int offsetY_, int aColor, int clip) {
        super();
        font = tf;
        text = textValue_;
        // Set render parameters
        offsetX = offsetX_;
        offsetY = offsetY_;
        color = aColor;
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        g.setColor(color);
        // The offsets are relative to the animation origin.
        font.drawTextAnchored(g, text, x + offsetX, y + offsetY, anchor);
    }
}
