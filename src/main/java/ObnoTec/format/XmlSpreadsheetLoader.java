package ObnoTec.format;

import ObnoTec.ExcelCell;
import ObnoTec.ExcelDocument;
import ObnoTec.ExcelSheet;
import ObnoTec.ExcelTable;
import ObnoTec.ExcelWorksheet;
import ObnoTec.Formula;
import ObnoTec.Util.Conversion.AlphaFormat;
import ObnoTec.Util.Conversion.DateConversion;
import ObnoTec.Util.Objects.Internal.ResultSet;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.core.biff.BiffConstants;
import ObnoTec.formula.results.BooleanFormulaResult;
import ObnoTec.formula.results.DateFormulaResult;
import ObnoTec.formula.results.FormulaResult;
import ObnoTec.formula.results.NumericFormulaResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Reads and writes XML Spreadsheet 2003 documents (Workbook, Styles, Worksheet, Table, Row, Cell,
 * Data). Element and attribute names are matched by their local name, with or without the "ss:"
 * prefix. Formulas are R1C1 in the file and A1 in the cells.
 */
public class XmlSpreadsheetLoader {
	private static final String SS = "urn:schemas-microsoft-com:office:spreadsheet";
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
	private static final LocalDateTime EPOCH = LocalDateTime.of(1899, 12, 30, 0, 0);
	private static final Pattern A1_REF = Pattern.compile(
			"(?<![A-Za-z0-9_.])(\\$?)([A-Za-z]{1,3})(\\$?)([0-9]+)(?![A-Za-z0-9_(!])");
	private static final Pattern R1C1_REF = Pattern.compile(
			"(?<![A-Za-z0-9_.])[Rr](\\[-?[0-9]+\\]|[0-9]+)?[Cc](\\[-?[0-9]+\\]|[0-9]+)?(?![A-Za-z0-9_(!])");

	private String errorLog = "";

	public String getErrorLog() {
		return errorLog;
	}

	/** The cell settings one ss:Style holds. */
	private static class CellStyle {
		String format = "General";
		String fontName = "Arial";
		int fontSize = 10;
		boolean bold, italic, wrap;
		int underline;

		void applyTo(ExcelCell cell) {
			cell.setFormat(format);
			cell.setFontName(fontName);
			cell.setFontSize(fontSize);
			cell.setBold(bold);
			cell.setItalic(italic);
			cell.setUnderlineStyle(underline);
			cell.setWrap(wrap);
		}

		String key() {
			return format + "\u0000" + fontName + "\u0000" + fontSize + bold + italic + underline + wrap;
		}
	}

	/**
	 * Adds one worksheet per Worksheet element to the document, with typed cells, formulas, merges
	 * and styles. The first sheet marked Selected (or the first sheet) is selected.
	 */
	public void load(Document doc, ExcelDocument excelDoc) throws Exception {
		Element workbook = doc.getDocumentElement();
		HashMap<String, CellStyle> styles = readStyles(workbook);
		boolean selected = false;
		ArrayList<ExcelWorksheet> sheets = new ArrayList<ExcelWorksheet>();

		for (Element ws : children(workbook, "Worksheet")) {
			ExcelWorksheet sheet = new ExcelWorksheet(attr(ws, "Name"));
			Element options = child(ws, "WorksheetOptions");
			if (!selected && options != null && child(options, "Selected") != null) {
				sheet.setSheetSelected(true);
				selected = true;
			}
			excelDoc.easy_addWorksheet(sheet);
			sheets.add(sheet);

			ExcelTable table = sheet.easy_getExcelTable();
			Element tableEl = child(ws, "Table");
			if (tableEl == null)
				continue;
			int row = -1;
			for (Element rowEl : children(tableEl, "Row")) {
				row = index(rowEl, row);
				int col = -1;
				for (Element cellEl : children(rowEl, "Cell")) {
					col = index(cellEl, col);
					int across = intAttr(cellEl, "MergeAcross"), down = intAttr(cellEl, "MergeDown");
					ExcelCell cell = table.easy_getCell(row, col);
					String styleId = attr(cellEl, "StyleID");
					CellStyle style = styles.get(styleId.length() > 0 ? styleId : "Default");
					if (style != null)
						style.applyTo(cell);
					if (across > 0 || down > 0)
						table.easy_mergeCells(row, col, row + down, col + across);

					Element data = child(cellEl, "Data");
					String type = data == null ? "" : attr(data, "Type");
					String text = data == null ? "" : data.getTextContent();
					String formula = attr(cellEl, "Formula");
					if (formula.startsWith("=")) {
						cell.setValue(fromR1C1(formula, row, col));
					} else if (type.equals("Number")) {
						cell.setValue(text.trim());
						cell.setDataType("numeric");
					} else if (type.equals("DateTime")) {
						cell.setValue(AlphaFormat.format(toSerial(text)));
						cell.setDataType("date");
						if (style == null || style.format.equals("General"))
							cell.setFormat("General Date");
					} else if (type.equals("Boolean")) {
						cell.setValue(text.trim().equals("1") ? "TRUE" : "FALSE");
						cell.setDataType("boolean");
					} else if (data != null) {
						cell.setValue(text);
						cell.setDataType("string");
						if (text.indexOf('\n') != -1)
							cell.setWrap(true);
					}
					col += across;
				}
			}
		}
		if (!selected && sheets.size() > 0)
			sheets.get(0).setSheetSelected(true);
	}

	/**
	 * Fills the result set with the values of the named sheet (case-insensitive): one row per
	 * table row, dates as text, booleans as TRUE/FALSE, formulas as their stored result.
	 * @return false when the document has no such sheet
	 */
	public boolean load(Document doc, ResultSet rs, String sheetName) throws Exception {
		Element ws = null;
		for (Element e : children(doc.getDocumentElement(), "Worksheet"))
			if (sheetName != null && attr(e, "Name").equalsIgnoreCase(sheetName)) {
				ws = e;
				break;
			}
		if (ws == null)
			return false;
		Element tableEl = child(ws, "Table");
		if (tableEl == null)
			return true;

		int row = -1;
		for (Element rowEl : children(tableEl, "Row")) {
			int next = index(rowEl, row);
			while (row < next) {
				rs.insertRow();
				row++;
			}
			int col = -1;
			for (Element cellEl : children(rowEl, "Cell")) {
				col = index(cellEl, col);
				Element data = child(cellEl, "Data");
				if (data != null) {
					while (rs.ColumnCount() <= col)
						rs.insertColumn();
					String type = attr(data, "Type");
					String text = data.getTextContent();
					if (type.equals("DateTime"))
						text = DateConversion.toDateText(toSerial(text));
					else if (type.equals("Boolean"))
						text = text.trim().equals("1") ? "TRUE" : "FALSE";
					rs.updateString(col + 1, text);
				}
				col += intAttr(cellEl, "MergeAcross");
			}
		}
		return true;
	}

	/**
	 * Writes every worksheet of the document with its styles, typed values, R1C1 formulas and
	 * merges; rows and columns past the 65536 x 256 limit are left out with a note in the log.
	 */
	public void write(OutputStream out, ExcelDocument excelDoc) throws Exception {
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
		LinkedHashMap<String, String> styleIds = new LinkedHashMap<String, String>();
		LinkedHashMap<String, CellStyle> styleList = new LinkedHashMap<String, CellStyle>();
		ArrayList<ExcelWorksheet> sheets = new ArrayList<ExcelWorksheet>();
		for (int i = 0; i < excelDoc.SheetCount(); i++) {
			ExcelSheet s = excelDoc.easy_getSheetAt(i);
			if (s instanceof ExcelWorksheet) {
				ExcelWorksheet ws = (ExcelWorksheet) s;
				ws.easy_computeFormulas(excelDoc, false);
				sheets.add(ws);
				ExcelTable t = ws.easy_getExcelTable();
				for (int r = 0; r < t.RowCount(); r++)
					for (int c = 0; c < t.ColumnCount(); c++) {
						ExcelCell cell = t.easy_getCellAt(r, c);
						if (cell != null) {
							CellStyle st = styleOf(cell);
							if (!styleIds.containsKey(st.key())) {
								styleIds.put(st.key(), "s" + (21 + styleIds.size()));
								styleList.put(st.key(), st);
							}
						}
					}
			}
		}

		w.writeStartDocument("UTF-8", "1.0");
		w.writeCharacters("\n");
		w.writeProcessingInstruction("mso-application", "progid=\"Excel.Sheet\"");
		w.writeCharacters("\n");
		w.writeStartElement("Workbook");
		w.writeDefaultNamespace(SS);
		w.writeNamespace("o", "urn:schemas-microsoft-com:office:office");
		w.writeNamespace("x", "urn:schemas-microsoft-com:office:excel");
		w.writeNamespace("ss", SS);
		w.writeNamespace("html", "http://www.w3.org/TR/REC-html40");
		w.writeCharacters("\n");

		w.writeStartElement("Styles");
		w.writeStartElement("Style");
		w.writeAttribute("ss", SS, "ID", "Default");
		w.writeAttribute("ss", SS, "Name", "Normal");
		writeStyleBody(w, new CellStyle());
		w.writeEndElement();
		for (String key : styleIds.keySet()) {
			w.writeStartElement("Style");
			w.writeAttribute("ss", SS, "ID", styleIds.get(key));
			writeStyleBody(w, styleList.get(key));
			w.writeEndElement();
		}
		w.writeEndElement();
		w.writeCharacters("\n");

		for (ExcelWorksheet ws : sheets) {
			ExcelTable t = ws.easy_getExcelTable();
			int rows = t.RowCount(), cols = t.ColumnCount();
			if (rows > BiffConstants.maxRows || cols > BiffConstants.maxColumns) {
				errorLog += "The sheet " + ws.getSheetName() + " exceeds " + BiffConstants.maxRows + " rows or "
						+ BiffConstants.maxColumns + " columns; the rest is not written.\n\r";
				rows = Math.min(rows, BiffConstants.maxRows);
				cols = Math.min(cols, BiffConstants.maxColumns);
			}
			// cells covered by a merge, other than its top-left cell
			boolean[][] covered = new boolean[rows][cols];
			int[][] mergeAt = new int[rows][cols];
			for (int m = 0; m < t.MergeCellRangesCount(); m++) {
				int r1 = t.easy_getCellMergingFirstRow(m), c1 = t.easy_getCellMergingFirstCol(m);
				if (r1 >= rows || c1 >= cols)
					continue;
				mergeAt[r1][c1] = m + 1;
				for (int r = r1; r <= Math.min(rows - 1, t.easy_getCellMergingLastRow(m)); r++)
					for (int c = c1; c <= Math.min(cols - 1, t.easy_getCellMergingLastCol(m)); c++)
						covered[r][c] = r != r1 || c != c1;
			}

			w.writeStartElement("Worksheet");
			w.writeAttribute("ss", SS, "Name", ws.getSheetName());
			w.writeStartElement("Table");
			w.writeCharacters("\n");
			int lastRow = -1;
			for (int r = 0; r < rows; r++) {
				int lastCol = -1;
				boolean rowOpen = false;
				for (int c = 0; c < cols; c++) {
					ExcelCell cell = t.easy_getCellAt(r, c);
					if (covered[r][c] || (cell == null && mergeAt[r][c] == 0))
						continue;
					if (!rowOpen) {
						w.writeStartElement("Row");
						if (r != lastRow + 1)
							w.writeAttribute("ss", SS, "Index", String.valueOf(r + 1));
						rowOpen = true;
						lastRow = r;
					}
					w.writeStartElement("Cell");
					if (c != lastCol + 1)
						w.writeAttribute("ss", SS, "Index", String.valueOf(c + 1));
					lastCol = c;
					if (mergeAt[r][c] > 0) {
						int m = mergeAt[r][c] - 1;
						int across = t.easy_getCellMergingLastCol(m) - c, down = t.easy_getCellMergingLastRow(m) - r;
						if (across > 0)
							w.writeAttribute("ss", SS, "MergeAcross", String.valueOf(across));
						if (down > 0)
							w.writeAttribute("ss", SS, "MergeDown", String.valueOf(down));
						lastCol = c + across;
					}
					if (cell != null) {
						w.writeAttribute("ss", SS, "StyleID", styleIds.get(styleOf(cell).key()));
						writeData(w, cell, r, c);
					}
					w.writeEndElement();
				}
				if (rowOpen) {
					w.writeEndElement();
					w.writeCharacters("\n");
				}
			}
			w.writeEndElement();
			if (ws.IsSheetSelected()) {
				w.writeStartElement("x", "WorksheetOptions", "urn:schemas-microsoft-com:office:excel");
				w.writeEmptyElement("x", "Selected", "urn:schemas-microsoft-com:office:excel");
				w.writeEndElement();
			}
			w.writeEndElement();
			w.writeCharacters("\n");
		}
		w.writeEndElement();
		w.writeEndDocument();
		w.flush();
		w.close();
		out.flush();
	}

	// the formula and the Data element of a cell
	private void writeData(XMLStreamWriter w, ExcelCell cell, int row, int col) throws Exception {
		String value = cell.getValue();
		String type = cell.getDataType() == null ? "automatic" : cell.getDataType().toLowerCase();
		if (cell.containsFormula()) {
			w.writeAttribute("ss", SS, "Formula", toR1C1(value, row, col));
			FormulaResult result = cell.getFormulaResult();
			if (result == null)
				return;
			if (result instanceof NumericFormulaResult) {
				value = AlphaFormat.format(result.getNumericValue());
				type = "numeric";
			} else if (result instanceof DateFormulaResult) {
				value = result.toString();
				type = "date";
			} else if (result instanceof BooleanFormulaResult) {
				value = result.toString();
				type = "boolean";
			} else {
				value = result.toString();
				type = "string";
			}
		}
		if (value.equals(""))
			return;
		String dataType = "String";
		if (type.equals("date") || (type.equals("automatic") && isNumber(value) && DateConversion.isDateFormat(cell.getFormat()))) {
			try {
				value = toIso(DateFormulaResult.toDateValue(value));
				dataType = "DateTime";
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		} else if (type.equals("boolean")) {
			dataType = "Boolean";
			value = value.equalsIgnoreCase("TRUE") || value.equals("1") ? "1" : "0";
		} else if (!type.equals("string") && isNumber(value)) {
			dataType = "Number";
		}
		w.writeStartElement("Data");
		w.writeAttribute("ss", SS, "Type", dataType);
		w.writeCharacters(value);
		w.writeEndElement();
	}

	private static void writeStyleBody(XMLStreamWriter w, CellStyle st) throws Exception {
		w.writeEmptyElement("Alignment");
		w.writeAttribute("ss", SS, "Vertical", "Bottom");
		if (st.wrap)
			w.writeAttribute("ss", SS, "WrapText", "1");
		w.writeEmptyElement("Font");
		w.writeAttribute("ss", SS, "FontName", st.fontName);
		w.writeAttribute("ss", SS, "Size", String.valueOf(st.fontSize));
		if (st.bold)
			w.writeAttribute("ss", SS, "Bold", "1");
		if (st.italic)
			w.writeAttribute("ss", SS, "Italic", "1");
		if (st.underline > 0)
			w.writeAttribute("ss", SS, "Underline", st.underline == 2 ? "Double" : "Single");
		if (!st.format.equals("General")) {
			w.writeEmptyElement("NumberFormat");
			w.writeAttribute("ss", SS, "Format", st.format);
		}
	}

	private static CellStyle styleOf(ExcelCell cell) {
		CellStyle st = new CellStyle();
		st.format = cell.getFormat() == null ? "General" : cell.getFormat();
		st.fontName = cell.getFontName();
		st.fontSize = cell.getFontSize();
		st.bold = cell.IsBold();
		st.italic = cell.IsItalic();
		st.underline = cell.getUnderlineStyle();
		st.wrap = cell.IsWrap();
		return st;
	}

	// the Style elements by ss:ID; a style takes over its ss:Parent's settings
	private static HashMap<String, CellStyle> readStyles(Element workbook) {
		HashMap<String, CellStyle> styles = new HashMap<String, CellStyle>();
		Element stylesEl = child(workbook, "Styles");
		if (stylesEl == null)
			return styles;
		for (Element s : children(stylesEl, "Style")) {
			CellStyle st = new CellStyle();
			CellStyle parent = styles.get(attr(s, "Parent"));
			if (parent == null)
				parent = styles.get("Default");
			if (parent != null) {
				st.format = parent.format;
				st.fontName = parent.fontName;
				st.fontSize = parent.fontSize;
				st.bold = parent.bold;
				st.italic = parent.italic;
				st.underline = parent.underline;
				st.wrap = parent.wrap;
			}
			Element e;
			if ((e = child(s, "NumberFormat")) != null && attr(e, "Format").length() > 0)
				st.format = attr(e, "Format");
			if ((e = child(s, "Font")) != null) {
				if (attr(e, "FontName").length() > 0)
					st.fontName = attr(e, "FontName");
				if (attr(e, "Size").length() > 0)
					st.fontSize = (int) Math.round(Double.parseDouble(attr(e, "Size")));
				if (attr(e, "Bold").length() > 0)
					st.bold = attr(e, "Bold").equals("1");
				if (attr(e, "Italic").length() > 0)
					st.italic = attr(e, "Italic").equals("1");
				if (attr(e, "Underline").length() > 0)
					st.underline = attr(e, "Underline").startsWith("Double") ? 2
							: attr(e, "Underline").equals("None") ? 0 : 1;
			}
			if ((e = child(s, "Alignment")) != null && attr(e, "WrapText").length() > 0)
				st.wrap = attr(e, "WrapText").equals("1");
			styles.put(attr(s, "ID"), st);
		}
		return styles;
	}

	/** Turns the A1 references of a formula into R1C1 references relative to (row, col). */
	static String toR1C1(String formula, int row, int col) {
		String[] parts = formula.split("\"", -1);
		for (int i = 0; i < parts.length; i += 2) {
			Matcher m = A1_REF.matcher(parts[i]);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				int c = Formula.getColumnNumberFromLetters(m.group(2)), r = Integer.parseInt(m.group(4)) - 1;
				String ref = "R" + (m.group(3).length() > 0 ? String.valueOf(r + 1) : offset(r - row))
						+ "C" + (m.group(1).length() > 0 ? String.valueOf(c + 1) : offset(c - col));
				m.appendReplacement(sb, ref);
			}
			m.appendTail(sb);
			parts[i] = sb.toString();
		}
		return String.join("\"", parts);
	}

	/** Turns the R1C1 references of a formula into A1 references, relative ones from (row, col). */
	static String fromR1C1(String formula, int row, int col) {
		String[] parts = formula.split("\"", -1);
		for (int i = 0; i < parts.length; i += 2) {
			Matcher m = R1C1_REF.matcher(parts[i]);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String rs = m.group(1), cs = m.group(2);
				boolean rAbs = rs != null && !rs.startsWith("["), cAbs = cs != null && !cs.startsWith("[");
				int r = rs == null ? row : rAbs ? Integer.parseInt(rs) - 1 : row + Integer.parseInt(rs.substring(1, rs.length() - 1));
				int c = cs == null ? col : cAbs ? Integer.parseInt(cs) - 1 : col + Integer.parseInt(cs.substring(1, cs.length() - 1));
				m.appendReplacement(sb, (cAbs ? "\\$" : "") + Formula.getLettersFromColumnNumber(c + 1) + (rAbs ? "\\$" : "") + (r + 1));
			}
			m.appendTail(sb);
			parts[i] = sb.toString();
		}
		return String.join("\"", parts);
	}

	private static String offset(int d) {
		return d == 0 ? "" : "[" + d + "]";
	}

	// the serial day number (1900 system) of an ISO date-time such as 2024-01-15T10:30:00.000
	private static double toSerial(String iso) {
		LocalDateTime t = LocalDateTime.parse(iso.trim().length() == 10 ? iso.trim() + "T00:00:00" : iso.trim());
		double serial = Duration.between(EPOCH, t).toMillis() / 86400000.0;
		// serials before 1 March 1900 count the nonexistent 29 February 1900 one day later
		return serial < 61 ? serial - 1 : serial;
	}

	private static String toIso(double serial) {
		return ISO.format(DateConversion.toDateCalendar(serial).toInstant());
	}

	private static boolean isNumber(String s) {
		try {
			Double.parseDouble(s.trim());
			return !s.trim().isEmpty() && Character.isDigit(s.trim().charAt(s.trim().length() - 1));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// the 0-based index of a Row or Cell: its ss:Index, else the one after the previous
	private static int index(Element e, int previous) {
		String idx = attr(e, "Index");
		return idx.length() > 0 ? Integer.parseInt(idx.trim()) - 1 : previous + 1;
	}

	private static int intAttr(Element e, String name) {
		String v = attr(e, name);
		return v.length() > 0 ? Integer.parseInt(v.trim()) : 0;
	}

	// an attribute by local name, with or without a prefix; "" when absent
	private static String attr(Element e, String name) {
		if (e.hasAttributeNS(SS, name))
			return e.getAttributeNS(SS, name);
		NamedNodeMap atts = e.getAttributes();
		for (int i = 0; i < atts.getLength(); i++) {
			Node a = atts.item(i);
			if (localName(a).equals(name))
				return a.getNodeValue();
		}
		return "";
	}

	private static String localName(Node n) {
		String name = n.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	private static Element child(Element parent, String name) {
		ArrayList<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static ArrayList<Element> children(Element parent, String name) {
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && localName(n).equals(name))
				list.add((Element) n);
		return list;
	}
}
