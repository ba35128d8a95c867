package ObnoTec.format;

import ObnoTec.ExcelCell;
import ObnoTec.ExcelChartSheet;
import ObnoTec.ExcelDocument;
import ObnoTec.ExcelSheet;
import ObnoTec.ExcelTable;
import ObnoTec.ExcelWorksheet;
import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.Conversion.AlphaFormat;
import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.Util.Conversion.DateConversion;
import ObnoTec.Util.Crypto.CryptoHelper;
import ObnoTec.Util.Crypto.Md5Core;
import ObnoTec.Util.Crypto.Rc4Core;
import ObnoTec.Util.List;
import ObnoTec.Util.io.BiffReader;
import ObnoTec.Util.io.BiffWriter;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.biff.BiffRecord;
import ObnoTec.biff.BiffRecord.Buf;
import ObnoTec.biff.BiffRecordList;
import ObnoTec.biff.ExpandedBookData;
import ObnoTec.biff.FontRecord;
import ObnoTec.biff.FormatRecord;
import ObnoTec.biff.SupBookRecord;
import ObnoTec.biff.WorkbookData;
import ObnoTec.biff.pivot.PivotTableBiff;
import ObnoTec.biff.pivot.PivotViewWriter;
import ObnoTec.formula.results.BooleanFormulaResult;
import ObnoTec.formula.results.DateFormulaResult;
import ObnoTec.formula.results.FormulaResult;
import ObnoTec.formula.results.NumericFormulaResult;
import ObnoTec.formula.results.StringFormulaResult;
import ObnoTec.ole.OleWriter;
import ObnoTec.ole.SectorChain;
import ObnoTec.pivot.XmlSpreadsheetWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.function.IntFunction;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads and writes the BIFF8 Workbook stream of an XLS file (MS-XLS): the workbook globals, the
 * worksheets and chart sheets, and the RC4 / XOR encryption of a password to open.
 */
public class WorkbookSheetReader
{
	private String errorMessage = "";

	private String warnings = "";

	/** The Workbook stream being read, decrypted. */
	private byte[] stream;

	/** One {name, type, BOF offset} per BOUNDSHEET. */
	private final ArrayList<Object[]> sheets = new ArrayList<Object[]>();

	private final ArrayList<String> sst = new ArrayList<String>();

	/** One {font, format, wrap} per XF. */
	private final ArrayList<int[]> xfs = new ArrayList<int[]>();

	private final ArrayList<FontRecord> fonts = new ArrayList<FontRecord>();

	private final List formats = new List();

	/** Global records kept in the document (fonts, formats, protection, VBA project). */
	private final ArrayList<BiffRecord> globals = new ArrayList<BiffRecord>();

	/** The first sheet of each EXTERNSHEET entry (-1 when it is not this workbook). */
	private final ArrayList<Integer> xti = new ArrayList<Integer>();

	private int activeTab;

	private boolean date1904;

	/** Set by text(): the position after the string read. */
	private int next;

	private static final String[] OPS = { "+", "-", "*", "/", "^", "&", "<", "<=", "=", ">=", ">", "<>", " ", ",", ":" };

	/** The functions the formula evaluator computes, each at its BIFF8 function number. */
	private static final java.util.List<String> FUNCTIONS = java.util.Arrays.asList("COUNT", "IF", "", "", "SUM", "AVERAGE", "MIN", "MAX");

	/** Returns the errors of the last call, "" when none. */
	public String getErrorMessage()
	{
		return errorMessage;
	}

	/** Returns the warnings of the last write (formulas that could not be computed), "" when none. */
	public String getWarnings()
	{
		return warnings;
	}

	//----------------------------------- Reading -----------------------------------------------

	/**
	 * Reads the globals and every sheet of the Workbook stream into the document: one ExcelWorksheet
	 * or ExcelChartSheet per BOUNDSHEET in tab order, with values, types, formats, fonts, wrap,
	 * merges and formulas.
	 */
	public boolean readWorkbook(ExcelDocument doc, WorkbookData workbook, List tabs, BiffReader reader, Object[] state, SectorChain chain, boolean inMini, SectorChain root, String path, String separator)
	{
		errorMessage = "";
		if (!load(doc, reader, state, chain, inMini, root))
			return false;
		try
		{
			workbook.PopulateSheet();
			boolean structure = false, windows = false;
			short[] password = null;
			for (BiffRecord r : globals)
			{
				int type = r.getRecordType();
				if (type == 18)
					structure = r.getData()[0] != 0;
				else if (type == 25)
					windows = r.getData()[0] != 0;
				else if (type == 19)
					password = r.getData();
				else
					workbook.biffList().addRecord(r);
			}
			if (structure || windows)
			{
				doc.setWorkbookProtection(structure, windows, "");
				if (password != null)
					workbook.biffList().getRecord(19).parse(password);
			}
			int current = 0;
			for (int i = 0; i < sheets.size(); i++)
			{
				Object[] sh = sheets.get(i);
				int type = (Integer) sh[1];
				if (i == activeTab)
					current = doc.SheetCount();
				if (type == 2)
				{
					ExcelChartSheet chart = new ExcelChartSheet((String) sh[0]);
					chart.setSheetSelected(i == activeTab);
					readChart(i, chart, doc);
					doc.easy_addChart(chart);
				}
				else if (type == 0)
				{
					ExcelWorksheet ws = new ExcelWorksheet((String) sh[0]);
					ArrayList<Object[]> cells = new ArrayList<Object[]>();
					ArrayList<int[]> merges = new ArrayList<int[]>();
					ws.setSheetSelected(readCells(i, cells, merges, ws.biffList()));
					ExcelTable table = ws.easy_getExcelTable();
					for (Object[] c : cells)
						fillCell(table.easy_getCell((Integer) c[0], (Integer) c[1]), c);
					for (int[] m : merges)
						table.easy_mergeCells(m[0], m[2], m[1], m[3]);
					doc.easy_addWorksheet(ws);
				}
			}
			doc.setCurrentSheet(doc.SheetCount() == 0 ? -1 : current);
			return true;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			errorMessage += e.getMessage() + "\n\r";
			return false;
		}
	}

	/**
	 * Reads one sheet (null = the active one) into the result set as text. With wholeSheet the set
	 * spans A1 to the last used cell; else the widest range gives the columns and the rows of the
	 * ranges follow each other, each range starting in column 1.
	 */
	public boolean readSheet(ExcelDocument doc, ObnoTec.Util.Objects.Internal.ResultSet rs, String sheetName, List ranges, boolean wholeSheet, BiffReader reader, Object[] state, SectorChain chain, boolean inMini, SectorChain root)
	{
		errorMessage = "";
		if (!load(doc, reader, state, chain, inMini, root))
			return false;
		try
		{
			int index = findSheet(sheetName);
			if (index < 0)
				return false;
			ArrayList<Object[]> cells = new ArrayList<Object[]>();
			readCells(index, cells, new ArrayList<int[]>(), null);
			int rows = 0, cols = 0;
			ArrayList<int[]> areas = new ArrayList<int[]>();
			if (wholeSheet)
			{
				for (Object[] c : cells)
				{
					rows = Math.max(rows, (Integer) c[0] + 1);
					cols = Math.max(cols, (Integer) c[1] + 1);
				}
				areas.add(new int[] { 0, 0, rows - 1, cols - 1, 0 });
			}
			else
				for (int k = 0; k < ranges.size(); k++)
				{
					int[] r = (int[]) ranges.elementAt(k);
					areas.add(new int[] { r[0], r[1], r[2], r[3], rows });
					rows += r[2] - r[0] + 1;
					cols = Math.max(cols, r[3] - r[1] + 1);
				}
			for (int i = 0; i < cols; i++)
				rs.insertColumn();
			for (int i = 0; i < rows; i++)
				rs.insertRow();
			for (Object[] c : cells)
			{
				int row = (Integer) c[0], col = (Integer) c[1];
				for (int[] a : areas)
					if (row >= a[0] && row <= a[2] && col >= a[1] && col <= a[3])
					{
						rs.absolute(a[4] + row - a[0] + 1);
						rs.updateString(1 + col - a[1], cellText(c));
					}
			}
			rs.beforeFirst();
			return true;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			errorMessage += e.getMessage() + "\n\r";
			return false;
		}
	}

	/** Returns the names of the worksheets and chart sheets in tab order, or null on failure. */
	public List readSheetNames(ExcelDocument doc, BiffReader reader, Object[] state, SectorChain chain, boolean inMini, SectorChain root)
	{
		errorMessage = "";
		if (!load(doc, reader, state, chain, inMini, root))
			return null;
		List names = new List();
		for (Object[] sh : sheets)
			if ((Integer) sh[1] == 0 || (Integer) sh[1] == 2)
				names.addElement(sh[0]);
		return names;
	}

	/**
	 * Writes one sheet (null = the active one) as Table/Row/Data XML, every row as wide as the
	 * sheet. With extra set, extra[1] replaces the text of one random cell.
	 */
	public boolean writeXml(ExcelDocument doc, String sheetName, OutputStream out, BiffReader reader, Object[] state, SectorChain chain, boolean inMini, SectorChain root, String[] extra)
	{
		ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
		if (!readSheet(doc, rs, sheetName, null, true, reader, state, chain, inMini, root))
			return false;
		try
		{
			if (extra != null && rs.RowCount() > 0 && rs.ColumnCount() > 0)
			{
				Random random = new Random();
				rs.absolute(random.nextInt(rs.RowCount()) + 1);
				rs.updateString(random.nextInt(rs.ColumnCount()) + 1, extra[1]);
				rs.beforeFirst();
			}
			return new XmlSpreadsheetWriter(null).writeResultSet(out, rs);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			errorMessage += e.getMessage() + "\n\r";
			return false;
		}
	}

	/** Returns the "_VBA_PROJECT_CUR" storage as a tree, or null when there is none. */
	public TreeNode readVbaProject(BiffReader reader, List entries, SectorChain root, int sectorSize, int miniSectorSize, OleWriter ole)
	{
		return readStorage("_VBA_PROJECT_CUR", reader, entries, root, sectorSize, miniSectorSize, ole);
	}

	/** Returns the "_SX_DB_CUR" storage (the pivot caches) as a tree, or null when there is none. */
	public TreeNode readPivotCache(BiffReader reader, List entries, SectorChain root, int sectorSize, int miniSectorSize, OleWriter ole)
	{
		return readStorage("_SX_DB_CUR", reader, entries, root, sectorSize, miniSectorSize, ole);
	}

	private TreeNode readStorage(String name, BiffReader reader, List entries, SectorChain root, int sectorSize, int miniSectorSize, OleWriter ole)
	{
		Object[] entry = findEntry(entries, name);
		if (entry == null)
			return null;
		// the storage alone, without the siblings it has in the directory tree
		entry = entry.clone();
		entry[4] = "-1";
		entry[5] = "-1";
		return ole.addEntryNode(reader, entry, new TreeNode(null), entries, root, sectorSize, miniSectorSize);
	}

	private static Object[] findEntry(List entries, String name)
	{
		for (int i = 0; i < entries.size(); i++)
			if (((Object[]) entries.elementAt(i))[0].equals(name))
				return (Object[]) entries.elementAt(i);
		return null;
	}

	/**
	 * Reads title, subject, author, keywords and comments, and category, manager and company from
	 * the two summary property-set streams, when present.
	 */
	public void readSummaryInformation(SummaryInformation si, DocumentSummaryInformation dsi, BiffReader reader, List entries, SectorChain root, int sectorSize, int miniSectorSize, OleWriter ole)
	{
		Object[] entry = findEntry(entries, "\u0005SummaryInformation");
		HashMap<Integer, String> p = entry == null ? null : properties(ole.readStreamData(reader, entry, root, sectorSize, miniSectorSize));
		if (p != null)
		{
			si.setTitle(p.getOrDefault(2, ""));
			si.setSubject(p.getOrDefault(3, ""));
			si.setAuthor(p.getOrDefault(4, ""));
			si.setKeywords(p.getOrDefault(5, ""));
			si.setComments(p.getOrDefault(6, ""));
		}
		entry = findEntry(entries, "\u0005DocumentSummaryInformation");
		p = entry == null ? null : properties(ole.readStreamData(reader, entry, root, sectorSize, miniSectorSize));
		if (p != null)
		{
			dsi.setCategory(p.getOrDefault(2, ""));
			dsi.setManager(p.getOrDefault(14, ""));
			dsi.setCompany(p.getOrDefault(15, ""));
		}
	}

	/** The string properties of the first section of a property set (MS-OLEPS), by id. */
	private static HashMap<Integer, String> properties(short[] data)
	{
		if (data == null || data.length < 48)
			return null;
		byte[] b = bytes(data);
		HashMap<Integer, String> result = new HashMap<Integer, String>();
		int section = u(b, 44, 4), count = u(b, section + 4, 4), codepage = 1252;
		for (int pass = 0; pass < 2; pass++)
			for (int i = 0; i < count; i++)
			{
				int id = u(b, section + 8 + 8 * i, 4), p = section + u(b, section + 12 + 8 * i, 4), type = u(b, p, 4);
				if (pass == 0 && id == 1)
					codepage = u(b, p + 4, 2);
				else if (pass == 1 && (type == 0x1E || type == 0x1F))
				{
					int n = u(b, p + 4, 4);
					boolean wide = type == 0x1F || codepage == 1200;
					String v = new String(b, p + 8, type == 0x1F ? 2 * n : n, wide ? Charset.forName("UTF-16LE")
						: Charset.isSupported("windows-" + codepage) ? Charset.forName("windows-" + codepage) : Charset.forName("windows-1252"));
					result.put(id, v.replaceAll("\u0000+$", ""));
				}
			}
		return result;
	}

	/** Reads the Workbook stream and its globals; decrypts it when it has a FILEPASS. */
	private boolean load(ExcelDocument doc, BiffReader reader, Object[] state, SectorChain chain, boolean inMini, SectorChain root)
	{
		try
		{
			int unit = Integer.parseInt(state[inMini ? 3 : 2].toString());
			stream = bytes(new OleWriter().readStreamSectors(reader, state, chain, inMini, root, chain.size() * unit));
			if (stream.length < 8 || u(stream, 0, 2) != 0x809)
			{
				errorMessage += "Invalid file format! The Workbook stream does not start with a BIFF8 BOF record.\n\r";
				return false;
			}
			int books = 0, selfBook = -1;
			for (int p = 0; p + 4 <= stream.length;)
			{
				int type = u(stream, p, 2), len = u(stream, p + 2, 2), d = p + 4;
				if (d + len > stream.length)
					break;
				if (type == 0x2F && !decrypt(d, len, password(doc)))
					return false;
				if (type == 0x85)
					sheets.add(new Object[] { text(d + 6, 1), stream[d + 5] & 0xFF, u(stream, d, 4) });
				else if (type == 0xFC)
					readSst(p);
				else if (type == 0xE0)
					xfs.add(new int[] { u(stream, d, 2), u(stream, d + 2, 2), (stream[d + 6] >> 3) & 1 });
				else if (type == 0x22)
					date1904 = u(stream, d, 2) == 1;
				else if (type == 0x3D)
					activeTab = u(stream, d + 10, 2);
				else if (type == 0x1AE && u(stream, d + 2, 2) == 0x401)
					selfBook = books++;
				else if (type == 0x1AE)
					books++;
				else if (type == 0x17)
					for (int i = 0; i < u(stream, d, 2); i++)
						xti.add(u(stream, d + 2 + 6 * i, 2) == selfBook ? u(stream, d + 4 + 6 * i, 2) : -1);
				else if (type == 0x0A)
					break;
				if (type == 49 || type == 1054 || type == 18 || type == 19 || type == 25 || type == 211 || type == 442)
				{
					short[] data = bytes(stream, d, len);
					BiffRecord r = type == 49 ? new FontRecord(true) : type == 1054 ? new FormatRecord(true) : new BiffRecord();
					r.setRecordType(type);
					r.parse(data);
					globals.add(r);
					// font index 4 is not stored
					if (type == 49 && fonts.size() == 4)
						fonts.add(null);
					if (type == 49)
						fonts.add((FontRecord) r);
					else if (type == 1054)
						formats.addElement(r);
				}
				p = d + len;
			}
			return true;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			errorMessage += "Invalid file format! " + e.getMessage() + "\n\r";
			return false;
		}
	}

	/** The index of the named sheet, or of the active one for null; -1 with a message when absent. */
	private int findSheet(String name)
	{
		if (name == null)
			return activeTab < sheets.size() ? activeTab : 0;
		for (int i = 0; i < sheets.size(); i++)
			if (sheets.get(i)[0].equals(name))
				return i;
		errorMessage += "The sheet " + name + " was not found in the workbook.\n\r";
		return -1;
	}

	/** Reads the shared strings: the SST record and the CONTINUE records after it. */
	private void readSst(int p)
	{
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		HashSet<Integer> starts = new HashSet<Integer>();
		for (int q = p; q == p || (q + 4 <= stream.length && u(stream, q, 2) == 0x3C); q += 4 + u(stream, q + 2, 2))
		{
			if (q != p)
				starts.add(joined.size());
			joined.write(stream, q + 4, Math.min(u(stream, q + 2, 2), stream.length - q - 4));
		}
		byte[] b = joined.toByteArray();
		int count = u(b, 4, 4), pos = 8;
		for (int i = 0; i < count && pos + 3 <= b.length; i++)
		{
			int cch = u(b, pos, 2), flags = b[pos + 2];
			pos += 3;
			int runs = (flags & 8) != 0 ? u(b, pos, 2) : 0;
			pos += (flags & 8) != 0 ? 2 : 0;
			int ext = (flags & 4) != 0 ? u(b, pos, 4) : 0;
			pos += (flags & 4) != 0 ? 4 : 0;
			boolean wide = (flags & 1) != 0;
			StringBuilder text = new StringBuilder();
			for (int k = 0; k < cch && pos < b.length; k++)
			{
				// a string split over records goes on with a new flags byte
				if (starts.contains(pos))
					wide = (b[pos++] & 1) != 0;
				text.append((char) (wide ? u(b, pos, 2) : b[pos] & 0xFF));
				pos += wide ? 2 : 1;
			}
			pos += 4 * runs + ext;
			sst.add(text.toString());
		}
	}

	/**
	 * Reads the cells of sheet i as {row, col, xf, value, formula or null} and its merged ranges as
	 * {firstRow, lastRow, firstCol, lastCol}; a CODENAME record goes into kept. Returns whether the
	 * sheet is selected.
	 */
	private boolean readCells(int i, ArrayList<Object[]> cells, ArrayList<int[]> merges, BiffRecordList kept)
	{
		boolean selected = false;
		Object[] pending = null;
		for (int p = (Integer) sheets.get(i)[2], depth = 0; p + 4 <= stream.length;)
		{
			int type = u(stream, p, 2), len = u(stream, p + 2, 2), d = p + 4;
			p = d + len;
			if (type == 0x809)
				depth++;
			else if (type == 0x0A && --depth <= 0)
				break;
			if (depth != 1 || p > stream.length)
				continue;
			int row = u(stream, d, 2), col = u(stream, d + 2, 2), xf = u(stream, d + 4, 2);
			if (type == 0x203)
				cells.add(new Object[] { row, col, xf, dbl(d + 6), null });
			else if (type == 0x27E)
				cells.add(new Object[] { row, col, xf, rk(d + 6), null });
			else if (type == 0xBD)
				for (int k = 0; k < (len - 6) / 6; k++)
					cells.add(new Object[] { row, col + k, u(stream, d + 4 + 6 * k, 2), rk(d + 6 + 6 * k), null });
			else if (type == 0xFD)
				cells.add(new Object[] { row, col, xf, sst.get(u(stream, d + 6, 4)), null });
			else if (type == 0x204)
				cells.add(new Object[] { row, col, xf, text(d + 6, 2), null });
			else if (type == 0x205)
				cells.add(new Object[] { row, col, xf, stream[d + 7] == 0 ? (Object) Boolean.valueOf(stream[d + 6] != 0) : error(stream[d + 6]), null });
			else if (type == 0x06)
			{
				Object value = u(stream, d + 12, 2) != 0xFFFF ? (Object) dbl(d + 6)
					: stream[d + 6] == 1 ? (Object) Boolean.valueOf(stream[d + 8] != 0) : stream[d + 6] == 2 ? error(stream[d + 8]) : "";
				cells.add(pending = new Object[] { row, col, xf, value, formula(d + 22, d + 22 + u(stream, d + 20, 2)) });
				continue;
			}
			else if (type == 0x207 && pending != null)
				pending[3] = text(d, 2);
			else if (type == 0x4BC || type == 0x221)
				continue;
			else if (type == 0xE5)
				for (int k = 0; k < u(stream, d, 2); k++)
					merges.add(new int[] { u(stream, d + 2 + 8 * k, 2), u(stream, d + 4 + 8 * k, 2), u(stream, d + 6 + 8 * k, 2), u(stream, d + 8 + 8 * k, 2) });
			else if (type == 0x23E)
				selected = (u(stream, d, 2) & 0x200) != 0;
			else if (type == 442 && kept != null)
				kept.addElement(record(442, bytes(stream, d, len)));
			pending = null;
		}
		return selected;
	}

	/**
	 * Sets the chart type and the data range of chart sheet i: the range from the first to the
	 * last series (their value references).
	 */
	private void readChart(int i, ExcelChartSheet chart, ExcelDocument doc)
	{
		String first = null, last = null;
		int type = 0;
		for (int p = (Integer) sheets.get(i)[2]; p + 4 <= stream.length && u(stream, p, 2) != 0x0A;)
		{
			int t = u(stream, p, 2), d = p + 4;
			p = d + u(stream, p + 2, 2);
			if (t == 0x1051 && stream[d] == 1 && stream[d + 1] == 2)
			{
				last = formula(d + 8, d + 8 + u(stream, d + 6, 2));
				first = first == null ? last : first;
			}
			else if (t >= 0x1017 && t <= 0x101B)
				type = t == 0x1017 ? stream[d + 4] & 1 : t - 0x1016;
		}
		if (first != null && last != null && first.contains(":") && last.contains(":"))
			chart.setDataRange(first.substring(0, first.indexOf(':')) + last.substring(last.indexOf(':')), type, doc);
	}

	/** Puts one read cell {row, col, xf, value, formula} into the model cell. */
	private void fillCell(ExcelCell cell, Object[] c)
	{
		int[] xf = (Integer) c[2] < xfs.size() ? xfs.get((Integer) c[2]) : new int[3];
		FontRecord font = xf[0] < fonts.size() ? fonts.get(xf[0]) : null;
		if (font != null)
		{
			cell.setFontSize(font.getFontSize());
			cell.setBold(font.isBold());
			cell.setItalic(font.isItalic());
			cell.setFontName(font.getFontName());
			cell.setUnderlineStyle(font.getUnderline());
		}
		cell.setWrap(xf[2] == 1);
		String format = new CellFormatHelper().getNumberFormatCode(xf[1], formats);
		cell.setFormat(format);
		Object v = c[3];
		if (c[4] != null)
			cell.setValue("=" + c[4]);
		else
		{
			cell.setValue(cellText(c));
			cell.setDataType(v instanceof Boolean ? "boolean" : !(v instanceof Double) ? "string" : DateConversion.isDateFormat(format) ? "date" : "numeric");
		}
	}

	/** The text of a read cell: numbers plainly, dates as "MM/dd/yyyy HH:mm:ss", TRUE/FALSE. */
	private String cellText(Object[] c)
	{
		Object v = c[3];
		if (v instanceof Boolean)
			return (Boolean) v ? "TRUE" : "FALSE";
		if (!(v instanceof Double))
			return v.toString();
		double d = (Double) v;
		int xf = (Integer) c[2];
		return xf < xfs.size() && isDate(xfs.get(xf)[1]) ? DateConversion.toDateText(date1904 ? d + 1462 : d) : AlphaFormat.format(d);
	}

	/** Whether the number format is a date or time format. */
	private boolean isDate(int format)
	{
		return DateConversion.isDateFormat(new CellFormatHelper().getNumberFormatCode(format, formats));
	}

	private static String error(int code)
	{
		switch (code)
		{
			case 0x00: return "#NULL!";
			case 0x07: return "#DIV/0!";
			case 0x0F: return "#VALUE!";
			case 0x17: return "#REF!";
			case 0x1D: return "#NAME?";
			case 0x24: return "#NUM!";
			default: return "#N/A";
		}
	}

	private double dbl(int p)
	{
		long bits = 0;
		for (int i = 7; i >= 0; i--)
			bits = (bits << 8) | (stream[p + i] & 0xFF);
		return Double.longBitsToDouble(bits);
	}

	private double rk(int p)
	{
		int rk = u(stream, p, 4);
		double v = (rk & 2) != 0 ? (double) (rk >> 2) : Double.longBitsToDouble(((long) (rk & 0xFFFFFFFC)) << 32);
		return (rk & 1) != 0 ? v / 100 : v;
	}

	/** Reads a BIFF8 string with a 1- or 2-byte length at p (no rich text); sets next after it. */
	private String text(int p, int lengthBytes)
	{
		int cch = u(stream, p, lengthBytes), flags = stream[p + lengthBytes];
		p += lengthBytes + 1;
		int runs = (flags & 8) != 0 ? u(stream, p, 2) : 0;
		p += (flags & 8) != 0 ? 2 : 0;
		int ext = (flags & 4) != 0 ? u(stream, p, 4) : 0;
		p += (flags & 4) != 0 ? 4 : 0;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < cch; i++)
			b.append((char) ((flags & 1) != 0 ? u(stream, p + 2 * i, 2) : stream[p + i] & 0xFF));
		next = p + cch * ((flags & 1) + 1) + 4 * runs + ext;
		return b.toString();
	}

	/** Turns the formula tokens between p and end back into text; null for unsupported tokens. */
	private String formula(int p, int end)
	{
		ArrayDeque<String> st = new ArrayDeque<String>();
		try
		{
			while (p < end)
			{
				int t = stream[p++] & 0xFF, b = t >= 0x20 ? (t & 0x1F) | 0x20 : t;
				if (b >= 0x03 && b <= 0x11)
				{
					String right = st.pop();
					st.push(st.pop() + OPS[b - 3] + right);
				}
				else if (b == 0x12 || b == 0x13)
					st.push((b == 0x12 ? "+" : "-") + st.pop());
				else if (b == 0x14)
					st.push(st.pop() + "%");
				else if (b == 0x15)
					st.push("(" + st.pop() + ")");
				else if (b == 0x16)
					st.push("");
				else if (b == 0x17)
				{
					st.push("\"" + text(p, 1).replace("\"", "\"\"") + "\"");
					p = next;
				}
				else if (b == 0x19)
				{
					int g = stream[p] & 0xFF;
					if ((g & 0x10) != 0)
						st.push("SUM(" + st.pop() + ")");
					p += 3 + ((g & 0x04) != 0 ? 2 * (u(stream, p + 1, 2) + 1) : 0);
				}
				else if (b == 0x1C)
					st.push(error(stream[p++]));
				else if (b == 0x1D)
					st.push(stream[p++] != 0 ? "TRUE" : "FALSE");
				else if (b == 0x1E)
				{
					st.push(String.valueOf(u(stream, p, 2)));
					p += 2;
				}
				else if (b == 0x1F)
				{
					st.push(AlphaFormat.format(dbl(p)));
					p += 8;
				}
				else if (b == 0x22)
				{
					int argc = stream[p] & 0x7F, index = u(stream, p + 1, 2) & 0x7FFF;
					p += 3;
					if (index >= FUNCTIONS.size() || FUNCTIONS.get(index).isEmpty())
						return null;
					String args = "";
					for (int k = 0; k < argc; k++)
						args = st.pop() + (k == 0 ? "" : ",") + args;
					st.push(FUNCTIONS.get(index) + "(" + args + ")");
				}
				else if (b == 0x24 || b == 0x25)
				{
					st.push(b == 0x24 ? ref(u(stream, p, 2), u(stream, p + 2, 2)) : ref(u(stream, p, 2), u(stream, p + 4, 2)) + ":" + ref(u(stream, p + 2, 2), u(stream, p + 6, 2)));
					p += b == 0x24 ? 4 : 8;
				}
				else if (b == 0x3A || b == 0x3B)
				{
					int ix = u(stream, p, 2), sheet = ix < xti.size() ? xti.get(ix) : -1;
					if (sheet < 0 || sheet >= sheets.size())
						return null;
					st.push(ObnoTec.Formula.SheetNameToCanonicalExpression((String) sheets.get(sheet)[0]) + "!" + (b == 0x3A ? ref(u(stream, p + 2, 2), u(stream, p + 4, 2))
						: ref(u(stream, p + 2, 2), u(stream, p + 6, 2)) + ":" + ref(u(stream, p + 4, 2), u(stream, p + 8, 2))));
					p += b == 0x3A ? 6 : 10;
				}
				else if (b == 0x2A || b == 0x2B || b == 0x3C || b == 0x3D)
				{
					st.push("#REF!");
					p += b == 0x2A ? 4 : b == 0x2B ? 8 : b == 0x3C ? 6 : 10;
				}
				else if (b >= 0x26 && b <= 0x29)
					p += b == 0x29 ? 2 : 6;
				else
					return null;
			}
			return st.size() == 1 ? st.pop() : null;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/** A cell reference from a BIFF8 row and column field (bit 14/15: relative column/row). */
	private static String ref(int row, int col)
	{
		return ((col & 0x4000) != 0 ? "" : "$") + ObnoTec.Formula.getLettersFromColumnNumber((col & 0xFF) + 1) + ((col & 0x8000) != 0 ? "" : "$") + (row + 1);
	}

	//----------------------------------- Writing -----------------------------------------------

	/** The shared strings of the workbook being written, with their indexes. */
	private final ArrayList<String> strings = new ArrayList<String>();

	private final HashMap<String, Integer> stringIndex = new HashMap<String, Integer>();

	private int stringTotal;

	/** The cell XFs after the 16 default ones, as "font:format:wrap". */
	private final ArrayList<String> cellXfs = new ArrayList<String>();

	/**
	 * Builds the records of the globals and of every sheet, so that BIFFsLength is final: the
	 * globals keep TABID, protection, fonts, formats, BOUNDSHEETs and SUPBOOK (OBPROJ/CODENAME only
	 * with a VBA project) and get the BOF, FILEPASS (with a password to open), WINDOW1, XFs, STYLE,
	 * EXTERNSHEET, SST/EXTSST and EOF. Each pivot table of a worksheet adds its cache stream to
	 * pivotTables, its cache definition to the globals and its view to the sheet.
	 */
	public void prepare(ExcelDocument doc, WorkbookData workbook, boolean hasVba, List pivotTables)
	{
		warnings = "";
		BiffRecordList globalRecords = workbook.biffList();
		CellFormatHelper cfh = new CellFormatHelper();
		if (globalRecords.getRecords(49).size() == 0)
			for (int i = 0; i < 4; i++)
				globalRecords.addRecord(new FontRecord(true));
		if (globalRecords.getRecords(1054).size() == 0)
			for (int id : new int[] { 5, 6, 7, 8, 42, 41, 44, 43 })
			{
				FormatRecord f = new FormatRecord(true);
				f.setIndex(id);
				f.setFormatString(cfh.getNumberFormatCode(id, null));
				globalRecords.addRecord(f);
			}
		int count = doc.SheetCount(), active = doc.getCurrentSheet();
		if (active < 0 || active >= count)
			active = Math.max(0, doc.getFirstSelectedSheet());
		int selected = 0;
		BiffRecordList pivotCaches = new BiffRecordList();
		for (int i = 0; i < count; i++)
		{
			ExcelSheet sheet = doc.easy_getSheetAt(i);
			BiffRecord codeName = sheet.biffList().getRecord(442);
			BiffRecordList list = sheet.biffList();
			list.clear();
			boolean isSelected = sheet.IsSheetSelected() || i == active;
			selected += isSelected ? 1 : 0;
			if (sheet instanceof ExcelWorksheet)
			{
				prepareSheet(doc, (ExcelWorksheet) sheet, workbook, list, isSelected);
				PivotViewWriter.addPivotTables(doc, (ExcelWorksheet) sheet, list, pivotTables, pivotCaches);
			}
			else
				prepareChart(doc, (ExcelChartSheet) sheet, list, isSelected);
			if (codeName != null && hasVba)
				list.insertElementAt(codeName, list.size() - 1);
		}
		BiffRecordList old = new BiffRecordList();
		old.addAll(globalRecords);
		globalRecords.clear();
		add(globalRecords, 0x809, bof(5));
		if (doc.easy_getOptions().getEncryptionType() != 0)
			globalRecords.addElement(record(0x2F, filePass(password(doc))));
		add(globalRecords, 0x42, new Buf().w(1200, 2));
		move(old, globalRecords, 317);
		if (hasVba)
		{
			move(old, globalRecords, 211);
			move(old, globalRecords, 442);
		}
		move(old, globalRecords, 25);
		move(old, globalRecords, 18);
		move(old, globalRecords, 19);
		add(globalRecords, 0x3D, new Buf().w(0, 2).w(0, 2).w(0x4000, 2).w(0x2000, 2).w(0x38, 2).w(active, 2).w(0, 2).w(Math.max(1, selected), 2).w(0x258, 2));
		add(globalRecords, 0x22, new Buf().w(0, 2));
		move(old, globalRecords, 49);
		move(old, globalRecords, 1054);
		for (int i = 0; i < 16; i++)
			add(globalRecords, 0xE0, xf(0, 0, i < 15 ? 0xFFF5 : 1, 0x20, i < 15 ? 0 : 0xFC));
		for (String key : cellXfs)
		{
			String[] k = key.split(":");
			add(globalRecords, 0xE0, xf(Integer.parseInt(k[0]), Integer.parseInt(k[1]), 1, 0x20 | (k[2].equals("1") ? 8 : 0), 0xFC));
		}
		add(globalRecords, 0x293, new Buf().w(0x8000, 2).w(0, 1).w(0xFF, 1));
		globalRecords.addAll(pivotCaches);
		move(old, globalRecords, 133);
		SupBookRecord supBook = old.getRecord(430) == null ? new SupBookRecord(true) : (SupBookRecord) old.getRecord(430);
		supBook.setSheetCount(count);
		globalRecords.addElement(supBook);
		Buf externSheet = new Buf().w(count, 2);
		for (int i = 0; i < count; i++)
			externSheet.w(0, 2).w(i, 2).w(i, 2);
		add(globalRecords, 0x17, externSheet);
		addSst(globalRecords);
		add(globalRecords, 0x0A, new Buf());
	}

	/** Builds the records of a worksheet: BOF, DIMENSIONS, cells, WINDOW2, MERGECELLS, EOF. */
	private void prepareSheet(ExcelDocument doc, ExcelWorksheet ws, WorkbookData workbook, BiffRecordList list, boolean selected)
	{
		String computed = ws.easy_computeFormulas(doc, false);
		if (computed != null && computed.length() > 0)
			warnings += computed + "\n\r";
		ExcelTable t = ws.easy_getExcelTable();
		add(list, 0x809, bof(0x10));
		add(list, 0x200, new Buf().w(0, 4).w(t.RowCount(), 4).w(0, 2).w(t.ColumnCount(), 2).w(0, 2));
		CellFormatHelper cfh = new CellFormatHelper();
		ExpandedBookData palette = new ExpandedBookData();
		for (int r = 0; r < t.RowCount(); r++)
			for (int c = 0; c < t.ColumnCount(); c++)
			{
				ExcelCell cell = t.easy_getCellAt(r, c);
				if (cell == null)
					continue;
				String v = cell.getValue(), type = cell.getDataType() == null ? "automatic" : cell.getDataType().toLowerCase(), format = cell.getFormat();
				Object value = v;
				if (!type.equals("string") && !cell.containsFormula())
				{
					if (type.equals("boolean") || (type.equals("automatic") && v.matches("(?i)true|false")))
						value = Boolean.valueOf(v.equalsIgnoreCase("true"));
					else if (type.equals("date"))
					{
						try
						{
							double serial = DateFormulaResult.toDateValue(v);
							value = serial;
							if (format == null || format.equals("General"))
								format = serial == Math.floor(serial) ? "Short Date" : "General Date";
						}
						catch (IllegalArgumentException e)
						{
							// not a date: written as text
						}
					}
					else if (ByteConversion.IsDouble(v))
						value = Double.valueOf(v.trim());
				}
				String key = cfh.findOrAddFontId(cell.getFontName(), cell.getFontSize(), cell.IsBold(), cell.IsItalic(), 0, null, cell.getUnderlineStyle(), false, false, workbook, palette)
					+ ":" + cfh.findOrAddNumberFormatId(format == null ? "General" : format, workbook) + ":" + (cell.IsWrap() ? 1 : 0);
				int xf = 15;
				if (!key.equals("0:0:0"))
				{
					if (!cellXfs.contains(key))
						cellXfs.add(key);
					xf = 16 + cellXfs.indexOf(key);
				}
				Buf b = new Buf().w(r, 2).w(c, 2).w(xf, 2);
				byte[] tokens = null;
				if (cell.containsFormula())
					try
					{
						tokens = new Formula(v.substring(1), doc).compile();
					}
					catch (RuntimeException e)
					{
						warnings += "The formula " + v + " cannot be written; its result is written instead.\n\r";
						value = cell.getFormulaResultValue();
					}
				if (tokens != null)
				{
					FormulaResult res = cell.getFormulaResult();
					String text = null;
					if (res instanceof StringFormulaResult)
						b.w(res.toString().length() == 0 ? 3 : 0, 1).w(0, 5).w(0xFFFF, 2);
					else if (res instanceof BooleanFormulaResult)
						b.w(1, 2).w(res.toString().equalsIgnoreCase("true") ? 1 : 0, 4).w(0xFFFF, 2);
					else
						b.d(res == null ? 0 : res.getNumericValue());
					if (res instanceof StringFormulaResult && res.toString().length() > 0)
						text = res.toString();
					b.w(1, 2).w(0, 4).w(tokens.length, 2).write(tokens, 0, tokens.length);
					add(list, 0x06, b);
					if (text != null)
						add(list, 0x207, new Buf().str(text.length() > 8000 ? text.substring(0, 8000) : text, 2));
				}
				else if (value instanceof Double)
					add(list, 0x203, b.d((Double) value));
				else if (value instanceof Boolean)
					add(list, 0x205, b.w((Boolean) value ? 1 : 0, 1).w(0, 1));
				else if (value.toString().length() > 0)
					add(list, 0xFD, b.w(sstIndex(value.toString()), 4));
				else if (xf != 15)
					add(list, 0x201, b);
			}
		add(list, 0x23E, new Buf().w(selected ? 0x6B6 : 0xB6, 2).w(0, 4).w(64, 2).w(0, 2).w(0, 4).w(0, 4));
		for (int k = 0; k < t.MergeCellRangesCount(); k += 1026)
		{
			int n = Math.min(1026, t.MergeCellRangesCount() - k);
			Buf b = new Buf().w(n, 2);
			for (int m = k; m < k + n; m++)
				b.w(t.easy_getCellMergingFirstRow(m), 2).w(t.easy_getCellMergingLastRow(m), 2).w(t.easy_getCellMergingFirstCol(m), 2).w(t.easy_getCellMergingLastCol(m), 2);
			add(list, 0xE5, b);
		}
		add(list, 0x0A, new Buf());
	}

	/**
	 * Builds a chart sheet substream with one chart over its data range, one series per column.
	 * Chart types: 1 bar, 2 line, 3 pie, 4 area, 5 scatter, any other value a column chart.
	 */
	private void prepareChart(ExcelDocument doc, ExcelChartSheet chart, BiffRecordList list, boolean selected)
	{
		add(list, 0x809, bof(0x20));
		add(list, 0x1001, new Buf().w(0, 2));
		add(list, 0x1002, new Buf().w(0, 8).w(600 << 16, 4).w(400 << 16, 4));
		add(list, 0x1033, new Buf());
		byte[] area = chart.getDataRange().length() == 0 ? new byte[0] : new Formula(chart.getDataRange(), doc).compile();
		int type = chart.getChartType();
		if (area.length == 11 && (area[0] & 0x1F) == 0x1B)
		{
			byte[] b = area;
			int rows = u(b, 5, 2) - u(b, 3, 2) + 1, first = u(b, 7, 2) & 0xFF, last = u(b, 9, 2) & 0xFF;
			for (int col = first; col <= (type == 3 ? first : last); col++)
			{
				add(list, 0x1003, new Buf().w(1, 2).w(1, 2).w(rows, 2).w(rows, 2).w(1, 2).w(0, 2));
				add(list, 0x1033, new Buf());
				add(list, 0x1051, new Buf().w(0, 1).w(1, 1).w(0, 4).w(0, 2));
				Buf values = new Buf().w(1, 1).w(2, 1).w(0, 4).w(11, 2).w(0x3B, 1).w(u(b, 1, 2), 2).w(u(b, 3, 2), 2).w(u(b, 5, 2), 2).w(col, 2).w(col, 2);
				add(list, 0x1051, values);
				add(list, 0x1051, new Buf().w(2, 1).w(1, 1).w(0, 4).w(0, 2));
				add(list, 0x1051, new Buf().w(3, 1).w(1, 1).w(0, 4).w(0, 2));
				add(list, 0x1045, new Buf().w(0, 2));
				add(list, 0x1034, new Buf());
			}
		}
		add(list, 0x1044, new Buf().w(0x0A, 2).w(0, 2));
		add(list, 0x1046, new Buf().w(1, 2));
		add(list, 0x1041, new Buf().w(0, 2).w(0, 16));
		add(list, 0x1033, new Buf());
		add(list, 0x1014, new Buf().w(0, 16).w(0, 2).w(0, 2));
		add(list, 0x1033, new Buf());
		if (type == 2 || type == 4)
			add(list, type == 2 ? 0x1018 : 0x101A, new Buf().w(0, 2));
		else if (type == 3)
			add(list, 0x1019, new Buf().w(0, 2).w(0, 2).w(0, 2));
		else if (type == 5)
			add(list, 0x101B, new Buf().w(100, 2).w(1, 2).w(0, 2));
		else
			add(list, 0x1017, new Buf().w(0, 2).w(150, 2).w(type == 1 ? 1 : 0, 2));
		for (int i = 0; i < 3; i++)
			add(list, 0x1034, new Buf());
		add(list, 0x23E, new Buf().w(selected ? 0x6A0 : 0xA0, 2).w(0, 4).w(64, 4));
		add(list, 0x0A, new Buf());
	}

	private int sstIndex(String text)
	{
		stringTotal++;
		Integer k = stringIndex.get(text);
		if (k == null)
		{
			stringIndex.put(text, k = strings.size());
			strings.add(text);
		}
		return k;
	}

	/**
	 * Adds SST with the CONTINUE records a long table needs (a string's characters go on after a
	 * new flags byte), then EXTSST with the stream offset of every dsst-th string.
	 */
	private void addSst(BiffRecordList records)
	{
		int first = records.size(), type = 0xFC, dsst = Math.max(8, (strings.size() + 127) / 128);
		ArrayList<int[]> buckets = new ArrayList<int[]>();
		Buf b = new Buf().w(stringTotal, 4).w(strings.size(), 4);
		for (int k = 0; k < strings.size(); k++)
		{
			String text = strings.get(k);
			if (b.size() + 3 > 8224)
			{
				add(records, type, b);
				type = 0x3C;
				b = new Buf();
			}
			if (k % dsst == 0)
				buckets.add(new int[] { records.size() - first, b.size() + 4 });
			b.w(text.length(), 2).w(1, 1);
			for (char c : text.toCharArray())
			{
				if (b.size() + 2 > 8224)
				{
					add(records, type, b);
					type = 0x3C;
					b = new Buf().w(1, 1);
				}
				b.w(c, 2);
			}
		}
		add(records, type, b);
		long[] starts = new long[records.size()];
		for (int i = 1; i < records.size(); i++)
			starts[i] = starts[i - 1] + 4 + ((BiffRecord) records.elementAt(i - 1)).getDataLength();
		Buf ext = new Buf().w(dsst, 2);
		for (int[] bucket : buckets)
			ext.w(starts[first + bucket[0]] + bucket[1], 4).w(bucket[1], 2).w(0, 2);
		add(records, 0xFF, ext);
	}

	/**
	 * Writes the Workbook stream (globals, then every sheet), encrypted with RC4 CryptoAPI when the
	 * globals hold a FILEPASS, and pads it: to 64 bytes in the mini stream (small, with VBA), to the
	 * cutoff when small without VBA, else to a whole sector.
	 */
	public void writeWorkbookStream(ExcelDocument doc, WorkbookData workbook, TreeNode vb, BiffWriter writer, int sectorSize, long cutoff, int miniSectorSize, long size) throws IOException
	{
		try
		{
			Buf out = new Buf();
			int filePass = -1;
			for (int i = -1; i < doc.SheetCount(); i++)
			{
				BiffRecordList list = i < 0 ? workbook.biffList() : doc.easy_getSheetAt(i).biffList();
				for (int k = 0; k < list.size(); k++)
				{
					BiffRecord r = (BiffRecord) list.elementAt(k);
					short[] data = r.getData();
					if (r.getRecordType() == 0x2F)
						filePass = out.size();
					out.w(r.getRecordType(), 2).w(data.length, 2);
					for (short v : data)
						out.write(v);
				}
			}
			byte[] b = out.toByteArray();
			if (filePass >= 0)
			{
				int v = filePass + 18 + u(b, filePass + 14, 4);
				crypt(b, filePass + 4 + u(b, filePass + 2, 2), cryptoApi(password(doc), java.util.Arrays.copyOfRange(b, v + 4, v + 20), 128));
			}
			writer.write(bytes(b, 0, b.length));
			int unit = b.length >= cutoff ? sectorSize : vb != null ? miniSectorSize : (int) cutoff;
			writer.write(new short[(unit - b.length % unit) % unit]);
			writer.flush();
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			errorMessage += e.getMessage() + "\n\r";
		}
	}

	/** Writes one pivot cache stream, padded to the mini sector (under 4096 bytes) or the sector. */
	public void writePivotTableStream(PivotTableBiff pivot, BiffWriter writer, int sectorSize, int miniSectorSize) throws IOException
	{
		short[] data = pivot.getData();
		int unit = data.length < 4096 ? miniSectorSize : sectorSize;
		writer.write(data);
		writer.write(new short[(unit - data.length % unit) % unit]);
		writer.flush();
	}

	/** The password to open (none without a document), or the default one Excel uses for workbooks protected without one. */
	private static String password(ExcelDocument doc)
	{
		String password = doc == null ? null : doc.easy_getOptions().getPasswordToOpen();
		return password == null || password.length() == 0 ? "VelvetSweatshop" : password;
	}

	/** A FILEPASS for 128-bit RC4 CryptoAPI with a random salt and verifier. */
	private static short[] filePass(String password)
	{
		try
		{
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[16], verifier = new byte[16];
			random.nextBytes(salt);
			random.nextBytes(verifier);
			byte[] ks = cryptoApi(password, salt, 128).apply(0), hash = MessageDigest.getInstance("SHA-1").digest(verifier);
			String csp = "Microsoft Enhanced Cryptographic Provider v1.0\u0000";
			// flags: fCryptoAPI, and fDocProps as the summary streams stay plain
			Buf b = new Buf().w(1, 2).w(4, 2).w(2, 2).w(0x0C, 4).w(32 + 2 * csp.length(), 4);
			b.w(0x0C, 4).w(0, 4).w(0x6801, 4).w(0x8004, 4).w(128, 4).w(1, 4).w(0, 8);
			for (char c : csp.toCharArray())
				b.w(c, 2);
			b.w(16, 4).write(salt, 0, 16);
			for (int i = 0; i < 16; i++)
				b.w(verifier[i] ^ ks[i], 1);
			b.w(20, 4);
			for (int i = 0; i < 20; i++)
				b.w(hash[i] ^ ks[16 + i], 1);
			return b.get();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Buf bof(int type)
	{
		return new Buf().w(0x600, 2).w(type, 2).w(0x0DBB, 2).w(0x07CC, 2).w(0x41, 4).w(6, 4);
	}

	private static Buf xf(int font, int format, int flags, int align, int used)
	{
		return new Buf().w(font, 2).w(format, 2).w(flags, 2).w(align, 1).w(0, 2).w(used, 1).w(0, 8).w(0x20C0, 2);
	}

	private static void add(BiffRecordList list, int type, Buf data)
	{
		list.addElement(data.record(type));
	}

	private static void move(BiffRecordList from, BiffRecordList to, int type)
	{
		List records = from.getRecords(type);
		for (int i = 0; i < records.size(); i++)
			to.addElement(records.elementAt(i));
	}

	/**
	 * Compiles formula text into BIFF8 tokens (reverse Polish): numbers, strings, booleans, cell
	 * references and ranges (also on another sheet), operators, parentheses and the functions the
	 * evaluator computes. Unknown syntax throws an IllegalArgumentException.
	 */
	private static class Formula extends Buf
	{
		private static final String[][] LEVELS = { { "<>", "<=", ">=", "=", "<", ">" }, { "&" }, { "+", "-" }, { "*", "/" }, { "^" } };

		private static final int[][] CODES = { { 0x0E, 0x0A, 0x0C, 0x0B, 0x09, 0x0D }, { 0x08 }, { 0x03, 0x04 }, { 0x05, 0x06 }, { 0x07 } };

		private final String f;

		private final ExcelDocument doc;

		private int i;

		Formula(String f, ExcelDocument doc)
		{
			this.f = f;
			this.doc = doc;
		}

		byte[] compile()
		{
			level(0, 0x40);
			if (skip() < f.length())
				throw new IllegalArgumentException("Unexpected text in formula: " + f.substring(i));
			return toByteArray();
		}

		private int skip()
		{
			while (i < f.length() && f.charAt(i) == ' ')
				i++;
			return i;
		}

		private boolean at(char c)
		{
			return skip() < f.length() && f.charAt(i) == c;
		}

		private void expect(char c)
		{
			if (!at(c))
				throw new IllegalArgumentException("'" + c + "' expected in formula " + f);
			i++;
		}

		private void level(int n, int cls)
		{
			if (n == LEVELS.length)
			{
				unary(cls);
				return;
			}
			level(n + 1, cls);
			for (int k = match(LEVELS[n]); k >= 0; k = match(LEVELS[n]))
			{
				level(n + 1, cls);
				write(CODES[n][k]);
			}
		}

		private int match(String[] ops)
		{
			skip();
			for (int k = 0; k < ops.length; k++)
				if (f.startsWith(ops[k], i))
				{
					i += ops[k].length();
					return k;
				}
			return -1;
		}

		private void unary(int cls)
		{
			if (at('-') || at('+'))
			{
				char c = f.charAt(i++);
				unary(cls);
				write(c == '-' ? 0x13 : 0x12);
				return;
			}
			primary(cls);
			while (at('%'))
			{
				i++;
				write(0x14);
			}
		}

		private void primary(int cls)
		{
			if (skip() >= f.length())
				throw new IllegalArgumentException("Incomplete formula " + f);
			char c = f.charAt(i);
			java.util.regex.Matcher m;
			if (c == '(')
			{
				i++;
				level(0, cls);
				expect(')');
				write(0x15);
			}
			else if (c == '"')
			{
				StringBuilder text = new StringBuilder();
				for (i++; !(f.charAt(i) == '"' && (i + 1 >= f.length() || f.charAt(i + 1) != '"')); i++)
					text.append(f.charAt(f.charAt(i) == '"' ? ++i : i));
				i++;
				w(0x17, 1).str(text.toString(), 1);
			}
			else if ((m = find("(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) != null)
			{
				double v = Double.parseDouble(m.group());
				if (v == Math.rint(v) && v <= 0xFFFF)
					w(0x1E, 1).w((int) v, 2);
				else
					w(0x1F, 1).d(v);
			}
			else if ((m = find("(?:'((?:[^']|'')+)'|([A-Za-z_][A-Za-z0-9_.]*))!")) != null)
			{
				String name = m.group(1) != null ? m.group(1).replace("''", "'") : m.group(2);
				int sheet = doc.easy_getSheetPosition(name);
				if (sheet < 0)
					throw new IllegalArgumentException("Unknown sheet " + name + " in formula " + f);
				reference(cls | 0x1A, sheet);
			}
			else if ((m = find("([A-Za-z_][A-Za-z0-9_.]*)\\s*\\(")) != null)
				function(m.group(1).toUpperCase());
			else if ((m = find("(?i)(TRUE|FALSE)(?![A-Za-z0-9_(])")) != null)
				w(0x1D, 1).w(m.group(1).equalsIgnoreCase("TRUE") ? 1 : 0, 1);
			else
				reference(cls | 0x04, -1);
		}

		/** Matches the pattern at the current position and moves past it, or returns null. */
		private java.util.regex.Matcher find(String pattern)
		{
			java.util.regex.Matcher m = java.util.regex.Pattern.compile(pattern).matcher(f);
			m.region(i, f.length());
			if (!m.lookingAt())
				return null;
			i = m.end();
			return m;
		}

		/** A cell or range, as tRef/tArea (sheet -1) or tRef3d/tArea3d (token = class | 0x04 or 0x1A). */
		private void reference(int token, int sheet)
		{
			int[] a = cell(), b = null;
			if (at(':'))
			{
				i++;
				b = cell();
			}
			w(token + (b == null ? 0 : 1), 1);
			if (sheet >= 0)
				w(sheet, 2);
			if (b == null)
				w(a[0], 2).w(a[1], 2);
			else
				w(a[0], 2).w(b[0], 2).w(a[1], 2).w(b[1], 2);
		}

		/** {row, column field with the relative flags}. */
		private int[] cell()
		{
			skip();
			java.util.regex.Matcher m = find("(\\$?)([A-Za-z]{1,3})(\\$?)(\\d+)");
			if (m == null)
				throw new IllegalArgumentException("Unknown token in formula " + f + " at " + f.substring(i));
			int col = ObnoTec.Formula.getColumnNumberFromLetters(m.group(2)) + 1;
			int row = Integer.parseInt(m.group(4)) - 1;
			if (col > 256 || row > 65535)
				throw new IllegalArgumentException("Reference out of range in formula " + f);
			return new int[] { row, (col - 1) | (m.group(1).isEmpty() ? 0x4000 : 0) | (m.group(3).isEmpty() ? 0x8000 : 0) };
		}

		private void function(String name)
		{
			int index = FUNCTIONS.indexOf(name);
			if (index < 0 || name.isEmpty())
				throw new IllegalArgumentException("Unknown function " + name);
			int argc = 0;
			if (!at(')'))
				do
				{
					if (at(',') || at(')'))
						write(0x16);
					else
						level(0, 0x20);
					argc++;
				}
				while (at(',') && ++i > 0);
			expect(')');
			w(0x42, 1).w(argc, 1).w(index, 2);
		}
	}

	//----------------------------------- Decryption --------------------------------------------

	/**
	 * Decrypts the stream after the FILEPASS record at d: XOR obfuscation, RC4 or RC4 CryptoAPI. A
	 * wrong password gives false with a message.
	 */
	private boolean decrypt(int d, int len, String password) throws Exception
	{
		int type = u(stream, d, 2), major = u(stream, d + 2, 2);
		if (type == 0)
		{
			int key = u(stream, d + 2, 2);
			if (!CryptoHelper.checksumMatches(password, key, u(stream, d + 4, 2)))
				return wrongPassword();
			short[] block = CryptoHelper.buildKeyBlock(password, key);
			for (int p = d + len; p + 4 <= stream.length;)
			{
				int t = u(stream, p, 2), n = Math.min(u(stream, p + 2, 2), stream.length - p - 4);
				if (encrypted(t))
				{
					// rotate left by 3, then XOR: what rotateEncrypt does, and what Excel's XOR streams need
					short[] data = CryptoHelper.rotateEncrypt(block, p + 4, bytes(stream, p + 4, n));
					// the sheet offset of a BOUNDSHEET stays plain
					for (int i = t == 0x85 ? 4 : 0; i < data.length; i++)
						stream[p + 4 + i] = (byte) data[i];
				}
				p += 4 + n;
			}
			return true;
		}
		if (major == 1)
		{
			short[] salt = bytes(stream, d + 6, 16);
			Md5Core.Md5State state = CryptoHelper.md5Blocks(password, salt);
			if (!CryptoHelper.verifyBlock(CryptoHelper.deriveKeyState(0, state), bytes(stream, d + 22, 16), bytes(stream, d + 38, 16)))
				return wrongPassword();
			crypt(stream, d + len, n -> {
				short[] ks = new short[1024];
				Rc4Core.apply(ks, 1024, CryptoHelper.deriveKeyState(n, state));
				return bytes(ks);
			});
			return true;
		}
		int h = d + 14, v = h + u(stream, d + 10, 4), bits = u(stream, h + 16, 4);
		byte[] salt = java.util.Arrays.copyOfRange(stream, v + 4, v + 20);
		IntFunction<byte[]> keystream = cryptoApi(password, salt, bits == 0 ? 40 : bits);
		byte[] ks = keystream.apply(0), verifier = new byte[16], hash = new byte[20];
		for (int i = 0; i < 36; i++)
			if (i < 16)
				verifier[i] = (byte) (stream[v + 20 + i] ^ ks[i]);
			else
				hash[i - 16] = (byte) (stream[v + 40 + i - 16] ^ ks[i]);
		if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-1").digest(verifier), hash))
			return wrongPassword();
		crypt(stream, d + len, keystream);
		return true;
	}

	private boolean wrongPassword()
	{
		errorMessage += "Invalid password! The workbook is encrypted and the password to open does not match.\n\r";
		return false;
	}

	/** Whether the data of a record of this type is encrypted (MS-XLS 2.2.10). */
	private static boolean encrypted(int type)
	{
		return type != 0x809 && type != 0x2F && type != 0xE1 && type != 0x138 && type != 0x194 && type != 0x195 && type != 0x196;
	}

	/**
	 * XORs the data of every encrypted record from p on with the keystream at its stream offset
	 * (1024-byte blocks); record headers and the BOUNDSHEET offset stay plain.
	 */
	private static void crypt(byte[] b, int p, IntFunction<byte[]> keystream)
	{
		byte[] ks = null;
		int block = -1;
		while (p + 4 <= b.length)
		{
			int type = u(b, p, 2), end = Math.min(p + 4 + u(b, p + 2, 2), b.length);
			if (encrypted(type))
				for (int i = p + 4 + (type == 0x85 ? 4 : 0); i < end; i++)
				{
					if (i / 1024 != block)
						ks = keystream.apply(block = i / 1024);
					b[i] ^= ks[i % 1024];
				}
			p = end;
		}
	}

	/** The RC4 CryptoAPI keystream of a block: key = SHA1(SHA1(salt + password) + block). */
	private static IntFunction<byte[]> cryptoApi(String password, byte[] salt, int bits) throws Exception
	{
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(salt);
		byte[] h0 = sha.digest(password.getBytes("UTF-16LE"));
		return n -> {
			try
			{
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				sha1.update(h0);
				byte[] key = java.util.Arrays.copyOf(sha1.digest(new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) }), bits == 40 ? 16 : bits / 8);
				// a 40-bit key is used as 128 bits with 88 zero bits
				if (bits == 40)
					java.util.Arrays.fill(key, 5, 16, (byte) 0);
				Cipher rc4 = Cipher.getInstance("RC4");
				rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC4"));
				return rc4.update(new byte[1024]);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		};
	}

	//----------------------------------- Helpers ----------------------------------------------

	private static int u(byte[] b, int p, int n)
	{
		int v = 0;
		for (int i = n - 1; i >= 0; i--)
			v = (v << 8) | (b[p + i] & 0xFF);
		return v;
	}

	private static byte[] bytes(short[] data)
	{
		byte[] b = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			b[i] = (byte) data[i];
		return b;
	}

	private static short[] bytes(byte[] b, int p, int n)
	{
		short[] data = new short[n];
		for (int i = 0; i < n; i++)
			data[i] = (short) (b[p + i] & 0xFF);
		return data;
	}

	private static BiffRecord record(int type, short[] data)
	{
		BiffRecord r = new BiffRecord();
		r.setRecordType(type);
		r.parse(data);
		return r;
	}
}
