package ui.font;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StyledFont {

  /**
   * Anchor used by drawText. drawTextAnchored takes its own anchor instead.
   */
  protected int anchor = Graphics.TOP | Graphics.LEFT;
  protected boolean shadow = false;
  protected int shadowColor = 0x101010;
  protected int color = 0xFFFFFF;
  protected int shadowOffsetX = 1;
  protected int shadowOffsetY = 1;
    
  protected int face, style, size;
  
  protected Font font = null;

  public StyledFont () {
	font = Font.getDefaultFont();
	face = 0;
	style = 0;
	size = 8;
  }

  public StyledFont (String name, int aColor, boolean withShadow, int aShadowColor, int aShadowOffsetX, int aShadowOffsetY) {
	// parse style information
	parseStyle (name);
	font = Font.getFont (face, style, size);
	// save specific information
	color = aColor;
	shadowColor = aShadowColor;
	shadow = withShadow;
	shadowOffsetX = aShadowOffsetX;
	shadowOffsetY = aShadowOffsetY;
  }

  /**
   * Matches keywords as substrings, so name must be non-null. Values are the MIDP Font constants:
   * size 8/0/16 are SIZE_SMALL/SIZE_MEDIUM/SIZE_LARGE, style 0/1/2/4 are
   * PLAIN/BOLD/ITALIC/UNDERLINED, and face 0/32/64 are SYSTEM/MONOSPACE/PROPORTIONAL.
   */
  private void parseStyle (String name) {
	// The first keyword checked wins, so a name with both "small" and "large" is small.
	if (name.indexOf ("small") >= 0) {
	  size = 8;
	} else {
	  if (name.indexOf ("medium") >= 0) {
	    size = 0;
	  } else {
	    if (name.indexOf ("large") >= 0) {
	      size = 16;
	    } else {
	      // default fits best
	      size = 8;
	    }
	  }
	}
	// "plain" wins over "bold" when both appear.
	if (name.indexOf("plain") >= 0) {
      style = 0;
	} else {
	  if (name.indexOf("bold") >= 0) {
	    style = 1;
	  } else {
	    // default setting
        style = 0;
	  }
	}
	// Italic and underlined are OR'd onto plain or bold.
	if (name.indexOf("italic") >= 0) {
	    style = style | 2;
	}
	if (name.indexOf("underlined") >= 0) {
	    style = style | 4;
	}
	if (name.indexOf("system") >= 0) {
	  face = 0;
	} else {
	  // "prop" is checked before "mono".
	  if (name.indexOf("prop") >= 0) {
	    face = 64;
      } else {
        if (name.indexOf("mono") >= 0) {
          face = 32;
        } else {
          // default setting (fits best )
          face = 64;
        }
      }
	}
  }

  public final int getStringWidth (String text) {
    return font.stringWidth(text);
  }
  public final int getHeight () {
    return font.getHeight();
  }
  public final int drawText (Graphics g, String text, int x, int y) {
    
    // prepare graphics context for rendering
	g.setFont (font);

	// check wether to use shadow for rendering or not. we render the same text with different color at slightly different position
	if (shadow) {
	  g.setColor (shadowColor);
	  g.drawString (text, x + shadowOffsetX, y + shadowOffsetY, anchor);
	}

	// assign the single portions and render the text
    
	g.setColor (color);
	// Drawn after the shadow so the main text sits on top.
	g.drawString (text, x, y, anchor);

	// return the width of the rendered text
    return getStringWidth (text);    
  }

  /**
   * This anchor parameter hides the field for this call. The returned width does not depend on the
   * anchor.
   */
  public final int drawTextAnchored(Graphics g, String text, int x, int y, int anchor) {
	 
    // prepare graphics context for rendering
	g.setFont (font);

	// check wether to use shadow for rendering or not. we render the same text with different color at slightly different position
	if (shadow) {
	  g.setColor (shadowColor);
	  g.drawString (text, x + shadowOffsetX, y + shadowOffsetY, anchor);
	}

	// assign the single portions and render the text
    
	g.setColor (color);
	g.drawString(text, x, y, anchor);

	// return the width of the rendered text
    return getStringWidth (text);
  }

}
