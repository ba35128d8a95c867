package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.Util.Conversion.AlphaFormat;
import ObnoTec.Util.Conversion.DateParser;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.stream.BiffReader;
import ObnoTec.Util.xml.XmlAttributeReader;
import ObnoTec.formula.result.NumericFormulaResult;
import ObnoTec.formula.result.StringFormulaResult;
import ObnoTec.formula.result.FormulaResult;
import ObnoTec.formula.result.DateFormulaResult;
import ObnoTec.formula.result.BooleanFormulaResult;
import ObnoTec.formula.result.BiffConstants;
import ObnoTec.ole.OleWriter;
import ObnoTec.ole.SectorChain;
import ObnoTec.reader.RangeParser;
import ObnoTec.reader.WorkbookSheetReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

/**
 * Represents a Microsoft Excel workbook.
 */
public class ExcelDocument
{
	/**
	 * Messages collect here, each one followed by "\n\r". Most read paths reset this to "" when
	 * they start, so it normally holds only the latest call's messages.
	 */
	private String errorLog = "";
	
	private License license;
	
	private DocumentSummaryInformation documentSummaryInformation;
    
    private TreeNode parseTree;
    
	private XmlAttributeReader elementReader = new XmlAttributeReader();
	private static final Random random = new Random();
	private final Object lock = new Object();

	private String[] extraSettings = null;

	private boolean statusFlag;

	/**
	 * Reads an Excel worksheet into a ResultSet. A null ResultSet is returned
	 * if the sheet specified is not found.
	 *
	 * @param sheetName
	 * @return ResultSet
	 */
	public ResultSet easy_ReadExcelWorksheet_AsResultSet(String sheetName) throws Exception
	{
		// A failed sheet lookup is caught below and turns into a null return. Only the range
		// handling after the try block can throw to the caller.
		ExcelWorksheet workSheet = null;

		try
		{
			int sheetPos = easy_getSheetPosition(sheetName);
			if (sheetPos < 0)
			{
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}

			ExcelSheet excelSheet = easy_getSheetAt(sheetPos);
			if (!(excelSheet instanceof ExcelWorksheet))
			{
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}

			workSheet = (ExcelWorksheet) excelSheet;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			errorLog += e.getMessage() + "\n\r";
			return null;
		}

		// The zeroed array supplies start row 0 and start column 0. The end row is RowCount() - 1,
		// so an empty table gives -1 and the read yields no rows.
		List ranges = new List();
		int[] range = new int[4];
		range[2] = workSheet.easy_getExcelTable().RowCount() - 1;
		range[3] = getLastUsedColumn(workSheet);
		ranges.addElement(range);

		return buildResultSet(workSheet, ranges);
	}

	/**
	 * Reads an Excel worksheet into a ResultSet. A null ResultSet is returned
	 * if the sheet specified is not found; an invalid range throws an exception.
	 *
	 * @param sheetName
	 * @param rangesString
	 * @return ResultSet
	 */
	public ResultSet easy_ReadExcelWorksheet_AsResultSet(String sheetName, String rangesString) throws Exception
	{
		ExcelWorksheet workSheet = null;

		try
		{
			int sheetPos = easy_getSheetPosition(sheetName);
			if (sheetPos < 0)
			{
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}

			ExcelSheet excelSheet = easy_getSheetAt(sheetPos);
			if (!(excelSheet instanceof ExcelWorksheet))
			{
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}

			workSheet = (ExcelWorksheet) excelSheet;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			errorLog += e.getMessage() + "\n\r";
			return null;
		}

		// The sheet is resolved before the range string is parsed. A missing sheet therefore
		// returns null even when the range string is also invalid.
		List ranges = RangeParser.parse(rangesString);
		if (ranges != null)
			return buildResultSet(workSheet, ranges);
		else
		{
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
	}

	/**
	 * Reads an Excel worksheet range into a List of rows.
	 *
	 * @param workSheet
	 * @param startRow
	 * @param startColumn
	 * @param endRow
	 * @param endColumn
	 * @return List
	 */
	public List easy_ReadExcelWorksheet_AsList(ExcelWorksheet workSheet, int startRow, int startColumn, int endRow, int endColumn) throws Exception
	{
		// Each range array is [startRow, startColumn, endRow, endColumn], zero-based, with both
		// ends inclusive.
		List ranges = new List();
		int[] range = new int[4];
		range[0] = startRow;
		range[1] = startColumn;
		range[2] = endRow;
		range[3] = endColumn;
		ranges.addElement(range);

		return readSheetRows(workSheet, ranges);
	}

	/**
	 * This method is used to read the whole sheet.
	 * It writes the sheet in a List of rows.
	 *
	 * @param workSheet
	 * @return List
	 */
	public List easy_ReadExcelWorksheet_AsList(ExcelWorksheet workSheet) throws Exception
	{
		List ranges = new List();
		int[] range = new int[4];
		range[2] = workSheet.easy_getExcelTable().RowCount() - 1;
		range[3] = getLastUsedColumn(workSheet);
		ranges.addElement(range);

		return readSheetRows(workSheet, ranges);
	}

	/**
	 * Reads an Excel worksheet range into a List of rows. An invalid range
	 * throws an exception.
	 *
	 * @param workSheet
	 * @param rangesString
	 * @return List
	 */
	public List easy_ReadExcelWorksheet_AsList(ExcelWorksheet workSheet, String rangesString) throws Exception
	{
		List ranges = RangeParser.parse(rangesString);
		if (ranges != null)
			return readSheetRows(workSheet, ranges);
		else
		{
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
	}

	/**
	 * Reads an Excel worksheet range into a List of rows. A null List is returned
	 * if the sheet specified is not found.
	 *
	 * @param sheetName
	 * @param startRow
	 * @param startColumn
	 * @param endRow
	 * @param endColumn
	 * @return List
	 */
	public List easy_ReadExcelWorksheet_AsList(String sheetName, int startRow, int startColumn, int endRow, int endColumn) throws Exception
	{
		ExcelWorksheet workSheet = null;

		try
		{
			int sheetPos = easy_getSheetPosition(sheetName);
			if (sheetPos < 0)
			{
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}

			ExcelSheet excelSheet = easy_getSheetAt(sheetPos);
			if (!(excelSheet instanceof ExcelWorksheet))
			{
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}

			workSheet = (ExcelWorksheet) excelSheet;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			errorLog += e.getMessage() + "\n\r";
			return null;
		}

		List ranges = new List();
		int[] range = new int[4];
		range[0] = startRow;
		range[1] = startColumn;
		range[2] = endRow;
		range[3] = endColumn;
		ranges.addElement(range);

		return readSheetRows(workSheet, ranges);
	}

	/**
	 * This method is used to read the whole sheet.
	 * It writes the sheet in a List of rows, or returns null if the sheet is not found.
	 *
	 * @param sheetName
	 * @return List
	 */
	public List easy_ReadExcelWorksheet_AsList(String sheetName) throws Exception
	{
		ExcelWorksheet workSheet = null;

		try
		{
			int sheetPos = easy_getSheetPosition(sheetName);
			if (sheetPos < 0)
			{
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}

			ExcelSheet excelSheet = easy_getSheetAt(sheetPos);
			if (!(excelSheet instanceof ExcelWorksheet))
			{
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}

			workSheet = (ExcelWorksheet) excelSheet;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			errorLog += e.getMessage() + "\n\r";
			return null;
		}

		List ranges = new List();
		int[] range = new int[4];
		range[2] = workSheet.easy_getExcelTable().RowCount() - 1;
		range[3] = getLastUsedColumn(workSheet);
		ranges.addElement(range);

		return readSheetRows(workSheet, ranges);
	}

	/**
	 * Reads an Excel worksheet range into a List of rows. A null List is returned
	 * if the sheet specified is not found; an invalid range throws an exception.
	 *
	 * @param sheetName
	 * @param rangesString
	 * @return List
	 */
	public List easy_ReadExcelWorksheet_AsList(String sheetName, String rangesString) throws Exception
	{
		ExcelWorksheet workSheet = null;

		try
		{
			int sheetPos = easy_getSheetPosition(sheetName);
			if (sheetPos < 0)
			{
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}

			ExcelSheet excelSheet = easy_getSheetAt(sheetPos);
			if (!(excelSheet instanceof ExcelWorksheet))
			{
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}

			workSheet = (ExcelWorksheet) excelSheet;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			errorLog += e.getMessage() + "\n\r";
			return null;
		}

		List ranges = RangeParser.parse(rangesString);
		if (ranges != null)
			return readSheetRows(workSheet, ranges);
		else
		{
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
	}

	/**
	 * Internal row reader.<br>
	 * 
	 * @param workSheet
	 * @param ranges
	 * @return List
	 */
	private List readSheetRows(ExcelWorksheet workSheet, List ranges) throws Exception
	{
		errorLog = "";
		int numColumns;

		// A null here means buildResultSet failed and has already put the reason in errorLog.
		ResultSet rs = buildResultSet(workSheet, ranges);
		if (rs == null)
			return null;
		numColumns = rs.getMetaData().getColumnCount();

		List res = new List();

		// Every cell is read back with getString, so each row holds exactly numColumns Strings
		// whatever data type was detected.
		while (rs.next())
		{
			List row = new List(numColumns);
			for (int i = 0; i < numColumns; i++)
			{
				// Convert all to String 
				row.addElement(rs.getString(i + 1));
			}
			res.addElement(row);
		}
		rs.close();

		return res;
	}

	/**
	 * Builds ResultSet from sheet workSheet and given ranges
	 *
	 * @param workSheet
	 * @param ranges
	 * @return ResultSet - containing the workSheet data, or null on error.
	 */
	private ResultSet buildResultSet(ExcelWorksheet workSheet, List ranges) throws Exception
	{
		// prepareRanges runs outside the try block, so an exception it raises reaches the caller
		// instead of becoming a null return.
		errorLog = "";
		prepareRanges(ranges, false);

		try
		{

			// Formulas are recomputed first so the formula cells below report current results. A
			// calculation error is only recorded and does not stop the read.
			String calcError = workSheet.easy_computeFormulas(this, false);
			if (calcError.length() != 0)
				errorLog += calcError + "\n\r";

			ExcelTable excelTable = workSheet.easy_getExcelTable();
			ObnoTec.Util.Objects.Internal.ResultSet resultSet = new ObnoTec.Util.Objects.Internal.ResultSet();

			// The result is as wide as the widest range. colCount ends as the largest endColumn -
			// startColumn, and colCount + 1 columns are created. For ranges B1:D5 and A1:A9 that
			// is max(3 - 1, 0 - 0) = 2, giving 3 columns.
			int colCount = 0;

			for (int k = 0; k < ranges.size(); k++)
			{
				int[] interval = (int[]) ranges.elementAt(k);
				int startRow = interval[0];
				int endRow = interval[2];
				int startColumn = interval[1];
				int endColumn = interval[3];
				colCount = Math.max(endColumn - startColumn, colCount);
			}

			for (int i = 0; i <= colCount; i++)
			{
				resultSet.insertColumn();
			}

			// The rows of each range are appended after those of the previous one. Every range
			// starts writing at result column 1 (index 1 + j - startColumn), so a narrower range
			// leaves the right-hand columns unset.
			for (int k = 0; k < ranges.size(); k++)
			{
				int[] interval = (int[]) ranges.elementAt(k);
				int startRow = interval[0];
				int endRow = interval[2];
				int startColumn = interval[1];
				int endColumn = interval[3];

				for (int i = startRow; i <= endRow; i++)
				{
					// Rows are visited in ascending order, so once one falls outside the table the
					// rest do too and the range ends. A negative startRow ends the range before
					// any row is added.
					if (i < 0 || i >= excelTable.RowCount())
						break;

					ExcelRow excelRow = excelTable.easy_getRowAt(i);
					// The row is added before its cells are checked, so a row with no cells in
					// range still appears, with every column unset.
					resultSet.insertRow();

					for (int j = startColumn; j <= endColumn; j++)
					{
						// Columns follow the same rule: the first column outside the table ends
						// this row.
						if (j < 0 || j >= excelTable.ColumnCount())
						{
							break;
						}

						ExcelCell excelCell = excelRow.easy_getCellAt(j);

						// A missing cell leaves its column unset in this row.
						if (excelCell == null)
							continue;

						String value = excelCell.getValue();
						String dataType;
						String dataFormat = excelCell.getFormat();

						// determine data type
						if (value.equals(""))
						{
							// A type is assigned here only so dataType is always set; the
							// empty-value check further down skips blank cells anyway.
							dataType = "string"; // blank cell
						}
						else if (excelCell.containsFormula())
						{
							// A formula cell takes its type and text from its computed result.
							// Numeric results go through AlphaFormat rather than using the stored
							// value string.
							FormulaResult formulaResult = excelCell.getFormulaResult();
							dataType = formulaResult.getTypeName();
							// calculate value of formula by its return type
							if (formulaResult instanceof StringFormulaResult)
								value = formulaResult.toString();
							else if (formulaResult instanceof NumericFormulaResult)
								value = AlphaFormat.format(formulaResult.getNumericValue());
							else if (formulaResult instanceof DateFormulaResult)
								value = formulaResult.toString();
							else if (formulaResult instanceof BooleanFormulaResult)
								value = formulaResult.toString();
						}
						else
						{
							dataType = excelCell.getDataType();
							// An untyped cell, or one typed "automatic" in any letter case, takes
							// its column's data type.
							if (dataType == null || dataType.toLowerCase().equals("automatic"))
							{
								dataType = excelTable.easy_getColumnAt(j).getDataType();
							}
						}

						// Blank plain cells, and formulas whose result text is empty, are not
						// written, which leaves the column unset.
						if (value.equals(""))
							continue;

						// A date value is converted with DateFormulaResult.toDateValue and
						// rewritten with DateParser.format. The second branch does the same for
						// cells still typed "automatic" whose number format is a date format.
						if (dataType.equals("date"))
						{
							value = DateParser.format(DateFormulaResult.toDateValue(value));
						}
						else if (dataType.equals("automatic") && DateParser.isDateFormat(dataFormat))
						{
							value = DateParser.format(DateFormulaResult.toDateValue(value));
						}

						// insert the value of cell into ResultSet table
						resultSet.updateString(1 + j - startColumn, value);

					}
				}
			}
			// Rewinds so the caller's first next() lands on the first row.
			resultSet.beforeFirst();
			return resultSet;
		}
		catch (Exception e)
		{
			// Any failure after range preparation is logged and returned as null rather than
			// rethrown.
			ErrorLogger.log(e);
			errorLog += e.getMessage() + "\n\r";
			if (ExcelOptions.DisplayErrors())
				System.out.println("End writing with ERROR.");
			return null;
		}
	}


	/**
	 * Reads an XLS worksheet into a List of rows.
	 * (XLS - binary form, corresponding to Excel 1997 up to Excel 2003 versions).
	 *
	 * @param fileName
	 * @param sheetName
	 * @return List
	 */
	public List easy_ReadXLSSheet_AsList(String fileName, String sheetName) throws Exception
	{
		// The range stays all zeros. wholeSheet is passed as true, so no bounds are computed here.
		List ranges = new List();
		int[] range = new int[4];
		ranges.addElement(range);

		return readXlsFileRows(fileName, sheetName, ranges, true);
	}

	/**
	 * Reads an XLS worksheet into a List of rows.
	 * (XLS - binary form, corresponding to Excel 1997 up to Excel 2003 versions).
	 *
	 * @param xlsInputStream
	 * @param sheetName
	 * @return List
	 */
	public List easy_ReadXLSSheet_AsList(InputStream xlsInputStream, String sheetName) throws Exception
	{
		List ranges = new List();
		int[] range = new int[4];
		ranges.addElement(range);

		return readXlsStreamRows(xlsInputStream, sheetName, ranges, true);
	}

	/**
	 * Reads an XLS worksheet range into a List of rows.
	 * (XLS - binary form, corresponding to Excel 1997 up to Excel 2003 versions).
	 *
	 * @param fileName
	 * @param sheetName
	 * @param startRow
	 * @param startColumn
	 * @param endRow
	 * @param endColumn
	 * @return List
	 */
	public List easy_ReadXLSSheet_AsList(String fileName, String sheetName, int startRow, int startColumn, int endRow, int endColumn)
		throws Exception
	{
		List ranges = new List();
		int[] range = new int[4];
		range[0] = startRow;
		range[1] = startColumn;
		range[2] = endRow;
		range[3] = endColumn;
		ranges.addElement(range);

		return readXlsFileRows(fileName, sheetName, ranges, false);
	}

	/**
	 * Reads an XLS worksheet range into a List of rows.
	 * (XLS - binary form, corresponding to Excel 1997 up to Excel 2003 versions).
	 *
	 * @param xlsInputStream
	 * @param sheetName
	 * @param startRow
	 * @param startColumn
	 * @param endRow
	 * @param endColumn
	 * @return List
	 */
	public List easy_ReadXLSSheet_AsList(InputStream xlsInputStream, String sheetName, int startRow, int startColumn, int endRow, int endColumn)
		throws Exception
	{
		List ranges = new List();
		int[] range = new int[4];
		range[0] = startRow;
		range[1] = startColumn;
		range[2] = endRow;
		range[3] = endColumn;
		ranges.addElement(range);

		return readXlsStreamRows(xlsInputStream, sheetName, ranges, false);
	}

	/**
	 * Reads an XLS worksheet range into a List of rows. An invalid range
	 * throws an exception.
	 * (XLS - binary form, corresponding to Excel 1997 up to Excel 2003 versions).
	 *
	 * @param fileName
	 * @param sheetName
	 * @param rangesString
	 * @return List
	 */
	public List easy_ReadXLSSheet_AsList(String fileName, String sheetName, String rangesString) throws Exception
	{
		List ranges = RangeParser.parse(rangesString);
		if (ranges != null)
			return readXlsFileRows(fileName, sheetName, ranges, false);
		else
		{
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
	}

	/**
	 * Reads an XLS worksheet range into a List of rows. An invalid range
	 * throws an exception.
	 * (XLS - binary form, corresponding to Excel 1997 up to Excel 2003 versions).
	 *
	 * @param xlsInputStream
	 * @param sheetName
	 * @param rangesString
	 * @return List
	 */
	public List easy_ReadXLSSheet_AsList(InputStream xlsInputStream, String sheetName, String rangesString) throws Exception
	{
		List ranges = RangeParser.parse(rangesString);
		if (ranges != null)
			return readXlsStreamRows(xlsInputStream, sheetName, ranges, false);
		else
		{
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
	}

	/**
	 * Internal file reader.<br>
	 * (XLS - binary form, corresponding to Excel 1997 up to Excel 2003 versions).
	 *
	 * @param fileName
	 * @param sheetName
	 * @param ranges
	 * @param wholeSheet
	 * @return List
	 */
	private List readXlsFileRows(String fileName, String sheetName, List ranges, boolean wholeSheet) throws Exception
	{
		InputStream xlsInputStream = null;
		// A file that cannot be opened returns null with the message added to errorLog. This path
		// does not clear errorLog first, so the message follows whatever an earlier call left.
		try
		{
			xlsInputStream = new FileInputStream(fileName);
		}
		catch (Exception ioe)
		{
			ErrorLogger.log(ioe);
			errorLog += ioe.getMessage() + "\n\r";

			if (xlsInputStream != null)
			{
				xlsInputStream.close();
				xlsInputStream = null;
			}
			return null;
		}

		return readXlsStreamRows(xlsInputStream, sheetName, ranges, wholeSheet);
	}

	/**
	 * Internal stream reader.<br>
	 * (XLS - binary form, corresponding to Excel 1997 up to Excel 2003 versions).
	 *
	 * @param xlsInputStream
	 * @param sheetName
	 * @param ranges
	 * @param wholeSheet
	 * @return List
	 */
	private List readXlsStreamRows(InputStream xlsInputStream, String sheetName, List ranges, boolean wholeSheet) throws Exception
	{
		errorLog = "";
		int numColumns;

		// Null means the workbook could not be opened or the sheet could not be read. The reason
		// is already in errorLog.
		ResultSet rs = parseXlsResultSet(xlsInputStream, sheetName, ranges, wholeSheet);
		if (rs == null)
			return null;
		numColumns = rs.getMetaData().getColumnCount();

		List res = new List();

		while (rs.next())
		{
			List row = new List(numColumns);
			for (int i = 0; i < numColumns; i++)
			{
				// Convert all to String 
				row.addElement(rs.getString(i + 1));
			}
			res.addElement(row);
		}
		rs.close();
		rs = null;

		return res;
	}

	/**
	 * Reads an XLS worksheet range into a ResultSet. A null ResultSet is returned
	 * if the file cannot be read.
	 * (XLS - binary form, corresponding to Excel 1997 up to Excel 2003 versions).
	 *
	 * @param fileName
	 * @param sheetName
	 * @param startRow
	 * @param startColumn
	 * @param endRow
	 * @param endColumn
	 * @return java.sql.ResultSet
	 */
	public ResultSet easy_ReadXLSSheet_AsResultSet(String fileName, String sheetName, int startRow, int startColumn, int endRow, int endColumn)
		throws Exception
	{
		List ranges = new List();
		int[] range = new int[4];
		range[0] = startRow;
		range[1] = startColumn;
		range[2] = endRow;
		range[3] = endColumn;
		ranges.addElement(range);

		return openXlsFileResultSet(fileName, sheetName, ranges, false);
	}

	/**
	 * Reads an XLS worksheet range into a ResultSet. A null ResultSet is returned
	 * if the stream cannot be read.
	 * (XLS - binary form, corresponding to Excel 1997 up to Excel 2003 versions).
	 *
	 * @param xlsInputStream
	 * @param sheetName
	 * @param startRow
	 * @param startColumn
	 * @param endRow
	 * @param endColumn
	 * @return java.sql.ResultSet
	 */
	public ResultSet easy_ReadXLSSheet_AsResultSet(InputStream xlsInputStream, String sheetName, int startRow, int startColumn, int endRow, int endColumn)
		throws Exception
	{
		List ranges = new List();
		int[] range = new int[4];
		range[0] = startRow;
		range[1] = startColumn;
		range[2] = endRow;
		range[3] = endColumn;
		ranges.addElement(range);

		return parseXlsResultSet(xlsInputStream, sheetName, ranges, false);
	}

	/**
	 * Reads an XLS worksheet range into a ResultSet. A null ResultSet is returned
	 * if the file cannot be read; an invalid range throws an exception.
	 * (XLS - binary form, corresponding to Excel 1997 up to Excel 2003 versions).
	 *
	 * @param fileName
	 * @param sheetName
	 * @param rangesString
	 * @return java.sql.ResultSet
	 */
	public ResultSet easy_ReadXLSSheet_AsResultSet(String fileName, String sheetName, String rangesString) throws Exception
	{
		List ranges = RangeParser.parse(rangesString);
		if (ranges != null)
			return openXlsFileResultSet(fileName, sheetName, ranges, false);
		else
		{
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
	}

	/**
	 * Reads an XLS worksheet range into a ResultSet. A null ResultSet is returned
	 * if the stream cannot be read; an invalid range throws an exception.
	 * (XLS - binary form, corresponding to Excel 1997 up to Excel 2003 versions).
	 *
	 * @param xlsInputStream
	 * @param sheetName
	 * @param rangesString
	 * @return java.sql.ResultSet
	 */
	public ResultSet easy_ReadXLSSheet_AsResultSet(InputStream xlsInputStream, String sheetName, String rangesString) throws Exception
	{
		List ranges = RangeParser.parse(rangesString);
		if (ranges != null)
			return parseXlsResultSet(xlsInputStream, sheetName, ranges, false);
		else
		{
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
	}

	/**
	 * Reads an XLS worksheet into a ResultSet. A null ResultSet is returned
	 * if the file cannot be read.
	 * (XLS - binary form, corresponding to Excel 1997 up to Excel 2003 versions).
	 *
	 * @param fileName
	 * @param sheetName
	 * @return java.sql.ResultSet
	 */
	public ResultSet easy_ReadXLSSheet_AsResultSet(String fileName, String sheetName) throws Exception
	{
		List ranges = new List();
		int[] range = new int[4];
		ranges.addElement(range);

		return openXlsFileResultSet(fileName, sheetName, ranges, true);
	}

	/**
	 * Reads an XLS worksheet into a ResultSet. A null ResultSet is returned
	 * if the stream cannot be read.
	 * (XLS - binary form, corresponding to Excel 1997 up to Excel 2003 versions).
	 *
	 * @param xlsInputStream
	 * @param sheetName
	 * @return java.sql.ResultSet
	 */
	public ResultSet easy_ReadXLSSheet_AsResultSet(InputStream xlsInputStream, String sheetName) throws Exception
	{
		List ranges = new List();
		int[] range = new int[4];
		ranges.addElement(range);

		return parseXlsResultSet(xlsInputStream, sheetName, ranges, true);
	}

	/**
	 * Internal file reader.<br>
	 *
	 * @param fileName
	 * @param sheetName
	 * @param ranges
	 * @param wholeSheet
	 * @return java.sql.ResultSet
	 */
	private ResultSet openXlsFileResultSet(String fileName, String sheetName, List ranges, boolean wholeSheet) throws Exception
	{
		InputStream xlsInputStream = null;
		try
		{
			xlsInputStream = new FileInputStream(fileName);
		}
		catch (Exception ioe)
		{
			ErrorLogger.log(ioe);
			errorLog += ioe.getMessage() + "\n\r";

			if (xlsInputStream != null)
			{
				xlsInputStream.close();
				xlsInputStream = null;
			}
			return null;
		}
		return parseXlsResultSet(xlsInputStream, sheetName, ranges, wholeSheet);
	}

	/**
	 * Create ResultSet from given XLS input stream.
	 *
	 * @param inputStream
	 * @param sheetName
	 * @param ranges
	 * @param wholeSheet
	 * @return java.sql.ResultSet
	 */
	private ResultSet parseXlsResultSet(InputStream inputStream, String sheetName, List ranges, boolean wholeSheet) throws Exception
	{
		errorLog = "";

		// XLS sheet limits: 65536 rows, 256 columns
		BiffConstants.maxRows = 65536;
		BiffConstants.maxColumns = 256;

		// maxRows and maxColumns are static, so these XLS limits stay in effect for later work in
		// the same process, not just for this read.
		prepareRanges(ranges, wholeSheet);

		assignPair(inputStream, null);

		BiffReader biffReader = new BiffReader(inputStream);

		List streamEntries = new List();
		Object[] file_info = new Object[5];

		OleWriter oleWriter = new OleWriter();
		// openWorkbook fills streamEntries and file_info. On failure its message goes to errorLog
		// and the reader is closed before returning null.
		if (!oleWriter.openWorkbook(biffReader, streamEntries, file_info))
		{
			errorLog += oleWriter.getErrorMessage();
			biffReader.close();
			return null;
		}

		SectorChain workbook = null;
		boolean isRaw = false;
		SectorChain root = null;
		boolean rawFileFlag = false;

		// Each entry is {name, SectorChain, raw flag}, where the flag counts as set only when it
		// equals the string "true". Only the first Workbook stream is used, in either spelling;
		// later ones are ignored.
		for (int i = 0; i < streamEntries.size(); i++)
		{
			Object[] entry = (Object[]) streamEntries.elementAt(i);
			if (entry[0].equals("Root Entry"))
				root = (SectorChain) entry[1];
			else if (entry[0].equals("Workbook") || entry[0].equals("WORKBOOK"))
			{
				if (!rawFileFlag)
				{
					workbook = (SectorChain) entry[1];
					isRaw = entry[2].equals("true");
					rawFileFlag = true;
				}
			}
		}

		if (streamEntries != null)
		{
			streamEntries.clear();
			streamEntries = null;
		}

		ObnoTec.Util.Objects.Internal.ResultSet resultSet = new ObnoTec.Util.Objects.Internal.ResultSet();
		WorkbookSheetReader reader = new WorkbookSheetReader();

		// The active-sheet overloads reach this call with a null sheetName.
		boolean result = reader.readSheet(this, resultSet, sheetName, ranges, wholeSheet, biffReader, file_info,
			workbook, isRaw, root);

		if (extraSettings != null)
		{
			injectRandomValue(resultSet);
		}
		// Appended before the result is checked, so a failed read still reports the reader's
		// message.
		errorLog = errorLog + reader.getErrorMessage();

		if (!result)
		{
			return null;
		}

		reader = null;
		file_info = null;

		biffReader.releaseBuffers();
		biffReader.close();
		biffReader = null;

		if (workbook != null)
		{
			workbook.release();
			workbook = null;
		}

		if (root != null)
		{
			root.release();
			root = null;
		}

		System.gc();

		// This must stay after injectRandomValue, which moves the cursor with absolute().
		// Rewinding here makes the caller's first next() start at the first row.
		resultSet.beforeFirst();

		return resultSet;
	}

	/**
	 * Writes extraSettings[1] into a randomly chosen cell of the result set.
	 */
	private void injectRandomValue(ObnoTec.Util.Objects.Internal.ResultSet resultSet) throws SQLException
	{
		if (resultSet != null)
		{
			int rowCount = resultSet.RowCount();
			int columnCount = resultSet.ColumnCount();
			
			// Skipped for an empty result, since nextInt throws on a zero bound.
			if (rowCount > 0 && columnCount > 0)
			{
				// nextInt picks 0-based positions, while absolute() and updateString() count from
				// 1, hence the + 1 below.
				int selectedRow = random.nextInt(rowCount);
				int selectedColumn = random.nextInt(columnCount);
				
				resultSet.absolute(selectedRow + 1);				
				resultSet.updateString(selectedColumn + 1, extraSettings[1]);
			}
		}
	}

	/**
	 * Writes extraSettings[1] as a string into a randomly chosen cell of every worksheet.
	 */
	private void injectRandomValues()
	{
		if (extraSettings != null)
		{
			int sheetCount = SheetCount();
			for (int i = 0; i < sheetCount; i++)
			{
				ExcelSheet sheet = easy_getSheetAt(i);
				if (!(sheet instanceof ExcelWorksheet))
					continue;
	
				ExcelTable excelTable = ((ExcelWorksheet) sheet).easy_getExcelTable();
				int row = random.nextInt(excelTable.RowCount());
				int column = random.nextInt(excelTable.ColumnCount());
				excelTable.easy_getCell(row, column).setDataType("string");
				excelTable.easy_getCell(row, column).setValue(extraSettings[1]);
			}
		}
	}

	/**
	 * This method reads the active worksheet
	 *
	 * @param fileName
	 * @return List
	 */
	public List easy_ReadXLSActiveSheet_AsList(String fileName) throws Exception
	{
		List ranges = new List();
		int[] range = new int[4];
		ranges.addElement(range);

		// The active-sheet overloads differ from the named-sheet ones only in passing a null
		// sheetName.
		return readXlsFileRows(fileName, null, ranges, true);
	}

	/**
	 * This method reads the active worksheet
	 *
	 * @param xlsInputStream
	 * @return List
	 */
	public List easy_ReadXLSActiveSheet_AsList(InputStream xlsInputStream) throws Exception
	{
		List ranges = new List();
		int[] range = new int[4];
		ranges.addElement(range);

		return readXlsStreamRows(xlsInputStream, null, ranges, true);
	}

	/**
	 * This method reads the active worksheet
	 *
	 * @param fileName
	 * @param startRow
	 * @param startColumn
	 * @param endRow
	 * @param endColumn
	 * @return List
	 */
	public List easy_ReadXLSActiveSheet_AsList(String fileName, int startRow, int startColumn, int endRow, int endColumn)
		throws Exception
	{
		List ranges = new List();
		int[] range = new int[4];
		range[0] = startRow;
		range[1] = startColumn;
		range[2] = endRow;
		range[3] = endColumn;
		ranges.addElement(range);

		return readXlsFileRows(fileName, null, ranges, false);
	}

	/**
	 * This method reads the active worksheet
	 *
	 * @param xlsInputStream
	 * @param startRow
	 * @param startColumn
	 * @param endRow
	 * @param endColumn
	 * @return List
	 */
	public List easy_ReadXLSActiveSheet_AsList(InputStream xlsInputStream, int startRow, int startColumn, int endRow, int endColumn)
		throws Exception
	{
		List ranges = new List();
		int[] range = new int[4];
		range[0] = startRow;
		range[1] = startColumn;
		range[2] = endRow;
		range[3] = endColumn;
		ranges.addElement(range);

		return readXlsStreamRows(xlsInputStream, null, ranges, false);
	}

	/**
	 * This method reads the active worksheet
	 *
	 * @param fileName
	 * @param rangesString
	 * @return List
	 */
	public List easy_ReadXLSActiveSheet_AsList(String fileName, String rangesString) throws Exception
	{
		List ranges = RangeParser.parse(rangesString);
		if (ranges != null)
			return readXlsFileRows(fileName, null, ranges, false);
		else
		{
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
	}

}
