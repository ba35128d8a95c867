/*
 * Moves sheet data between delimited text and the spreadsheet model. Writing finds the smallest
 * block of rows and columns holding non-empty values and writes it line by line, quoting values
 * that contain separators, line breaks or quotes. Reading takes one record at a time from a
 * BufferedCharReader up to the row separator and splits it with splitRecordFields and
 * measureQuotedPrefix. The fields are stored in a ResultSet or as string cells of new worksheets.
 * Failures are logged and added to errorLog.
 */
package ObnoTec.format;

import ObnoTec.ExcelCell;
import ObnoTec.ExcelDocument;
import ObnoTec.ExcelSheet;
import ObnoTec.ExcelTable;
import ObnoTec.ExcelWorksheet;
import ObnoTec.Util.List;
import ObnoTec.Util.Objects.Internal.ResultSet;
import ObnoTec.Util.Conversion.AlphaFormat;
import ObnoTec.Util.Conversion.DateConversion;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.io.BufferedCharReader;
import ObnoTec.formula.results.BooleanFormulaResult;
import ObnoTec.formula.results.DateFormulaResult;
import ObnoTec.formula.results.FormulaResult;
import ObnoTec.formula.results.NumericFormulaResult;
import ObnoTec.formula.results.StringFormulaResult;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CsvHandler {
	/**
	 * Collects the message of every failure of this instance, each followed by "\n\r". It is never
	 * reset, so getErrorLog returns all messages so far.
	 */
	private String errorLog = "";

	public String getErrorLog() {
		return errorLog;
	}

	/**
	 * The writer is closed on each exit. It is closed without writing anything when the sheet is
	 * not an ExcelWorksheet, has no rows or columns, or holds no non-empty value.
	 */
	public void writeSheetAsText(OutputStreamWriter writer, ExcelDocument doc,
			int sheetNr, String separatorRow, String separatorColumn,
			String[] headerArray) throws IOException {
		try {
			ExcelSheet sheet = doc.easy_getSheetAt(sheetNr);
			if (!(sheet instanceof ExcelWorksheet)) {
				writer.close();
				return;
			}

			ExcelWorksheet currentSheet = (ExcelWorksheet) sheet;
			currentSheet.easy_computeFormulas(doc, false);
			ExcelTable currentDataTable = currentSheet.easy_getExcelTable();

			currentDataTable.validate();

			int rows = currentDataTable.RowCount();
			int columns = currentDataTable.ColumnCount();

			if (rows == 0 || columns == 0) {
				writer.close();
				return;
			}

			// Finds the bounding box of the non-empty cells. For values only at (1,3) and (2,1),
			// it gives rows 1 to 2 and columns 1 to 3. The first hit replaces the initial endCol,
			// and startRow stays -1 when no value exists.
			int startRow = -1, startCol = -1, endRow = rows, endCol = columns;
			for (int i = 0; i < rows; i++)
				for (int j = 0; j < columns; j++) {
					ExcelCell tmpCell = currentDataTable.easy_getCellAt(i, j);
					if (tmpCell != null) {
						if (!tmpCell.getValue().equals("")) {
							if (startRow == -1)
								startRow = i;
							if (startCol == -1) {
								startCol = j;
								endCol = j;
							}

							if (j < startCol)
								startCol = j;
							if (j > endCol)
								endCol = j;
							endRow = i;
						}
					}
				}

			if (startRow == -1) {
				writer.close();
				return;
			}

			// The header needs at least two entries in headerArray. They are written between two
			// rows of 89 dashes.
			if (headerArray != null) {
				String strHeader = "";
				for (int i = 0; i < 89; i++)
					strHeader += "-";

				writer.write(strHeader + separatorRow);
				writer.write(headerArray[0] + separatorRow);
				writer.write(headerArray[1] + separatorRow);
				writer.write(strHeader + separatorRow);
			}

			String cellDataType = "string";
			String line;
			for (int i = startRow; i <= endRow; i++) { // all rows
				line = "";
				for (int j = startCol; j <= endCol; j++) { // all columns
					ExcelCell tmpCell = currentDataTable.easy_getCellAt(i, j);
					if (tmpCell != null) {
						String value = tmpCell.getValue();
						String format = tmpCell.getFormat();

						// A formula cell takes its type and text from its result, with numbers
						// formatted by AlphaFormat. Any other cell uses its own type, or the
						// column's type when its own is null or "automatic" in any letter case.
						if (value.equals(""))
							cellDataType = "string";
						else if (tmpCell.containsFormula()) {
							FormulaResult fResult = tmpCell.getFormulaResult();
							cellDataType = fResult.getDataType();
							if (fResult instanceof StringFormulaResult)
								value = fResult.toString();
							else if (fResult instanceof NumericFormulaResult)
								value = AlphaFormat.format(fResult
										.getNumericValue());
							else if (fResult instanceof DateFormulaResult)
								value = fResult.toString();
							else if (fResult instanceof BooleanFormulaResult)
								value = fResult.toString();
						} else {
							cellDataType = tmpCell.getDataType();
							if (cellDataType == null
									|| cellDataType.toLowerCase().equals(
											"automatic"))
								cellDataType = currentDataTable.easy_getColumnAt(j)
										.getDataType();
						}

						if (!value.equals("")) {
							if (cellDataType.equals("date"))
								value = DateConversion.toDateText(DateFormulaResult.toDateValue(value));
							else if (cellDataType.equals("automatic")
									&& DateConversion.isDateFormat(format))
								value = DateConversion.toDateText(DateFormulaResult.toDateValue(value));
						}

						// quote values which contain separators, line breaks or quotes
						if (value.indexOf(separatorRow) != -1
								|| value.indexOf(separatorColumn) != -1
								|| value.indexOf('\n') != -1
								|| value.indexOf('\r') != -1
								|| value.indexOf('"') != -1) {
							// CRLF inside a quoted value becomes LF; quotes are doubled.
							value = "\"" + value.replaceAll("\r\n", "\n").replace("\"", "\"\"") + "\"";
						}
						line += value;
					}
					// The separator is added even after a missing cell, so every line has the same
					// number of fields.
					if (j < endCol)
						line += separatorColumn;
				}

				// A line made only of separators, meaning every value is empty, becomes an empty
				// line. With three columns and ",", the line ",," has length 2 = (3 - 1) * 1.
				if (line.length() == (endCol - startCol)
						* separatorColumn.length())
					line = "";
				writer.write(line + separatorRow);
			}

			writer.flush();
			writer.close();
		} catch (Exception e) {
			ErrorLogger.log(e);
			this.errorLog += e.getMessage() + "\n\r";
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * Adds each record as a new row of rs, writing fields to 1-based column numbers. No column
	 * limit is applied here. Returns false, after closing the reader, when any step throws.
	 */
	public boolean readTextIntoResultSet(InputStreamReader rdr, ResultSet rs,
			String separatorRow, String separatorColumn) {
		BufferedCharReader reader = new BufferedCharReader(rdr);
		try {
			char[] separatorRowCharArray = separatorRow.toCharArray();
			List columnValues;
			boolean limitColumns = false;
			int columns, currentColumns;
			while (reader.getPosition() < reader.getLength()) {
				columnValues = splitRecordFields(reader
						.readUntil(separatorRowCharArray, separatorColumn),
						separatorColumn,
						limitColumns);

				columns = rs.ColumnCount();
				currentColumns = columnValues.size();

				// If rs has 2 columns and the record has 4 fields, two columns are inserted. When
				// the record is not wider than rs, no columns are added.
				for (int i = 1; i <= currentColumns - columns; i++)
					rs.insertColumn();

				rs.insertRow();
				for (int i = 0; i < currentColumns; i++)
					rs.updateString(i + 1, (String) columnValues.elementAt(i));
				columnValues.clear();
				columnValues = null;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			this.errorLog += e.getMessage() + "\n\r";
			reader.clear();
			reader.close();
			return false;
		}
		reader.clear();
		reader.close();
		return true;
	}

	/**
	 * Splits one record on separatorColumn. A field starting with a quote runs to its closing
	 * quote with doubled quotes collapsed, and any text between that quote and the next separator
	 * is appended. With ",", "a,""b""",c gives a,"b" and c. A trailing empty field is kept as "",
	 * so a,b, gives three fields; an empty line gives none.
	 */
	private List splitRecordFields(String line,
			String separatorColumn,
			boolean limitColumns) {
		List list = new List();
		int separatorColumnPos = line.indexOf(separatorColumn);
		String quote = "\"";

		while (separatorColumnPos != -1) {
			if (line.startsWith(quote)) {
				String newLine = line.substring(1);
				int quotePos = measureQuotedPrefix(newLine, quote);
				// With no closing quote, the rest of the line becomes the last field, taken after
				// the loop.
				if (quotePos == -1) {
					break;
				}

				// nextColumn starts at the closing quote, so the separator found in it lies
				// outside the quotes. Adding quotePos turns that position into one within newLine.
				String nextColumn = newLine.substring(quotePos);
				int separatorColumnPos2 = nextColumn.indexOf(separatorColumn);
				// no separator after the closing quote: the last field, taken after the loop
				if (separatorColumnPos2 == -1) {
					break;
				}

				separatorColumnPos2 += quotePos;

				// Trace for "a""b"x,c: quotePos is 4, the field becomes a"b followed by x, giving
				// a"bx, and c remains in line.
				String tmpStr = newLine.substring(0, 0 + separatorColumnPos2);
				list.addElement(tmpStr.substring(0, 0 + quotePos).replaceAll(
						"\"\"", "\"")
						+ tmpStr.substring(quotePos + 1));

				line = newLine.substring(separatorColumnPos2
						+ separatorColumn.length());
				separatorColumnPos = line.indexOf(separatorColumn);
			} else {
				list.addElement(line.substring(0, 0 + separatorColumnPos));
				line = line.substring(separatorColumnPos
						+ separatorColumn.length());
				separatorColumnPos = line.indexOf(separatorColumn);
			}
		}

		// The last field is unquoted the same way. With no closing quote, doubled quotes are
		// collapsed across the whole rest, so "ab gives ab.
		if (line.startsWith(quote)) {
			String currentColumn = line.substring(1);
			int quotePos = measureQuotedPrefix(currentColumn, quote);

			if (quotePos != -1) {
				line = currentColumn.substring(0, 0 + quotePos).replaceAll(
						"\"\"", "\"")
						+ currentColumn.substring(quotePos + 1);
			} else
				line = currentColumn.replaceAll("\"\"", "\"");
		}

		if (line.length() != 0 || list.size() > 0)
			list.addElement(line);

		// Enforced only when the flag is set; more than 16384 fields (a sheet's columns) abort the
		// whole read.
		if (list.size() > 16384
				&& limitColumns) {
			this.errorLog += "The file contains too many columns.\n\r";
			throw new RuntimeException("The file contains too many columns.");
		}

		return list;
	}

	// position of the closing quote, skipping doubled quotes; -1 if there is none
	private int measureQuotedPrefix(String line, String quote) {
		// Starting both indexes at -2 makes the first pass keep the whole string and add 0 to pos.
		// Each later pass cuts the string after a doubled quote and moves pos past it. For a""b"x,
		// the pair at 1 brings pos to 3, the quote then lies at 1 of b"x, and the result is 4.
		int indexOfQuote = -2, indexOfDoubleQuote = -2;

		int pos = 0;
		while (indexOfQuote == indexOfDoubleQuote) {
			if (indexOfQuote == -1) {
				pos = -1;
				break;
			}

			if (indexOfDoubleQuote + 2 <= line.length())
				line = line.substring(indexOfDoubleQuote + 2);
			else
				line = line.substring(indexOfDoubleQuote + 1);

			pos += indexOfQuote + 2;

			indexOfQuote = line.indexOf(quote);
			indexOfDoubleQuote = line.indexOf(quote + quote);
		}
		if (indexOfQuote != -1)
			pos += indexOfQuote;

		return pos;
	}

	/**
	 * Puts each record into a new selected worksheet "Sheet1", one row per record. Each field
	 * becomes a string-typed cell, with wrapping on when it holds a line feed. After 1048576 rows,
	 * later records go to "Sheet1_1", "Sheet1_2" and so on. A record with more than 16384 fields
	 * ends the read with false, and the sheets already added stay in doc.
	 */
	public boolean readTextIntoDocument(InputStreamReader rdr,
			ExcelDocument doc, String separatorRow, String separatorColumn) {
		BufferedCharReader reader = new BufferedCharReader(rdr);

		try {
			String sheetName = "Sheet1";
			ExcelWorksheet currentSheet = new ExcelWorksheet(sheetName);
			currentSheet.setSheetSelected(true);
			doc.easy_addWorksheet(currentSheet);
			ExcelTable currentDataTable = currentSheet.easy_getExcelTable();
			int currentRow = 0, partOfSheetNr = 0;

			List columnValues;
			int currentColumns;

			char[] separatorRowCharArray = separatorRow.toCharArray();
			boolean limitColumns = true;

			while (reader.getPosition() < reader.getLength()) {
				if (currentRow == 1048576) { // add new sheet
					currentRow = 0;
					partOfSheetNr++;

					currentSheet = new ExcelWorksheet(sheetName + "_"
							+ partOfSheetNr);
					currentDataTable = currentSheet.easy_getExcelTable();
					doc.easy_addWorksheet(currentSheet);
				}

				columnValues = splitRecordFields(reader
						.readUntil(separatorRowCharArray, separatorColumn),
						separatorColumn,
						limitColumns);

				currentColumns = columnValues.size();
				for (int j = 0; j < currentColumns; j++) {
					currentDataTable.easy_getCell(currentRow, j).setValue(
							(String) columnValues.elementAt(j));
					if (((String) columnValues.elementAt(j)).indexOf("\n") != -1)
						currentDataTable.easy_getCell(currentRow, j).setWrap(true);

					currentDataTable.easy_getCell(currentRow, j).setDataType("string");
				}

				currentRow++;
				columnValues.clear();
				columnValues = null;
			}

			currentSheet = null;
			currentDataTable = null;
		} catch (Exception e) {
			ErrorLogger.log(e);
			this.errorLog += e.getMessage() + "\n\r";
			reader.clear();
			reader.close();
			return false;
		}

		reader.clear();
		reader.close();
		return true;
	}
}
