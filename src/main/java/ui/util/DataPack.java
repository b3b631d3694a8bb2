package ui.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import ui.RegistryEntry;
import ui.widget.WidgetListener;

/**
 * Ordered list of named RegistryEntry items with a nested binary form: type byte, name, value; a
 * pack also carries its byte length. The GDITEM numbers are what save writes and load expects.
 */
public final class DataPack {

  // used for persistance management

  protected static final int GDITEM_STRING = 1;
  protected static final int GDITEM_IMAGE = 2;
  protected static final int GDITEM_PACKAGE = 3;
  protected static final int GDITEM_INTEGER = 4;
  protected static final int GDITEM_BOOLEAN = 5;

  // the items held by this pack
  protected Vector items = new Vector();
  /**
   * The read helpers poll this while waiting for bytes; setting it makes them throw "User break".
   */
  public boolean cancelled = false;
  int depth = 0;
  // the pack whose load reads this nested one, so that cancelling it stops this load too
  private DataPack parent = null;

  public DataPack () {
  }

  // ================================================================
  // method to add the various datatypes
  // ================================================================
  // methods to add different datatypes to the items
  // ================================================================
  public final void addImage (String anID, Image img) {
    items.addElement (new RegistryEntry (anID, img, "Image"));
  }
  public final void addString (String anID, String theStr) {
    items.addElement (new RegistryEntry (anID, theStr, "String"));
  }
  public final void addInt (String anID, int theValue) {
    items.addElement (new RegistryEntry (anID, new Integer (theValue), "int"));
  }

  public final void addItem (RegistryEntry newEntry) {
    items.addElement (newEntry);
  }
  
  /**
   * Searches this level only and returns the first entry with that name, of any type.
   */
  public final RegistryEntry findItem (String anID) {
    Enumeration enumeration = items.elements ();
    while (enumeration.hasMoreElements ()) {
      RegistryEntry entry = (RegistryEntry)enumeration.nextElement ();
      if (entry.getName().equals(anID)) {
        return entry;
      }
    }
    return null;
  }
 
  // ================================================================
  // find an item in the container - also searches the nested packs
  // ================================================================
  private RegistryEntry findItemIn (String anID, String type, DataPack contents) {
	// start at this level when there is no contents assigned
	if (contents == null) {
	  // Depth-first, and the first match wins. A nested pack is searched before the items that
	  // follow it at the same level.
	  contents = this;
	}

	Enumeration enumeration = contents.getItems().elements();
    while (enumeration.hasMoreElements ()) {
      RegistryEntry entry = (RegistryEntry)enumeration.nextElement ();

      // exact match ?
      if (entry.getName().equals(anID) && entry.getType().equals(type)) {
        return entry;
      }
      
      // record items are following up - that's the nested structure
      if (entry.getType().equals("GDItemPack")) {
        RegistryEntry matchItem = findItemIn (anID, type, (DataPack)entry.getValue());
        if (matchItem != null) {
          return matchItem;
        }
      }
    }
    // item not found
    return null;
  }

  // ================================================================
  // get methods to easily retrieve values by name
  // ================================================================
  public final int getInt (String anID, int defValue) {
    // The type string must match what addInt and load use, which is "int".
    RegistryEntry integer = findItemIn (anID, "int", this);
    // get the value
    if (integer != null) {
      return ((Integer)integer.getValue()).intValue();
    } else {
      return defValue;
    }
  }

  public final String getString (String anID, String defValue) {
    RegistryEntry stringTF = findItemIn (anID, "String", this);
    // get the result and assign it to the pointer
    if (stringTF != null) {
      return (String)stringTF.getValue();
    } else {
      return defValue;
    }
  }
  
  // ================================================================
  // private helpers
  // ================================================================
  private static void writeInt (ByteArrayOutputStream output, int i) {
	  // Big-endian order, matching readInt.
	  output.write((i >> 24) & 0xFF);
	  output.write((i >> 16) & 0xFF);
	  output.write((i >> 8) & 0xFF);
	  output.write(i & 0xFF);
  }

  private static void writeShort (ByteArrayOutputStream output, int i) {
	  output.write((i >> 8) & 0xFF);
	  output.write(i & 0xFF);
  }

  // Writes the string length as a short, followed by the low byte of each char.
  private void writeString (ByteArrayOutputStream output, String str) {
    // Only chars up to 0xFF keep their value, and only the low 16 bits of the length are written.
    writeShort (output, str.length());
    try {
      char[] outChars = new char[str.length()];
      int total = str.length();
      str.getChars(0, total, outChars, 0);
      byte[] outBytes = new byte[str.length()];
      for (int i = 0; i < outChars.length; i++) {
        outBytes[i] = (byte) outChars[i];
      }
      output.write(outBytes);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  // ================================================================
  // readBool
  // ================================================================
  private boolean isCancelled () {
    return cancelled || (parent != null && parent.isCancelled());
  }

  private boolean readBool (InputStream input) throws Exception {
    // The stream may still be filling, so this waits in 1 ms steps until the bytes are there or
    // the load is cancelled.
    while (input.available() < 1) {
      // wait for a byte to be available
      Thread.sleep(1);
      if (isCancelled()) {
        throw new Exception ("User break");
      }
    }
    int b0 = input.read();
    // Any nonzero byte reads as true.
    if (b0 != 0) {
      return true;
    } else {
      return false;
    }
  }
  
  // ================================================================
  // readShort
  // ================================================================
  private int readShort (InputStream input) throws Exception {
    while (input.available() < 2) {
      // wait for two bytes to be available
      Thread.sleep(1);
      if (isCancelled()) {
        throw new Exception ("User break");
      }
    }
    int b0 = input.read() << 8;
    int b1 = input.read();
    // Unsigned big-endian, 0 to 65535.
    return b0 | b1;
  }

  // ================================================================
  // readInt
  // ================================================================
  private int readInt (InputStream input) throws Exception {
    while (input.available() < 4) {
      // wait for four bytes to be available
      Thread.sleep(1);
      if (isCancelled()) {
        throw new Exception ("User break");
      }
    }
    
    int b0 = input.read() << 24;
    int b1 = input.read() << 16;
    int b2 = input.read() << 8;
    int b3 = input.read();
    // Big-endian; the top byte gives the sign.
    return b0 | b1 | b2 | b3;
  }

  // ================================================================
  // readString
  // ================================================================
  private String readString (InputStream input) throws Exception {
    // a string is prefixed with the number of chars to read
    int nChars = readShort(input);
    while (input.available() < nChars) {
      // wait for all the bytes to be available
      Thread.sleep(1);
      if (isCancelled()) {
        throw new Exception ("User break");
      }
    }
    StringBuffer accu = new StringBuffer(nChars);
    byte[] buffer = new byte[nChars];
    // A single read is enough because available() has already reported nChars bytes.
    input.read(buffer, 0, nChars);
    for (int i = 0; i < nChars; i++) {
      accu.append((char) (buffer[i] & 0xFF));
    }
    return accu.toString();
  }
  
  // ================================================================
  // private readImage
  // ================================================================
  private Image readImage (InputStream input) throws Exception {
    // read width and height
    int p1 = 0, p2 = 0, p3 = 0;
    int width = readShort(input);
    int height = readShort(input);
    long pixelCount = (long) width * (long) height;
    // Keeps width * height * 3 within int range. Example: 100 x 50 gives 5000 pixels and 15000
    // bytes.
    if (pixelCount > Integer.MAX_VALUE / 3) {
      throw new Exception ("Image too large");
    }
    int rgbCount = (int) pixelCount;
    int byteCount = rgbCount * 3;

    while (input.available() < byteCount) {
      // wait for all of the bytes to be available
      Thread.sleep(1);
      if (isCancelled()) {
        throw new Exception ("User break");
      }
    }

    int[] tmpBuff = new int[rgbCount];
    byte[] buffer = new byte[byteCount];
    input.read(buffer, 0, byteCount);
    for (int i = 0; i < rgbCount; i++) {
      p1 = buffer[i * 3 + 0] & 0xFF;
      p2 = buffer[i * 3 + 1] & 0xFF;
      p3 = buffer[i * 3 + 2] & 0xFF;
      // Packs 0xRRGGBB with no alpha; with processAlpha false the image is opaque.
      tmpBuff[i] = (p1 << 16) | (p2 << 8) | p3;
    }
    return Image.createRGBImage(tmpBuff, width, height, false);
  }

  // ================================================================
  // encodeItem
  // returns an encoded version of the item:
  // type byte, name and the type specific value.
  // used for "String"     => length as short, followed by the chars
  // used for "Image"      => width, height and the rgb values
  // returns null for unsupported types
  // ================================================================
  private byte[] encodeItem (RegistryEntry theContent) {

    // get the object
    if (theContent.getType().equals("String")) {
      // Layout of a string item: type byte 1, name, then the value, each written as a 16-bit
      // length followed by one byte per char.
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      String strContent = (String) theContent.getValue();

      // set the item type
      output.write(GDITEM_STRING);

      writeString(output,theContent.getName());

      writeString(output,strContent);

      return (output.toByteArray());

    } else if (theContent.getType().equals("Image")) {
      Image imgContent = (Image) theContent.getValue();
      int w2 = imgContent.getWidth();
      int h2 = imgContent.getHeight();
      int cnt = (w2 * h2);
      // 8 + 3 * cnt is only the starting capacity; the stream grows as needed.
      ByteArrayOutputStream output = new ByteArrayOutputStream(8 + 3 * cnt);
      int[] pixels = new int[cnt];
      byte[] rgbBuff = new byte[3];
      output.write(GDITEM_IMAGE);

      // name of the image used
      writeString(output, theContent.getName());
      writeShort(output, w2);
      writeShort(output, h2);

      // With scanlength w2 the pixels come out row by row, the same order readImage rebuilds them
      // in.
      imgContent.getRGB(pixels, 0, w2, 0, 0, w2, h2);

      try {
        for (int i = 0; i < cnt; i++) {
          int p = pixels[i];
          // The alpha byte is dropped, so a reloaded image is always opaque.
          rgbBuff[0] = (byte) (0xff & (p >> 16));
          rgbBuff[1] = (byte) (0xff & (p >> 8));
          rgbBuff[2] = (byte) (0xff & p);

          output.write(rgbBuff);
        }
      } catch (IOException e) {
        return null;
      }
      return output.toByteArray();
    } else if (theContent.getType().equals("GDItemPack")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataPack gdItemPack = (DataPack) theContent.getValue();
      if (gdItemPack == null) {
        return null;
      }

      // The nested pack writes its own type byte, name and length, so its bytes go in unchanged.
      if (gdItemPack.save(output, theContent.getName())) {
        return output.toByteArray();
      } else {
        return null;
      }
    } else if (theContent.getType().equals("int")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      output.write(GDITEM_INTEGER);

      writeString(output, theContent.getName());
      writeInt(output, ((Integer)theContent.getValue()).intValue());

      return output.toByteArray();
    } else if (theContent.getType().equals("bool")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      output.write(GDITEM_BOOLEAN);

      writeString(output, theContent.getName());
      // write boolean
      if (((Boolean)theContent.getValue()).booleanValue()) {
        output.write(1);
      } else {
        output.write(0);
      }
      return output.toByteArray();
    } else {
      // Types other than String, Image, GDItemPack, int and bool give null.
      return null;
    }
  }

  // save()
  public final boolean save(ByteArrayOutputStream output, String id) {

    // Write ident and file ID
    output.write(GDITEM_PACKAGE);

    // Write name
    writeString(output, id);

    // Store all the items in the packItemList in a temporary storage,
    // to get the size of the objects.
    ByteArrayOutputStream tmpOutput = new ByteArrayOutputStream();
    // Items are encoded into a temporary buffer first because their total length must be written
    // ahead of them. Example: one int item named "n" takes 1 + 2 + 1 + 4 = 8 bytes, so the length
    // written is 8.
    Enumeration enumeration = items.elements();
    while (enumeration.hasMoreElements()) {
      RegistryEntry tmpItem = (RegistryEntry) enumeration.nextElement();
      byte[] tmpItemValue = encodeItem(tmpItem);

      // append the items to the total stream.
      try {
        tmpOutput.write(tmpItemValue);
      } catch (IOException e) {
        return false;
      }
    }
    // write the size of all items in this pack
    writeInt(output, tmpOutput.size());

    // write the items
    try {
      output.write(tmpOutput.toByteArray());
    } catch (IOException e) {
      return false;
    }
    return true;
  }
  
  // ================================================================
  // load
  //   * loads a data pack from the stream. Values are fetched by the getXXX methods.
  //   * @return TRUE if the pack was loaded successfully.
  // ================================================================
  public final boolean load (int datalength, Vector contents, InputStream input, WidgetListener progress) throws Exception {
	// buffer for the new contents of the record

    Vector contentContainer = contents;
	// Counts the bytes consumed so far; the loop ends at end of stream, on cancel, or when the
	// count equals datalength exactly.
	int bytesreadtotal = 0;

	// Clears an earlier cancel so it does not stop this load.
	cancelled = false;

	while (!isCancelled()) {
	  int items_size;
	  try {
	    // stop when no more data is available, or when this pack's length is read (at once
	    // for an empty nested pack)
	    if (input.available() <= 0 || bytesreadtotal == datalength) {
	      break;
	    }
	    // The bytes used by each item are taken as the drop in available() across one pass.
	    items_size = input.available();

		if (input.available() > 0) {
		  // check what type of item we are about to read
		  int numberItemChar = -1;
			// A type byte that matches no case consumes only that one byte.
			numberItemChar = input.read();

			// try to read the type of the item, and the value.
	        switch (numberItemChar) {
	                case GDITEM_STRING:
	                        {
	                          String itemString = readString(input);
	                          
	                          // read the value as a string
	                          String strResult = readString(input);	
	                          
	                          contentContainer.addElement(new RegistryEntry(itemString, strResult, "String"));
	                        }
	                        break;

	                case GDITEM_IMAGE:
	                          {
	                            // Read as an image
	                            String itemString = readString(input); 
	                            Image imgResult = readImage(input);

	                            contentContainer.addElement(new RegistryEntry(itemString, imgResult, "Image"));
	                          }
	                          break;

	                case GDITEM_PACKAGE:
	                          {
	                            // Read as a DataPack
	                            DataPack gdItemPack = new DataPack();
	                            gdItemPack.parent = this;
	                            // We get the name
	                            String itemString = readString(input);
	                            
	                            // We get the packs size
	                            int subPackSize = gdItemPack.readInt(input);
	                            
	                            depth++;
	                            // We read the subpack
	                            if (!gdItemPack.load (subPackSize, gdItemPack.getItems(), input, progress)) {
	                              return false;                               
	                            }
	                            depth--;
	                            
	                            // Add the pack to the item list.
	                            contentContainer.addElement(new RegistryEntry(itemString, gdItemPack, "GDItemPack"));
	                          }
	                          break;
	               
	                case GDITEM_INTEGER:  
	                          {  
	                            // Read as an integer
	                            String itemString = readString(input); 
	                            int nResult = readInt(input);
	                            
	                            contentContainer.addElement(new RegistryEntry(itemString, new Integer(nResult), "int"));
	                          }
	                          break;
	                
	                case GDITEM_BOOLEAN: 
	                          {
	                            // Read as a Boolean
	                            String itemString = readString(input); 
	                            
	                            contentContainer.addElement(new RegistryEntry(itemString, new Boolean(readBool(input)), "bool"));
	                          }
	                          break;
	                }	
        } // next statement checks for available data

	  } catch (IOException e) {
	    // An IOException becomes "No Mem"; any other exception, including "User break", is
	    // rethrown as it is.
	    throw new Exception ("No Mem");
	  } catch (Exception e) {
		throw e;
				
	  }	
	  // all bytes read up to now ?
	  int curr_bytes = items_size - input.available();
	  bytesreadtotal += curr_bytes;
	  // Only an exact match ends the loop here. Otherwise it runs until available() is 0 or the
	  // load is cancelled.
	  if (bytesreadtotal == datalength) {
		// we reached an endpoint
		break;
	  }
			
	} // end while


	// The contents vector becomes this pack's items, even when it is a different vector.
	this.items = contentContainer;
	
	// done...
    return true;
  }

  /**
   * Returns the pack's own vector, so changes made by the caller show in the pack.
   */
  public final Vector getItems () {
	// delivers a reference to the vector
    return items; 
  }


}
