package ui.animation;

// ================================================================
// Class Sequence
// ================================================================
public final class Sequence {

  protected int start = 0;
  protected int end = 0;
  /**
   * 0 keeps the scene static, a negative value repeats forever, and a positive value is the loop
   * count.
   */
  protected int loops = -1;
  protected int offset = 0;
  protected int loopCount = 0;
  protected long lastTime = 0;
  
  public Sequence (String name, int aStart, int aEnd, int aLoops) {
    // first and last frame in the scene
    start = aStart;
    end = aEnd;
    loops = aLoops;
    // last time we made a rendering (step)
    lastTime = 0;
  }

  public final int getStart () {
    return start;
  }
  public final int getEnd () {
    return end;
  }
  /**
   * Example: start 5, end 2 covers frames 5, 4, 3, 2, so the size is 4.
   */
  private int size () {
    // size is the number of frames in this sub-sequence
    if (end >= start) {
      return end - start + 1;
    } else {
      return start - end + 1;
    }
  }
  public final int getLoops () {
    return loops;
  }

  // ----------------------------------------------------------------
  // advance
  //    * advance the scene by the given number of steps
  //    * returns 1 on the first step, 3 when a loop was completed,
  //      2 when the last loop was reached, otherwise 0
  // ----------------------------------------------------------------
  public final int advance (int nSteps) {
	// return information for caller. reset and completed are special
	int retVal = 0;
	// 1 marks the first step after a reset. A later wrap or end below can overwrite it, and loops
	// == 0 still returns 0.
	if ((offset == 0) && (loopCount == 0)) {
      retVal = 1;
	}

	// checking for static case
    if (loops == 0) {
      // no loops to perform
      return 0;
    }

    // if finite loops and already enough loops
    if ((loops > 0) && (loopCount >= loops)) {
      // done
      return 0;
    }
    
    // get size of this scene
    int offs = offset;
    int nFrames = size ();
    int lastFrame = nFrames - 1;
    
    // is lastFrame reached ?
    int proposedFrame = offs + nSteps;
    offs = proposedFrame;
    if (proposedFrame > lastFrame) {
      // reset offs and count loops and see whether this is the last loop
      int nLoops = (proposedFrame - (lastFrame + 1));
      // Example: size 4 (lastFrame 3), offset 2, nSteps 3 gives proposedFrame 5 and offs 1. Offset
      // 0 with nSteps 10 gives offs 10 - 4 = 6, then 6 % 4 = 2. loopCount rises by only one per
      // call however far the jump.
      if (nLoops > lastFrame) {
        offs = nLoops % (lastFrame + 1);
      } else {
        offs = nLoops;
      }
      loopCount++;
      retVal = 3;
    }

    // is last loop reached ?
    if ((loops > 0) && (loopCount >= loops)) {
      // Once the last loop is done, the offset stays on the scene's final frame.
      if (end >= start) {
        offs = end - start;
      } else {
        offs = start - end;
      }
      retVal = 2;
    }
    // now just reset our values
    offset = offs;
    return retVal;
  }

  public final int getCurrentFrame () {
	// With start >= end the scene runs backwards; offset stays within 0..size-1.
	if (start >= end) {
      return start - offset;
    } else {
      return start + offset;
    }
  }

  public final void reset () {
	// reset - reinitialization
    offset = 0;
    loopCount = 0;
    lastTime = 0;
  }

}
