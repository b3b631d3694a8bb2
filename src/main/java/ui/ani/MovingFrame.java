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
            int offsetX_, int offsetY_, int alpha, int clip) {
        super();
        font = tf;
        text = textValue_;
        // Set render parameters
        offsetX = offsetX_;
        offsetY = offsetY_;
        // The alpha argument is used as the RGB colour set before drawing.
        color = alpha;
    }

    public final void draw(Graphics g, int x, int y, int clipHeight) {
        g.setColor(color);
        // The offsets are relative to the animation origin. clipHeight is handed on to the font.
        font.drawTextAnchored(g, text, x + offsetX, y + offsetY, clipHeight);
    }
}
