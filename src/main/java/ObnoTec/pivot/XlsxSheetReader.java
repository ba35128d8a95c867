/*
 * Reads one worksheet XML file with SAX, either to tell whether its sheet view is tab-selected or
 * to copy cell values into a ResultSet. During readSheet, SheetDataHandler tracks whether it is
 * inside sheetData and gathers each element's attributes and text. It calls handleElement when a
 * row or c element starts, and handleValue when a v or inline is element ends. The current row,
 * column, cell type, style index and mapped targets live on the outer reader, so handleElement
 * must set them for a cell before its value is handled. In append mode the ResultSet grows to fit
 * the sheet; otherwise CellMapper decides where each cell lands or whether it is skipped.
 */
package ObnoTec.pivot;

import ObnoTec.Formula;
import ObnoTec.Util.Conversion.DateConversion;
import ObnoTec.Util.List;
import ObnoTec.Util.Objects.Internal.AttributeMap;
import ObnoTec.Util.Objects.Internal.ResultSet;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.xml.XmlAttributeReader;
import ObnoTec.mapping.CellMapper;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XlsxSheetReader {
	private String filePath;
	/**
	 * A negative targetRow or targetColumn marks an unmapped row or cell, and non-append mode then
	 * writes nothing for it.
	 */
	private int targetRow = -1;
	private int targetColumn = -1;
	/** The result cells {row, column} of the current cell, one for each range that holds it. */
	private java.util.List<int[]> targetCells;
	/**
	 * Zero-based position of the cell being parsed; currentColumn is -1 when the cell has no r
	 * attribute.
	 */
	private int currentRow, currentColumn;
	/**
	 * The cell's t attribute, or empty; it is cleared after each value so it cannot carry into the
	 * next cell.
	 */
	private String cellType = "";
	/**
	 * True only inside a v element, or briefly while an inline string is handled; handleValue
	 * ignores values while it is false.
	 */
	private boolean inValue = false;
	/**
	 * The cell's s attribute or -1; used only to detect date-formatted numbers.
	 */
	private int styleIndex = -1;
	private XmlAttributeReader attributes = new XmlAttributeReader();

	public XlsxSheetReader(String path) {
		this.filePath = path;
	}

	/**
	 * Checks if the current worksheet is the active one
	 * 
	 */
	public boolean isActiveSheet() {
		// Any parse or I/O failure is reported as not active.
		boolean active = false;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// External general and parameter entities are turned off for this parse, as in
			// readSheet.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			ActiveSheetHandler handler = new ActiveSheetHandler();

			saxParser.parse(new java.io.File(filePath), handler);

			if (handler.tabSelected) {
				active = true;
			}
		} catch (Exception e) {
			active = false;
		}
		return active;
	}

	/**
	 * Records the tabSelected attribute of sheetView; only "1" sets the flag, and a missing or
	 * different value clears it.
	 */
	public class ActiveSheetHandler extends DefaultHandler {
		public boolean tabSelected = false;

		@Override
		public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, Attributes attributes) {
			if (qName.equals("sheetView")) {
				String selected = attributes.getValue("tabSelected");
				if (selected != null) {
					if (selected.equals("1")) {
						tabSelected = true;
					}
					else {
						tabSelected = false;
					}
				}
				else {
					tabSelected = false;
				}
				try {
					endDocument();
				} catch (SAXException e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName) {
		}
		@Override
		public void characters(char[] ch, int start, int length) {
		}
	}
	
	/**
	 * Used to read values from Excel sheet XML files.
	 */
	public class SheetDataHandler extends DefaultHandler {
		XlsxSheetReader reader = null;
		Styles styles = null;
		SharedStrings sharedStrings = null;
		int qualifyingRows = 0;
		int current = 0;
		boolean appendMode = false;
		boolean inSheetData = false;
		AttributeMap atts = new AttributeMap();
		List rowList = null;
		ResultSet res;
		/**
		 * Name of the latest start element, passed along to handleValue.
		 */
		String element = "";
		int count = 0;
		/**
		 * Text since the last start element inside sheetData; reset at each start, so at the end
		 * of v or t it holds only that element's text.
		 */
		String value = "";
		/**
		 * Non-null only inside an is element, where it gathers the t texts; while null, t elements
		 * are ignored.
		 */
		String inlineText = null;

		public SheetDataHandler(XlsxSheetReader reader, Styles styles, SharedStrings sharedStrings, List rowList, boolean appendMode, ResultSet res) {
			this.reader = reader;
			this.styles = styles;
			this.sharedStrings = sharedStrings;
			this.rowList = rowList;
			this.appendMode = appendMode;
			this.res = res;
		}

		@Override
		public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, Attributes attributes) {
			// Before sheetData, elements only switch this flag on when sheetData itself starts.
			if (inSheetData) {
				value = "";
				element = qName;
				// An element without attributes never reaches handleElement, so the previous row
				// or cell state stays in effect.
				if (attributes.getLength() > 0) {
					atts.clear();
					count = attributes.getLength();
					for (current = 0; current < count; current++) {
						atts.put(attributes.getQName(current), attributes.getValue(
								current));
					}
					handleElement(element, atts, rowList, appendMode, res);
				}
				// Lets handleValue act on the text that ends this element.
				if (qName.equals("v")) {
					inValue = true;
				}
				else if (qName.equals("is")) {
					inlineText = "";
				}
			}
			else {
				element = qName;
				inSheetData = element.equals("sheetData");
			}
		}

		@Override
		public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName) {
			if (inSheetData) {
				if (qName.equals("sheetData")) {
					inSheetData = false;
				}
				else if (qName.equals("v")) {
					// An empty v is skipped and its cell is left unwritten.
					if (value.length() != 0) {
						handleValue(element, value, sharedStrings, styles, res, appendMode);
					}
					inValue = false;
				}
				else if (qName.equals("t") && inlineText != null) {
					// An inline string may contain several t elements; their texts are
					// concatenated.
					inlineText += value;
				}
				else if (qName.equals("is")) {
					// an inline string: the text of its t elements
					if (inlineText.length() != 0) {
						// inValue is raised only around this call, because handleValue ignores
						// values otherwise.
						inValue = true;
						handleValue(element, inlineText, sharedStrings, styles, res, appendMode);
						inValue = false;
					}
					inlineText = null;
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (inSheetData) {
				// SAX may split one text node over several calls, so text is appended.
				value += new String(ch, start, length);
			}
		}
	}

	/**
	 * Reads all values from the current sheet and stores them inside the specified ResultSet.
	 * 
	 */
	public boolean readSheet(List rowList, boolean appendMode, SharedStrings sharedStrings, Styles styles, ResultSet res) {
		// False only when setting up or running the parser throws; errors inside handleElement and
		// handleValue are logged there and the parse goes on.
		boolean noError = true;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			SheetDataHandler handler = new SheetDataHandler(this, styles, sharedStrings, rowList, appendMode, res);

			saxParser.parse(new java.io.File(filePath), handler);
		} catch (Exception e) {
			noError = false;
		}
		return noError;
	}

	/**
	 * Processes the current element.
	 * 
	 * @param element current element being processed
	 * @param atts attributes for the current element
	 * @param rowList list of rows to be processed
	 * @param appendMode whether the ResultSet grows to fit the sheet
	 * @param res ResultSet where data is stored
	 */
	private void handleElement(String element, AttributeMap atts, List rowList, boolean appendMode, ResultSet res) {
		try {
			if (element.equals("row")) {
				// The r attribute is 1-based; currentRow is 0-based.
				currentRow = Integer.parseInt(atts.get("r").toString()) - 1;
				if (appendMode) {
					int rowCount = res.RowCount();
					// Inserts rows until there are currentRow + 1 of them, then selects that row
					// through the 1-based absolute. Example: 2 rows and r="5" give currentRow 4,
					// so the loop runs i = 0..2, inserts 3 rows, and absolute(5) selects the last.
					for (int i = 0; i <= currentRow - rowCount; i++) {
						res.insertRow();
					}
					res.absolute(1 + currentRow);
				}
				else {
					// A negative result makes the c branch skip every cell in this row.
					targetRow = CellMapper.mapRow(currentRow, rowList);
				}
			}
			else if (element.equals("c") && (appendMode || targetRow >= 0)) {
				currentColumn = -1;
				if (atts.get("r") != null) {
					// Uses the letters before the first digit of r, such as "AB" from "AB12".
					currentColumn = Formula.getColumnNumberFromLetters(getColumnLetters(atts.get("r").toString()));
				}
				if (atts.get("t") != null) {
					cellType = atts.get("t").toString();
				}
				else {
					cellType = "";
				}
				if (currentColumn != -1) {
					if (appendMode) {
						int colCount = res.ColumnCount();
						// Raises the column count to currentColumn + 1 when it is smaller; 3
						// columns and currentColumn 4 insert 2.
						for (int i = 0; i <= currentColumn - colCount; i++) {
							res.insertColumn();
						}
					}
					else {
						// A cell may map to several targets; handleValue writes all of them, and
						// the first sets targetRow and targetColumn.
						targetCells = CellMapper.mapCell(currentColumn, currentRow, rowList);
						if (targetCells.isEmpty()) {
							// targetColumn -1 makes handleValue skip this cell's value.
							targetColumn = -1;
							return;
						}
						targetRow = targetCells.get(0)[0];
						targetColumn = targetCells.get(0)[1];
					}
					if (atts.get("s") != null) {
						styleIndex = Integer.parseInt(atts.get("s").toString());
					}
					else {
						styleIndex = -1;
					}
				}
			}
		} catch (Exception e) {
			// Bad numbers or references are logged, and parsing continues with the next element.
			ErrorLogger.log(e);
		}
	}

	/**
	 * Handles the value processing, if necessary.
	 * 
	 * @param element current element
	 * @param value value of the current cell
	 * @param sharedStrings all unique string values
	 * @param styles cell format attributes
	 * @param res ResultSet where data is stored
	 * @param appendMode whether the ResultSet grows to fit the sheet
	 * 
	 */
	private void handleValue(String element, String value, SharedStrings sharedStrings, Styles styles, ResultSet res, boolean appendMode) {
		try {
			// Values that arrive while no v or inline string is open are ignored, but cellType is
			// still reset below.
			if (inValue) {
				if (appendMode || (targetRow >= 0 && targetColumn >= 0)) {
					if (cellType.equals("s")) {
						// The v text of a shared-string cell is an index; one is added before the
						// lookup.
						value = sharedStrings.get(Integer.parseInt(value) + 1)
								.toString();
					}
					else if (cellType.equals("b")) {
						// Any text other than "1" becomes FALSE.
						value = value.equals("1") ? "TRUE"
								: "FALSE";
					}
					else if (cellType.equals("inlineStr")) {
						// Do nothing
					}
					else if (styleIndex != -1) {
						// Only untyped or numeric cells with a date style are converted, with the
						// value parsed as a number for DateConversion.
						if ((cellType.equals("") || cellType.equals("n")) && styles.isDateFormat(styleIndex)) {
							value = DateConversion.toDateText(Double.parseDouble(value));
						}
						styleIndex = -1; // reset until the next cell sets it
					}

					if (appendMode) {
						// handleElement has already selected the row; the ResultSet column is
						// 1-based.
						res.updateString(1 + currentColumn, value);
					}
					else {
						// Selects and writes each mapped target, so one sheet cell can fill
						// several result cells.
						for (int[] target : targetCells) {
							res.absolute(1 + target[0]);
							res.updateString(1 + target[1], value);
						}
					}
				}
			}
			cellType = "";
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Collects characters up to the first digit; a reference with no digit runs past the end and
	 * throws, and handleElement logs it.
	 */
	private StringBuffer getColumnLetters(String cellReference) {
		StringBuffer cellRef = new StringBuffer(cellReference);
		StringBuffer colStr = new StringBuffer();

		int i = 0;
		while (!Character.isDigit(cellRef.charAt(i))) {
			colStr.append(cellRef.charAt(i));
			i++;
		}

		return colStr;
	}
}
