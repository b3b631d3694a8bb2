/*
 * Holds a bitmap's size, name, tag and description, and decodes a bit-packed run stream into an
 * int array of width times height entries. getPixels returns null until decode has run. Each run
 * starts with a flag bit and a variable-width length. Unflagged runs store each position's own
 * index. Flagged runs store either a literal value or an index computed from signed column and row
 * offsets back from the current position.
 */
import ui.util.BitReader;

/**
 * Class contains name, tag, description, width, height and run-length packed data
 */

public final class PackedBitmap {
  protected int width;
  protected int height;
  protected int pixelCount; 
  protected int[] pixels = null;
  protected String name = ""; 
  protected int tag = 0;
  protected String description = "";
  int writeIndex = 0;

  public PackedBitmap (int width, int height) {
    this.width = width;
    this.height = height;
    pixelCount = this.width * this.height;
  }

  /**
   * A 2-bit prefix sets the length width: 0 gives 4 bits, 1 gives 6, 2 gives 8, and 3 gives 16. So
   * prefix 1 followed by 101000 yields a run of 40.
   */
  private static int readRunLength (BitReader reader) {
    //Get the run-length's size.
    int type = reader.readBits(2, false);
    int size = 16;
    if (type == 0)
      size = 4;
    else if (type == 1)
      size = 6;
    else if (type == 2)
      size = 8;
    //now read run-length
    return reader.readBits(size, false);
  }

  public final int decode (BitReader reader) {
    pixels = new int[pixelCount]; // decoded pixel storage
    writeIndex = 0;
    int compressed, runLength, cType, matchDistanceSize;
    // Runs are read until exactly pixelCount values have been written.
    do {
      //Get fill flag. 
      compressed = reader.readBits(1, false);
      runLength = readRunLength(reader);
      if (compressed == 1) {
        //Get compression type.
        cType = reader.readBits(2, false);
        // Types 0 to 2 read a pair of signed offsets of 3, 4 or 8 bits each. Type 3 reads unsigned
        // 19-bit literals.
        if (cType == 0)
          matchDistanceSize = 3;
        else if (cType == 1)
          matchDistanceSize = 4;
        else if (cType == 2)
          matchDistanceSize = 8;
        else
          matchDistanceSize = 19;
        for (int j = 0; j < runLength; j++) {
          if (cType == 3) {
            pixels[writeIndex] = reader.readBits(matchDistanceSize, false);
            writeIndex++;
          }
          else {
            int dx = reader.readBits(matchDistanceSize, true);
            int dy = reader.readBits(matchDistanceSize, true);
            // For example, width 10, writeIndex 25, dx 1 and dy 2 give 25 - 1 - 20 = 4.
            pixels[writeIndex] = writeIndex - dx - dy * width;
            writeIndex++;
          }
        }
      }
      else if (compressed == 0) {
        for (int j = 0; j < runLength; j++) {
          pixels[writeIndex] = writeIndex;
          writeIndex++;
        }
      }
    } while (writeIndex != pixelCount);
    return 0;
  }

  public final int[] getPixels () {
    return pixels;
  }

  public final String getName () {
    return name;
  }

  public final String toString() {
    return name;
  }

  public final void setName (String s) {
    name = s;
  }

  public final int getTag () {
    return tag;
  }

  public final void setTag(int x) {
    tag = x;
  }

  public final String getDescription () {
    return description;
  }

  public final void setDescription (String s) {
    description = s;
  }

  public final int getWidth () {
    return width;
  }

  public final int getHeight () {
    return height;
  }
}
