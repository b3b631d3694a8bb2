/*
 * A yes/no list menu: open fills it with localized no and yes entries under a localized title and
 * pushes it onto the display. paintBody draws that title centred just above the list's top edge.
 * Item 0 is no and item 1 is yes.
 */
package ui.widget;

import javax.microedition.lcdui.Graphics;

import ui.WidgetCanvas;
import ui.LocaleStrings;
import ui.font.StyledFont;

public final class ConfirmDialog extends ListMenu {

  protected String title = "";

  public ConfirmDialog(WidgetCanvas d, int l, int t, int w, int h) {
    super(d, l, t, w, h);
    setAlignment(Graphics.HCENTER | Graphics.TOP);
  }

  protected final void paintBody(Graphics g) {
    StyledFont titleFont = theme.getFont("stdTitle");

    titleFont.drawTextAnchored(g, title, display.getWidth() / 2, top - titleFont.getHeight(), getAlignment());
  }

  public final void open(int options) {
    clearItems();
    LocaleStrings loc = display.strings;

    title = loc.getString("sure");
    // ListMenu's paint draws its own title, which this one hides, so it is handed on there too.
    setTitle(title);
    addItem(loc.getString("no"));
    addItem(loc.getString("yes"));

    setActive(true);
    display.pushWidget(this);
  }
}
