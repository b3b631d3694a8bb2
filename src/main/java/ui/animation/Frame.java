package ui.animation;

import javax.microedition.lcdui.Graphics;

import ui.font.StyledFont;

// ================================================================
// Class Frame
// ================================================================
public final class Frame {
  public StyledFont font;
  public String text;
  public int x, y;
  public int color;
 
  // ----------------------------------------------------------------
  // Frame constructor 
  // ----------------------------------------------------------------
  public Frame (TextAnimation anim, StyledFont aFont, String aText, int aX, int aY, int aColor, int aHeight) {
    // anim and aHeight are not kept.
    font = aFont;
    text = aText;
    x = aX;
    y = aY;
    color = aColor;
  }

  // ----------------------------------------------------------------
  // paint
  // ----------------------------------------------------------------
  public final void paint (Graphics g, int originX, int originY, int anchor) {
    // set default options for rendering
    g.setColor(color);
    // x and y are offsets from the scene origin.
    font.drawTextAnchored(g, text, originX+x, originY+y, anchor);
  }  
    
}
