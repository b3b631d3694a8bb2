import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import ui.Registry;
import ui.RegistryEntry;
import ui.util.DataPack;

/** 
 * Class implements operations with generic records
 */
public final class RecordStorage {
  /** generic keys store */
  private RecordStore keysStore;
  /** images store */
  private RecordStore imagesStore;
  /** thumbnails store */
  private RecordStore thumbsStore;
  /** application data */
  private RecordStore dataStore;
  /** application preferences */
  private RecordStore prefsStore;
  /** table of found items {key -> image, thumbnail, key record, data ids} */
  private Hashtable index = new Hashtable();

  /**
   * Open record stores
   */
  public final boolean open () {
    // Opens or creates all five stores. Any failure closes the stores that did open and nulls
    // every handle, so callers see one unopened state.
    try  {
      // open
      imagesStore = RecordStore.openRecordStore("IMAGES", true);
      thumbsStore = RecordStore.openRecordStore("THUMBS", true);
      keysStore = RecordStore.openRecordStore("KEYS", true);
      dataStore = RecordStore.openRecordStore("GPDATA", true);
      prefsStore = RecordStore.openRecordStore("PERS", true);
      return true;
    } catch(Exception e) {
      // close() goes in the same order and stops at the first store that did not open
      close();
      imagesStore = null;
      thumbsStore = null;
      keysStore = null;
      dataStore = null;
      prefsStore = null;
      
      return false;
    }
  }
  
  /**
   * Close all stores in the end
   */
  public final void close () {
    // Expects open() to have succeeded. The first store that throws stops the rest from closing.
    try  {
      imagesStore.closeRecordStore();
      thumbsStore.closeRecordStore();
      keysStore.closeRecordStore();
      dataStore.closeRecordStore();
      prefsStore.closeRecordStore();
    } catch(Exception e) {}
  }

  /**
   * Add entry to keys store 
   * @param key - primary key 
   * @param imageId - image index in images store
   * @param thumbnailId - index in thumbnails store
   * @param dataId - index in data store
   * @return id in keys store 
   */
  private int addKeyRecord (String key, int imageId, int thumbnailId, int dataId) {
    try {
      // Layout: UTF key, then image, thumbnail and data ids as 4-byte ints. loadKeys reads them
      // back in this order.
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      DataOutputStream ds = new DataOutputStream(bs);
      ds.writeUTF(key);
      ds.writeInt(imageId);
      ds.writeInt(thumbnailId);
      ds.writeInt(dataId);
      byte[] ba = bs.toByteArray();
      return keysStore.addRecord(ba, 0, ba.length);
    } catch(Exception e) {
      return -1;
    }
  }
  /**
   * Remove item from keys store 
   * @param id - record id in keys store 
   */
  private void deleteKeyRecord (int id) {
    try {
      keysStore.deleteRecord(id);
    } catch(Exception e) {}
  }
  /**
   * Add image data
   * @param data - binary image data
   * @return id in images store
   */
  private int addImageRecord (byte[] data) {
    try {
      return imagesStore.addRecord(data, 0, data.length);
    } catch(Exception e) {
      return -1;
    }
  }
  /**
   * Add data record
   * @param data - binary application data
   * @return id in data store
   */
  private int addDataRecord (byte[] data) {
    try {
      return dataStore.addRecord(data, 0, data.length);
    } catch(Exception e) {
      return -1;
    }
  }
  /**
   * Add thumbnail data
   * @param data - binary image data
   * @return id in thumbnails store
   */
  private int addThumbRecord (byte[] data) {
    try {
      return thumbsStore.addRecord(data, 0, data.length);
    } catch(Exception e) {
      return -1;
    }
  }
  /**
   * Remove image from images store
   * @param id Image Index
   */
  private void deleteImageRecord (int id) {
    try {
      imagesStore.deleteRecord(id);
    } catch(Exception e) {}
  }
  /**
   * Remove application data record from data store
   * @param id Record Index
   */
  private void deleteDataRecord (int id) {
    try {
      dataStore.deleteRecord(id);
    } catch(Exception e) {}
  }
  /**
   * Remove thumbnail from thumbs store
   * @param id Thumbnail Index
   */
  private void deleteThumbRecord (int id) {
    try {
      thumbsStore.deleteRecord(id);
    } catch(Exception e) {}
  }
  
  /**
   * Add Entry to keys store
   * @param bag application data
   * @param key string unique key 
   * @param image 
   * @param thumbnail image 
   */
  public final int saveEntry (DataPack bag, String key, Image image, Image thumbnail) {
    // Slots hold 0 image, 1 thumbnail, 2 key record, 3 data; removeEntry and the loaders rely on
    // this order. The key record is written last because it stores the other three ids. The add
    // helpers report failure as -1 rather than throwing; then the records that were written are
    // deleted again, and the entry is neither indexed nor reported as saved.
    try {
      int[] ids = new int[4];
      ids[0] = addImageRecord(encodeImage(image));
      ids[1] =  addThumbRecord(encodeImage(thumbnail));
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      bag.save(baos, "data");
      ids[3] = addDataRecord(baos.toByteArray());
      ids[2] = addKeyRecord(key, ids[0], ids[1], ids[3]);
      if (ids[0] < 0 || ids[1] < 0 || ids[2] < 0 || ids[3] < 0) {
        deleteImageRecord(ids[0]);
        deleteThumbRecord(ids[1]);
        deleteKeyRecord(ids[2]);
        deleteDataRecord(ids[3]);
        return 0;
      }
      index.put(key, ids);
      return 1;
    } catch(Exception e) {
    }
    return 0;
  }

  /**
   * Remove item
   * @return success
   */
  public final int removeEntry (String key) {
    try {
      int[] ids;
      // An unknown key is ignored and still returns 1. Each delete swallows its own failure.
      if ((ids=(int[])index.get(key)) != null) {
        deleteImageRecord(ids[0]);
        deleteThumbRecord(ids[1]);
        deleteKeyRecord(ids[2]);
        deleteDataRecord(ids[3]);
        index.remove(key);
      }
      return 1;
    } catch(Exception e) {
    }
    return 0;
  }

  
  /**
   * Serialize image pixels to binary data
   * @param image  content
   */
  private static byte[] encodeImage (Image image) {
    // Layout: a byte 1, then width and height as big-endian 16 bits, then 3 RGB bytes per pixel;
    // alpha is dropped. A 40x30 thumbnail gives 5 + 3600 = 3605 bytes. Sizes above 65535 do not
    // fit.
    int width = image.getWidth();
    int height = image.getHeight();
    int pixelCount = width * height;
    int pixels[] = new int[pixelCount];
    ByteArrayOutputStream baos = new ByteArrayOutputStream(pixelCount*3 + 4);
    image.getRGB(pixels, 0, width, 0, 0, width, height);
    baos.write(1);
    baos.write((width >> 8) & 0xFF);
    baos.write(width & 0xFF);
    baos.write((height >> 8) & 0xFF);
    baos.write(height & 0xFF);
    for (int i=0; i < pixelCount; i++) {
      int rgb = pixels[i];
      baos.write((rgb >> 16) & 0xFF);
      baos.write((rgb >> 8) & 0xFF);
      baos.write(rgb & 0xFF);
    }
    return baos.toByteArray();
  }

  /**
   * Deserialize binary data and return image 
   * @param data  serialized pixels
   * @return image  content
   */
  private static Image decodeImage (byte[] data) {
    ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
    // Skips the leading byte, then rebuilds pixels without alpha, as encodeImage stored them.
    bais.read();
    int width = bais.read()<<8 | bais.read();
    int height = bais.read()<<8 | bais.read();
    int pixelCount = width * height;
    int[] pixels = new int[pixelCount];
    for (int i=0; i<pixelCount; i++) {
      pixels[i] = bais.read()<<16 | bais.read()<<8 | bais.read();
    }
    return Image.createRGBImage(pixels, width, height, false);
  }
  
  /**
   * Load Image from images store
   */
  public final Image loadImage (String key) {
    try {
      int[] ids;
      if ((ids = (int[])index.get(key)) == null)
        return null;
      else
        return decodeImage(imagesStore.getRecord(ids[0]));
    } catch(Exception e) {}
    return null;
  }

  /**
   * Load thumbnail from thumbs store
   */
  public final Image loadThumb (String key) {
    try {
      int[] ids;
      if ((ids = (int[])index.get(key)) == null)
        return null;
      else
        return decodeImage(thumbsStore.getRecord(ids[1]));
    } catch(Exception e) {}
    return null;
  }

  /**
   * Load data record from data store
   * @param key item key
   * @return paramBag data
   */
  public final DataPack loadData (String key) {
    try {
      int[] ids;
      if ((ids = (int[])index.get(key)) == null)
        return null;
      else {
        // Any failure, including an unknown key, gives null.
        byte[] data = dataStore.getRecord(ids[3]);
        DataPack bag =new DataPack();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        bag.load(data.length, new Vector(), bis, null);
        return bag;
      }
    } catch(Exception e) {}
    return null;
  }

  /**
   * Load all keys
   */
  public final  String[] loadKeys() {
    try  {
      // An empty store gives null, not an empty array.
      if (keysStore.getNumRecords() == 0) 
        return null;
      // With no comparator, RMS enumeration order is unspecified, so key order can differ between
      // runs.
      RecordEnumeration re = keysStore.enumerateRecords(null,null,false);
      int i = re.numRecords();
      int[][] ids = new int[i][4];
      String[] keys = new String[i]; 
      int keyId;
      String str; 
      for (i=0; i < keys.length; i++) {
        keyId = re.nextRecordId();
        ByteArrayInputStream bs = new ByteArrayInputStream(keysStore.getRecord(keyId));
        DataInputStream ds = new DataInputStream(bs);
        str = ds.readUTF();
        int imageId = ds.readInt();
        int thumbId = ds.readInt();
        int dataId = ds.readInt();
        ids[i][0] = imageId;
        ids[i][1] = thumbId;
        ids[i][2] = keyId;
        ids[i][3] = dataId;
        keys[i] = str;
        // Slot 2 is the key record's own id, used by removeEntry. A repeated key replaces the
        // earlier mapping.
        index.put(str, ids[i]);
      }
      re.destroy();
      return keys;
    } catch(Exception e) {}
    return null;
  }

  /**
   * Load persistent settings from records storage to registry
   */
  public final void loadSettings (Registry registry)  {
    try {
      if (prefsStore == null)
        return;
      int numRecords = prefsStore.getNumRecords();
      if (numRecords < 0)
        return;
      // Settings live in the first record. Entries of its "cfg" bag are copied into the registry;
      // any failure leaves the registry as it was.
      byte[]  data = prefsStore.getRecord(settingsRecordId());
      Vector blocks = new Vector();
      // create parambag from stream and parse
      DataPack bag = null, c;
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      bag = new DataPack();
      bag.load(data.length, blocks, bis, null);
      c = (DataPack)bag.findItem("cfg").getValue();
      Enumeration en = c.getItems().elements();
      while (en.hasMoreElements())
        registry.putEntry((RegistryEntry)en.nextElement());
    } catch (Exception e) {}
  }


  /**
   * Get application settings record index, create if needed
   * @return record index
   */
  private int settingsRecordId () {
    try {
      if (prefsStore == null) 
        return 0;
      // Uses the first record found. With none, a 1-byte placeholder is added so setRecord has an
      // id. Returns 0 on failure; RMS ids start at 1.
      RecordEnumeration e = prefsStore.enumerateRecords(null,null,false);
      if (e.hasNextElement())
        return e.nextRecordId();
      else {
        byte[] data = new byte[1];
        return prefsStore.addRecord(data, 0, data.length);
      }
    } catch (Exception e) {}
    return 0;
  }
  /**
   * Save registry settings into persistent records storage
   */
  public final void saveSettings (Registry registry) {
    if (prefsStore == null)
      return;
    // Only these six entries persist across runs.
    int index = settingsRecordId();
    DataPack c = new DataPack();
    c.addItem(registry.getEntry("useSound"));
    c.addItem(registry.getEntry("useHelp"));
    c.addItem(registry.getEntry("bFirstTime"));
    c.addItem(registry.getEntry("version"));
    c.addItem(registry.getEntry("ir"));
    c.addItem(registry.getEntry("useSmoothing"));
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    c.save(baos, "cfg");
    byte[] data = baos.toByteArray();
    try {
      prefsStore.setRecord(index, data, 0, data.length);
    } catch (RecordStoreNotOpenException e) {
      e.printStackTrace();
    } catch (RecordStoreFullException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

}
