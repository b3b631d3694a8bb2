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
	face = Font.FACE_SYSTEM;
	style = Font.STYLE_PLAIN;
	size = Font.SIZE_SMALL;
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
   * Matches keywords as substrings, so name must be non-null.
   */
  private void parseStyle (String name) {
	// The first keyword checked wins, so a name with both "small" and "large" is small.
	if (name.indexOf ("small") >= 0) {
	  size = Font.SIZE_SMALL;
	} else {
	  if (name.indexOf ("medium") >= 0) {
	    size = Font.SIZE_MEDIUM;
	  } else {
	    if (name.indexOf ("large") >= 0) {
	      size = Font.SIZE_LARGE;
	    } else {
	      // default fits best
	      size = Font.SIZE_SMALL;
	    }
	  }
	}
	// "plain" wins over "bold" when both appear.
	if (name.indexOf("plain") >= 0) {
      style = Font.STYLE_PLAIN;
	} else {
	  if (name.indexOf("bold") >= 0) {
	    style = Font.STYLE_BOLD;
	  } else {
	    // default setting
        style = Font.STYLE_PLAIN;
	  }
	}
	// Italic and underlined are OR'd onto plain or bold.
	if (name.indexOf("italic") >= 0) {
	    style = style | Font.STYLE_ITALIC;
	}
	if (name.indexOf("underlined") >= 0) {
	    style = style | Font.STYLE_UNDERLINED;
	}
	if (name.indexOf("system") >= 0) {
	  face = Font.FACE_SYSTEM;
	} else {
	  // "prop" is checked before "mono".
	  if (name.indexOf("prop") >= 0) {
	    face = Font.FACE_PROPORTIONAL;
      } else {
        if (name.indexOf("mono") >= 0) {
          face = Font.FACE_MONOSPACE;
        } else {
          // default setting (fits best )
          face = Font.FACE_PROPORTIONAL;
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
