package ObnoTec.pivot;

import ObnoTec.ExcelCell;
import ObnoTec.ExcelChartSheet;
import ObnoTec.ExcelDocument;
import ObnoTec.ExcelSheet;
import ObnoTec.ExcelTable;
import ObnoTec.ExcelWorksheet;
import ObnoTec.Formula;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.Util.Objects.Internal.RelationshipMap;
import ObnoTec.Util.Objects.Internal.ResultSet;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.xml.XmlAttributeReader;
import ObnoTec.biff.PasswordRecord;
import ObnoTec.biff.WorkbookData;
import ObnoTec.format.RangeParser;
import ObnoTec.formula.results.BooleanFormulaResult;
import ObnoTec.formula.results.FormulaResult;
import ObnoTec.formula.results.NumericFormulaResult;
import ObnoTec.formula.results.StringFormulaResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the workbook parts of an unpacked package (XLSX, or XLSB with isXLSB true) into a
 * document, a result set or XML, and writes a document's workbook parts.
 */
public class SheetDataLoader
{
	static final String MAIN_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
	static final String REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	/** The chart elements by chart type: 0 column, 1 bar, 2 line, 3 pie, 4 area. */
	private static final String[] CHART_TYPES = {"barChart", "barChart", "lineChart", "pieChart", "areaChart"};

	private String errors = "";
	private String messages = "";

	/** One sheet of the workbook part. */
	private static class SheetEntry
	{
		String name;
		String path;
		boolean chart;
	}

	private String dir;
	private String sep;
	private boolean isXLSB;
	private final ArrayList<SheetEntry> sheets = new ArrayList<SheetEntry>();
	private int activeTab;
	private boolean lockStructure;
	private boolean lockWindows;
	private int passwordHash;
	private String vbaPart;
	/** The defined names of the workbook part, as WorkbookData.getNames keeps them. */
	private final ArrayList<String[]> names = new ArrayList<String[]>();
	/** For XLSB, the sheet name of each Xti of the workbook part (null when not one of its sheets). */
	private final ArrayList<String> xti = new ArrayList<String>();
	/** The pivot caches of the workbook part: cache id to cache part. */
	private final RelationshipMap pivotCaches = new RelationshipMap();
	private SharedStrings sharedStrings = new SharedStrings();
	private Styles styles = new Styles();

	/**
	 * @param documentFolder the folder of the document that is read; the package parts are all
	 *            found in the unpacked folder, so it is not needed
	 */
	public SheetDataLoader(String documentFolder)
	{
	}

	public SheetDataLoader()
	{
	}

	/** The errors of the last call, each ended with "\n\r". */
	public String getErrorMessage()
	{
		return errors;
	}

	/** The warnings of the last write, each ended with "\n\r". */
	public String getMessages()
	{
		return messages;
	}

	// ------------------------------------------------------------------ reading

	/**
	 * Loads the workbook unpacked in dir into the document: sheets in tab order with their cells
	 * (values, types, number formats, fonts, wrap, formulas with their cached values), merged
	 * ranges, selected sheets, the active tab, workbook protection, chart sheets, and the defined
	 * names into the workbook. out[0] receives the VBA project as a storage tree, or null.
	 */
	public boolean load(String dir, String sep, ExcelDocument document, WorkbookData workbook, Object[] out, boolean isXLSB)
	{
		try
		{
			open(dir, sep, isXLSB);
			// Before the pivot tables: a pivot cache over a defined name resolves it.
			workbook.getNames().clear();
			workbook.getNames().addAll(names);
			ArrayList<Object[]> pivotSheets = new ArrayList<Object[]>();
			for (SheetEntry entry : sheets)
			{
				if (entry.chart)
				{
					ExcelChartSheet chart = new ExcelChartSheet(entry.name);
					readChart(entry, chart, document);
					document.easy_addChart(chart);
					continue;
				}
				ExcelWorksheet sheet = new ExcelWorksheet(entry.name);
				document.easy_addWorksheet(sheet);
				parse(sheetXml(entry), new CellHandler(sheet, sheet.easy_getExcelTable()));
				pivotSheets.add(new Object[] {sheet, entry.path});
			}
			// The pivot tables of the sheets (their pivotTable relationships), once all cells are loaded.
			PivotParts.read(dir, sep, document, pivotCaches, pivotSheets, styles.formats, isXLSB);
			if (activeTab >= 0 && activeTab < sheets.size())
				document.setCurrentSheet(activeTab);
			if (lockStructure || lockWindows)
			{
				document.setWorkbookProtection(lockStructure, lockWindows, "");
				PasswordRecord password = (PasswordRecord) workbook.biffList().getRecord(19);
				if (password != null)
					password.parse(new short[] {(short) (passwordHash & 0xFF), (short) (passwordHash >> 8 & 0xFF)});
			}
			if (out != null && vbaPart != null)
				out[0] = VbaProject.read(file(vbaPart));
			return true;
		}
		catch (Exception e)
		{
			return fail(e);
		}
	}

	/**
	 * Reads a sheet (null: the active worksheet) into the result set: the cells of the ranges,
	 * stacked range by range into the rows made beforehand, or, with whole true, the whole sheet,
	 * the result growing to fit.
	 */
	public boolean load(String dir, String sep, ResultSet res, String sheet, List ranges, boolean whole, boolean isXLSB)
	{
		try
		{
			open(dir, sep, isXLSB);
			SheetEntry entry = find(sheet);
			if (entry == null)
				return false;
			return new XlsxSheetReader(sheetXml(entry)).readSheet(ranges, whole, sharedStrings, styles, res);
		}
		catch (Exception e)
		{
			return fail(e);
		}
	}

	/**
	 * Writes a sheet (null: the active worksheet) to the stream as Table/Row/Data XML; with
	 * extraSettings set, one random cell shows extraSettings[1].
	 */
	public boolean writeSheet(String dir, String sep, OutputStream os, String sheet, boolean isXLSB, String[] extraSettings)
	{
		try
		{
			open(dir, sep, isXLSB);
			SheetEntry entry = find(sheet);
			if (entry == null)
				return false;
			if (!new XmlSpreadsheetWriter(sheetXml(entry)).writeSheet(os, sharedStrings, styles, extraSettings))
				errors += "The sheet could not be read!\n\r";
			return true;
		}
		catch (Exception e)
		{
			return fail(e);
		}
	}

	/**
	 * Returns the sheet names in tab order, or null on failure.
	 */
	public List readSheetNames(String dir, String sep, boolean isXLSB)
	{
		try
		{
			open(dir, sep, isXLSB);
			List names = new List();
			for (SheetEntry entry : sheets)
				names.addElement(entry.name);
			return names;
		}
		catch (Exception e)
		{
			fail(e);
			return null;
		}
	}

	private boolean fail(Exception e)
	{
		ErrorLogger.log(e);
		errors += e.getMessage() + "\n\r";
		return false;
	}

	/** The named sheet, or for null the active worksheet; null with an error when missing. */
	private SheetEntry find(String name)
	{
		if (name != null)
		{
			for (SheetEntry entry : sheets)
				if (entry.name.equals(name) && !entry.chart)
					return entry;
			errors += "Sheet not found!\n\r";
			return null;
		}
		if (!isXLSB)
			for (SheetEntry entry : sheets)
				if (!entry.chart && new XlsxSheetReader(file(entry.path)).isActiveSheet())
					return entry;
		if (activeTab >= 0 && activeTab < sheets.size() && !sheets.get(activeTab).chart)
			return sheets.get(activeTab);
		for (SheetEntry entry : sheets)
			if (!entry.chart)
				return entry;
		errors += "Sheet not found!\n\r";
		return null;
	}

	/** The path of a part (a '/' name in the package) in the folder. */
	private String file(String part)
	{
		return dir + sep + part.replace("/", sep);
	}

	/** The XML of a worksheet: its part, or for XLSB the part turned into XML beside it. */
	private String sheetXml(SheetEntry entry) throws IOException
	{
		if (!isXLSB)
			return file(entry.path);
		String xml = file(entry.path) + ".xml";
		if (!new File(xml).exists())
			XlsbParts.sheetToXml(file(entry.path), xml, xti);
		return xml;
	}

	/**
	 * Reads the workbook part, its relationships, shared strings and styles.
	 */
	private void open(String dir, String sep, boolean isXLSB) throws Exception
	{
		this.dir = dir;
		this.sep = sep;
		this.isXLSB = isXLSB;
		sheets.clear();
		names.clear();
		xti.clear();
		pivotCaches.clear();
		sharedStrings = new SharedStrings();
		styles = new Styles();
		vbaPart = null;
		String workbookPart = isXLSB ? "xl/workbook.bin" : "xl/workbook.xml";
		for (String[] rel : readRels(dir, sep, ""))
			if (rel[1].equals("officeDocument"))
				workbookPart = rel[2];
		Map<String, String[]> rels = new LinkedHashMap<String, String[]>();
		for (String[] rel : readRels(dir, sep, workbookPart))
		{
			rels.put(rel[0], rel);
			if (rel[1].equals("sharedStrings"))
			{
				if (isXLSB)
					XlsbParts.readStrings(file(rel[2]), sharedStrings);
				else
					readSharedStrings(readXml(dir, sep, rel[2]));
			}
			else if (rel[1].equals("styles"))
			{
				if (isXLSB)
					XlsbParts.readStyles(file(rel[2]), styles);
				else
					readStyles(readXml(dir, sep, rel[2]));
			}
			else if (rel[1].equals("vbaProject"))
				vbaPart = rel[2];
		}
		ArrayList<String[]> sheetList = new ArrayList<String[]>();
		ArrayList<String[]> caches = new ArrayList<String[]>();
		if (isXLSB)
		{
			int[] book = XlsbParts.readWorkbook(file(workbookPart), sheetList, names, caches, xti);
			activeTab = book[0];
			lockStructure = book[1] != 0;
			lockWindows = book[2] != 0;
			passwordHash = book[3];
		}
		else if (new File(file(workbookPart)).exists())
			readWorkbook(readXml(dir, sep, workbookPart), sheetList, caches);
		else
			throw new FileNotFoundException(file(workbookPart));
		for (String[] cache : caches)
			pivotCaches.put(cache[0], rels.containsKey(cache[1]) ? rels.get(cache[1])[2] : null);
		for (String[] sheet : sheetList)
		{
			String[] rel = rels.get(sheet[1]);
			if (rel == null)
				continue;
			SheetEntry entry = new SheetEntry();
			entry.name = sheet[0];
			entry.path = rel[2];
			entry.chart = rel[1].equals("chartsheet");
			sheets.add(entry);
		}
	}

	/**
	 * Reads the sheet list {name, relationship id}, the pivot caches {cache id, relationship id},
	 * the defined names, the active tab and the protection.
	 */
	private void readWorkbook(Element root, ArrayList<String[]> sheetList, ArrayList<String[]> caches)
	{
		for (Element sheet : children(child(root, "sheets"), "sheet"))
			sheetList.add(new String[] {sheet.getAttribute("name"), attribute(sheet, "id")});
		for (Element cache : children(child(root, "pivotCaches"), "pivotCache"))
			caches.add(new String[] {cache.getAttribute("cacheId"), attribute(cache, "id")});
		for (Element name : children(child(root, "definedNames"), "definedName"))
			names.add(new String[] {name.getAttribute("name"), name.getTextContent(), name.getAttribute("localSheetId")});
		Element view = child(child(root, "bookViews"), "workbookView");
		activeTab = view != null && view.hasAttribute("activeTab") ? Integer.parseInt(view.getAttribute("activeTab")) : 0;
		Element protection = child(root, "workbookProtection");
		if (protection != null)
		{
			lockStructure = isTrue(protection.getAttribute("lockStructure"));
			lockWindows = isTrue(protection.getAttribute("lockWindows"));
			if (protection.getAttribute("workbookPassword").length() > 0)
				passwordHash = Integer.parseInt(protection.getAttribute("workbookPassword"), 16);
		}
	}

	private void readSharedStrings(Element root)
	{
		for (Element si : children(root, "si"))
			sharedStrings.strings.add(stringItem(si));
	}

	/** The text of a string item (si or is): its t, or the t of its runs joined. */
	private static String stringItem(Element item)
	{
		StringBuilder b = new StringBuilder();
		for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (localName(n.getNodeName()).equals("t"))
				b.append(n.getTextContent());
			else if (localName(n.getNodeName()).equals("r"))
				b.append(XmlAttributeReader.getText(child((Element) n, "t")));
		}
		return b.toString();
	}

	private void readStyles(Element root)
	{
		for (Element format : children(child(root, "numFmts"), "numFmt"))
			styles.formats.put(Integer.valueOf(format.getAttribute("numFmtId")), format.getAttribute("formatCode"));
		for (Element font : children(child(root, "fonts"), "font"))
		{
			Element size = child(font, "sz"), name = child(font, "name"), u = child(font, "u");
			String uls = u == null ? "none" : u.getAttribute("val");
			styles.fonts.add(new int[] {flag(child(font, "b")), flag(child(font, "i")),
					size == null ? 11 : (int) Math.round(Double.parseDouble(size.getAttribute("val"))),
					uls.equals("none") ? 0 : (uls.startsWith("double") ? 2 : 1) + (uls.endsWith("Accounting") ? 32 : 0), styles.fontNames.size()});
			styles.fontNames.add(name == null ? "Arial" : name.getAttribute("val"));
		}
		for (Element xf : children(child(root, "cellXfs"), "xf"))
		{
			Element alignment = child(xf, "alignment");
			styles.xfs.add(new int[] {number(xf, "numFmtId"), number(xf, "fontId"),
					alignment != null && isTrue(alignment.getAttribute("wrapText")) ? 1 : 0});
		}
	}

	/** 1 for a present boolean element such as &lt;b/&gt; that is not val="0", else 0. */
	private static int flag(Element e)
	{
		return e != null && !e.getAttribute("val").equals("0") && !e.getAttribute("val").equals("false") ? 1 : 0;
	}

	private static int number(Element e, String name)
	{
		return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : 0;
	}

	private static boolean isTrue(String value)
	{
		return value.equals("1") || value.equals("true");
	}

	/**
	 * Reads the chart of a chart sheet (chart sheet, its drawing, the drawing's chart): the chart
	 * type and the data range from the first series' first cell to the last series' last cell.
	 */
	private void readChart(SheetEntry entry, ExcelChartSheet chart, ExcelDocument document) throws Exception
	{
		if (!isXLSB)
			parse(file(entry.path), new CellHandler(chart, null));
		for (String[] drawing : readRels(dir, sep, entry.path))
			if (drawing[1].equals("drawing"))
				for (String[] rel : readRels(dir, sep, drawing[2]))
					if (rel[1].equals("chart"))
					{
						Element plot = child(child(readXml(dir, sep, rel[2]), "chart"), "plotArea");
						for (Node n = plot == null ? null : plot.getFirstChild(); n != null; n = n.getNextSibling())
						{
							int type = java.util.Arrays.asList(CHART_TYPES).indexOf(localName(n.getNodeName()));
							if (type < 0)
								continue;
							Element direction = child((Element) n, "barDir");
							if (type == 0 && direction != null && direction.getAttribute("val").equals("bar"))
								type = 1;
							ArrayList<Element> series = children((Element) n, "ser");
							if (series.isEmpty())
								continue;
							String first = seriesRange(series.get(0));
							String last = seriesRange(series.get(series.size() - 1));
							chart.setDataRange(first.substring(0, first.indexOf(':') < 0 ? first.length() : first.indexOf(':'))
									+ ":" + last.substring(last.lastIndexOf(last.indexOf(':') < 0 ? '!' : ':') + 1), type, document);
							return;
						}
					}
	}

	private static String seriesRange(Element series)
	{
		return XmlAttributeReader.getText(child(child(child(series, "val"), "numRef"), "f"));
	}

	/** Fills a worksheet from its sheet XML, or the selected flag of a chart sheet. */
	private class CellHandler extends DefaultHandler
	{
		private final ExcelSheet sheet;
		private final ExcelTable table;
		private final StringBuilder text = new StringBuilder();
		private int row = -1;
		private int column;
		private int style;
		private String type;
		private String value;
		private String formula;
		private String inline;

		CellHandler(ExcelSheet sheet, ExcelTable table)
		{
			this.sheet = sheet;
			this.table = table;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts)
		{
			String name = localName(qName);
			text.setLength(0);
			if (name.equals("sheetView"))
				sheet.setSheetSelected(isTrue(value(atts, "tabSelected", "0")));
			else if (name.equals("row"))
			{
				row = atts.getValue("r") != null ? Integer.parseInt(atts.getValue("r")) - 1 : row + 1;
				column = -1;
			}
			else if (name.equals("c"))
			{
				int[] cell = atts.getValue("r") != null ? reference(atts.getValue("r")) : new int[] {row, column + 1};
				row = cell[0];
				column = cell[1];
				type = value(atts, "t", "n");
				style = Integer.parseInt(value(atts, "s", "0"));
				value = null;
				formula = null;
				inline = null;
			}
			else if (name.equals("is"))
				inline = "";
			else if (name.equals("mergeCell"))
			{
				List range = RangeParser.parse(atts.getValue("ref"));
				int[] r = (int[]) range.elementAt(0);
				table.easy_mergeCells(r[0], r[1], r[2], r[3]);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		{
			String name = localName(qName);
			if (name.equals("v"))
				value = text.toString();
			else if (name.equals("f"))
				formula = text.toString();
			else if (name.equals("t") && inline != null)
				inline += text.toString();
			else if (name.equals("c"))
				storeCell();
		}

		private void storeCell()
		{
			if (value == null && formula == null && inline == null && style == 0)
				return;
			ExcelCell cell = table.easy_getCell(row, column);
			cell.setFormat(styles.getFormat(style));
			int[] font = styles.getFont(style);
			if (font != null)
			{
				cell.setBold(font[0] != 0);
				cell.setItalic(font[1] != 0);
				cell.setFontSize(font[2]);
				cell.setUnderlineStyle(font[3]);
				cell.setFontName(styles.fontNames.get(font[4]));
			}
			if (style >= 0 && style < styles.xfs.size())
				cell.setWrap(styles.xfs.get(style)[2] != 0);
			String shown = inline;
			if (type.equals("s") && value != null)
				shown = sharedStrings.get(Integer.parseInt(value.trim()) + 1).toString();
			else if (type.equals("b") && value != null)
				shown = value.trim().equals("1") ? "TRUE" : "FALSE";
			else if (shown == null)
				shown = value == null ? "" : value;
			if (formula != null && formula.length() > 0)
			{
				cell.setValue("=" + formula);
				cell.setFormulaResult(cachedResult(type, shown));
				return;
			}
			cell.setValue(shown);
			if (type.equals("s") || type.equals("inlineStr") || type.equals("str") || type.equals("e"))
				cell.setDataType("string");
			else if (type.equals("b"))
				cell.setDataType("boolean");
		}
	}

	/** The cached value of a formula cell as a formula result, by the cell type. */
	private static FormulaResult cachedResult(String type, String value)
	{
		if (type.equals("b"))
			return new BooleanFormulaResult(value.equals("TRUE"));
		if (type.equals("n") && value.length() > 0)
			return new NumericFormulaResult(Double.parseDouble(value));
		return new StringFormulaResult(value);
	}

	private static String value(Attributes atts, String name, String otherwise)
	{
		String v = atts.getValue(name);
		return v == null ? otherwise : v;
	}

	/** Parses "C12" into {row 11, column 2}. */
	static int[] reference(String ref)
	{
		int i = 0;
		while (i < ref.length() && Character.isLetter(ref.charAt(i)))
			i++;
		return new int[] {Integer.parseInt(ref.substring(i)) - 1, Formula.getColumnNumberFromLetters(ref.substring(0, i))};
	}

	/** The A1 reference of a 0-based row and column. */
	static String reference(int row, int column)
	{
		return Formula.getLettersFromColumnNumber(column + 1) + (row + 1);
	}

	private static void parse(String path, DefaultHandler handler) throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		parser.parse(new File(path), handler);
	}

	// ------------------------------------------------------------------ package helpers

	/** The name without its namespace prefix. */
	static String localName(String qName)
	{
		return qName.substring(qName.indexOf(':') + 1);
	}

	/** The first child element with the local name, or null. */
	static Element child(Element parent, String name)
	{
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && localName(n.getNodeName()).equals(name))
				return (Element) n;
		return null;
	}

	/** The child elements with the local name. */
	static ArrayList<Element> children(Element parent, String name)
	{
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && localName(n.getNodeName()).equals(name))
				list.add((Element) n);
		return list;
	}

	/** The value of the attribute with the local name (any prefix), or "". */
	private static String attribute(Element e, String name)
	{
		for (int i = 0; i < e.getAttributes().getLength(); i++)
			if (localName(e.getAttributes().item(i).getNodeName()).equals(name))
				return e.getAttributes().item(i).getNodeValue();
		return "";
	}

	/** The root element of an XML part, or null when the part does not exist. */
	static Element readXml(String dir, String sep, String part) throws Exception
	{
		File f = new File(dir + sep + part.replace("/", sep));
		if (!f.exists())
			return null;
		try (InputStream in = new FileInputStream(f))
		{
			return new XmlAttributeReader().parse(in).getDocumentElement();
		}
	}

	/**
	 * The relationships of a part ("" for the package) as {id, type (the last segment of the
	 * type URI), target part}; external targets are left out.
	 */
	static ArrayList<String[]> readRels(String dir, String sep, String part) throws Exception
	{
		int slash = part.lastIndexOf('/');
		String folder = part.substring(0, slash + 1);
		Element root = readXml(dir, sep, folder + "_rels/" + part.substring(slash + 1) + ".rels");
		ArrayList<String[]> list = new ArrayList<String[]>();
		for (Element rel : children(root, "Relationship"))
		{
			if (rel.getAttribute("TargetMode").equals("External"))
				continue;
			String type = rel.getAttribute("Type");
			String target = rel.getAttribute("Target");
			target = target.startsWith("/") ? target.substring(1) : folder + target;
			while (target.contains("/../"))
				target = target.replaceFirst("[^/]*/\\.\\./", "");
			list.add(new String[] {rel.getAttribute("Id"), type.substring(type.lastIndexOf('/') + 1), target});
		}
		return list;
	}

	/** Escapes text for XML content or attribute values, dropping characters XML cannot hold. */
	static String esc(String s)
	{
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '&')
				b.append("&amp;");
			else if (c == '<')
				b.append("&lt;");
			else if (c == '>')
				b.append("&gt;");
			else if (c == '"')
				b.append("&quot;");
			else if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
				b.append(c);
		}
		return b.toString();
	}

	/** Writes a part of the package folder, creating its folders. */
	static void writePart(String dir, String sep, String part, CharSequence text) throws IOException
	{
		writePart(dir, sep, part, text.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void writePart(String dir, String sep, String part, byte[] data) throws IOException
	{
		File f = new File(dir + sep + part.replace("/", sep));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	// ------------------------------------------------------------------ writing

	/**
	 * Writes the workbook parts of the document into dir (XLSX, or XLSB with isXLSB true) and
	 * registers them: workbook and its relationships, sheets with cells, shared strings, styles,
	 * merged ranges, the selected sheets and the active tab, workbook protection, chart sheets
	 * with their drawing and chart, the theme and the VBA project.
	 */
	public boolean write(String dir, String sep, ExcelDocument document, WorkbookData workbook, PartRegistry registry, TreeNode vba, boolean isXLSB)
	{
		try
		{
			WorkbookWriter writer = new WorkbookWriter(dir, sep, document, workbook, registry, vba, isXLSB);
			try
			{
				writer.write();
			}
			finally
			{
				messages += writer.messages;
			}
			return true;
		}
		catch (Exception e)
		{
			return fail(e);
		}
	}
}
