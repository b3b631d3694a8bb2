/*
 * Shows queued message keys one at a time as text animations. enqueue adds keys, and update,
 * called repeatedly, plays the next key when nothing is showing. A played key uses the scene that
 * showMessageWithEffect stored under it, together with its rev copy. On event 2 for a forward key,
 * onAnimationEvent records the time; update then plays the rev copy about a second later. Event 2
 * for a rev key clears current and disables the animator, so update takes the next key.
 */
package ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ui.WidgetCanvas;
import ui.LocaleStrings;
import ui.animation.AnimationScene;
import ui.animation.TextAnimation;
import ui.font.StyledFont;

public final class MessagePanel extends Widget {

  protected Vector messages = new Vector();
  protected StyledFont font = null;
  protected TextAnimation animator = null;
  protected long shownAt = -1;
  protected String current = null;

  public MessagePanel(WidgetCanvas d, StyledFont f, int l, int t, int w, int h, String back) {
    super(d, l, t, w, h);

    font = f;
    animator = new TextAnimation(l, t, w, h);
    animator.setAnchor(Graphics.HCENTER | Graphics.TOP);
    animator.setListener(this);
  }

  public final void update() {

    // shownAt is -1 until a forward scene reports event 2, so the reverse plays once per message,
    // more than 1000 ms after that event.
    if (shownAt > 0 && System.currentTimeMillis() - shownAt > 1000) {
      animator.play(current + "rev");
      shownAt = -1;
    }

    if (current == null && messages.size() > 0) {

      String next = (String) messages.elementAt(0);
      messages.removeElementAt(0);
      animator.play(next);
      animator.setEnabled(true);
      current = next;
    }
  }

  public final void showMessage(String key, String effect) {
    LocaleStrings ac = display.strings;
    showMessageWithEffect(ac.getString(key), key, effect);
  }

  public final void showMessageWithEffect(String text, String key, String eff) {
    // Effects are matched by substring in the order movein, flyinx, flyiny, grow. An unmatched
    // effect adds no text, but the rev copy is still made.
    if (eff.indexOf("movein") >= 0) {
      animator.addMovingText(text, font, 8,
                             key, 1, 0, font.getHeight() + 5,
                             0, 0);
    }else if (eff.indexOf("flyinx") >= 0) {
      animator.addMovingText(text, font, 8,
                             key, 1,
                             (display.getWidth() / 2 + font.getStringWidth(text)),
                             0,
                             0, 0);
    }else if (eff.indexOf("flyiny") >= 0) {

      animator.addMovingText(text, font, 8,
                             key, 1,
                             (display.getWidth() / 2 + font.getStringWidth(text)),
                             0,
                             display.getWidth() / 2,
                             0);
    }else if (eff.indexOf("grow") >= 0) {
      animator.addFrames(text, font, 8, key, 1, 6, 20);
    }

    animator.copyScene(key + "rev", key);
  }

  public final void enqueue(String key) {
    messages.addElement(key);
  }

  public final boolean hasPending() {
    if (messages.size() > 0) {
      return true;
    }
    return false;
  }

  public final void onAnimationEvent(AnimationScene scene, String key,
                                     int what) {

    if (scene == animator) {
      if (what == 2) {
        if (!key.endsWith("rev")) {
          shownAt = System.currentTimeMillis();
        }else {

          shownAt = -1;
          current = null;
          scene.setEnabled(false);

        }
      }
    }
  }

  public final void paint(Graphics g) {
    long frameTime = System.currentTimeMillis();

    animator.paint(g, frameTime);
  }
}
