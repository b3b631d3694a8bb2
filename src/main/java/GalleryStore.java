/*
 * Persists gallery entries in MIDP record stores. Each entry's full image, thumbnail and DataPack
 * metadata go to separate stores, and an index record ties a string key to those three record ids.
 * keyMap caches each key's ids; listKeys fills it from the index records, and saveEntry and
 * removeEntry keep it current. getImage, getThumb, getData and removeEntry therefore only find
 * keys seen through one of those calls. openStores must succeed before anything else runs.
 * Settings live in a single record of the "PERS" store as a DataPack named "cfg".
 */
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

public final class GalleryStore {
	private RecordStore 	indexStore;
	private RecordStore 	imageStore;
	private RecordStore 	thumbStore;
	private RecordStore 	dataStore;
	private RecordStore 	settingsStore;
	/**
	 * Array slots are [0] image, [1] thumbnail, [2] index record and [3] data id. This differs
	 * from the field order inside an index record.
	 */
	private Hashtable 		keyMap = new Hashtable(); //key String => int[] of record ids
		
	/**
	 * Opens all record stores.
	 */
	public final boolean openStores() {
		try {
			// The true flag creates each store if it does not exist. The opening order matches
			// closeStores.
			imageStore 		= RecordStore.openRecordStore("IMAGES", true);
			thumbStore 		= RecordStore.openRecordStore("THUMBS", true);
			indexStore 		= RecordStore.openRecordStore("KEYS", true);
			dataStore 		= RecordStore.openRecordStore("GPDATA", true);
			settingsStore 	= RecordStore.openRecordStore("PERS", true);
			return true;
		} catch (Exception e) {
			// closeStores goes in the same order and stops at the first store that did not open
			closeStores();
			// A null store makes settingsRecordId, loadSettings and saveSettings treat the
			// settings as unavailable, and record calls fail inside their callers' try blocks.
			imageStore 		= null;
			thumbStore 		= null;
			indexStore 		= null;
			dataStore 		= null;
			settingsStore 	= null;
			return false;
		}
	}
	
	public final void closeStores() {
		// The first failure, including a store that is null, silently skips every close after it.
		try {
			imageStore.closeRecordStore();
			thumbStore.closeRecordStore();
			indexStore.closeRecordStore();
			dataStore.closeRecordStore();
			settingsStore.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Add one index key info - returns RecordID of index string, or -1 on failure.
	 */
	private int addIndexRecord(String key, int imageIndex, int thumbIndex, int dataIndex) {
		// Record layout is a modified-UTF key followed by three 4-byte ints: image, thumbnail and
		// data id. listKeys reads them back in this order. For example, key "3" takes 2+1 bytes
		// plus 12, so 15 bytes.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(key);
			dos.writeInt(imageIndex);
			dos.writeInt(thumbIndex);
			dos.writeInt(dataIndex);
			
			byte[] buffer = bos.toByteArray();
			int id = indexStore.addRecord(buffer, 0, buffer.length);
			return id;
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Errors are swallowed, including for an id of -1 left by a failed add.
	 */
	private void deleteIndexRecord(int i) {
		try {
			indexStore.deleteRecord(i);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Add the image to the image store - returns RecordId of image
	 */
	private int addImageRecord(byte[] data) {
		// -1 marks failure for saveEntry; RMS record ids start at 1, so it never clashes with a
		// real id.
		try {
			return imageStore.addRecord(data, 0, data.length);
		} catch (Exception e) {
			return -1;
		}
	}

	private int addDataRecord(byte[] data) {
		try {
			return dataStore.addRecord(data, 0, data.length);
		} catch (Exception e) {
			return -1;
		}
	}

	private int addThumbRecord(byte[] data) {
		try {
			return thumbStore.addRecord(data, 0, data.length);
		} catch (Exception e) {
			return -1;
		}
	}

	private void deleteImageRecord(int i) {
		try {
			imageStore.deleteRecord(i);
		} catch (Exception e) {
		}
	}

	private void deleteDataRecord(int i) {
		try {
			dataStore.deleteRecord(i);
		} catch (Exception e) {
		}
	}

	private void deleteThumbRecord(int i) {
		try {
			thumbStore.deleteRecord(i);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Inserts new image, thumbnail and data records for the key.
	 * Returns 1 on success, 0 on failure.
	 */
	public final int saveEntry(DataPack dp, String key, Image imageData, Image thumbData) {
		try {
			// The index record is written last because it needs the other three record ids.
			int[] newIds = new int[4];
			newIds[0] = addImageRecord(imageToBytes(imageData));
			newIds[1] = addThumbRecord(imageToBytes(thumbData));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The metadata pack is saved under the name "data" before it is stored.
			dp.save(bos, "data");
			newIds[3] = addDataRecord(bos.toByteArray());
			newIds[2] = addIndexRecord(key, newIds[0], newIds[1], newIds[3]);
			// A helper that failed gave -1: the records written are deleted again and 0 is returned.
			if (newIds[0] < 0 || newIds[1] < 0 || newIds[2] < 0 || newIds[3] < 0) {
				deleteImageRecord(newIds[0]);
				deleteThumbRecord(newIds[1]);
				deleteIndexRecord(newIds[2]);
				deleteDataRecord(newIds[3]);
				return 0;
			}
			// Only a fully written entry enters keyMap.
			keyMap.put(key, newIds);
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Removes entry from RMS
	 */
	public final int removeEntry(String key) {
		try {
			int[] ids;
			// An unknown key is not an error: nothing is deleted and 1 is returned.
			ids = (int[])keyMap.get(key);
			if (ids != null) {
				deleteImageRecord(ids[0]);
				deleteThumbRecord(ids[1]);
				deleteIndexRecord(ids[2]);
				deleteDataRecord(ids[3]);
				keyMap.remove(key);
			}
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Converts Image to byte array.
	 */
	private static byte[] imageToBytes(Image img) {
		// The format is one marker byte, width and height as 2 big-endian bytes each, then 3 RGB
		// bytes per pixel with alpha dropped. For example, a 40x30 thumbnail becomes 5 + 1200*3 =
		// 3605 bytes.
		int w = img.getWidth();
		int h = img.getHeight();
		int[] pixels = new int[w * h];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(pixels.length * 3 + 4);
		img.getRGB(pixels, 0, w, 0, 0, w, h);
		bos.write(0x01); // store image indicator
		bos.write((w >> 8) & 0xff);
		bos.write(w & 0xff);
		bos.write((h >> 8) & 0xff);
		bos.write(h & 0xff);
		for (int i = 0; i < pixels.length; i++) {
			bos.write((pixels[i] >> 16) & 0xff);
			bos.write((pixels[i] >> 8) & 0xff);
			bos.write(pixels[i] & 0xff);
		}
		return bos.toByteArray();
	}
	
	/**
	 * Converts serialized image data (e.g. read from RMS) into Image
	 */
	private static Image bytesToImage(byte[] data) {
		// Reads the layout written by imageToBytes; the marker byte is skipped without being
		// checked.
		ByteArrayInputStream bis = new ByteArrayInputStream(data, 0, data.length);
		bis.read(); // skip image indicator
		int w, h;
		w = bis.read() << 8 | bis.read();
		h = bis.read() << 8 | bis.read();
		
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			// Each pixel is rebuilt as 0x00RRGGBB, and createRGBImage with processAlpha false
			// draws it opaque.
			pixels[i] = bis.read() << 16 | bis.read() << 8 | bis.read();
		}
		
		return Image.createRGBImage(pixels, w, h, false);
	}

	/**
	 * Returns Image for specific key
	 */
	public final Image getImage(String key) {
		try {
			int[] ids;
			ids = (int[])keyMap.get(key);
			if (ids == null) {
				return null;
			}
			// Slot 0 holds the full image's record id.
			byte[] d = imageStore.getRecord(ids[0]);
			return bytesToImage(d);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns Thumbnail for specific key
	 */
	public final Image getThumb(String key) {
		try {
			int[] ids;
			ids = (int[])keyMap.get(key);
			if (ids == null) {
				return null;
			}
			byte[] d = thumbStore.getRecord(ids[1]);
			return bytesToImage(d);
		} catch (Exception e) {
			return null;
		}
	}
	
	public final DataPack getData(String key) {
		try {
			int[] ids;
			ids = (int[])keyMap.get(key);
			if (ids == null) {
				return null;
			}
			// Slot 3 holds the metadata record; any load failure returns null, the same as a
			// missing key.
			byte[] d = dataStore.getRecord(ids[3]);
			DataPack dp = new DataPack();
			ByteArrayInputStream bis = new ByteArrayInputStream(d);
			dp.load(d.length, new Vector(), bis, null);
			return dp;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Lists keys in store - also fills keyMap.
	 */
	public final String[] listKeys() {
		String[] keys = null;
		DataInputStream dis = null;
		ByteArrayInputStream bis = null;
		try {
			// An empty index store yields null rather than an empty array, and
			// GalleryWidget.loadItems treats that as no items.
			if (indexStore.getNumRecords() == 0) {
				return null;
			}
			// No filter or comparator is given, so key order follows the enumeration, and that
			// becomes the gallery order.
			RecordEnumeration reClear = indexStore.enumerateRecords(null, null, false);
			int count = reClear.numRecords();
			int[][] ids = new int[count][4];
			keys = new String[count];
			for(int i = 0; i < count; i++){
				int curIndId = reClear.nextRecordId();
				byte[] d = indexStore.getRecord(curIndId);
				bis = new ByteArrayInputStream(d);
				dis = new DataInputStream(bis);
				String key = dis.readUTF();
				int imId = dis.readInt();
				int tIm = dis.readInt();
				int dIm = dis.readInt();
				ids[i][0] = imId;
				ids[i][1] = tIm;
				// The index record's own id is taken from the enumeration rather than the record,
				// so removeEntry can delete it.
				ids[i][2] = curIndId;
				ids[i][3] = dIm;
				keys[i] = key;
				// If two index records share a key, the later one's ids win in keyMap, while both
				// keys appear in the returned array.
				keyMap.put(key, ids[i]);
			}
			reClear.destroy();
			return keys;
		} catch (Exception e) {
			return null;
		}
	}
	
		/**
		 * Loads settings from RMS.
		 */
	public final void loadSettings(Registry reg) {
		try {
			// Any failure, such as a missing "cfg" item, is swallowed, and registry entries not
			// yet put keep their values.
			if (settingsStore != null && settingsStore.getNumRecords() >= 0) {
				byte[] data = settingsStore.getRecord(settingsRecordId());
				Vector strVec = new Vector();
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataPack dp = new DataPack();
				dp.load(data.length, strVec, bis, null);
				
				// The "cfg" item holds a nested DataPack whose items are RegistryEntry objects,
				// and each one is put into reg.
				dp = (DataPack)dp.findItem("cfg").getValue();
				Enumeration e = dp.getItems().elements();
				while(e.hasMoreElements()) {
					RegistryEntry re = (RegistryEntry)e.nextElement();
					reg.putEntry(re);
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns the id of the first enumerated record, or adds a one-byte placeholder record when
	 * the store is empty, so saveSettings always has a record to overwrite. Returns 0 when the
	 * store is null or on error.
	 */
	private int settingsRecordId() {
		try {
			if (settingsStore == null) {
				return 0;
			}
			RecordEnumeration reSettings = settingsStore.enumerateRecords(null, null, false);
			int settingsRecordId = 0;
			if (!reSettings.hasNextElement()) { // no entry yet
				byte[] data = {0};
				settingsRecordId = settingsStore.addRecord(data, 0, 1);
			} else {
				settingsRecordId = reSettings.nextRecordId();
			}
			return settingsRecordId;
		} catch (Exception e) {
			return 0;
		}
	}
	
		/**
		 * Saves settings to RMS.
		 */
	public final void saveSettings(Registry reg) {
		if (settingsStore == null) {
			return;
		}
		// The id is fetched first, so the placeholder record exists before setRecord runs.
		int id = settingsRecordId();
		DataPack dp = new DataPack();
		// Only useSound and useHelp are persisted, packed under the name "cfg" that loadSettings
		// looks for.
		dp.addItem(reg.getEntry("useSound"));
		dp.addItem(reg.getEntry("useHelp"));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		dp.save(bos, "cfg");
		byte[] b = bos.toByteArray();
		try {
			// Failures are only printed, so the caller cannot tell whether the settings were
			// written.
			settingsStore.setRecord(id, b, 0, b.length);
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
			
	}
}
