package ui.ani;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ui.font.StyledFont;
import ui.util.FixedPoint;

/**
 * Text animation class
 */
public final class TextAnimation extends Animation {
    protected Vector frames = new Vector(10);

    public TextAnimation(int x, int y, int w, int h) {
        super(x, y, w, h);
    }

    /**
     * Adds a sequence of text frames that are animated to create the text
     * flying into the view.
     * 
     * @param textValue
     *            The text to be stepwise animated.
     * @param nFrames
     *            The number of frames to be added to the sequence.
     * @param sceneName
     *            The name of the scene.
     */
    public final void addTextSequence(String textValue, StyledFont tf,
            int nFrames, String sceneName, int numRepeat, int startY, int endY) {
        // First - make sure at least one frame is allocated for the sequence
        int first, last, i;
        // New frames go after any existing ones, and the scene covers indexes first..last.
        first = frameCount;
        last = first + (nFrames - 1);
        // Determine permutation factor from on frame to the other
        int deltaY = (endY - startY);
        int startY_ = startY;
        // nFrames must be positive, since zero divides by zero here, outside the try. Integer
        // step: startY 0, endY 100 and 4 frames give 0, 25, 50, 75, so endY itself is not used.
        int dY = deltaY / nFrames;
        if (startY > endY) {
            startY_ = endY;
        }
        try {
            for (i = 0; i < nFrames; i++) {
                MovingFrame mf = new MovingFrame(this, tf, textValue, 0, startY_, 0,
                        tf.getHeight());
                addFrame(mf);
                startY_ += dY;
                // Keeps the value between startY and endY.
                if (startY_ > endY) {
                    startY_ = endY;
                }
                if (startY_ < startY) {
                    startY_ = startY;
                }
            }
            // Add the new scene
            addScene(sceneName, first, last, numRepeat);

        } catch (Exception e) {
            // Animation metrics cannot be calculated properly
        }
    }

    /**
     * Adds text object that moves based on fixed point.
     */
    public final void addMovingText(String textValue, StyledFont tf,
            int nFrames, String sceneName, int numRepeat, int startX,
            int startY, int endX, int endY) {

        System.out.println("--------------");
        System.out.println("addMovingText:" + textValue + " nFrames:" + nFrames
                + " Scene:" + sceneName + " loops:" + numRepeat);
        System.out.println("fromRel:" + startX + "," + startY + " toRel:"
                + endX + "," + endY);
        // First - make sure at least one frame is allocated for the sequence
        int first, last, i;
        first = frameCount;
        last = first + (nFrames - 1);
        // Determine permutation factor from on frame to the other
        long deltaX = (endX - startX);
        long deltaY = (endY - startY);
        long dX = FixedPoint.divide(FixedPoint.fromInt(deltaX), FixedPoint
                .fromInt(nFrames));
        long dY = FixedPoint.divide(FixedPoint.fromInt(deltaY), FixedPoint
                .fromInt(nFrames));

        long startX_ = FixedPoint.fromInt(startX);
        long startY_ = FixedPoint.fromInt(startY);
        // Adds one step before the loop, so the first frame is one step past the start and the
        // last lands on the end. Example: startX 0, endX 100, 4 frames give x = 25, 50, 75, 100.
        startX_ = FixedPoint.add(startX_, dX);
        startY_ = FixedPoint.add(startY_, dY);
        try {
            for (i = 0; i < nFrames; i++) {
                // Calc positions
                int px = (int) FixedPoint.toInt(startX_);
                int py = (int) FixedPoint.toInt(startY_);
                // The font height is passed as the clip, and colour 0 as the colour.
                MovingFrame mf = new MovingFrame(this, tf, textValue, px, py,
                        0, tf.getHeight());
                int fa = addFrame(mf);
                System.out.println(i + ". Frame(" + fa + "):" + px + ","
                        + py);
                startX_ = FixedPoint.add(startX_, dX);
                startY_ = FixedPoint.add(startY_, dY);
            }
            // Add the new scene
            addScene(sceneName, first, last, numRepeat);
        } catch (Exception e) {
            // Animation metrics cannot be calculated properly
        }
    }

    private int addFrame(MovingFrame mf) {
        if (frames == null) {
            frames = new Vector(10);
        }
        frames.addElement(mf);
        // frameCount always equals the frame list size. The return value is the new frame's index.
        frameCount = frames.size();
        return (frameCount - 1);
    }

    private MovingFrame getFrame(int index) {
        // An animation with a parent reads its frames from that parent, which must be a
        // TextAnimation. An index out of range gives null.
        if (parent != null) {
            TextAnimation ta = (TextAnimation) parent;
            return ta.getFrame(index);
        } else {
            // Try to get the frame
            MovingFrame mf = null;
            try {
                mf = (MovingFrame) frames.elementAt(index);
            } catch (Exception e) {
                // Do nothing
            }
            return mf;
        }
    }

    public final void paintAnimation(Graphics g, long ticks) {
        try {
            if (currentScene != null) {
                // Paint the next frame
                MovingFrame mf = getFrame(currentScene.getCurrentFrame());
                if (mf != null) {
                    // Disabling only skips the drawing; the scene timing still starts and
                    // advances.
                    if (isEnabled()) {
                        mf.draw(g, originX, originY, anchor);
                    }
                    if (currentScene.startTime == 0) {
                        currentScene.startTime = System.currentTimeMillis();
                    }
                }
                // Advance scene if necessary
                long ti = ticks - currentScene.startTime;
                if (ti > frameDelay) {
                    // Counts whole frameDelay intervals. Example: 250 ms elapsed at 100 ms per
                    // frame advances 2 frames.
                    int frameAdvance = (int) (ti / frameDelay);
                    int event = currentScene.advance(frameAdvance);
                    // The clock restarts at ticks, so the leftover 50 ms of that example is
                    // dropped.
                    currentScene.startTime = ticks;
                    // Handle scene events
                    if ((event > 0) && (listener != null)) {
                        listener.onAnimationEvent(this, sceneName, event);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Error painting ...");
        }

    }

}
