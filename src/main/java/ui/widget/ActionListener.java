package ui.widget;

/**
 * Standard interface for event notifications
 */
public interface ActionListener {
    /**
     * Receives the widget that raised the event, a type string and an action code.
     */
    public void onWidgetEvent(Widget w, String type, int action);
}
