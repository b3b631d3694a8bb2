import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

import ui.util.DataPack;

/**
 * One gallery entry; the full image and thumbnail are fetched lazily from the loader using
 * imagePath.
 */
public final class Snapshot {

	public Image thumbnail = null;  
	
	public Image image = null;

	/** Path to image in RMS. */
	public String imagePath = null;  
	
	/** Date of snapshot creation. */
	public Date date = null;

	/** Loader that owns this object. */
	public GalleryStore loader = null;

	/** Date and time formatted for printing. */
	public String dateText = null; 

	/** Description of the filter used. */
	public String effectName  = null; 

	public Snapshot() {
	}

	public Snapshot(GalleryStore loader) {
		this.loader = loader;
	}	


	/** Write snapshot into a data wrapper. */
	public final void writeTo(DataPack data) {
		try {
			// Any exception, including one from a null date, is swallowed and leaves the data
			// partly filled.
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			
			// add data		
			data.addInt("hour", c.get(Calendar.HOUR_OF_DAY));
			data.addInt("minute", c.get(Calendar.MINUTE));
			data.addInt("second", c.get(Calendar.SECOND));

			data.addInt("date", c.get(Calendar.DATE));
			data.addInt("year", c.get(Calendar.YEAR));	
			// Calendar months are 0-based, so 1 to 12 is stored.
			data.addInt("month", c.get(Calendar.MONTH) + 1);		
			data.addString("effect", effectName);
		} catch (Exception e) { }		
	}
	
	/** Read snapshot from a data wrapper. */
	public final void readFrom(DataPack data) {
		// extract data		
		Calendar cal = Calendar.getInstance();
		
		// Keys that are missing read as 0; milliseconds are not stored and keep the current time's
		// value.
		cal.set(Calendar.HOUR_OF_DAY, data.getInt("hour", 0));
		cal.set(Calendar.MINUTE, data.getInt("minute", 0));		
		cal.set(Calendar.SECOND, data.getInt("second", 0));		

		cal.set(Calendar.DATE, data.getInt("date", 0));
		cal.set(Calendar.YEAR, data.getInt("year", 0));
		// Undoes the +1 applied in writeTo.
		cal.set(Calendar.MONTH, data.getInt("month", 0) - 1);					
		
		
		// save data
		setDate(cal.getTime());
		
		// A missing effect name becomes an empty string.
		effectName = data.getString("effect", "");
		
	}

	/**
	 * Get the full-size version of the shot.
	 */
	public final Image getImage() {
	
		// The loaded image is cached; without a loader or path this returns null and retries on
		// the next call.
		if (image == null) {
			if (loader != null && imagePath != null) {
				image = loader.getImage(imagePath);
			}			
			return image;
		} else {
			return image;
		}
	} 
		
	/**
	 * Get the thumbnail for use in list widget.
	 */
	public final Image getThumbnail() {

		if (thumbnail == null) {
			if (loader != null && imagePath != null) {
				thumbnail = loader.getThumb(imagePath);
			}			

			return thumbnail;
		} else {
			return thumbnail;
		}
	

	}

	/** Set snapshot date and refresh the formatted date text. */
	public final void setDate(Date date) {
		this.date = date;
		// Keeps dateText in step with date; a null date gives null text.
		dateText = formatDateText();
	}

	/** Create comfortable text to print in UI from date. */
	private String formatDateText() {
		if (date != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);

			StringBuffer buf = new StringBuffer();
			// Format is day.month.year hour:minute:second with no zero padding, so 09:07:03 prints
			// as 9:7:3.
			buf.append(c.get(Calendar.DATE));
			buf.append(".");
			buf.append(c.get(Calendar.MONTH) + 1);
			buf.append(".");
			buf.append(c.get(Calendar.YEAR));
			buf.append(" ");
			buf.append(c.get(Calendar.HOUR_OF_DAY));
			buf.append(":");
			buf.append(c.get(Calendar.MINUTE));
			buf.append(":");
			buf.append(c.get(Calendar.SECOND));

			return buf.toString();
		} else {
			return null;
		}
	}

	
}
