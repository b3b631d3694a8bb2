/*
 * Builds text frames into one shared vector and registers a scene over the frame indices each call
 * just added. addFrames gives every frame the same position and steps the colour value, while
 * addMovingText keeps the colour and steps the position in fixed point. paint draws the frame the
 * current sequence points at, then advances that sequence by the whole number of frame intervals
 * that have passed. Any non-zero result from advance is passed to the listener.
 */
package ui.animation;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ui.font.StyledFont;
import ui.util.FixedPoint;

public final class TextAnimation extends AnimationScene {

  protected Vector frames = new Vector(10);

  public TextAnimation (int originX, int originY, int width, int height) {
    // just forwarding to parent
    super (originX, originY, width, height);

  }

  // ================================================================
  // addFrames
  //
  // Functions to add different kind of frames.
  // ================================================================
  public final void addFrames (String text, StyledFont font, int nFrames, String scenename, int loops, int fromAlpha, int toAlpha) {
    // New frames continue the index range, so frameCount 4 and nFrames 3 give a scene over frames
    // 4..6.
    int fromFrame = frameCount;
    int toFrame = fromFrame + (nFrames - 1);
    // Integer division, so 0 to 255 over 5 frames steps by 51, giving 0, 51, 102, 153 and 204.
    // nFrames of zero throws ArithmeticException, which the catch swallows, and then no scene is
    // added.
    int step = (toAlpha - fromAlpha) / nFrames;
    int curr;

    // the easy case... fading text
    curr = fromAlpha;
    int low = fromAlpha;
    int high = toAlpha;
    if (fromAlpha > toAlpha) {
      low = toAlpha;
      high = fromAlpha;
    }
    
    // add the frames
    try {
      for (int i = 0; i < nFrames; i++) {
        // Frame draws in the colour it is given, so the alpha goes there.
        addFrame(new Frame (this, font, text, 0, 0, curr, 0));
        curr += step;
        // Clamp so adding the step never carries curr past the bounds, in either direction.
        if (curr > high) {
        	curr = high;
        }
        if (curr < low) {
        	curr = low;
        }
      }
      // The scene is registered only after all its frames exist, so it never points past the
      // vector.
      addScene (scenename, fromFrame, toFrame, loops);
    } catch (Exception e) {
    }
  }

  // ----------------------------------------------------------------
  // addMovingText
  // ----------------------------------------------------------------
  public final void addMovingText (String text, StyledFont font, int nFrames, String scenename, int loops, int fromX, int fromY, int toX, int toY) {
	// the more complex version - moving text
    int fromFrame = frameCount;
    int toFrame = fromFrame + (nFrames - 1);
    int frameId = 0;
    
    System.out.println ("--------------");
    System.out.println ("addMovingText:"+text+" nFrames:"+nFrames+" Scene:"+scenename+" loops:"+loops);
    System.out.println ("fromRel:"+fromX+","+fromY+" toRel:"+toX+","+toY);

    // multiplied by 1000 to get a fixed point version
    long totalDX = FixedPoint.fromInt(toX - fromX);
    long totalDY = FixedPoint.fromInt(toY - fromY);
    // Example: fromX 0, toX 10 and nFrames 4 give totalDX 10000 and deltaDX (10000*1000)/4000 =
    // 2500.
    long deltaDX = FixedPoint.divide (totalDX, FixedPoint.fromInt(nFrames));
    long deltaDY = FixedPoint.divide (totalDY, FixedPoint.fromInt(nFrames));
    long currentX = FixedPoint.fromInt(fromX);
    long currentY = FixedPoint.fromInt(fromY);
    
    // the first frame already starts one step past the origin
	currentX = FixedPoint.add (currentX, deltaDX);
	// With the example step, x becomes 2, 5, 7 and 10, so the last frame lands on toX.
	currentY = FixedPoint.add (currentY, deltaDY);

	// add the frames
	try {
      for (int i = 0; i < nFrames; i++) {
        // toInt truncates toward zero, so -2500 becomes -2, not -3.
        int x = (int)FixedPoint.toInt(currentX);
        int y = (int)FixedPoint.toInt(currentY);
        frameId = addFrame(new Frame (this, font, text, x, y, 0, font.getHeight()));
         System.out.println (i+". Frame("+frameId+"):"+x+","+y);
        currentX = FixedPoint.add (currentX, deltaDX);
        currentY = FixedPoint.add (currentY, deltaDY);
      }
      addScene (scenename, fromFrame, toFrame, loops);
    } catch (Exception e) {
    }
  }

  // ================================================================
  // Frame methods
  // ================================================================
  private int addFrame (Frame newFrame) {
      if (frames == null) {
        frames = new Vector (10);
      }
      frames.addElement (newFrame);
      // The returned index is the new frame's position in the vector.
      frameCount = frames.size();
      return frameCount - 1;
  }

  private Frame getFrame (int id) {
    // With a parent set, the sequences here index the parent's frames, not this vector.
    if (parent != null) {
      // following inheritance and find the correct item
      return ((TextAnimation)parent).getFrame(id);
    } else {
      Frame theFrame = null;
      try {
        // An out-of-range id throws here and is caught, so the caller gets null and skips drawing.
        theFrame = (Frame) frames.elementAt(id);
      } catch (Exception e) {}
      return theFrame;
    }
  }

  public final void paint (Graphics g, long currTime) {
    try {
      if (currentSequence != null) {
    	Frame theFrame = null;
        if ((theFrame = getFrame(currentSequence.getCurrentFrame())) != null) {
          if (isEnabled()) {
            theFrame.paint(g, originX, originY, anchor);
          }
          // A zero lastTime marks a sequence reset by play, so timing restarts from the first
          // drawn frame.
          if (currentSequence.lastTime == 0) {
            currentSequence.lastTime = System.currentTimeMillis();

          }
        }
        long elapsedTime = 0;
        // The comparison is strict, so with frameInterval 100 an elapsed 100 ms does not advance.
        // An elapsed 250 ms advances 2 steps, and the 50 ms left over is dropped when lastTime is
        // set.
        if ((elapsedTime = (currTime - currentSequence.lastTime)) > frameInterval) {
          int evcnt = currentSequence.advance((int)(elapsedTime / frameInterval));
          currentSequence.lastTime = currTime;
          if ((evcnt > 0) && (listener != null)) {
        	  listener.onAnimationEvent(this, currentScene, evcnt);
          }
        }
      }
    } catch (Exception e) {
    	System.out.println ("Error painting ...");
    }
  }

}
