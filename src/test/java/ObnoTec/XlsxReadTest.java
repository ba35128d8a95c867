/*
 * Builds XLSX workbooks with Apache POI and reads them back through the steps ExcelDocument runs
 * after its licence check. The package is first unpacked into a folder; the tests then either load
 * a full ExcelDocument or read one sheet into a result set. poiBook supplies the shared sample,
 * and unpack, load, read, rows and cell are helpers that XlsbTest and XlsxWriteTest also call, so
 * changing their signatures touches all three classes. The remaining tests cover whole-sheet and
 * ranged reads, XML export, range parsing, licence refusal, and malformed or unusual packages.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.Calendar;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STCellType;

import ObnoTec.Util.List;
import ObnoTec.biff.WorkbookData;
import ObnoTec.format.RangeParser;
import ObnoTec.pivot.PackageExtractor;
import ObnoTec.pivot.SheetDataLoader;
import ObnoTec.pivot.XmlSpreadsheetWriter;
import ObnoTec.pivot.archive.EncryptedPackageExtractor;

/** XLSX files written by POI, read through the steps ExcelDocument takes after the licence check. */
public class XlsxReadTest
{
	/**
	 * "Data": shared and inline strings, numbers, a date, a boolean, a formula, a merge, a bold and a
	 * wrapped cell; "Second" active.
	 */
	static byte[] poiBook() throws Exception
	{
		// The bytes are taken inside the try, before try-with-resources closes the workbook and
		// the stream.
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			Sheet data = wb.createSheet("Data");
			// One bold 14-point font serves only A1, so checkLoaded can assert both IsBold and
			// size 14 there and non-bold on A2.
			Font bold = wb.createFont();
			bold.setBold(true);
			bold.setFontHeightInPoints((short) 14);
			CellStyle boldStyle = wb.createCellStyle();
			boldStyle.setFont(bold);
			CellStyle dateStyle = wb.createCellStyle();
			dateStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
			CellStyle wrapStyle = wb.createCellStyle();
			wrapStyle.setWrapText(true);
			Row r0 = data.createRow(0);
			r0.createCell(0).setCellValue("Name");
			r0.getCell(0).setCellStyle(boldStyle);
			r0.createCell(1).setCellValue("Value");
			data.createRow(1).createCell(0).setCellValue("alpha");
			data.getRow(1).createCell(1).setCellValue(1.5);
			// POI's setCellValue writes shared strings, so this cell's XML is switched to an
			// inline string by hand to exercise the other string path. The angle brackets check
			// escaping in the XML export.
			XSSFCell inline = (XSSFCell) data.createRow(2).createCell(0);
			inline.getCTCell().setT(STCellType.INLINE_STR);
			inline.getCTCell().addNewIs().setT("inline <text>");
			data.getRow(2).createCell(1).setCellValue(40);
			Calendar day = Calendar.getInstance();
			// clear() zeroes the time fields, so the stored serial is a whole day, 45366, and
			// readers show a midnight time.
			day.clear();
			day.set(2024, Calendar.MARCH, 15);
			data.createRow(3).createCell(0).setCellValue(day);
			data.getRow(3).getCell(0).setCellStyle(dateStyle);
			// POI stores no cached value for the formula until evaluateAll below runs; after that,
			// (1.5 + 40) * 2 = 83 is cached.
			data.getRow(3).createCell(1).setCellFormula("SUM(B2:B3)*2");
			data.createRow(4).createCell(0).setCellValue(true);
			data.getRow(4).createCell(1).setCellValue("wrapped");
			data.getRow(4).getCell(1).setCellStyle(wrapStyle);
			data.createRow(5).createCell(0).setCellValue("merged");
			// The merge spans row 5, columns 0 to 1, and comes back as {5, 0, 5, 1} in
			// checkLoaded.
			data.addMergedRegion(new CellRangeAddress(5, 5, 0, 1));
			wb.createSheet("Second").createRow(0).createCell(0).setCellValue("x");
			// Both the active sheet and the selected tab are set to index 1. The loader must then
			// report current sheet 1 with only "Second" selected, which checkLoaded asserts in
			// both directions.
			wb.setActiveSheet(1);
			wb.setSelectedTab(1);
			// Without evaluation the file would hold no result for B4, and the loaders and readers
			// expecting 83 would fail.
			wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
			wb.getProperties().getCoreProperties().setTitle("Read title");
			wb.getProperties().getExtendedProperties().getUnderlyingProperties().setCompany("Read company");
			wb.write(out);
			return out.toByteArray();
		}
	}

	/** Unpacks a package as the loaders do; returns the folder. */
	static String unpack(byte[] file, Path dir) throws Exception
	{
		// The folder name is fixed, so two unpacks into the same dir share book_1. Tests that need
		// a second package therefore pass a different dir. mkdir creates only the last level, so
		// dir must already exist.
		String folder = dir.resolve("book_1").toString();
		new File(folder).mkdir();
		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(file));
		// mark keeps the stream resettable within the first 2048 bytes read, so the extractor can
		// look at the start of the package and go back.
		in.mark(2048);
		assertTrue(new EncryptedPackageExtractor().extract(folder, in));
		return folder;
	}

	/** The load of easy_LoadXLSXFile / easy_LoadXLSBFile after the licence check. */
	static ExcelDocument load(String folder, boolean isXLSB) throws Exception
	{
		ExcelDocument doc = new ExcelDocument();
		// The extractor fills the document from the unpacked parts first. A fresh WorkbookData is
		// populated before loader.load, which receives it as an argument.
		new PackageExtractor().extract(folder, File.separator, doc);
		doc.workbook = new WorkbookData();
		doc.workbook.PopulateSheet();
		SheetDataLoader loader = new SheetDataLoader(folder);
		// The one-slot array is an out-parameter: load puts the VBA tree there, and it is copied
		// into doc.VB afterwards, null for a workbook without macros.
		Object[] vba = new Object[1];
		assertTrue(loader.load(folder, File.separator, doc, doc.workbook, vba, isXLSB), loader.getErrorMessage());
		doc.VB = (ObnoTec.Parser.TreeNode) vba[0];
		return doc;
	}

	/** The read of openResultSetInTempDir after the licence check: the result sized by the ranges, then the sheet read. */
	static ResultSet read(String folder, String sheet, String range, boolean isXLSB) throws Exception
	{
		ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
		// RangeParser yields one zero-based {firstRow, firstCol, lastRow, lastCol} array per
		// range, or null. A null here also selects a whole-sheet read below.
		List ranges = range == null ? null : RangeParser.parse(range);
		if (ranges != null)
		{
			int columns = 0;
			// The result is sized before loading: ranges stack vertically, each adding its row
			// count. For "A1:B2,A3", {0,0,1,1} adds 2 rows and {2,0,2,0} adds 1, making 3 rows;
			// the widest span is 1, so 2 columns are inserted.
			for (int i = 0; i < ranges.size(); i++)
			{
				int[] r = (int[]) ranges.elementAt(i);
				// columns holds the widest span minus one, and the loop below uses <= to add the
				// missing column.
				columns = Math.max(columns, r[3] - r[1]);
				for (int j = 0; j <= r[2] - r[0]; j++)
					rs.insertRow();
			}
			for (int c = 0; c <= columns; c++)
				rs.insertColumn();
		}
		SheetDataLoader loader = new SheetDataLoader(folder);
		// The flag passed as ranges == null tells the loader to read the whole sheet, adding rows
		// as it goes.
		assertTrue(loader.load(folder, File.separator, rs, sheet, ranges, ranges == null, isXLSB), loader.getErrorMessage());
		// The loader leaves the cursor elsewhere, so the result is rewound for callers that
		// iterate with next().
		rs.beforeFirst();
		return rs;
	}

	/** The rows of a result as the *_AsList readers collect them. */
	static java.util.List<java.util.List<String>> rows(ResultSet rs) throws Exception
	{
		java.util.List<java.util.List<String>> rows = new java.util.ArrayList<>();
		// Columns are numbered from 1 as in JDBC. getString gives null for an empty slot, such as
		// the unfilled second column of the A3 range.
		int count = rs.getMetaData().getColumnCount();
		while (rs.next())
		{
			java.util.List<String> row = new java.util.ArrayList<>();
			for (int i = 1; i <= count; i++)
				row.add(rs.getString(i));
			rows.add(row);
		}
		return rows;
	}

	static ExcelCell cell(ExcelDocument doc, int sheet, int row, int col)
	{
		// Indexes are zero-based. The cast assumes the sheet is a worksheet, so it must not be
		// used on a chart sheet.
		return ((ExcelWorksheet) doc.easy_getSheetAt(sheet)).easy_getExcelTable().easy_getCellAt(row, col);
	}

	/** Checks the "Data" and "Second" sheets of poiBook as loaded. */
	static void checkLoaded(ExcelDocument doc)
	{
		assertEquals(2, doc.SheetCount());
		assertEquals("Data", doc.easy_getSheetAt(0).getSheetName());
		assertEquals("Second", doc.easy_getSheetAt(1).getSheetName());
		assertEquals(1, doc.getCurrentSheet());
		assertTrue(doc.easy_getSheetAt(1).IsSheetSelected());
		assertFalse(doc.easy_getSheetAt(0).IsSheetSelected());
		ExcelCell name = cell(doc, 0, 0, 0);
		assertEquals("Name", name.getValue());
		assertEquals("string", name.getDataType());
		assertTrue(name.IsBold());
		assertEquals(14, name.getFontSize());
		assertFalse(cell(doc, 0, 1, 0).IsBold());
		assertEquals("1.5", cell(doc, 0, 1, 1).getValue());
		assertEquals("inline <text>", cell(doc, 0, 2, 0).getValue());
		// POI stores the date as a double, and the loader keeps it as "45366.0"; files written by
		// this library load as "45366".
		assertEquals("45366.0", cell(doc, 0, 3, 0).getValue());
		assertEquals("yyyy-mm-dd", cell(doc, 0, 3, 0).getFormat());
		ExcelCell formula = cell(doc, 0, 3, 1);
		assertEquals("=SUM(B2:B3)*2", formula.getValue());
		assertEquals(83.0, formula.getFormulaResult().getNumericValue());
		assertEquals("TRUE", cell(doc, 0, 4, 0).getValue());
		assertEquals("boolean", cell(doc, 0, 4, 0).getDataType());
		assertTrue(cell(doc, 0, 4, 1).IsWrap());
		ExcelTable table = ((ExcelWorksheet) doc.easy_getSheetAt(0)).easy_getExcelTable();
		assertEquals(1, table.MergeCellRangesCount());
		// Merge bounds are read back in the same {firstRow, firstCol, lastRow, lastCol} order
		// RangeParser uses.
		assertArrayEquals(new int[] {5, 0, 5, 1}, new int[] {table.easy_getCellMergingFirstRow(0), table.easy_getCellMergingFirstCol(0),
			table.easy_getCellMergingLastRow(0), table.easy_getCellMergingLastCol(0)});
		assertEquals("x", cell(doc, 1, 0, 0).getValue());
	}

	@Test
	public void loadFillsTheDocument(@TempDir Path dir) throws Exception
	{
		// poiBook has no vbaProject part, so VB stays null.
		ExcelDocument doc = load(unpack(poiBook(), dir), false);
		checkLoaded(doc);
		assertEquals("Read title", doc.getSummaryInformation().getTitle());
		assertEquals("Read company", doc.getDocumentSummaryInformation().getCompany());
		assertNull(doc.VB);
	}

	@Test
	public void sheetReadsAsResultSetAndListByRangeAndWhole(@TempDir Path dir) throws Exception
	{
		String folder = unpack(poiBook(), dir);
		// two ranges stacked: A1:B2, then A3:A3
		assertEquals(java.util.List.of(java.util.List.of("Name", "Value"), java.util.List.of("alpha", "1.5"),
			java.util.Arrays.asList("inline <text>", null)), rows(read(folder, "Data", "A1:B2,A3", false)));
		// The whole sheet gives six rows, including the merged row. The date is rendered with a
		// midnight time, and the formula comes back as its cached "83.0".
		java.util.List<java.util.List<String>> whole = rows(read(folder, "Data", null, false));
		assertEquals(6, whole.size());
		assertEquals("03/15/2024 00:00:00", whole.get(3).get(0));
		assertEquals("83.0", whole.get(3).get(1));
		assertEquals("TRUE", whole.get(4).get(0));
		// null is the active sheet
		assertEquals(java.util.List.of(java.util.List.of("x")), rows(read(folder, null, null, false)));
		SheetDataLoader missing = new SheetDataLoader(folder);
		// A sheet name the workbook lacks makes load return false, with this exact message and its
		// "\n\r" ending.
		assertFalse(missing.load(folder, File.separator, new ObnoTec.Util.Objects.Internal.ResultSet(), "Nope", null, true, false));
		assertEquals("Sheet not found!\n\r", missing.getErrorMessage());
	}

	@Test
	public void sheetReadsAsXml(@TempDir Path dir) throws Exception
	{
		File book = dir.resolve("book.xlsx").toFile();
		Files.write(book.toPath(), poiBook());
		File xml = dir.resolve("data.xml").toFile();
		// the whole-sheet export has no licence check
		assertTrue(new ExcelDocument().easy_ReadXLSXSheet_AsXML(xml.getPath(), book.getPath(), "Data"));
		String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("<Row><Data>Name</Data><Data>Value</Data></Row>"), text);
		assertTrue(text.contains("<Data>inline &lt;text&gt;</Data><Data>40.0</Data>"), text);
		assertTrue(text.contains("<Data>03/15/2024 00:00:00</Data><Data>83.0</Data>"), text);
		// dir holds only the book and the output afterwards, so the temporary unpack folder was
		// removed.
		assertEquals(2, dir.toFile().list().length, "the temporary folder is removed");
		// a ranged export goes through the result set
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A ranged export is a result set read for B4, a single cell, handed to
		// XmlSpreadsheetWriter.
		new XmlSpreadsheetWriter(null).writeResultSet(out, read(unpack(poiBook(), dir), "Data", "B4", false));
		assertTrue(out.toString(StandardCharsets.UTF_8).endsWith("<Table><!--Generated by ObnoTec--><Row><Data>83.0</Data></Row></Table>\n"), out.toString());
	}

	@Test
	public void sheetNamesAreReadInTabOrder(@TempDir Path dir) throws Exception
	{
		File book = dir.resolve("names.xlsx").toFile();
		Files.write(book.toPath(), poiBook());
		// The path and stream overloads both return names in tab order.
		assertArrayEquals(new String[] {"Data", "Second"}, new ExcelDocument().easy_ReadXLSXFile_SheetNames(book.getPath()));
		assertArrayEquals(new String[] {"Data", "Second"}, new ExcelDocument().easy_ReadXLSXFile_SheetNames(new ByteArrayInputStream(poiBook())));
	}

	@Test
	public void rangesParseAsUnionsOfCells()
	{
		// ";" separates ranges and "$" markers are ignored. B2 becomes row 1, column 1; C10
		// becomes row 9, column 2; AA is column 26, zero-based.
		List ranges = RangeParser.parse("$B$2:C10;AA1");
		assertArrayEquals(new int[] {1, 1, 9, 2}, (int[]) ranges.elementAt(0));
		assertArrayEquals(new int[] {0, 26, 0, 26}, (int[]) ranges.elementAt(1));
		// An unfinished range, row zero and empty text all give null rather than a partial list.
		assertNull(RangeParser.parse("B2:"));
		assertNull(RangeParser.parse("A0"));
		assertNull(RangeParser.parse(""));
	}

	@Test
	public void xlsxReadsAreRefusedWithoutLicence(@TempDir Path dir) throws Exception
	{
		File book = dir.resolve("gated.xlsx").toFile();
		Files.write(book.toPath(), poiBook());
		ExcelDocument doc = new ExcelDocument();
		// Ranged and whole-sheet readers are refused alike, and the error carries the same prefix
		// as the XLSB refusals.
		assertThrows(Exception.class, () -> doc.easy_ReadXLSXSheet_AsResultSet(book.getPath(), "Data"));
		assertTrue(doc.easy_getError().startsWith("ObnoTec Professional for JAVA 9.0.0: "), doc.easy_getError());
		assertThrows(Exception.class, () -> doc.easy_ReadXLSXSheet_AsList(book.getPath(), "Data", "A1:B2"));
		assertThrows(Exception.class, () -> doc.easy_ReadXLSXSheet_AsXML(dir.resolve("o.xml").toString(), book.getPath(), "Data", "A1"));
	}

	/** Item 1 of issue 30: a package without its workbook part fails the XLSX load as the XLSB load. */
	@Test
	public void packageWithoutWorkbookFailsTheLoad(@TempDir Path dir) throws Exception
	{
		// The zip holds one unrelated entry, so it unpacks but has no workbook part.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip))
		{
			out.putNextEntry(new java.util.zip.ZipEntry("hello.txt"));
			out.write('x');
		}
		String folder = unpack(zip.toByteArray(), dir);
		// The same folder is tried in both modes, and each error must name the part that mode
		// looks for.
		for (boolean isXLSB : new boolean[] {false, true})
		{
			SheetDataLoader loader = new SheetDataLoader(folder);
			assertFalse(loader.load(folder, File.separator, new ExcelDocument(), new WorkbookData(), new Object[1], isXLSB));
			assertTrue(loader.getErrorMessage().contains(isXLSB ? "workbook.bin" : "workbook.xml"), loader.getErrorMessage());
		}
	}

	/** Item 2 of issue 30: the whole-sheet XML export of a sheet the file does not hold fails (XLSX and XLSB). */
	@Test
	public void missingSheetFailsTheXmlExport(@TempDir Path dir) throws Exception
	{
		File book = dir.resolve("book.xlsx").toFile();
		Files.write(book.toPath(), poiBook());
		String xml = dir.resolve("o.xml").toString();
		ExcelDocument doc = new ExcelDocument();
		// The missing-sheet text matches the loader's own message.
		assertFalse(doc.easy_ReadXLSXSheet_AsXML(xml, book.getPath(), "Nope"));
		assertEquals("Sheet not found!\n\r", doc.easy_getError());
		// The stream overload fails the same way.
		assertFalse(doc.easy_ReadXLSXSheet_AsXML(new ByteArrayOutputStream(), new ByteArrayInputStream(poiBook()), "Nope"));
		File xlsb = dir.resolve("book.xlsb").toFile();
		Files.write(xlsb.toPath(), XlsxWriteTest.write(XlsxWriteTest.document(), dir, true));
		// The XLSB export takes (workbook, output), the reverse order.
		assertFalse(doc.easy_ReadXLSBSheet_AsXML(xlsb.getPath(), xml, "Nope"));
	}

	/** Item 3 of issue 30: a file without an extension reads; the temporary folder goes under java.io.tmpdir. */
	@Test
	public void fileWithoutExtensionReads(@TempDir Path dir) throws Exception
	{
		File book = dir.resolve("book").toFile();
		Files.write(book.toPath(), poiBook());
		ExcelDocument doc = new ExcelDocument();
		// Without an extension, the path, stream and XML readers all succeed, so the format is not
		// chosen by file name.
		assertArrayEquals(new String[] {"Data", "Second"}, doc.easy_ReadXLSXFile_SheetNames(book.getPath()));
		assertTrue(doc.easy_ReadXLSXSheet_AsXML(new ByteArrayOutputStream(), new java.io.FileInputStream(book), "Data"));
		assertTrue(doc.easy_ReadXLSXSheet_AsXML(dir.resolve("o.xml").toString(), book.getPath(), "Data"), doc.easy_getError());
		// Only the book and o.xml remain, so the temporary folder did not land in dir.
		assertEquals(2, dir.toFile().list().length);
	}

	/** Item 4 of issue 30: a zip whose entries are followed by data descriptors (SXSSF) unpacks and reads. */
	@Test
	public void streamingWorkbookLoads(@TempDir Path dir) throws Exception
	{
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		try (org.apache.poi.xssf.streaming.SXSSFWorkbook wb = new org.apache.poi.xssf.streaming.SXSSFWorkbook())
		{
			wb.createSheet("S").createRow(0).createCell(0).setCellValue("streamed");
			wb.write(file);
		}
		// The streamed workbook both loads fully and exports as XML through the active-sheet
		// overload.
		assertEquals("streamed", cell(load(unpack(file.toByteArray(), dir), false), 0, 0, 0).getValue());
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		assertTrue(new ExcelDocument().easy_ReadXLSXActiveSheet_AsXML(xml, new ByteArrayInputStream(file.toByteArray())));
		assertTrue(xml.toString(StandardCharsets.UTF_8).contains("<Data>streamed</Data>"), xml.toString());
	}

	/** Item 5 of issue 30: a date-styled cell whose value is text or an error is read as it is. */
	@Test
	public void dateStyledTextAndErrorStayAsTheyAre(@TempDir Path dir) throws Exception
	{
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook())
		{
			CellStyle date = wb.createCellStyle();
			date.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
			Row row = wb.createSheet("S").createRow(0);
			// TEXT yields the text "2024" and NA() yields an error. Both cells carry a date style
			// that must not turn them into dates.
			row.createCell(0).setCellFormula("TEXT(45292,\"yyyy\")");
			row.createCell(1).setCellFormula("NA()");
			row.getCell(0).setCellStyle(date);
			row.getCell(1).setCellStyle(date);
			wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
			wb.write(file);
		}
		assertEquals(java.util.List.of(java.util.List.of("2024", "#N/A")), rows(read(unpack(file.toByteArray(), dir), "S", null, false)));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		assertTrue(new ExcelDocument().easy_ReadXLSXSheet_AsXML(xml, new ByteArrayInputStream(file.toByteArray()), "S"));
		assertTrue(xml.toString(StandardCharsets.UTF_8).contains("<Row><Data>2024</Data><Data>#N/A</Data></Row>"), xml.toString());
	}

	/** Item 6 of issue 30: a cell goes into every range that holds it (XLSX and XLSB). */
	@Test
	public void overlappingRangesEachGetTheCell(@TempDir Path dir) throws Exception
	{
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook())
		{
			Sheet sheet = wb.createSheet("S");
			for (int r = 0; r < 4; r++)
			{
				Row row = sheet.createRow(r);
				for (int c = 0; c < 3; c++)
					row.createCell(c).setCellValue("r" + r + "c" + c);
			}
			wb.write(file);
		}
		// "A1:B2;A2:B3" stacks 2 + 2 rows of width B, so row 2 appears twice, once for each range
		// that holds it.
		assertEquals(java.util.List.of(java.util.List.of("r0c0", "r0c1"), java.util.List.of("r1c0", "r1c1"), java.util.List.of("r1c0", "r1c1"),
			java.util.List.of("r2c0", "r2c1")), rows(read(unpack(file.toByteArray(), dir), "S", "A1:B2;A2:B3", false)));
		// The XLSB package is written and unpacked under dir/b, so its out_1 and book_1 folders do
		// not collide with the XLSX ones in dir.
		String xlsb = unpack(XlsxWriteTest.write(XlsxWriteTest.document(), dir.resolve("b"), true), dir.resolve("b"));
		java.util.List<java.util.List<String>> rows = rows(read(xlsb, "Data", "A1:B2;A2:B3", true));
		// Index 2 is the first row of the second range, A2:B2 again.
		assertEquals(java.util.List.of("alpha", "1.5"), rows.get(2));
	}

	/** A package that starts as a zip but is corrupt fails the read and leaves no unpacked folder behind. */
	@Test
	public void corruptPackageLeavesNoTemporaryFolder(@TempDir Path dir) throws Exception
	{
		// A nanoTime suffix makes the leftover check below match only folders from this run in the
		// shared temporary directory.
		String name = "corrupt" + System.nanoTime() + ".xlsx";
		File file = dir.resolve(name).toFile();
		// The bytes start with the zip local-header signature, so the file is taken for a zip
		// before unpacking fails.
		Files.write(file.toPath(), "PK\3\4 not a zip".getBytes(StandardCharsets.ISO_8859_1));
		ExcelDocument doc = new ExcelDocument();
		assertNull(doc.easy_ReadXLSXFile_SheetNames(file.getPath()));
		assertFalse(doc.easy_ReadXLSXSheet_AsXML(dir.resolve("out.xml").toString(), file.getPath(), "Sheet1"));
		// Temporary folders are named after the file plus "_"; none may remain after either
		// failure.
		assertEquals(0, new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith(name + "_")).length);
	}

	/** Item 18 of issue 40: a whole-sheet read into a result set that has rows already puts each sheet row in its own row. */
	@Test
	public void wholeSheetReadFillsRowsInPlace(@TempDir Path dir) throws Exception
	{
		String folder = unpack(poiBook(), dir);
		ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
		// Six empty rows are pre-inserted, as many as the "Data" sheet has.
		for (int i = 0; i < 6; i++)
			rs.insertRow();
		assertTrue(new SheetDataLoader(folder).load(folder, File.separator, rs, "Data", null, true, false));
		rs.beforeFirst();
		// The sheet's first row must land in row 0, filling the existing rows instead of being
		// appended after them.
		assertEquals(java.util.List.of("Name", "Value"), rows(rs).get(0));
	}
}
