package ui.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.WidgetCanvas;

/**
 * A semi-transparent tiled background useful for those RPG dialogs that gray/blacken the screen
 */
public final class TiledBackground extends Widget {
    public Image tile = null;
    public int tileSize = 10;
    /**
     * Creates a new instance of TiledBackground
     */
    public TiledBackground(WidgetCanvas display) {
        super(display);
        this.width = display.getWidth();
        this.height = display.getHeight();
        
        // the tile covers 1/tileSize of the screen in each direction
        tileSize = Math.max(width, height) / 60 + 1;
        int w = width / tileSize;
        int h = height / tileSize;
        int l = w * h;
        int[] rgba = new int[l];
        // create a tile that is alpha blended so we can see the background through it!
        for (int i = 0; i < l; i++) {
            // Every pixel is black with alpha 0xAF, so what lies beneath shows through.
            rgba[i] = 0xAF000000;
        }
        tile = Image.createRGBImage(rgba, w, h, true);
    }

    public final void paint(Graphics g) {
        // An inactive background draws nothing.
        if (this.isActive()) {
            int x = 0, y = 0;
            // Integer division leaves the tile slightly short, so one extra tile per axis covers
            // the leftover pixels at the right and bottom edges.
            int tilesX = tileSize + 1;
            int tilesY = tileSize + 1;
            for (int ty = 0; ty < tilesY; ty++) {
                x = 0;
                for (int tx = 0; tx < tilesX + 1; tx++) {
                    g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
                    x += tile.getWidth();
                }
                y += tile.getHeight();
            }
        }
    }
}
