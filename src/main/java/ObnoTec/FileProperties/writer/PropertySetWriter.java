package ObnoTec.FileProperties.writer;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.Util.io.BiffWriter;

import java.io.IOException;

/**
 * Writes the two summary property-set streams of an OLE file (MS-OLEPS): one section with the
 * code page 1200 and the document's strings, zero-padded to 4096 bytes.
 */
public class PropertySetWriter
{
	private static final int SIZE = 4096;

	/** Writes the "\u0005SummaryInformation" stream: title, subject, author, keywords, comments. */
	public void writeSummaryInformation(BiffWriter writer, SummaryInformation si, int sectorSize, long cutoff) throws IOException
	{
		write(writer, "E0859FF2F94F6810AB9108002B27B3D9", new int[] { 2, 3, 4, 5, 6 },
			new String[] { si.getTitle(), si.getSubject(), si.getAuthor(), si.getKeywords(), si.getComments() });
	}

	/** Writes the "\u0005DocumentSummaryInformation" stream: category, manager, company. */
	public void writeDocumentSummaryInformation(BiffWriter writer, DocumentSummaryInformation dsi, int sectorSize, long cutoff) throws IOException
	{
		write(writer, "02D5CDD59C2E1B10939708002B2CF9AE", new int[] { 2, 14, 15 },
			new String[] { dsi.getCategory(), dsi.getManager(), dsi.getCompany() });
	}

	/** Writes one property set with the code page and the given string properties (VT_LPSTR). */
	private static void write(BiffWriter writer, String fmtid, int[] ids, String[] values) throws IOException
	{
		short[] out = new short[SIZE];
		put(out, 0, 0xFFFE, 2);
		put(out, 4, 0x00020006, 4);
		put(out, 24, 1, 4);
		for (int i = 0; i < 16; i++)
			out[28 + i] = (short) Integer.parseInt(fmtid.substring(2 * i, 2 * i + 2), 16);
		put(out, 44, 48, 4);
		int section = 48, count = ids.length + 1, offset = 8 + 8 * count;
		put(out, section + 4, count, 4);
		// property 1: the code page, UTF-16
		put(out, section + 8, 1, 4);
		put(out, section + 12, offset, 4);
		put(out, section + offset, 2, 4);
		put(out, section + offset + 4, 1200, 2);
		offset += 8;
		// each string at most 380 characters, so that the whole set fits in 4096 bytes
		for (int k = 0; k < ids.length; k++)
		{
			String value = values[k] == null ? "" : values[k].length() > 380 ? values[k].substring(0, 380) : values[k];
			put(out, section + 16 + 8 * k, ids[k], 4);
			put(out, section + 20 + 8 * k, offset, 4);
			put(out, section + offset, 0x1E, 4);
			put(out, section + offset + 4, 2 * value.length() + 2, 4);
			for (int i = 0; i < value.length(); i++)
				put(out, section + offset + 8 + 2 * i, value.charAt(i), 2);
			offset += 8 + (2 * value.length() + 2 + 3) / 4 * 4;
		}
		put(out, section, offset, 4);
		writer.write(out);
		writer.flush();
	}

	private static void put(short[] buf, int offset, long value, int count)
	{
		for (int i = 0; i < count; i++)
			buf[offset + i] = (short) ((value >> (8 * i)) & 0xFF);
	}
}
