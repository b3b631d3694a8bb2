package ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ui.WidgetCanvas;
import ui.ani.Animation;
import ui.ani.TextAnimation;
import ui.font.StyledFont;

/**
 * Label with scrolling text
 */
public final class AnimatedLabel extends Widget {
    protected StyledFont font;

    protected TextAnimation animator;
    
    /**
     * -1 means no revert is pending. Otherwise it holds the time the forward scene finished.
     */
    protected long revertTime = -1;

    protected Vector queue = new Vector();
    protected String current = null;
    
    protected boolean dedupe = true;
    
    /**
     * Creates a new instance of AnimatedLabel. Dedupe prevents the same string
     * from being queued several times in a row.
     */
    public AnimatedLabel(WidgetCanvas display, StyledFont font, int x, int y, int w, int h, String itemName) {
        super(display, x, y, w, h);
        this.font = font;
        this.animator = new TextAnimation(x, y, w, h);
        this.animator.setAnchor(Graphics.TOP | Graphics.HCENTER);
        // receive the animator's events
        this.animator.setListener(this);
    }
    /**
     * Handles pending reverts and starts the next queued scene when nothing is playing.
     */
    public final void update() {
        // revert the current scene once a second has passed
        if (revertTime > 0) {
            long now = System.currentTimeMillis();
            // After more than 1000 ms, plays the "<key>rev" copy that playEffect created.
            if ((now - revertTime) > 1000) {
                animator.setScene(new StringBuffer().append(current).append("rev").toString());
                revertTime = -1;
            }
        }

        // check the queue if we don't have anything current
        if (current == null && queue.size() > 0) {
            String nextName = (String) queue.elementAt(0);
            queue.removeElementAt(0);
            animator.setScene(nextName);
            animator.setEnabled(true);
            current = nextName;
        }
    }
    
    public final void show(String value, String animName) {
        // value is a locale key. The localized text is shown, and the raw key names the scene.
        playEffect(this.display.strings.getString(value), value, animName);
    }
    
    public final void playEffect(String value, String key, String animName) {
        // Matches by substring in the order movein, flyinx, flyiny, grow. The first match wins.
        if (animName.indexOf("movein") >= 0) {
            animator.addMovingText(value, font, 8, key, 1, 0, font.getHeight() + 5, 0, 0);
        } else if (animName.indexOf("flyinx") >= 0) {
            animator.addMovingText(value, font, 8, key, 1, (this.display.getWidth() / 2 + font.getStringWidth(value)), 0, 0, 0);
        } else if (animName.indexOf("flyiny") >= 0) {
            animator.addMovingText(value, font, 8, key, 1, (this.display.getWidth() / 2 + font.getStringWidth(value)), 0, this.display.getWidth() / 2, 0);
        } else if (animName.indexOf("grow") >= 0) {
            animator.addTextSequence(value, font, 8, key, 1, 6, 20);
        }

        // Every effect gets a copy named key+"rev", which is what update switches to for the
        // revert.
        animator.copyScene(new StringBuffer().append(key).append("rev").toString(), key);
    }
    
    public final void enqueue(String effectName) {
        // dedupe logic
        try {
            String last = null;
            if ((last = (String) queue.elementAt(queue.size() - 1)) != null) {
                // Compares contents, so an equal name held in another String object is a repeat too.
                if (last.equals(effectName)) {
                    if (dedupe) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }
        // With an empty queue, elementAt(-1) throws and is caught, so the first name is always
        // added.
        queue.addElement(effectName);
    }
    
    public final boolean hasPending() {
        if (queue.size() > 0) {
            return true;
        }
        return false;
    }
    
    public final void onAnimationEvent(Animation parent, String key, int type) {
        if (parent == animator) {
            // On type 2, a forward key schedules its revert. A key ending in "rev" ends the cycle
            // and disables the animator until update starts the next queued scene.
            if (type == 2) {
                // if we are not in a revert for a step, schedule one
                if (!key.endsWith("rev")) {
                    revertTime = System.currentTimeMillis();
                } else {
                    // REVERT!
                    revertTime = -1;
                    current = null;
                    // forcibly set us OFF!
                    parent.setEnabled(false);
                }
            }
        }
    }

    public final void paint(Graphics g) {
        long now = System.currentTimeMillis();
        animator.paintAnimation(g, now);
    }
}
