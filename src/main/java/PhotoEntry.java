/*
 * A photo with a name, capture date and effect name, whose full image and thumbnail are loaded
 * lazily from a RecordStorage. setDate keeps the readable dateText in step with date, and loadFrom
 * goes through setDate so a loaded entry also gets its text.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

import ui.util.DataPack;

/**
 * Photo record. Its date and effect round-trip through a DataPack as separate integer fields.
 */
public final class PhotoEntry
{

    public Image image = null;
    public Image thumbnail = null;
    public String imageName = null;
    public Date date = null;
    public RecordStorage loader = null;
    public String dateText = null;
    public String effect = null;

    public PhotoEntry()
    {
    }

    public PhotoEntry(RecordStorage loader)
    {
        this.loader = loader;
    }

    public final void saveTo(DataPack parambag)
    {
        try
        {
            Calendar calendar = Calendar.getInstance();
            // Any exception leaves the pack with only the fields added before it.
            calendar.setTime(date);
            parambag.addInt("hour", calendar.get(Calendar.HOUR_OF_DAY));
            parambag.addInt("minute", calendar.get(Calendar.MINUTE));
            parambag.addInt("second", calendar.get(Calendar.SECOND));
            parambag.addInt("date", calendar.get(Calendar.DATE));
            parambag.addInt("year", calendar.get(Calendar.YEAR));
            // Stored 1-based, so a Calendar MONTH of 0 is saved as 1.
            parambag.addInt("month", calendar.get(Calendar.MONTH) + 1);
            parambag.addString("effect", effect);
        } catch (Exception e)
        {
        }
    }

    public final void loadFrom(DataPack parambag)
    {
        Calendar calendar = Calendar.getInstance();
        // Fields not set here, such as milliseconds, keep the current-time values that getInstance
        // gave; absent fields read as 0.
        calendar.set(Calendar.HOUR_OF_DAY, parambag.getInt("hour", 0));
        calendar.set(Calendar.MINUTE, parambag.getInt("minute", 0));
        calendar.set(Calendar.SECOND, parambag.getInt("second", 0));
        calendar.set(Calendar.DATE, parambag.getInt("date", 0));
        calendar.set(Calendar.YEAR, parambag.getInt("year", 0));
        // Undoes the +1 from saveTo, so a stored 1 becomes Calendar month 0.
        calendar.set(Calendar.MONTH, parambag.getInt("month", 0) - 1);
        setDate(calendar.getTime());
        effect = parambag.getString("effect", "");
    }

    /**
     * The full picture, loaded once through loader and then cached. Stays null when loader or
     * imageName is unset, and loading is tried again on the next call.
     */
    public final Image getImage()
    {
        if (image == null)
        {
            if (loader != null && imageName != null)
            {
                image = loader.loadImage(imageName);
            }
            return image;
        } else
        {
            return image;
        }
    }

    /**
     * The small copy for the strip, cached in the same way as getImage.
     */
    public final Image getThumbnail()
    {
        if (thumbnail == null)
        {
            if (loader != null && imageName != null)
            {
                thumbnail = loader.loadThumb(imageName);
            }
            return thumbnail;
        } else
        {
            return thumbnail;
        }
    }

    /**
     * A null date gives a null dateText.
     */
    public final void setDate(Date date)
    {
        this.date = date;
        dateText = formatDate();
    }

    /**
     * Adds a leading zero to one-digit values, so 7 gives "07" while 42 stays "42".
     */
    private static String pad2(int num)
    {
        if (num < 10 && num > -10)
            return new StringBuffer().append("0").append(num).toString();
        else
            return new StringBuffer().append("").append(num).toString();
    }

    private String formatDate()
    {
        // Day, month and hour are not padded: day 5, Calendar month 2 and 9:07:03 give "5.3.<year>
        // 9:07:03".
        if (date != null)
        {
            StringBuffer sb;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            sb = new StringBuffer();
            sb.append(calendar.get(Calendar.DATE));
            sb.append(".");
            sb.append(calendar.get(Calendar.MONTH) + 1);
            sb.append(".");
            sb.append(calendar.get(Calendar.YEAR));
            sb.append(" ");
            sb.append(calendar.get(Calendar.HOUR_OF_DAY));
            sb.append(":");
            sb.append(pad2(calendar.get(Calendar.MINUTE)));
            sb.append(":");
            sb.append(pad2(calendar.get(Calendar.SECOND)));
            return sb.toString();
        } else
        {
            return null;
        }
    }
}
