/*
 * Writes ExcelDocuments through the same steps easy_WriteXLSFile takes after its licence check,
 * then opens the bytes with POI and with the XLS reader. write prepares the workbook, sums
 * workbook and sheet BIFF lengths to place each sheet's BOF offset, builds the directory,
 * allocates sectors and writes the master list. It then writes the streams in directory order, and
 * finally the sector tables, the directory and the closing of the stream. document builds a shared
 * fixture. The tests check POI's view, an encrypted round trip, list and result-set inserts, a VBA
 * project, refusal without a licence and cleared warnings.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.record.ProtectRecord;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.junit.jupiter.api.Test;

import ObnoTec.FileProperties.writer.PropertySetWriter;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.Util.io.BiffReader;
import ObnoTec.Util.io.BiffWriter;
import ObnoTec.format.WorkbookSheetReader;
import ObnoTec.ole.CompoundHeader;
import ObnoTec.ole.DirectoryEntry;
import ObnoTec.ole.OleWriter;
import ObnoTec.ole.SectorChain;

/** Documents written through the steps of easy_WriteXLSFile after the licence check, read back by POI and by the XLS reader. */
public class XlsWriteTest
{
	/** The steps of easy_WriteXLSFile(OutputStream) after assignPair, up to the closed stream. */
	static byte[] write(ExcelDocument doc) throws Exception
	{
		WorkbookSheetReader wb = new WorkbookSheetReader();
		List pivots = new List();
		// prepare gets the pivots list, which buildPivotDirectory and writeStreams use later.
		// Lengths are taken only after it has run.
		wb.prepare(doc, doc.workbook, doc.VB != null, pivots);
		// Sheet BOFs follow the workbook globals. Globals of 1000 bytes and sheets of 500 and 300
		// give offsets 1000 and 1500, and a total of 1800.
		long bofOffset = doc.workbook.BIFFsLength();
		for (int i = 0; i < doc.SheetCount(); i++)
		{
			doc.easy_getSheetAt(i).setOffsetBOF(bofOffset);
			bofOffset += doc.easy_getSheetAt(i).BIFFsLength();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BiffWriter writer = new BiffWriter(out);
		// The header supplies the mini-stream cutoff and both sector sizes used by every step
		// below.
		CompoundHeader header = new CompoundHeader(true);
		long cutoff = header.getMiniStreamCutoff();
		int miniSectorSize = header.getMiniSectorSize(), sectorSize = header.getSectorSize();
		OleWriter ole = new OleWriter();
		// Each directory item is an Object[] of DirectoryEntry and a tag: a stream name or a List
		// of children.
		List streams = ole.buildPivotDirectory(bofOffset, cutoff, miniSectorSize, doc.VB, pivots);
		// The chains array is used later through slots 1, 2 and 3 for the sector index tables.
		Object[] chains = ole.allocateSectors(streams, header, doc.VB);
		ole.writeMasterSectorList(writer, chains);
		PropertySetWriter properties = new PropertySetWriter();
		for (int i = 0; i < streams.size(); i++)
		{
			Object[] stream = (Object[])streams.elementAt(i);
			// With a VBA project, a Workbook stream below the cutoff goes into the mini stream and
			// is written through writeStreams instead.
			if ("Workbook stream".equals(stream[1]) && (doc.VB == null || bofOffset >= cutoff))
				wb.writeWorkbookStream(doc, doc.workbook, doc.VB, writer, sectorSize, cutoff, miniSectorSize, bofOffset);
			else if ("SummaryInformation stream".equals(stream[1]))
				properties.writeSummaryInformation(writer, doc.getSummaryInformation(), sectorSize, cutoff);
			else if ("DocumentSummaryInformation stream".equals(stream[1]))
				properties.writeDocumentSummaryInformation(writer, doc.getDocumentSummaryInformation(), sectorSize, cutoff);
			else if (stream[1] instanceof List)
				ole.writeStreams(doc, doc.workbook, doc.VB, writer, (List)stream[1], ((DirectoryEntry)stream[0]).getSize(), sectorSize, cutoff,
					miniSectorSize, bofOffset, null, pivots);
		}
		// The index tables go after all stream data, in the order 3, 2, 1, then the directory.
		ole.writeSectorIndexes(writer, (SectorChain)chains[3], sectorSize);
		ole.writeSectorIndexesPadded(writer, (SectorChain)chains[2], sectorSize);
		ole.writeSectorIndexesAligned(writer, (SectorChain)chains[1], sectorSize);
		ole.writeDirectory(writer, streams, sectorSize);
		// close flushes BiffWriter into the byte buffer before toByteArray.
		writer.close();
		// Both messages are joined, so an error from either the sheet writer or the OLE writer
		// fails here.
		assertEquals("", wb.getErrorMessage() + ole.getErrorMessage());
		return out.toByteArray();
	}

	/** Two worksheets (the second selected and current), a chart sheet, protection with a password. */
	static ExcelDocument document()
	{
		ExcelDocument doc = new ExcelDocument();
		ExcelWorksheet data = new ExcelWorksheet("Data");
		doc.easy_addWorksheet(data);
		ExcelTable t = data.easy_getExcelTable();
		// Numbers given as text are written as numbers: POI reads 20.5 from A2.
		t.easy_getCell(0, 0).setValue("10");
		t.easy_getCell(1, 0).setValue("20.5");
		t.easy_getCell(2, 0).setValue("30");
		// Text starting with "=" becomes a formula.
		t.easy_getCell(3, 0).setValue("=SUM(A1:A3)");
		t.easy_getCell(0, 1).setValue("Total");
		t.easy_getCell(0, 1).setBold(true);
		t.easy_getCell(0, 1).setFontSize(14);
		t.easy_getCell(0, 1).setFontName("Courier New");
		// Underline style 1 reads back as POI underline 1.
		t.easy_getCell(1, 0).setUnderlineStyle(1);
		// Date text in the reader's own format, marked "date", so POI sees a date-formatted cell.
		t.easy_getCell(1, 1).setValue("03/15/2024 00:00:00");
		t.easy_getCell(1, 1).setDataType("date");
		t.easy_getCell(2, 1).setValue("TRUE");
		t.easy_getCell(2, 1).setDataType("boolean");
		t.easy_getCell(4, 0).setValue("merged text");
		t.easy_getCell(4, 0).setWrap(true);
		// Merges row 4, columns 0 to 2, which POI shows as A5:C5.
		t.easy_mergeCells(4, 0, 4, 2);
		// Refers to sheet Second before it is added, and joins Second!A1, a space and B1.
		t.easy_getCell(5, 0).setValue("=Second!A1&\" \"&B1");
		ExcelWorksheet second = new ExcelWorksheet("Second");
		// Second is selected and, through setCurrentSheet, the active sheet index 1.
		second.setSheetSelected(true);
		doc.easy_addWorksheet(second);
		second.easy_getExcelTable().easy_getCell(0, 0).setValue("Ünïcode text");
		// The long text needs CONTINUE records in the written string table.
		second.easy_getExcelTable().easy_getCell(0, 1).setValue(XlsReadTest.LONG);
		// A third, chart sheet over A1:A3 with chart type 2, read back as an ExcelChartSheet.
		doc.easy_addChart("Chart", "Data!$A$1:$A$3", 2);
		doc.setCurrentSheet(1);
		doc.getSummaryInformation().setAuthor("Writer");
		// Sets workbook protection with a password; POI checks the PROTECT record.
		doc.setWorkbookProtection(true, true, "guard");
		return doc;
	}

	@Test
	public void writtenWorkbookOpensInPoi() throws Exception
	{
		byte[] file = write(document());
		try (HSSFWorkbook poi = new HSSFWorkbook(new ByteArrayInputStream(file)))
		{
			assertEquals(3, poi.getNumberOfSheets());
			assertEquals("Data", poi.getSheetName(0));
			assertEquals("Second", poi.getSheetName(1));
			assertEquals("Chart", poi.getSheetName(2));
			assertEquals(1, poi.getActiveSheetIndex());
			HSSFSheet data = poi.getSheet("Data");
			assertEquals(20.5, data.getRow(1).getCell(0).getNumericCellValue());
			HSSFCell sum = data.getRow(3).getCell(0);
			assertEquals(CellType.FORMULA, sum.getCellType());
			assertEquals("SUM(A1:A3)", sum.getCellFormula());
			assertEquals("Second!A1&\" \"&B1", data.getRow(5).getCell(0).getCellFormula());
			// The cached result written by the writer: 10 + 20.5 + 30 = 60.5.
			assertEquals(60.5, sum.getNumericCellValue());
			// The cached string result: "Ünïcode text" + " " + "Total".
			assertEquals("Ünïcode text Total", data.getRow(5).getCell(0).getStringCellValue());
			HSSFCell total = data.getRow(0).getCell(1);
			assertEquals("Total", total.getStringCellValue());
			assertTrue(poi.getFontAt(total.getCellStyle().getFontIndex()).getBold());
			assertEquals(14, poi.getFontAt(total.getCellStyle().getFontIndex()).getFontHeightInPoints());
			assertEquals("Courier New", poi.getFontAt(total.getCellStyle().getFontIndex()).getFontName());
			assertEquals(1, poi.getFontAt(data.getRow(1).getCell(0).getCellStyle().getFontIndex()).getUnderline());
			HSSFCell date = data.getRow(1).getCell(1);
			assertEquals(java.time.LocalDateTime.of(2024, 3, 15, 0, 0), date.getLocalDateTimeCellValue());
			assertTrue(org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(date));
			assertTrue(data.getRow(2).getCell(1).getBooleanCellValue());
			assertEquals("A5:C5", data.getMergedRegion(0).formatAsString());
			assertTrue(data.getRow(4).getCell(0).getCellStyle().getWrapText());
			assertEquals("Ünïcode text", poi.getSheet("Second").getRow(0).getCell(0).getStringCellValue());
			assertEquals(XlsReadTest.LONG, poi.getSheet("Second").getRow(0).getCell(1).getStringCellValue());
			assertTrue(((ProtectRecord)poi.getInternalWorkbook().findFirstRecordBySid(ProtectRecord.sid)).getProtect());
			assertEquals("Writer", poi.getSummaryInformation().getAuthor());
		}
	}

	@Test
	public void writtenWorkbookReadsBackThroughTheXlsReader() throws Exception
	{
		ExcelDocument doc = document();
		// Mode 1 with a password encrypts the file, so both readers below need that password.
		doc.easy_getOptions().setEncryptionOptions(1, "open sesame");
		byte[] file = write(doc);
		WorkbookSheetReader wsr = new WorkbookSheetReader();
		ExcelDocument back = XlsReadTest.load(file, "open sesame", wsr);
		assertNotNull(back, wsr.getErrorMessage());
		assertEquals(3, back.SheetCount());
		assertEquals("Data!$A$1:$A$3", ((ExcelChartSheet)back.easy_getSheetAt(2)).getDataRange());
		assertEquals(2, ((ExcelChartSheet)back.easy_getSheetAt(2)).getChartType());
		assertEquals(1, back.getCurrentSheet());
		// Compares the values of the first six rows and three columns, with null standing for a
		// cell on neither side.
		for (int r = 0; r < 6; r++)
			for (int c = 0; c < 3; c++)
			{
				ExcelCell written = XlsReadTest.cell(doc, 0, r, c), read = XlsReadTest.cell(back, 0, r, c);
				assertEquals(written == null ? null : written.getValue(), read == null ? null : read.getValue(), "cell " + r + "," + c);
			}
		assertTrue(XlsReadTest.cell(back, 0, 0, 1).IsBold());
		assertEquals("Courier New", XlsReadTest.cell(back, 0, 0, 1).getFontName());
		assertEquals(1, XlsReadTest.cell(back, 0, 1, 0).getUnderlineStyle());
		assertEquals("Writer", back.getSummaryInformation().getAuthor());
		// POI's password is thread-wide and is reset in finally, so other tests are not affected.
		Biff8EncryptionKey.setCurrentUserPassword("open sesame");
		try (HSSFWorkbook poi = new HSSFWorkbook(new ByteArrayInputStream(file)))
		{
			assertEquals("Total", poi.getSheet("Data").getRow(0).getCell(1).getStringCellValue());
		}
		finally
		{
			Biff8EncryptionKey.setCurrentUserPassword(null);
		}
	}

	@Test
	public void listAndResultSetAreWrittenAsTheFromMethodsInsertThem() throws Exception
	{
		ExcelDocument doc = new ExcelDocument();
		List rows = new List();
		// Two rows, each a List of two strings.
		for (String[] values : new String[][] { { "a", "1" }, { "b", "2" } })
		{
			List row = new List();
			row.addAll(java.util.List.of(values));
			rows.addElement(row);
		}
		ExcelWorksheet fromList = new ExcelWorksheet();
		fromList.setSheetName("List");
		fromList.setSheetSelected(true);
		doc.easy_addWorksheet(fromList);
		// No header row is added: "b" is on row 1, and its "2" becomes a number.
		fromList.easy_insertList(rows, new ExcelAutoFormat());
		Object[] o = XlsReadTest.open(XlsReadTest.poiBook(null, null));
		ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
		// Reads all of Data, with no ranges and the flag true, into a result set to insert below.
		assertTrue(new WorkbookSheetReader().readSheet(null, rs, "Data", null, true, (BiffReader)o[0], (Object[])o[2], (SectorChain)o[3], (Boolean)o[4],
			(SectorChain)o[5]));
		ExcelWorksheet fromResultSet = new ExcelWorksheet();
		fromResultSet.setSheetName("ResultSet");
		doc.easy_addWorksheet(fromResultSet);
		// With both flags true, alpha, the second row of Data, lands on row 2 of the written
		// sheet, and 1.5 stays numeric.
		fromResultSet.easy_insertResultSet(rs, new ExcelAutoFormat(), true);
		try (HSSFWorkbook poi = new HSSFWorkbook(new ByteArrayInputStream(write(doc))))
		{
			assertEquals("b", poi.getSheet("List").getRow(1).getCell(0).getStringCellValue());
			assertEquals(2, poi.getSheet("List").getRow(1).getCell(1).getNumericCellValue());
			HSSFSheet sheet = poi.getSheet("ResultSet");
			assertEquals("alpha", sheet.getRow(2).getCell(0).getStringCellValue());
			assertEquals(1.5, sheet.getRow(2).getCell(1).getNumericCellValue());
		}
	}

	@Test
	public void vbaProjectIsWrittenBackAndReadAgain() throws Exception
	{
		ExcelDocument doc = new ExcelDocument();
		ExcelWorksheet sheet = new ExcelWorksheet("Macro");
		doc.easy_addWorksheet(sheet);
		sheet.easy_getExcelTable().easy_getCell(0, 0).setValue("small");
		// A _VBA_PROJECT_CUR storage with two children: the VBA storage holding a "dir" stream,
		// and a PROJECT stream.
		doc.VB = node("_VBA_PROJECT_CUR", null, node("VBA", null, node("dir", new byte[] { 1, 2, 3 })), node("PROJECT", "ID=\"{1}\"".getBytes()));
		// a workbook under 4096 bytes with a VBA project goes into the mini stream
		byte[] file = write(doc);
		// POI still reads the sheet and sees the VBA storage in the directory.
		try (HSSFWorkbook poi = new HSSFWorkbook(new ByteArrayInputStream(file)))
		{
			assertEquals("small", poi.getSheet("Macro").getRow(0).getCell(0).getStringCellValue());
			assertTrue(poi.getDirectory().hasEntry("_VBA_PROJECT_CUR"));
		}
		Object[] o = XlsReadTest.open(file);
		Object[] state = (Object[])o[2];
		// Rebuilds the VBA tree from the written directory, using the same entry list, root chain
		// and state slots as the summary read.
		TreeNode vb = new WorkbookSheetReader().readVbaProject((BiffReader)o[0], (List)o[1], (SectorChain)o[5], Integer.parseInt(state[2].toString()),
			Integer.parseInt(state[3].toString()), new OleWriter());
		// The node's user object is the same {entry, bytes, text} array that node builds, with the
		// entry first.
		assertEquals("_VBA_PROJECT_CUR", ((DirectoryEntry)((Object[])vb.getUserObject())[0]).getName());
		assertEquals(2, vb.getChildCount());
	}

	/**
	 * A null data array makes a storage (type 1, size 0); data makes a stream (type 2) of its
	 * length.
	 */
	private static TreeNode node(String name, byte[] data, TreeNode... children)
	{
		DirectoryEntry entry = new DirectoryEntry(true);
		entry.setName(name);
		entry.setType((short)(data == null ? 1 : 2));
		entry.setSize(data == null ? 0 : data.length);
		short[] bytes = data == null ? null : new short[data.length];
		// Bytes are widened one by one into shorts, so 1, 2, 3 stay 1, 2, 3.
		for (int i = 0; data != null && i < data.length; i++)
			bytes[i] = data[i];
		// The third slot is always an empty string here.
		TreeNode node = new TreeNode(new Object[] { entry, bytes, "" });
		for (TreeNode child : children)
			node.add(child);
		return node;
	}

	@Test
	public void xlsWriteIsRefusedWithoutLicence() throws Exception
	{
		ExcelDocument doc = document();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The write throws without a licence.
		assertThrows(Exception.class, () -> doc.easy_WriteXLSFile(out));
		// Nothing reaches the stream before the refusal.
		assertEquals(0, out.size());
		assertTrue(doc.easy_getError().startsWith("ObnoTec Professional for JAVA 9.0.0: "), doc.easy_getError());
	}

	/** The warnings are cleared before the licence check, as the error log is, so a refused write shows it. */
	@Test
	public void eachXlsXlsxAndXlsbWriteStartsWithNoWarnings() throws Exception
	{
		ExcelDocument doc = new ExcelDocument(1);
		// secondaryMessages is private, so reflection puts a warning in place before each write.
		java.lang.reflect.Field warnings = ExcelDocument.class.getDeclaredField("secondaryMessages");
		warnings.setAccessible(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (org.junit.jupiter.api.function.Executable write : new org.junit.jupiter.api.function.Executable[] {
				() -> doc.easy_WriteXLSFile(out), () -> doc.easy_WriteXLSXFile(out), () -> doc.easy_WriteXLSBFile(out) })
		{
			// Reset before each write, so each format's refused write must clear it on its own.
			warnings.set(doc, "Unknown function NOSUCHFUNC\n");
			assertThrows(Exception.class, write);
			// easy_getWarnings is empty although the write threw.
			assertEquals("", doc.easy_getWarnings());
		}
	}
}
