package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.Util.xml.XmlAttributeReader;
import ObnoTec.calc.results.NumericFormulaResult;
import ObnoTec.calc.results.StringFormulaResult;
import ObnoTec.calc.results.FormulaResult;
import ObnoTec.calc.results.DateFormulaResult;
import ObnoTec.calc.results.BooleanFormulaResult;
import ObnoTec.format.XmlSpreadsheetLoader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.w3c.dom.Document;

/////////////////////////////////////////////////////////////////////////////////////////
//  Class description
/////////////////////////////////////////////////////////////////////////////////////////
/**
 * ObnoTec is a java component that permits operations with Microsoft Excel spreadsheets.
 * Possibilities:
 * - exporting Excel worksheet to XML data
 * - reading CSV/TXT files and XML spreadsheets as ResultSet objects
 * - reading Excel worksheet ranges as ResultSet objects
 */
public class ExcelDocument {

	/////////////////////////////////////////////////////////////////////////
	/// Global Data
	/////////////////////////////////////////////////////////////////////////
	private String errorLog = "";
	private License license;
	private DocumentSummaryInformation documentSummaryInformation;
	private TreeNode parseTree;
	private XmlAttributeReader elementReader = new XmlAttributeReader();
	/**
	 * Static, so a single counter is shared by all ExcelDocument instances.
	 */
	private static int counter = 0;
	/**
	 * Null by default; the readers' extra result-set step runs only once this is set.
	 */
	private String[] extraSettings = null;
	private boolean flagS;

	/////////////////////////////////////////////////////////////////////////
	/// Class Interface
	/////////////////////////////////////////////////////////////////////////
	/**
	 * Gets an Excel worksheet and writes it to a file as XML information.
	 * @param filename is the name of XML file where Excel data will be written
	 * @param sheetName is the name of the sheet whas XML data will be generated
	 * @return TRUE if exportation was made with success, false otherwise
	 * @throws Exception
	 */
	public boolean easy_ReadExcelWorksheet_AsXML(
			String filename, String sheetName) throws Exception {

		List cellRangeCol = null;
		ExcelWorksheet worksheet = null;

		// Verify the parameters
		try {
			// A negative position means no sheet has that name.
			int pos = this.easy_getSheetPosition(sheetName);
			if (pos < 0) {
				this.errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}
			ExcelSheet sheet = this.easy_getSheetAt(pos);
			// A sheet at that position that is not an ExcelWorksheet is reported as "Sheet not
			// found!", just like an unknown name.
			if (sheet instanceof ExcelWorksheet) {
				worksheet = (ExcelWorksheet) sheet;
			} else {
				this.errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}
		} catch (Exception ex) {
                        ObnoTec.Util.logging.ErrorLogger.log(ex);
			this.errorLog += ex.getMessage() + "\n\r";
			return false;
		}

		cellRangeCol = new List();
		// The whole-sheet range is {0, 0, RowCount - 1, ColumnCount - 1}; for a 10-row, 4-column
		// table that is {0, 0, 9, 3}. The check flag is true only for these whole-sheet exports.
		cellRangeCol.addElement(new int[]{0, 0,
				worksheet.easy_getExcelTable().RowCount() - 1,
				worksheet.easy_getExcelTable().ColumnCount() - 1});

		return this.writeWorksheetToFile(filename, worksheet, cellRangeCol, true);
	}

	/**
	 * Gets an Excel worksheet and writes it to an OutputStream as XML data.
	 * @param xmlOut is the OutputStream where Excel data are written
	 * @param sheetName is the name of the sheet from which data are extracted
	 * @param scopeStr is the scope of worksheet as string (e.g: A1:B5, A1, etc.)
	 * @return TRUE if operation was made with success, false otherwise
	 * @throws Exception
	 */
	public boolean easy_ReadExcelWorksheet_AsXML(OutputStream xmlOut,
			String sheetName, String scopeStr) throws Exception {

		List cellRangeCol = null;
		ExcelWorksheet worksheet = null;

		// Verify the parameters - Start
		try {
			int pos = this.easy_getSheetPosition(sheetName);
			if (pos < 0) {
				this.errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}
			ExcelSheet sheet = this.easy_getSheetAt(pos);
			if (sheet instanceof ExcelWorksheet) {
				worksheet = (ExcelWorksheet) sheet;
			} else {
				this.errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}
		} catch (Exception ex) {
                        ObnoTec.Util.logging.ErrorLogger.log(ex);
			this.errorLog += ex.getMessage() + "\n\r";
			return false;
		}

		// An unparsable scope throws a RuntimeException, while a missing sheet only returns false,
		// so callers must handle both outcomes.
		cellRangeCol = ObnoTec.format.RangeParser.parse(scopeStr);
		if (cellRangeCol != null) {
			return this.writeWorksheetXml(xmlOut, worksheet, cellRangeCol, false);
		} else {
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
	}

	/**
	 * Gets an Excel worksheet, extracts XML data and writes them in a file.
	 * @param filename is the name of XML file where Excel data are written
	 * @param sheetName is the name of the sheet from which data are extracted
	 * @param scopeStr is the scope of worksheet as string (e.g: A1:B5, A1, etc.)
	 * @return TRUE if operation was made with success, false otherwise
	 * @throws Exception
	 */
	public boolean easy_ReadExcelWorksheet_AsXML(
			String filename, String sheetName, String scopeStr) throws Exception {

		List cellRangeCol = null;
		ExcelWorksheet worksheet = null;

		// Verify the parameters - Start
		try {
			int pos = this.easy_getSheetPosition(sheetName);
			if (pos < 0) {
				this.errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}
			ExcelSheet sheet = this.easy_getSheetAt(pos);
			if (sheet instanceof ExcelWorksheet) {
				worksheet = (ExcelWorksheet) sheet;
			} else {
				this.errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}
		} catch (Exception ex) {
                        ObnoTec.Util.logging.ErrorLogger.log(ex);
			this.errorLog += ex.getMessage() + "\n\r";
			return false;
		}

		// As above, a bad scope throws while a missing sheet returns false.
		cellRangeCol = ObnoTec.format.RangeParser.parse(scopeStr);
		if (cellRangeCol != null) {
			return this.writeWorksheetToFile(filename, worksheet, cellRangeCol, false);
		} else {
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
	}

	/**
	 * Gets an Excel worksheet, extracts XML data and writes them to an OutputStream.
	 * @param xmlOut is the OutputStream where are written the XML data
	 * @param worksheet is the worksheet from which XML data are extracted
	 * @param firstRow is the first row will be scanned
	 * @param firstCol is the first column will be scanned
	 * @param lastRow is the last scanned row
	 * @param lastCol is the last scanned column
	 * @return TRUE if operation was made with success FALSE otherwise
	 * @throws Exception
	 */
	public boolean easy_ReadExcelWorksheet_AsXML(OutputStream xmlOut,
			ExcelWorksheet worksheet, int firstRow,
			int firstCol, int lastRow, int lastCol) throws Exception {
		List cellRangeCol = new List();
		cellRangeCol.addElement(new int[] {firstRow, firstCol, lastRow, lastCol});
		return this.writeWorksheetXml(xmlOut, worksheet, cellRangeCol, false);
	}

	/**
	 * Gets an Excel worksheet and writes it to a file as XML information.
	 * @param filename is the name of XML file where Excel data will be written
	 * @param worksheet is the worksheet object from which are extracted data
	 * @param firstRow is the first row will be scanned
	 * @param firstCol is the first column will be scanned
	 * @param lastRow is the last scanned row
	 * @param lastCol is the last scanned column
	 * @return TRUE if operation was made with success FALSE otherwise
	 * @throws Exception
	 */
	public boolean easy_ReadExcelWorksheet_AsXML(
			String filename, ExcelWorksheet worksheet, int firstRow,
			int firstCol, int lastRow, int lastCol) throws Exception {
		List cellRangeCol = new List();
		cellRangeCol.addElement(new int[] {firstRow, firstCol, lastRow, lastCol});
		return this.writeWorksheetToFile(filename, worksheet, cellRangeCol, false);
	}

	/**
	 * Gets an Excel worksheet and writes it to an OutputStream as XML information.
	 * @param xmlOut is the OutputStream where XML data are written
	 * @param worksheet is the worksheet object from which data are extracted
	 * @return TRUE if operation was made with success, false otherwise
	 * @throws Exception
	 */
	public boolean easy_ReadExcelWorksheet_AsXML(OutputStream xmlOut,ExcelWorksheet worksheet) throws Exception {
		List cellRangeCol = new List();
		cellRangeCol.addElement(new int[]{0, 0,
				worksheet.easy_getExcelTable().RowCount() - 1,
				worksheet.easy_getExcelTable().ColumnCount() - 1});
		return this.writeWorksheetXml(xmlOut, worksheet, cellRangeCol, true);
	}

	/**
	 * Gets an Excel worksheet and writes it to a file as XML information.
	 * @param filename is the name of XML file where Excel data will be written
	 * @param worksheet is the worksheet object from which will be extracted XML data
	 * @return TRUE if operation was made witrh success, false otherwise
	 * @throws Exception
	 */
	public boolean easy_ReadExcelWorksheet_AsXML(
			String filename, ExcelWorksheet worksheet) throws Exception {
		List cellRangeCol = new List();
		cellRangeCol.addElement(new int[]{0, 0,
				worksheet.easy_getExcelTable().RowCount() - 1,
				worksheet.easy_getExcelTable().ColumnCount() - 1});
		return this.writeWorksheetToFile(filename, worksheet, cellRangeCol, true);
	}

	/**
	 * Gets an Excel worksheet and extracts its XML data and inserts it in the OutputStream.
	 * @param xmlOut Output Stream with the XML generated data
	 * @param worksheet worksheet Excel object from which are extracted data
	 * @param scopeStr scope of worksheet The representation is as string (e.g: A1:B5, A1, etc.)
	 * @return TRUE if the operation was made with success, false otherwise
	 * @throws Exception
	 */
	public boolean easy_ReadExcelWorksheet_AsXML(OutputStream xmlOut,
			ExcelWorksheet worksheet, String scopeStr) throws Exception {
		List cellRangeCol = ObnoTec.format.RangeParser.parse(scopeStr);
		if (cellRangeCol != null) {
			return this.writeWorksheetXml(xmlOut, worksheet, cellRangeCol, false);
		} else {
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
	}

	/**
	 * Gets an Excel worksheet, extracts the XML data and writes them in a file.
	 * @param filename is the name of XML file where Excel data will be copied
	 * @param worksheet is the Excel spreadsheet from which will be extracted XML data
	 * @param scopeStr is th scpope of worksheet
	 * @return TRUE if operation was made with success, false otherwise
	 * @throws Exception
	 */
	public boolean easy_ReadExcelWorksheet_AsXML(
			String filename, ExcelWorksheet worksheet, String scopeStr)
			throws Exception {
		List cellRangeCol = ObnoTec.format.RangeParser.parse(scopeStr);
		if (cellRangeCol != null) {
			return this.writeWorksheetToFile(filename, worksheet, cellRangeCol, false);
		} else {
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
	}

	/**
	 * Gets an Excel worksheet, extracts the data and get them as XML data in
     * the file system.
     *
	 * @param filename of file where the XML data will be write
	 * @param worksheet worksheet for getting XML data
	 * @param cellRangeCol collection of ranges
	 * @param check flag passed on to the range validation
	 */
	private boolean writeWorksheetToFile(String filename,
			ExcelWorksheet worksheet, List cellRangeCol, boolean check) throws Exception {

		// Opens filename and hands the stream to writeWorksheetXml. A file that cannot be opened
		// gives false, with the message in errorLog, instead of an exception.
		OutputStream xmlOut = null;

		// Open the file for writing into
		try {
			// The file is created, or an existing one truncated, here, before the ranges are
			// validated or any XML is written.
			xmlOut = new FileOutputStream(filename);
		} catch (Exception ex) {
                        ObnoTec.Util.logging.ErrorLogger.log(ex);
			this.errorLog += ex.getMessage() + "\n\r";
			if (xmlOut != null) {
				xmlOut.close();
			}
			return false;
		}

		return this.writeWorksheetXml(xmlOut, worksheet, cellRangeCol, check);
	}

	/**
	 * Writes the given ranges of a worksheet to an OutputStream as XML data.
	 * @param xmlOut OutputStream where XML data will be written
	 * @param worksheet workheet from which data will be extracted
	 * @param cellRangeCol collection of ranges
	 * @param check flag passed on to the range validation
	 * @throws Exception
	 */
	private boolean writeWorksheetXml(OutputStream xmlOut,
			ExcelWorksheet worksheet, List cellRangeCol, boolean check)
			throws Exception {

		// Init
		this.errorLog = "";

		// Verify the parameters - Start
		this.validateRanges(cellRangeCol, check);
		// maxCol is the widest range's column span minus one, and every Row written gets maxCol +
		// 1 Data elements. For the ranges A1:C2 and E1:E3 (columns 0-2 and 4-4), maxCol is 2, so
		// each row of the second range gets two padding Data elements after its single cell.
		int maxCol = 0;
		for (int rIdx = 0; rIdx < cellRangeCol.size(); rIdx++) {
			int[] cellRange = (int[]) cellRangeCol.elementAt(rIdx);
			int srcCol = cellRange[1], lastCol = cellRange[3];
			maxCol = Math.max(lastCol - srcCol, maxCol);
		}

		// Write the XML - Start
		try {
			// Formulas are computed before any XML is written, so the results read below are
			// current. A non-empty return is appended to errorLog but does not stop the export.
			String res = worksheet.easy_computeFormulas(this, false);
			if (res.length() != 0) {
				this.errorLog += res + "\n\r";
			}

			// Insert Data
			ExcelCell curCell = null;
			ExcelRow curRow = null;
			ExcelTable table = worksheet.easy_getExcelTable();

                        ObnoTec.Util.xml.XmlStreamWriter xmlWriter = new ObnoTec.Util.xml.XmlStreamWriter(xmlOut);
			xmlWriter.startDocument();
			xmlWriter.startElement("Table");
			xmlWriter.newLine();
			xmlWriter.writeComment("Generated by ObnoTec");

			for (int rIdx = 0; rIdx < cellRangeCol.size(); rIdx++) {
				int[] cellRange = (int[]) cellRangeCol.elementAt(rIdx);
				int srcRow = cellRange[0], srcCol = cellRange[1],
						lastRow = cellRange[2], lastCol = cellRange[3];

				for (int i = srcRow; i <= lastRow; i++) {
					// Row indexes outside the table are accepted in a range; they become the empty
					// rows written below.
					if (i >= 0 && i < table.RowCount()) {
						curRow = table.easy_getRowAt(i);
						xmlWriter.startElement("Row");
						xmlWriter.newLine();
						for (int j = srcCol; j <= lastCol; j++) {
							if (j >= 0 && j < table.ColumnCount()) {
								xmlWriter.startElement("Data");
								xmlWriter.newLine();

								// A null cell writes an empty Data element.
								curCell = curRow.easy_getCellAt(j);
								if (curCell != null) {
									String value = curCell.getValue();
									String format = curCell.getFormat();
									String type;

									// An empty value is typed "string" without consulting any
									// formula result. Because of the check below, it gives an
									// empty Data element with no text.
									if (value.equals("")) {
										type = "string";
									}

									else {
										// Formula cells take their type and text from the result
										// computed by easy_computeFormulas above, not from the
										// stored value. A result of a class not listed here keeps
										// the stored value with the result's type.
										if (curCell.containsFormula()) {
											FormulaResult res1 = curCell.getFormulaResult();
											type = res1.getType();
											if (res1 instanceof StringFormulaResult) {
												value = res1.toString();
											} else if (res1 instanceof NumericFormulaResult) {
												// Numeric results are written through AlphaFormat.
												// String, date and boolean results use toString.
												value = ObnoTec.Util.Conversion.AlphaFormat.format(res1.getNumericValue());
											} else if (res1 instanceof DateFormulaResult) {
												value = res1.toString();
											} else if (res1 instanceof BooleanFormulaResult) {
												value = res1.toString();
											}
										}

										else {
											type = curCell.getDataType();
											// A cell type that is missing or "automatic" (in any
											// case) falls back to the column's type. If that is
											// null too, the cell is treated as "string".
											if (type == null || type.toLowerCase().equals("automatic")) {
												type = table.easy_getColumnAt(j).getDataType();
											}
											if (type == null) {
												type = "string";
											}
										}
									}

									// Text is written only for non-empty values.
									if (!value.equals("")) {
										// Type "date" is always reformatted. Type "automatic" is
										// rendered as a date only when the cell's format string is
										// a date format. A value can still be "automatic" here
										// when the column's own data type is "automatic".
										if (type.equals("date")) {
											value = ObnoTec.Util.Conversion.DateParser.toDateString(ObnoTec.calc.results.DateFormulaResult.parseDate(value));
										} else if (type.equals("automatic") &&
												ObnoTec.Util.Conversion.DateParser.isDateFormat(format)) {
											value = ObnoTec.Util.Conversion.DateParser.toDateString(ObnoTec.calc.results.DateFormulaResult.parseDate(value));
										}
										xmlWriter.writeText(value);
									}
								}
								xmlWriter.endElement("Data");
							} else {
								// A column outside the table writes an empty Data placeholder
								// instead of being skipped, so the cells after it keep their
								// position within the Row.
								xmlWriter.writeEmptyElement("Data", null, null, null);
							}
						}
						// Pad shorter ranges up to the widest range
						for (int k = 0; k < maxCol - (lastCol - srcCol); k++) {
							xmlWriter.writeEmptyElement("Data", null, null, null);
						}
						xmlWriter.endElement("Row");
					} else {
						// A row index outside the table still produces a Row of maxCol + 1 empty
						// Data elements. The output therefore keeps one Row per requested row
						// index, as wide as the in-table rows.
						xmlWriter.startElement("Row");
						for (int k = 0; k < maxCol + 1; k++) {
							xmlWriter.writeEmptyElement("Data", null, null, null);
						}
						xmlWriter.endElement("Row");
						xmlWriter.newLine();
					}
				}
			}

			xmlWriter.endElement("Table");
			xmlWriter.endDocument();
			xmlWriter.close();

			return true;
		} catch (Exception ex) {
                        // Any failure while writing returns false. errorLog was cleared at the
                        // start of this method, so it holds only messages from this export.
                        ObnoTec.Util.logging.ErrorLogger.log(ex);
			this.errorLog += ex.getMessage() + "\n\r";
			if (ExcelOptions.DisplayErrors()) {
				System.out.println("End writing with ERROR.");
			}
		}

		return false;
	}

	/**
	 * Gets a text file and converts its data to a ResultSet.
	 * @param filename is the path of file from which data will be extracted and restored in the ResultSet object.
	 * @param rowDelimiter is the delimiter that will split rows
	 * @param colDelimiter is the delimiter used for splitting the columns
	 * @return a ResultSet object with the data from the text file
	 * @throws Exception
	 */
	public ResultSet easy_ReadTXTFile_AsResultSet(String filename,
			String rowDelimiter, String colDelimiter) throws Exception {

		// A file that cannot be opened returns null with the message in errorLog rather than
		// throwing.
		InputStream is = null;

		// Open the file
		try {
			is = new FileInputStream(filename);
		} catch (Exception ex) {
                        ObnoTec.Util.logging.ErrorLogger.log(ex);
			this.errorLog += ex.getMessage() + "\n\r";
			if (is != null) {
				is.close();
			}
			return null;
		}

		return this.easy_ReadTXTFile_AsResultSet(is, rowDelimiter, colDelimiter);
	}

	/**
	 * Gets an input stream and converts its data to a ResultSet.
	 * @param in is the InputStream from which data will be write in the ResultSet object.
	 * @param rowDelimiter is the delimiter that splits the rows
	 * @param colDelimiter is the delimiter that will split the columns
	 * @return  a result set object with data of InputStream
	 * @throws Exception
	 */
	public ResultSet easy_ReadTXTFile_AsResultSet(InputStream in,
			String rowDelimiter, String colDelimiter) throws Exception {

		// Init
		this.errorLog = "";

		this.checkInput((Object) in, (Object) null);

		// Null delimiters default to CRLF rows and tab columns. The equality check runs after this
		// defaulting, so passing null rows with "\r\n" as the column delimiter also fails.
		if (rowDelimiter == null) {
			rowDelimiter = "\r\n";
		}
		if (colDelimiter == null) {
			colDelimiter = "\t";
		}

		if (rowDelimiter.equals(colDelimiter)) {
			this.errorLog += "The row delimiter can not be equal to the column delimiter!\n\r";
			throw new Exception("The row delimiter can not be equal to the column delimiter!");
		}

		ObnoTec.Util.Objects.Internal.ResultSet resultSet = new ObnoTec.Util.Objects.Internal.ResultSet();
		ObnoTec.format.CsvHandler csvHandler = new ObnoTec.format.CsvHandler();
		// new InputStreamReader(in) decodes with the platform default charset; the overloads that
		// take an encoding choose it explicitly.
		boolean csvRead = csvHandler.readTextIntoResultSet(
				new InputStreamReader(in), resultSet, rowDelimiter, colDelimiter);

		// Runs only when extraSettings is set, and before the read result is checked.
		if (this.extraSettings != null) {
			this.injectRandomValue(resultSet);
		}

		this.errorLog += csvHandler.getErrorLog();
		// On a failed read, the handler's messages are already in errorLog and null is returned.
		if (!csvRead) {
			return null;
		}

		// System.gc() is only a request to the JVM; the returned data does not depend on it.
		System.gc();
		// Rewinds so the caller's first next() returns the first row.
		resultSet.beforeFirst();
		return resultSet;
	}
	/**
	 * Gets an InputStreamReader and convert its data to a ResultSet object.
	 * @param isr is the InputStreamReader from which data are taken and wrote in the ResultSet object
	 * @param rowDelimiter is the delimiter for splitting the rows
	 * @param colDelimiter is the delimiter for splitting the columns
	 * @return  a result set object with data of InputStream
	 * @throws Exception
	 */
	public ResultSet easy_ReadTXTFile_AsResultSet(InputStreamReader isr,
			String rowDelimiter, String colDelimiter)throws Exception {

		// Init
		this.errorLog = "";

		this.checkInput(isr, null);

		if (rowDelimiter == null) {
			rowDelimiter = "\r\n";
		}
		if (colDelimiter == null) {
			colDelimiter = "\t";
		}

		if (rowDelimiter.equals(colDelimiter)) {
			this.errorLog += "The row delimiter can not be equal to the column delimiter!\n\r";
			throw new Exception("The row delimiter can not be equal to the column delimiter!");
		}

		ObnoTec.Util.Objects.Internal.ResultSet resultSet = new ObnoTec.Util.Objects.Internal.ResultSet();
		ObnoTec.format.CsvHandler csvHandler = new ObnoTec.format.CsvHandler();
		boolean csvRead = csvHandler.readTextIntoResultSet(
				isr, resultSet, rowDelimiter, colDelimiter);

		if (this.extraSettings != null) {
			this.injectRandomValue(resultSet);
		}

		this.errorLog += csvHandler.getErrorLog();
		if (!csvRead) {
			return null;
		}

		System.gc();
		resultSet.beforeFirst();
		return resultSet;
	}

	/**
	 * Gets a text file in the given encoding and converts its data to a ResultSet.
	 * @param filePath is the path of the text file
	 * @param encoding is the character encoding of the file
	 * @param rowDelimiter is the delimiter for splitting the rows
	 * @param colDelimiter is the delimiter for splitting the columns
	 * @return a result set object with the data from the text file
	 * @throws Exception
	 */
	public ResultSet easy_ReadTXTFile_AsResultSet(String filePath,
			String encoding, String rowDelimiter, String colDelimiter) throws Exception {
		// Opening the file and resolving the encoding are not guarded here. A missing file or an
		// unknown encoding name throws, unlike the filename overload, which returns null.
		ResultSet rs = this.easy_ReadTXTFile_AsResultSet(
				new InputStreamReader( new FileInputStream(filePath), encoding),
				rowDelimiter, colDelimiter);
		return rs;
	}

	/**
	 * Gets a file with CSV data and convert its data to the ResultSet object.
	 * @param filename is the name of file
	 * @return Result Set object with the data from CSV file
	 * @throws Exception
	 */
	public ResultSet easy_ReadCSVFile_AsResultSet(String filename)
			throws Exception {
		// CSV reading is the text reader with CRLF rows and comma columns.
		return this.easy_ReadTXTFile_AsResultSet(filename, "\r\n", ",");
	}

	/**
	 * Gets an input stream with CSV data and converts its data to a ResultSet object
	 * @param in is the InputStream with data from where will be extracted and written in the
	 * ResultSet object
	 * @return  a result set object with data of InputStream
	 * @throws Exception
	 */
	public ResultSet easy_ReadCSVFile_AsResultSet(InputStream in) throws Exception {
		return this.easy_ReadTXTFile_AsResultSet(in, "\r\n", ",");
	}

	/**
	 * Gets an InputStreamReader with CSV data and converts its data to the ResultSet object.
	 * @param isr is the InputStreamReader which keeps CSV data and will be read in the ResultSet
	 * object
	 * @return  a result set object with data of InputStream
	 * @throws Exception
	 */
	public ResultSet easy_ReadCSVFile_AsResultSet(InputStreamReader isr)
			throws Exception {
		return this.easy_ReadTXTFile_AsResultSet(isr, "\r\n", ",");
	}

	/**
	 * Gets a CSV file in the given encoding and converts its data to a ResultSet.
	 * @param filePath is the path of the CSV file
	 * @param encoding is the character encoding of the file
	 * @return a result set object with the data from the CSV file
	 * @throws Exception
	 */
	public ResultSet easy_ReadCSVFile_AsResultSet(String filePath, String encoding)
			throws Exception {
		// Same fixed CRLF and comma delimiters, but decoded with the given encoding.
		ResultSet rs = this.easy_ReadTXTFile_AsResultSet(
				new InputStreamReader( new FileInputStream(filePath), encoding),
				"\r\n", ",");
		return rs;
	}

	/**
	 * Gets an XML file of type spreadsheet and retrieves its data into a ResultSet object.
	 * @param filename is the file that will be read
	 * @param sheetName is the sheet name from which data will be extracted and wrote in ResultSet object
	 * @return a result set object with the data of XML spreadsheet
	 * @throws IOException
	 */
	public ResultSet easy_ReadXMLSpreadsheet_AsResultSet(String filename, String sheetName)
			throws IOException {

		InputStream is = null;

		// Open the file
		try {
			is = new FileInputStream(filename);
		} catch (Exception ex) {
                        ObnoTec.Util.logging.ErrorLogger.log(ex);
			this.errorLog += ex.getMessage() + "\n\r";
			if (is != null) {
				is.close();
			}
			return null;
		}

		return this.easy_ReadXMLSpreadsheet_AsResultSet(is, sheetName);
	}

	/**
	 * Gets an InputStream with XML data of type spreadsheet and extracts its data to the ResultSet
	 * object.
	 * @param in is the InputStream with process's XML data
	 * @param sheetName is the name of sheet from where the XML data will be extracted in the result
	 * set object
	 * @return a result set object Result Set object with data of XML spreadsheet
	 */
	public ResultSet easy_ReadXMLSpreadsheet_AsResultSet(
			InputStream in, String sheetName){

		Document xlstDoc = null;

		// Init
		this.errorLog = "";

		this.checkInput((Object) in, (Object) null);

		// Parse the file
		try {
			try {
				// The whole document is parsed into memory first, so the stream is closed before
				// the sheet is loaded.
				xlstDoc = this.elementReader.parse(in);
				in.close();
				System.gc();
			} catch (Exception ex) {
                                ObnoTec.Util.logging.ErrorLogger.log(ex);
				// A parse failure returns null with a fixed "Invalid file format!" message; the
				// parser's own message goes only to ErrorLogger.
				this.errorLog += "Invalid file format!\n\r";
				return null;
			}

			// Scan the document
			XmlSpreadsheetLoader xssfLoader = new XmlSpreadsheetLoader();
			ObnoTec.Util.Objects.Internal.ResultSet resultSet = new ObnoTec.Util.Objects.Internal.ResultSet();
			boolean spreadsheetRead = xssfLoader.load(xlstDoc, resultSet, sheetName);

			if (this.extraSettings != null) {
				this.injectRandomValue(resultSet);
			}

			this.errorLog += xssfLoader.getErrorLog();

			System.gc();
			// A sheet that was not loaded becomes an exception caught below. This method therefore
			// returns null for every failure instead of throwing.
			if (!spreadsheetRead) {
				this.errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}

			resultSet.beforeFirst();
			return resultSet;
		} catch (Exception ex) {
                        ObnoTec.Util.logging.ErrorLogger.log(ex);
			this.errorLog += ex.getMessage() + "\n\r";
		}

		return null;
	}
        
	/**
	 * Gets a file to read it as an XML spreadsheet and converts its data to the List object.
	 * @param filename is the name of XML file will be read
	 * @param sheetName is the sheet name which data will be read and converted in a List object
	 * @return a Collection of List objects (lists of values) with the data of XML spreadsheet
	 * @throws IOException
	 */
	public List easy_ReadXMLSpreadsheet_AsList(String filename, String sheetName)
			throws IOException {

		InputStream is = null;

		// Open the file
		try {
			is = new FileInputStream(filename);
		} catch (Exception ex) {
                        ObnoTec.Util.logging.ErrorLogger.log(ex);
			this.errorLog += ex.getMessage() + "\n\r";
			if (is != null) {
				is.close();
			}
			return null;
		}

		return this.easy_ReadXMLSpreadsheet_AsList(is, sheetName);
	}

	/**
	 * Gets an XML file represented by an InputStream and converts its data to a List object.
	 * @param in is the InputStream from which data will be extracted to the List object
	 * @param sheetName is the name of sheet from which will extract the data
	 * @return a Collection of List objects (lists of values) where are kept the data of XML
	 * spreadsheet file
	 */
	public List easy_ReadXMLSpreadsheet_AsList(InputStream in, String sheetName) {

		List list = null, row = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;

		// Init
		this.errorLog = "";

		// Parse the file
		try {

			// Create the rs
			rs = this.easy_ReadXMLSpreadsheet_AsResultSet(in, sheetName);
			// A null result set from the read above makes this call throw. The catch turns that,
			// and any other failure, into a null return without adding to errorLog.
			rsmd = rs.getMetaData();
			int colNo = rsmd.getColumnCount();
			list = new List();
			while (rs.next()) {
				row = new List(colNo);
				for (int c = 0; c < colNo; c++) {
					// ResultSet columns are 1-based, hence c + 1. Each row List holds colNo
					// strings.
					row.addElement(rs.getString(c + 1));
				}
				list.addElement(row);
			}
			rs.close();

			return list;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Gets the ResultSet object with the data of a worksheet range.
	 * @param excelSheet is the worksheet to be read
	 * @param firstRow is the first row will be scanned
	 * @param firstCol is the first column will be scanned
	 * @param lastRow is the last scanned row
	 * @param lastCol is the last scanned column
	 * @return a result set object with the data of the range
	 * @throws Exception
	 */
	public ResultSet easy_ReadExcelWorksheet_AsResultSet(ExcelWorksheet excelSheet,
			int firstRow, int firstCol, int lastRow, int lastCol)
			throws Exception {
		// Transform the scope into cellRangeCol
		List cellRangeCol = new List();
		cellRangeCol.addElement(new int[] {firstRow, firstCol, lastRow, lastCol});
		return this.buildResultSet(excelSheet, cellRangeCol);
	}

	/**
	 * Gets the ResultSet object with the data of a worksheet.
	 * @param excelSheet is the worksheet object will be read
	 * @return a result set object with the data of the worksheet
	 * @throws Exception
	 */
	public ResultSet easy_ReadExcelWorksheet_AsResultSet(
			ExcelWorksheet excelSheet) throws Exception {
		List cellRangeCol = new List();
		// Unlike the whole-sheet XML export, the column bound here comes from getLastUsedColumn
		// rather than ColumnCount() - 1.
		cellRangeCol.addElement(new int[]{0, 0,
				excelSheet.easy_getExcelTable().RowCount() - 1,
				this.getLastUsedColumn(excelSheet)});
		return this.buildResultSet(excelSheet, cellRangeCol);
	}

	/**
	 * Gets the ResultSet object with the data of a worksheet scope.
	 * @param excelSheet worksheet object will be read
	 * @param scopeStr scope of worksheet The representation is as string (e.g: A1:B5, A1, etc.)
	 * @return a Result Set object with the data of the scope
	 * @throws Exception
	 */
	public ResultSet easy_ReadExcelWorksheet_AsResultSet(
			ExcelWorksheet excelSheet, String scopeStr) throws Exception {
		List cellRangeCol = ObnoTec.format.RangeParser.parse(scopeStr);
		if (cellRangeCol != null) {
			return this.buildResultSet(excelSheet, cellRangeCol);
		} else {
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
	}

	/**
	 * Gets the ResultSet object with the data of a range of the named worksheet.
	 * @param sheetName is the name of worksheet
	 * @param firstRow is the first scanned row
	 * @param firstCol is the first scanned column
	 * @param lastRow is the last scanned row
	 * @param lastCol is the last scanned column
	 * @return a result set object with the data of the range
	 * @throws Exception
	 */
	public ResultSet easy_ReadExcelWorksheet_AsResultSet(String sheetName,
			int firstRow, int firstCol, int lastRow, int lastCol) throws Exception {

		ExcelWorksheet excelSheet = null;

		// Verify the parameters - Start
		try {
			int pos = this.easy_getSheetPosition(sheetName);
			if (pos < 0) {
				this.errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}
			ExcelSheet sheet = this.easy_getSheetAt(pos);
			if (sheet instanceof ExcelWorksheet) {
				excelSheet = (ExcelWorksheet) sheet;
			} else {
				this.errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}
		} catch (Exception ex) {
                        ObnoTec.Util.logging.ErrorLogger.log(ex);
			this.errorLog += ex.getMessage() + "\n\r";
			// This named-sheet variant reports a missing sheet by returning null instead of
			// throwing.
			return null;
		}

		// Transform the scope into cellRangeCol
		List cellRangeCol = new List();
		cellRangeCol.addElement(new int[] {firstRow, firstCol, lastRow, lastCol});
		return this.buildResultSet(excelSheet, cellRangeCol);
	}

}
