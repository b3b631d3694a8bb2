/*
 * Keeps a table of named Sequences, each a range of frame indices, and tracks which one is
 * playing. play looks a sequence up by name and resets it so it starts again from its first frame.
 * Subclasses own the frames and the painting, and read the origin, anchor, frameInterval, listener
 * and enabled state kept here. A scene must be added with addScene or copyScene before play can
 * find it.
 */
package ui.animation;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import ui.widget.MessagePanel;

public class AnimationScene {

  /**
   * Keyed by scene name; adding the same name again replaces the earlier Sequence.
   */
  protected Hashtable scenes = new Hashtable();
  
  protected int originX = 0;
  protected int originY = 0;
  protected String currentScene = new String("");
  protected Sequence currentSequence = null;
  protected AnimationScene parent = null;
  protected MessagePanel listener = null;
  protected Object userData = null;
  /**
   * Milliseconds per frame step; the subclass paint divides elapsed time by it.
   */
  protected long frameInterval = 100; 
  protected int anchor = Graphics.TOP | Graphics.LEFT;
  /**
   * Index the next added frame will get, kept equal to the frame count by the subclass.
   */
  protected int frameCount = 0;
  protected boolean enabled = true;

  public AnimationScene (int originX, int originY, int width, int height) {
    this.originX = originX;
    this.originY = originY;
    frameCount = 0;
  }

  // ----------------------------------------------------------------
  // addScene methods
  // ----------------------------------------------------------------
  public final Sequence addScene (String name, int from, int to, int loops) {
    Sequence newScene = new Sequence (name, from, to, loops);
    scenes.put (name, newScene);
    return newScene;
  }    

  public final Sequence copyScene (String newscene, String refscene) {
	// create a new scene from the given one with start and end swapped. sequence offset and count start cleared
    Sequence theSource = getScene(refscene);
    // Start and end are swapped, so a source over frames 3..7 gives a copy over 7..3 that plays
    // them backwards; refscene must already be registered.
    Sequence theScene = new Sequence (newscene, theSource.getEnd(), theSource.getStart(), theSource.getLoops());
    scenes.put (newscene, theScene);
    return theScene;
  }    

  public final Sequence getScene (String name) {
    return (Sequence)scenes.get (name);
  }

  // ----------------------------------------------------------------
  // play
  // ----------------------------------------------------------------
  public final void play (String name) {
	// activate the scene with given name
    currentSequence = getScene (name);
    if (currentSequence != null) {
      currentSequence.reset ();
      currentScene = name;
    } else {
      System.out.println ("Scene not found:"+name);
      // An unknown name leaves currentSequence null, so the subclass paint draws and advances
      // nothing until a known scene is played.
      currentScene = new String ("");
    }
  }

  public final void setAnchor (int anAnchor) {
    anchor = anAnchor;
  }

  public final void setListener (MessagePanel widget) {
    listener = widget;
  }

  // ================================================================
  // state
  // ================================================================
  public final boolean isEnabled () {
    return enabled;
  }

  public final void setEnabled(boolean state) {
    enabled = state;
  }

}
