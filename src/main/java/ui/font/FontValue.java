/*
 * Holds one int, value, taken only from the alignment argument.
 */
package ui.font;

public final class FontValue {
	
  int value;
  
  public FontValue (int size, int style, int color, int shadowOffsetX, int shadowOffsetY, int shadowColor, int alignment) {
	value = alignment; 
  }

}
