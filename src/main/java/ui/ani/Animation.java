package ui.ani;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import ui.widget.AnimatedLabel;

/**
 * An animation made of named frame scenes, painted via the animation call if
 * used within a Widget.
 */

public class Animation {
    /**
     * Hashtable containing a packed frames system based on a scene identifier
     */
    protected Hashtable scenes = new Hashtable();
    // Render and position parameters
    protected int originX = 0, originY = 0;
    // Animation control information
    /** Current playing scene. */
    protected String sceneName = new String("");

    /**
     * The current frames scene. This scene defines t the frames to be played.
     */
    protected FrameSequence currentScene = null;
    /** A parent for the animation. */
    protected Animation parent = null;

    /** Optional listener to listen for the animation to change. */
    protected AnimatedLabel listener = null;

    protected Object userData = null;
    /** Milliseconds per frame. */
    protected long frameDelay = 100;

    /** The anchor that frames are drawn with. */
    protected int anchor = Graphics.TOP | Graphics.LEFT;
    /**
     * Number of frames held. TextAnimation keeps it equal to its frame list size.
     */
    protected int frameCount = 0;
    protected boolean enabled = true;

    public Animation(int x, int y, int w, int h) {
        super();
        originX = x;
        originY = y;
        frameCount = 0;
    }

    /**
     * Adds a sequence of frames to the animation.
     * 
     * @param sceneName_
     *            name of the scene.
     * @param start
     *            first frame
     * @param end
     *            last frame.
     * @param numRepeats
     *            number of repeats. 0 means the scene never advances
     */
    public final FrameSequence addScene(String sceneName_, int start, int end,
            int numRepeats) {
        FrameSequence fs = new FrameSequence(sceneName_, start, end, numRepeats);
        // Scenes are keyed by name, and adding an existing name replaces the old scene.
        scenes.put(sceneName_, fs);
        return fs;
    }

    /**
     * Adds a copy of a scene with start and end frames swapped.
     */
    public final FrameSequence copyScene(String copyName, String sceneName_) {
        FrameSequence fs = getScene(sceneName_);
        // The source scene must exist, or fs is null. Swapping start and end makes getCurrentFrame
        // walk the same frames backwards.
        FrameSequence newFs = new FrameSequence(copyName, fs.getEnd(), fs
                .getStart(), fs.getRepeatCount());
        scenes.put(copyName, newFs);
        return newFs;
    }

    public final FrameSequence getScene(String sceneName_) {
        return (FrameSequence) scenes.get(sceneName_);
    }

    public final void setScene(String sceneName_) {
        currentScene = getScene(sceneName_);
        if (currentScene != null) {
            // Reset so the scene plays from its first frame with a fresh start time.
            currentScene.reset();
            sceneName = sceneName_;
        } else {
            // An unknown name leaves currentScene null, so paintAnimation draws nothing.
            System.out.println("Scene not found:" + sceneName_);
            sceneName = new String("");
        }
    }

    /**
     * Sets the anchor that frames are drawn with; top left by default.
     */
    public final void setAnchor(int anAnchor) {
        anchor = anAnchor;
    }

    /**
     * Sets the animation listener that informs on animation events.
     */
    public final void setListener(AnimatedLabel l) {
        listener = l;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
