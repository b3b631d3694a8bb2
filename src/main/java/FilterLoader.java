/*
 * Indexes the effect filters in the resources and decodes them on demand. The constructor scans
 * numbered files named from the registry keys "filterdir" and "filtername". For each file it keeps
 * a placeholder PackedBitmap with only the file's name, size, number and path. loadFilter then
 * reopens a file by that path and decodes the full bitmap.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import ui.Registry;
import ui.util.BitReader;

public final class FilterLoader
{

	protected Vector filters = new Vector();
	protected Registry context;

	public FilterLoader(Registry c)
	{
		context = c;
		loadFilters();
	}

	// reads the headers of numbered filter files until one is missing
	private void loadFilters()
	{
		// Numbering starts at 1, giving "/filter/1h160.fef2", "/filter/2h160.fef2" and so on. The
		// first missing file or bad header ends the scan, so files after a gap are never listed.
		int i = 1;
		String filename;
		boolean readerror = false;
		do
		{
			filename = new StringBuffer().append(context.getString("filterdir")).append(i).append(context.getString("filtername")).append(".fef2").toString();
			try
			{
				InputStream is = getClass().getResourceAsStream(filename);
				DataInputStream dis = new DataInputStream(is);
				String name = dis.readUTF();
				short w = dis.readShort();
				short h = dis.readShort();
				dis.close();
				PackedBitmap bmp = new PackedBitmap(w, h);
				bmp.setName(name);
				bmp.setTag(i);
				bmp.setDescription(filename);
				filters.addElement(bmp);
				i++;
			} catch (Exception ex)
			{
				readerror = true;
			}
		} while (!readerror);
	}

	public final Vector getFilters()
	{
		return filters;
	}

	public final int getFilterCount()
	{
		return filters.size();
	}

	/**
	 * index is 0-based into filters while the tags start at 1, hence index + 1 below; a bad index
	 * or a decode error returns null.
	 */
	public final PackedBitmap loadFilter(int index)
	{
		PackedBitmap bmp = null;
		try
		{
			bmp = (PackedBitmap) filters.elementAt(index);
			InputStream is = getClass().getResourceAsStream(bmp.getDescription());
			DataInputStream dis = new DataInputStream(is);
			String name = dis.readUTF();
			System.out.println(new StringBuffer().append("Found:").append(name).toString());
			short w = dis.readShort();
			short h = dis.readShort();
			BitReader reader = new BitReader(dis);
			PackedBitmap greybitmap;
			greybitmap = new PackedBitmap(w, h);
			// Decodes the bit data that follows the header fields read above.
			greybitmap.decode(reader);
			dis.close();
			greybitmap.setName(name);
			greybitmap.setDescription(bmp.getDescription());
			greybitmap.setTag(index + 1);
			return greybitmap;
		} catch (Exception ex)
		{
		}
		return null;
	}
}
