/*
 * Builds XLS workbooks in memory with Apache POI, some of them encrypted, and reads them back
 * through OleWriter.openWorkbook and WorkbookSheetReader. poiBook makes the file bytes. open
 * parses the compound file into a six-slot array of reader, directory entries, state and stream
 * chains. load passes that array to readWorkbook and then readSummaryInformation to fill a new
 * ExcelDocument. Every read pass uses up its BiffReader, so each pass calls open again on the same
 * bytes. The tests cover a full load, result-set, XML and sheet-name reads, passwords, refusal
 * without a licence, row and column limits, and a file that also holds an older "Book" stream.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.ResultSet;
import java.util.Calendar;

import org.apache.poi.hssf.record.FilePassRecord;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.Test;

import ObnoTec.Util.List;
import ObnoTec.Util.io.BiffReader;
import ObnoTec.biff.WorkbookData;
import ObnoTec.format.WorkbookSheetReader;
import ObnoTec.ole.OleWriter;
import ObnoTec.ole.SectorChain;

/** XLS files written by POI, read through OleWriter.openWorkbook and WorkbookSheetReader as ExcelDocument reads them. */
public class XlsReadTest
{
	/** A text longer than one record, so that its shared string goes on in CONTINUE records. */
	static final String LONG = "\u00fc" + "abc".repeat(3000);

	/** Two sheets: "Data" with text, numbers, a date, a boolean, a formula, a merge, a bold cell; "Second" active. */
	static byte[] poiBook(String password, EncryptionMode mode) throws Exception
	{
		// Both the workbook and the buffer are closed when the method returns, after toByteArray
		// has copied the written bytes.
		try (HSSFWorkbook wb = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			Sheet data = wb.createSheet("Data");
			// Sheet "Second" exists before any formula refers to it, and index 1 is the sheet that
			// setActiveSheet picks below.
			Row second = wb.createSheet("Second").createRow(0);
			second.createCell(0).setCellValue("x");
			// Column 1 stays empty, so the XML test expects a blank Data element between x and z.
			second.createCell(2).setCellValue("z");
			Font bold = wb.createFont();
			bold.setBold(true);
			// A 14-point height, which the load test reads back through getFontSize.
			bold.setFontHeightInPoints((short)14);
			CellStyle boldStyle = wb.createCellStyle();
			boldStyle.setFont(bold);
			CellStyle dateStyle = wb.createCellStyle();
			// The format string is stored as given, and getFormat must return exactly this text.
			dateStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
			Row r0 = data.createRow(0);
			r0.createCell(0).setCellValue("Name");
			r0.getCell(0).setCellStyle(boldStyle);
			r0.createCell(1).setCellValue("Value");
			// POI's XOR writer garbles a stream with CONTINUE records, so that book goes without
			if (mode != EncryptionMode.xor)
				r0.createCell(2).setCellValue(LONG);
			// B2 = 1.5 and B3 = 40 feed the SUM in row 3: (1.5 + 40) * 2 = 83.
			data.createRow(1).createCell(0).setCellValue("alpha");
			data.getRow(1).createCell(1).setCellValue(1.5);
			data.createRow(2).createCell(0).setCellValue("beta");
			data.getRow(2).createCell(1).setCellValue(40);
			// clear() zeroes the time fields, so the date cell holds midnight and reads back with
			// 00:00:00.
			Calendar day = Calendar.getInstance();
			day.clear();
			day.set(2024, Calendar.MARCH, 15);
			data.createRow(3).createCell(0).setCellValue(day);
			data.getRow(3).getCell(0).setCellStyle(dateStyle);
			// After evaluateAll the cached result is 83, and readSheet returns that text for this
			// cell.
			data.getRow(3).createCell(1).setCellFormula("SUM(B2:B3)*2");
			data.createRow(4).createCell(0).setCellValue(true);
			// A5 is true, so the IF gives "yes", joined to Second!A1 "x" as "yesx".
			data.getRow(4).createCell(1).setCellFormula("IF(A5,\"yes\",\"no\")&Second!A1");
			data.createRow(5).createCell(0).setCellValue("merged");
			// One merge on row 5, columns 0 to 1, checked as first row 5 and last column 1.
			data.addMergedRegion(new CellRangeAddress(5, 5, 0, 1));
			wb.setActiveSheet(1);
			// Stores cached formula results in the file, so the reader can return 83 and "yesx"
			// without evaluating.
			wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
			wb.getSummaryInformation();
			// Creates both property sets, so the two setters below have objects to write to.
			wb.createInformationProperties();
			wb.getSummaryInformation().setTitle("Read title");
			wb.getDocumentSummaryInformation().setCompany("Read company");
			// POI encrypts with RC4 CryptoAPI unless the workbook already has a FILEPASS of another kind
			if (mode != null)
				wb.getInternalWorkbook().getRecords().add(1, new FilePassRecord(mode));
			// The POI password is a thread-wide setting. A null password writes the file
			// unencrypted.
			Biff8EncryptionKey.setCurrentUserPassword(password);
			try
			{
				wb.write(out);
			}
			finally
			{
				// Reset in finally, so later POI writes and reads on this thread are not encrypted
				// or decrypted by accident.
				Biff8EncryptionKey.setCurrentUserPassword(null);
			}
			return out.toByteArray();
		}
	}

	/** openWorkbook and the entry loop of ExcelDocument: {reader, entries, state, workbook chain, in mini stream, root chain}. */
	static Object[] open(byte[] file)
	{
		// The reader is read forward only, which is why callers reopen the bytes for each pass.
		BiffReader reader = new BiffReader(new ByteArrayInputStream(file));
		List entries = new List();
		Object[] state = new Object[5];
		OleWriter ole = new OleWriter();
		// A false result fails the test with OleWriter's own message.
		assertTrue(ole.openWorkbook(reader, entries, state), ole.getErrorMessage());
		// Slots are reader, entries, state, Workbook chain, mini-stream flag and root chain,
		// filled in the loop below.
		Object[] result = { reader, entries, state, null, false, null };
		for (int i = 0; i < entries.size(); i++)
		{
			// Each entry is an Object[] of name, chain and a "true"/"false" flag text.
			Object[] entry = (Object[])entries.elementAt(i);
			// The Root Entry chain is handed on as the last chain argument of every read.
			if (entry[0].equals("Root Entry"))
				result[5] = entry[1];
			else if (entry[0].equals("Workbook") && result[3] == null)
			{
				// The null check keeps the first Workbook entry if the directory lists more than
				// one.
				result[3] = entry[1];
				// The flag is compared as text, so anything other than "true" counts as false.
				result[4] = entry[2].equals("true");
			}
		}
		return result;
	}

	/** The load of easy_LoadXLSFile after the licence check: a new workbook, readWorkbook, then the summary streams. */
	static ExcelDocument load(byte[] file, String password, WorkbookSheetReader wsr)
	{
		ExcelDocument doc = new ExcelDocument();
		// The password given here is the one the reader tries on an encrypted book; callers pass
		// "" for plain files.
		doc.easy_getOptions().setEncryptionOptions(0, password);
		// readWorkbook fills this fresh WorkbookData. A reused one would carry earlier records.
		doc.workbook = new WorkbookData();
		Object[] o = open(file);
		boolean read = wsr.readWorkbook(doc, doc.workbook, doc.ExcelTabs, (BiffReader)o[0], (Object[])o[2], (SectorChain)o[3], (Boolean)o[4],
			(SectorChain)o[5], "", "/");
		// Null tells the caller that the read failed; the reason stays in wsr.getErrorMessage().
		if (!read)
			return null;
		Object[] state = (Object[])o[2];
		// The summary streams are found from the entry list and the root chain. State slots 2 and
		// 3 are stored as objects and parsed from their text.
		wsr.readSummaryInformation(doc.getSummaryInformation(), doc.getDocumentSummaryInformation(), (BiffReader)o[0], (List)o[1], (SectorChain)o[5],
			Integer.parseInt(state[2].toString()), Integer.parseInt(state[3].toString()), new OleWriter());
		return doc;
	}

	/**
	 * May return null where no cell was created, as callers that compare absent cells check.
	 */
	static ExcelCell cell(ExcelDocument doc, int sheet, int row, int col)
	{
		return ((ExcelWorksheet)doc.easy_getSheetAt(sheet)).easy_getExcelTable().easy_getCellAt(row, col);
	}

	@Test
	public void loadFillsTheDocument() throws Exception
	{
		WorkbookSheetReader wsr = new WorkbookSheetReader();
		ExcelDocument doc = load(poiBook(null, null), "", wsr);
		assertNotNull(doc, wsr.getErrorMessage());
		assertEquals(2, doc.SheetCount());
		assertEquals("Data", doc.easy_getSheetAt(0).getSheetName());
		assertEquals("Second", doc.easy_getSheetAt(1).getSheetName());
		// Index 1 comes from setActiveSheet(1) in poiBook.
		assertEquals(1, doc.getCurrentSheet());
		assertEquals("Name", cell(doc, 0, 0, 0).getValue());
		assertTrue(cell(doc, 0, 0, 0).IsBold());
		assertEquals(14, cell(doc, 0, 0, 0).getFontSize());
		assertFalse(cell(doc, 0, 1, 0).IsBold());
		assertEquals("1.5", cell(doc, 0, 1, 1).getValue());
		assertEquals("numeric", cell(doc, 0, 1, 1).getDataType());
		// The date comes back as month/day/year text with a time part, typed "date", with its
		// source format kept.
		assertEquals("03/15/2024 00:00:00", cell(doc, 0, 3, 0).getValue());
		assertEquals("date", cell(doc, 0, 3, 0).getDataType());
		assertEquals("yyyy-mm-dd", cell(doc, 0, 3, 0).getFormat());
		// Formula cells return the formula text with a leading "=", not the cached result.
		assertEquals("=SUM(B2:B3)*2", cell(doc, 0, 3, 1).getValue());
		assertEquals("=IF(A5,\"yes\",\"no\")&Second!A1", cell(doc, 0, 4, 1).getValue());
		// A boolean reads as upper-case "TRUE" with data type "boolean".
		assertEquals("TRUE", cell(doc, 0, 4, 0).getValue());
		assertEquals("boolean", cell(doc, 0, 4, 0).getDataType());
		ExcelTable table = ((ExcelWorksheet)doc.easy_getSheetAt(0)).easy_getExcelTable();
		assertEquals(1, table.MergeCellRangesCount());
		assertEquals(5, table.easy_getCellMergingFirstRow(0));
		assertEquals(1, table.easy_getCellMergingLastCol(0));
		assertEquals("x", cell(doc, 1, 0, 0).getValue());
		// The long text spans CONTINUE records, so equality shows the pieces were joined.
		assertEquals(LONG, cell(doc, 0, 0, 2).getValue());
		assertEquals("Read title", doc.getSummaryInformation().getTitle());
		assertEquals("Read company", doc.getDocumentSummaryInformation().getCompany());
	}

	@Test
	public void sheetReadsGiveResultSetXmlAndNames() throws Exception
	{
		byte[] file = poiBook(null, null);
		Object[] o = open(file);
		ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
		List ranges = new List();
		// Each range is {first row, first column, last row, last column}: rows 1 to 3 of A:B, then
		// the single cell B5.
		ranges.addElement(new int[] { 1, 0, 3, 1 });
		ranges.addElement(new int[] { 4, 1, 4, 1 });
		WorkbookSheetReader wsr = new WorkbookSheetReader();
		assertTrue(wsr.readSheet(null, rs, "Data", ranges, false, (BiffReader)o[0], (Object[])o[2], (SectorChain)o[3], (Boolean)o[4], (SectorChain)o[5]),
			wsr.getErrorMessage());
		// The last row comes from the B5 range alone, so its second column is null. 83 and "yesx"
		// are cached formula results.
		String[][] expected = { { "alpha", "1.5" }, { "beta", "40" }, { "03/15/2024 00:00:00", "83" }, { "yesx", null } };
		for (String[] row : expected)
		{
			assertTrue(rs.next());
			assertEquals(row[0], rs.getString(1));
			assertEquals(row[1], rs.getString(2));
		}
		// Exactly four rows, one per expected entry, with no extra row for the second range.
		assertFalse(rs.next());

		// The earlier read used up the reader, so the file is opened again.
		o = open(file);
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// With no sheet name, the output holds the active sheet: the row with x, a blank and z.
		assertTrue(new WorkbookSheetReader().writeXml(null, null, xml, (BiffReader)o[0], (Object[])o[2], (SectorChain)o[3], (Boolean)o[4], (SectorChain)o[5], null));
		assertTrue(xml.toString("UTF-8").matches("(?s).*<Table>.*<Row>\\s*<Data>x</Data>\\s*<Data>\\s*</Data>\\s*<Data>z</Data>\\s*</Row>\\s*</Table>.*"), xml.toString("UTF-8"));

		o = open(file);
		List names = new WorkbookSheetReader().readSheetNames(null, (BiffReader)o[0], (Object[])o[2], (SectorChain)o[3], (Boolean)o[4], (SectorChain)o[5]);
		// The returned List compares equal to a java.util.List, element by element.
		assertEquals(java.util.List.of("Data", "Second"), names);

		o = open(file);
		WorkbookSheetReader missing = new WorkbookSheetReader();
		// A sheet name not in the book makes readSheet return false, and the message names it.
		assertFalse(missing.readSheet(null, new ObnoTec.Util.Objects.Internal.ResultSet(), "Nope", ranges, false, (BiffReader)o[0], (Object[])o[2],
			(SectorChain)o[3], (Boolean)o[4], (SectorChain)o[5]));
		assertTrue(missing.getErrorMessage().contains("Nope"));
	}

	@Test
	public void encryptedWorkbooksOpenWithTheirPasswordOnly() throws Exception
	{
		// A null mode leaves POI's default RC4 CryptoAPI; the other two force their own FILEPASS.
		for (EncryptionMode mode : new EncryptionMode[] { null, EncryptionMode.binaryRC4, EncryptionMode.xor })
		{
			byte[] file = poiBook("s3cret", mode);
			WorkbookSheetReader wsr = new WorkbookSheetReader();
			ExcelDocument doc = load(file, "s3cret", wsr);
			assertNotNull(doc, mode + ": " + wsr.getErrorMessage());
			assertEquals("alpha", cell(doc, 0, 1, 0).getValue());
			assertEquals("=SUM(B2:B3)*2", cell(doc, 0, 3, 1).getValue());
			// The XOR book has no long text cell, so C1 is absent and null is expected there.
			assertEquals(mode == EncryptionMode.xor ? null : LONG, cell(doc, 0, 0, 2) == null ? null : cell(doc, 0, 0, 2).getValue());
			assertEquals("x", cell(doc, 1, 0, 0).getValue());

			WorkbookSheetReader wrong = new WorkbookSheetReader();
			// A wrong password makes load return null, with a message starting "Invalid
			// password!".
			assertNull(load(file, "other", wrong));
			assertTrue(wrong.getErrorMessage().startsWith("Invalid password!"), wrong.getErrorMessage());
		}
	}

	@Test
	public void xlsReadsAreRefusedWithoutLicence() throws Exception
	{
		byte[] file = poiBook(null, null);
		ExcelDocument doc = new ExcelDocument();
		// Without a licence the load returns false instead of throwing, and leaves the product
		// error text.
		assertFalse(doc.easy_LoadXLSFile(new ByteArrayInputStream(file)));
		assertTrue(doc.easy_getError().startsWith("ObnoTec Professional for JAVA 9.0.0: "), doc.easy_getError());
		// The sheet read methods throw instead.
		assertThrows(Exception.class, () -> doc.easy_ReadXLSSheet_AsList(new ByteArrayInputStream(file), "Data"));
		assertThrows(Exception.class, () -> doc.easy_ReadXLSActiveSheet_AsResultSet(new ByteArrayInputStream(file)));
		assertThrows(Exception.class, () -> doc.easy_ReadXLSSheet_AsXML(new ByteArrayOutputStream(), new ByteArrayInputStream(file), "Data"));
		assertThrows(Exception.class, () -> doc.easy_ReadXLSFile_SheetNames(new ByteArrayInputStream(file)));
		// The error text is still set after the throwing calls.
		assertTrue(doc.easy_getError().startsWith("ObnoTec Professional for JAVA 9.0.0: "), doc.easy_getError());
	}

	/** The XLS load and reads set their limits before the licence check, so refused calls show the limits coming back. */
	@Test
	public void xlsLoadsAndReadsLeaveTheRowAndColumnLimitsAsTheyFoundThem() throws Exception
	{
		// One worksheet, read back as "Sheet1". Row 69999 makes 70000 rows, more than an XLS sheet
		// can hold.
		ExcelDocument big = new ExcelDocument(1);
		((ExcelWorksheet) big.easy_getSheetAt(0)).easy_getExcelTable().easy_getCell(69999, 0).setValue("last");
		byte[] file = poiBook(null, null);
		ExcelDocument other = new ExcelDocument();
		// A refused load on another document must not leave XLS limits in force.
		assertFalse(other.easy_LoadXLSFile(new ByteArrayInputStream(file)));
		// All 70000 rows still list after the refused load.
		assertEquals(70000, big.easy_ReadExcelWorksheet_AsList("Sheet1").size());
		assertThrows(Exception.class, () -> other.easy_ReadXLSSheet_AsList(new ByteArrayInputStream(file), "Data"));
		assertThrows(Exception.class, () -> other.easy_ReadXLSSheet_AsXML(new ByteArrayOutputStream(), new ByteArrayInputStream(file), "Data"));
		// And still after the refused sheet and XML reads.
		assertEquals(70000, big.easy_ReadExcelWorksheet_AsList("Sheet1").size());
	}

	/** Item 8 of issue 30: a file with both a "Workbook" and a "Book" stream (97 & 5.0/95) reads as 97; "Book" alone is refused. */
	@Test
	public void workbookBesideBookStreamReads() throws Exception
	{
		// POIFS re-opens POI's file so streams can be added or removed.
		try (org.apache.poi.poifs.filesystem.POIFSFileSystem fs = new org.apache.poi.poifs.filesystem.POIFSFileSystem(new ByteArrayInputStream(poiBook(null, null))))
		{
			// Adds 4096 zero bytes as a "Book" stream beside "Workbook".
			fs.getRoot().createDocument("Book", new ByteArrayInputStream(new byte[4096]));
			ByteArrayOutputStream dual = new ByteArrayOutputStream();
			fs.writeFilesystem(dual);
			WorkbookSheetReader wsr = new WorkbookSheetReader();
			// With both streams present, the reader takes "Workbook" and loads normally.
			assertEquals("Name", cell(load(dual.toByteArray(), "", wsr), 0, 0, 0).getValue(), wsr.getErrorMessage());
			// Now only "Book" remains.
			fs.getRoot().getEntry("Workbook").delete();
			ByteArrayOutputStream old = new ByteArrayOutputStream();
			fs.writeFilesystem(old);
			OleWriter ole = new OleWriter();
			assertFalse(ole.openWorkbook(new BiffReader(new ByteArrayInputStream(old.toByteArray())), new List(), new Object[5]));
			// openWorkbook refuses the "Book"-only file with this exact message.
			assertEquals("MS Excel 5.0/95 workbook. Version not supported", ole.getErrorMessage());
		}
	}
}
