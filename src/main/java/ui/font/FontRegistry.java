package ui.font;

import java.util.Hashtable;

public final class FontRegistry {

  protected Hashtable fonts = new Hashtable();
  
  public FontRegistry () {
  }

  public final void register (String name, StyledFont fontPtr) {
	fonts.put (name, fontPtr);
  }

  /**
   * Gives null for an unknown name. Registering a name twice keeps the last font.
   */
  public final StyledFont find (String name) {
    // get an item from the registry using keyed access
    if (fonts.containsKey(name)) {
      return (StyledFont) fonts.get(name);
    } else {
      return null;
    }
  }

}
