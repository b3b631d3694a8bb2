/*
 * Receives widget events named by a string with one int of data, such as open and close.
 */
package ui.widget;

public interface WidgetListener extends ActionListener {
  public void onWidgetEvent(Widget w, String name, int data);
}
