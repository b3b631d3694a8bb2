package ui.ani;

/**
 * A sequence of frames that should be played in a specific order and with
 * specific parameters.
 */
public final class FrameSequence {
	/** The start frame number. */
	protected int start = 0;
	/**
	 * For extended functionality no copying of frames, there's an optional end
	 * frame.
	 */
	protected int end = 0;
	/**
	 * The number of times the sequence is repeated. 0 means it never
	 * advances.
	 */
	protected int repeatCount = -1;
	/** Internal use - playhead position. */
	protected int position = 0;
	/** Completed loops, internal use. */
	protected int completedLoops = 0;
	/** Time in milliseconds when the current frame started. */
	protected long startTime = 0;

	public FrameSequence(String sceneName_, int start, int end, int numRepeats) {
		this.start = start;
		this.end = end;
		repeatCount = numRepeats;
		// A startTime of 0 means not yet started. TextAnimation sets it on the first painted
		// frame.
		startTime = 0;
	}

	public final int getStart() {
		return start;
	}

	public final int getEnd() {
		return end;
	}

	private int getLength() {
		// Inclusive count in either direction. Example: start 5, end 2 gives 4 frames.
		if (end >= start) {
			return end - start + 1;
		} else {
			return start - end + 1;
		}
	}

	/**
	 * Retrieves the repeat count that defines counts of repeats. -1 means
	 * infinite.
	 */
	public final int getRepeatCount() {
		return repeatCount;
	}

	/**
	 * Advances the play head positions based on the defined frame advances. The
	 * temporary position is returned with the type of advancement done
	 */
	public final int advance(int frameAdvances) {
		// 0 = no change, 1 = first frame of this round, 2 = last frame,
		// 3 = wrapped to the next loop
		int pos;
		int retCode = 0;
		// First advance is first frame
		if (position == 0 && completedLoops == 0) {
			// Marks the very first advance of a fresh or reset sequence.
			retCode = 1;
		}
		// A repeat count of zero never advances
		if (repeatCount == 0) {
			// Checked after retCode is set, so a zero repeat count returns 0 even on the first
			// call.
			return 0;
		}
		// No more repetitions left, in case the number of repeats defined is
		// greater than zero - case statement
		if ((repeatCount > 0) && (completedLoops >= repeatCount)) {
			return 0;
		}
		int numFrames = getLength() - 1;
		// Calculate next position playhead index
		pos = position + frameAdvances;
		// Check if scene has over run ... then it wraps around
		if (pos > numFrames) {
			// Example: with 4 frames, position 2 advanced by 3 gives pos 5 and wraps to 1.
			int over = pos - (numFrames + 1);
			if (over > numFrames) {
				over = (over % (numFrames + 1)); // recalculate
			}
			pos = over;
			// Only one completed loop is counted per call, even when several laps are skipped.
			completedLoops++;
			retCode = 3;
		}
		// Check repetition...
		if ((repeatCount > 0) && (completedLoops >= repeatCount)) {
			// Position the scene at its end frame for later usage first calc
			// frame
			if (end >= start) {
				// Once repeats are used up, the playhead holds on the last frame of the direction
				// being played.
				pos = end - start;
			} else {
				pos = start - end;
			}
			// Cannot repeat any more - last frame reached
			retCode = 2;
		}
		position = pos;
		return retCode;
	}

	/**
	 * The current frames in the scene are returned. Use the next function to
	 * calculate the next frame to display.
	 */
	public final int getCurrentFrame() {
		// When start is at or above end, frames count down from start.
		if (start >= end) {
			return start - position;
		} else {
			return start + position;
		}
	}

	/**
	 * Sets the animation to its first internal frame.
	 */
	public final void reset() {
		position = 0;
		completedLoops = 0;
		startTime = 0;
	}

}
