/*
 * Asks a yes/no question through the inherited list menu: show() clears the items, titles the list
 * with the localized question and adds "no" before "yes", and isYes() treats every selection other
 * than the "no" row as yes.
 */
package ui.widget;

import ui.LocaleStrings;
import ui.WidgetCanvas;

/**
 * Prompt for a yes no question using a list
 */
public final class ChoicePrompt extends ListMenu {
    protected int selected = 0;
    
    protected String text = "";

    protected int noIndex = 0;

    public ChoicePrompt(WidgetCanvas display, int l, int t, int w, int h) {
        super(display, l, t, w, h);
    }

    public final void show(String text, int selected) {
        this.selected = selected;
        clearItems();
        LocaleStrings strings = display.strings;
        // remember the localized text
        this.text = strings.getString(text);
        this.setTitle(this.text);
        this.noIndex = this.addItem(strings.getString("no"));
        this.addItem(strings.getString("yes"));
        show();
    }

    public final boolean isYes() {
        if (this.getSelectedIndex() == noIndex) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns the number passed to show(), not the row picked in the list.
     */
    public final int getSelected() {
        return this.selected;
    }
}
