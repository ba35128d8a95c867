/*
 * Builds ExcelDocument objects in memory and runs them through the write steps easy_WriteXLSXFile
 * and easy_WriteXLSBFile take after the licence check. The resulting package is checked with
 * Apache POI and by loading it back. document() and write() are shared with XlsbTest and
 * XlsxReadTest, so the values in the sample and the order of the write steps underpin those tests'
 * expectations. Further tests cover result sets and lists inserted into sheets, a macro workbook
 * whose VBA project must survive a round trip, and refusal without a licence.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFChartSheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ObnoTec.Util.List;
import ObnoTec.format.RangeParser;
import ObnoTec.format.XLSParser;
import ObnoTec.pivot.DocumentPropertiesWriter;
import ObnoTec.pivot.PackageExtractor;
import ObnoTec.pivot.PartRegistry;
import ObnoTec.pivot.SheetDataLoader;
import ObnoTec.pivot.archive.EncryptedPackageExtractor;

/** Documents written through the steps easy_WriteXLSXFile takes after the licence check, opened by POI and read back. */
public class XlsxWriteTest
{
	/** "Data" with text, numbers, a date, a formula, a boolean, a wrapped, a bold Courier New and a double-underlined cell, a merge; "Second" current; a chart sheet. */
	static ExcelDocument document()
	{
		ExcelDocument doc = new ExcelDocument();
		ExcelWorksheet data = new ExcelWorksheet("Data");
		doc.easy_addWorksheet(data);
		ExcelTable t = data.easy_getExcelTable();
		t.easy_getCell(0, 0).setValue("Name");
		t.easy_getCell(0, 0).setBold(true);
		t.easy_getCell(0, 0).setFontSize(14);
		t.easy_getCell(0, 0).setFontName("Courier New");
		// Underline style 2 on A2 round-trips as POI underline value 2.
		t.easy_getCell(1, 0).setUnderlineStyle(2);
		t.easy_getCell(0, 1).setValue("Value");
		t.easy_getCell(1, 0).setValue("alpha");
		t.easy_getCell(1, 1).setValue("1.5");
		// The value is typed "string", so it is written as text and keeps its leading zeros.
		t.easy_getCell(2, 0).setValue("00123");
		t.easy_getCell(2, 0).setDataType("string");
		t.easy_getCell(2, 1).setValue("40");
		// A text date typed "date" with a format is written as the serial 45366, as POI and the
		// loaders confirm.
		t.easy_getCell(3, 0).setValue("03/15/2024");
		t.easy_getCell(3, 0).setDataType("date");
		t.easy_getCell(3, 0).setFormat("yyyy-mm-dd");
		// A leading "=" marks a formula; the tests expect its result (1.5 + 40) * 2 = 83.
		t.easy_getCell(3, 1).setValue("=SUM(B2:B3)*2");
		t.easy_getCell(4, 0).setValue("TRUE");
		t.easy_getCell(4, 0).setDataType("boolean");
		t.easy_getCell(4, 1).setValue("long text");
		t.easy_getCell(4, 1).setWrap(true);
		t.easy_getCell(5, 0).setValue("merged");
		// The merge covers row 5, columns 0 to 1, which POI reports as A6:B6.
		t.easy_mergeCells(5, 0, 5, 1);
		ExcelWorksheet second = new ExcelWorksheet("Second");
		doc.easy_addWorksheet(second);
		second.easy_getExcelTable().easy_getCell(0, 0).setValue("x");
		second.setSheetSelected(true);
		// Selection and the current sheet are set separately. POI then reports active index 1 and
		// sheet 1 selected.
		doc.setCurrentSheet(1);
		// The chart sheet becomes sheet index 2 over Data!$B$2:$B$3. POI finds type 2 as a line
		// chart, and getChartType reads 2 back.
		doc.easy_addChart("Chart", "Data!$B$2:$B$3", 2);
		doc.getSummaryInformation().setTitle("Written title");
		doc.getDocumentSummaryInformation().setCompany("Written company");
		// POI then sees the structure locked and accepts "secret" as the workbook password.
		doc.setWorkbookProtection(true, false, "secret");
		return doc;
	}

	/** The steps of easy_WriteXLSXFile / easy_WriteXLSBFile after the licence check, without encryption. */
	static byte[] write(ExcelDocument doc, Path dir, boolean isXLSB) throws Exception
	{
		// Both folder levels are created. Because the name is fixed, a second write into the same
		// dir reuses the folder.
		String folder = dir.resolve("out_1").resolve("ZipFolder").toString();
		new File(folder).mkdirs();
		String sep = File.separator;
		if (isXLSB)
			new XLSParser().prepare(doc);
		// The registry collects every part the following steps write. Root relationships are added
		// last and complete() closes it, so this order must hold.
		PartRegistry registry = new PartRegistry();
		new DocumentPropertiesWriter().write(folder, sep, doc.getDocumentSummaryInformation(), isXLSB);
		new PackageExtractor().extract(folder, sep, doc);
		SheetDataLoader writer = new SheetDataLoader();
		// The write must succeed and leave no warnings.
		assertTrue(writer.write(folder, sep, doc, doc.workbook, registry, doc.VB, isXLSB), writer.getErrorMessage());
		assertEquals("", writer.getMessages());
		// Root relationships depend on whether a VBA project is present and on the target format.
		new RangeParser().writeRootRelationships(folder, sep, registry, doc.VB != null, isXLSB);
		registry.complete();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The folder is zipped without encryption into the returned bytes.
		new EncryptedPackageExtractor().pack(folder, out);
		return out.toByteArray();
	}

	@Test
	public void writtenWorkbookOpensInPoi(@TempDir Path dir) throws Exception
	{
		try (XSSFWorkbook poi = new XSSFWorkbook(new ByteArrayInputStream(write(document(), dir, false))))
		{
			assertEquals(3, poi.getNumberOfSheets());
			assertEquals("Data", poi.getSheetName(0));
			assertEquals(1, poi.getActiveSheetIndex());
			assertTrue(poi.getSheetAt(1).isSelected());
			XSSFSheet data = poi.getSheetAt(0);
			XSSFCell name = data.getRow(0).getCell(0);
			assertEquals("Name", name.getStringCellValue());
			assertTrue(name.getCellStyle().getFont().getBold());
			assertEquals(14, name.getCellStyle().getFont().getFontHeightInPoints());
			assertEquals("Courier New", name.getCellStyle().getFont().getFontName());
			assertEquals(2, data.getRow(1).getCell(0).getCellStyle().getFont().getUnderline());
			assertEquals(1.5, data.getRow(1).getCell(1).getNumericCellValue());
			assertEquals("00123", data.getRow(2).getCell(0).getStringCellValue());
			// The date cell holds the serial 45366.0 with its yyyy-mm-dd format.
			assertEquals(45366.0, data.getRow(3).getCell(0).getNumericCellValue());
			assertEquals("yyyy-mm-dd", data.getRow(3).getCell(0).getCellStyle().getDataFormatString());
			XSSFCell formula = data.getRow(3).getCell(1);
			assertEquals("SUM(B2:B3)*2", formula.getCellFormula());
			assertEquals(83.0, formula.getNumericCellValue());
			assertEquals(CellType.BOOLEAN, data.getRow(4).getCell(0).getCellType());
			assertTrue(data.getRow(4).getCell(1).getCellStyle().getWrapText());
			assertEquals("A6:B6", data.getMergedRegion(0).formatAsString());
			XSSFChartSheet chart = (XSSFChartSheet) poi.getSheetAt(2);
			assertEquals("Data!$B$2:$B$3", chart.createDrawingPatriarch().getCharts().get(0).getCTChart().getPlotArea()
				.getLineChartArray(0).getSerArray(0).getVal().getNumRef().getF());
			assertEquals("Written title", poi.getProperties().getCoreProperties().getTitle());
			assertEquals("Written company", poi.getProperties().getExtendedProperties().getCompany());
			assertTrue(poi.isStructureLocked());
			assertTrue(poi.validateWorkbookPassword("secret"));
		}
	}

	@Test
	public void writtenWorkbookLoadsBackEqual(@TempDir Path dir) throws Exception
	{
		ExcelDocument doc = XlsxReadTest.load(XlsxReadTest.unpack(write(document(), dir, false), dir), false);
		assertEquals(3, doc.SheetCount());
		assertEquals(1, doc.getCurrentSheet());
		assertEquals("Name", XlsxReadTest.cell(doc, 0, 0, 0).getValue());
		assertTrue(XlsxReadTest.cell(doc, 0, 0, 0).IsBold());
		assertEquals("Courier New", XlsxReadTest.cell(doc, 0, 0, 0).getFontName());
		assertEquals(2, XlsxReadTest.cell(doc, 0, 1, 0).getUnderlineStyle());
		assertEquals("00123", XlsxReadTest.cell(doc, 0, 2, 0).getValue());
		assertEquals("45366", XlsxReadTest.cell(doc, 0, 3, 0).getValue());
		assertEquals("=SUM(B2:B3)*2", XlsxReadTest.cell(doc, 0, 3, 1).getValue());
		assertEquals("TRUE", XlsxReadTest.cell(doc, 0, 4, 0).getValue());
		ExcelChartSheet chart = (ExcelChartSheet) doc.easy_getSheetAt(2);
		assertEquals("Data!$B$2:$B$3", chart.getDataRange());
		assertEquals(2, chart.getChartType());
		assertTrue(doc.IsStructureProtected());
		assertEquals("Written company", doc.getDocumentSummaryInformation().getCompany());
	}

	@Test
	public void resultSetAndListAreWrittenAsTheFromMethodsInsertThem(@TempDir Path dir) throws Exception
	{
		ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
		rs.insertColumn();
		rs.insertColumn();
		rs.insertRow();
		rs.updateString(1, "a");
		rs.updateString(2, "2");
		rs.beforeFirst();
		ExcelDocument doc = new ExcelDocument();
		ExcelWorksheet sheet = new ExcelWorksheet("Rows");
		doc.easy_addWorksheet(sheet);
		// With true, a header row is inserted first, so "Column1" sits in row 0 and the data in
		// row 1. "2" is stored as the number 2.0.
		sheet.easy_insertResultSet(rs, new ExcelAutoFormat(), true);
		List row = new List();
		row.addElement("b");
		row.addElement("3");
		List list = new List();
		list.addElement(row);
		ExcelWorksheet listed = new ExcelWorksheet("List");
		doc.easy_addWorksheet(listed);
		// A list gets no header row, so its first row lands in row 0 and "3" becomes 3.0.
		listed.easy_insertList(list, new ExcelAutoFormat());
		try (XSSFWorkbook poi = new XSSFWorkbook(new ByteArrayInputStream(write(doc, dir, false))))
		{
			assertEquals("Column1", poi.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
			assertEquals(2.0, poi.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue());
			assertEquals("b", poi.getSheetAt(1).getRow(0).getCell(0).getStringCellValue());
			assertEquals(3.0, poi.getSheetAt(1).getRow(0).getCell(1).getNumericCellValue());
		}
	}

	@Test
	public void macroWorkbookKeepsItsVbaProject(@TempDir Path dir) throws Exception
	{
		// 5000 bytes is above POIFS's 4096-byte small-stream cutoff, so the module is stored in
		// regular blocks. The byte values wrap every 256.
		byte[] module = new byte[5000];
		for (int i = 0; i < module.length; i++)
			module[i] = (byte) i;
		ByteArrayOutputStream vba = new ByteArrayOutputStream();
		try (POIFSFileSystem fs = new POIFSFileSystem())
		{
			fs.getRoot().createDocument("PROJECT", new ByteArrayInputStream("ID=\"{1}\"".getBytes(StandardCharsets.US_ASCII)));
			fs.getRoot().createDirectory("VBA").createDocument("Module1", new ByteArrayInputStream(module));
			fs.writeFilesystem(vba);
		}
		ByteArrayOutputStream book = new ByteArrayOutputStream();
		try (XSSFWorkbook poi = new XSSFWorkbook())
		{
			poi.createSheet("Code");
			poi.write(book);
		}
		ByteArrayOutputStream xlsm = new ByteArrayOutputStream();
		try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(book.toByteArray())))
		{
			// The part is created and linked from the workbook by a vbaProject relationship, which
			// is how the loader finds it.
			PackagePart part = pkg.createPart(PackagingURIHelper.createPartName("/xl/vbaProject.bin"), "application/vnd.ms-office.vbaProject");
			try (OutputStream out = part.getOutputStream())
			{
				out.write(vba.toByteArray());
			}
			pkg.getPartsByContentType(XSSFRelation.WORKBOOK.getContentType()).get(0)
				.addRelationship(part.getPartName(), TargetMode.INTERNAL, "http://schemas.microsoft.com/office/2006/relationships/vbaProject");
			pkg.save(xlsm);
		}
		ExcelDocument doc = XlsxReadTest.load(XlsxReadTest.unpack(xlsm.toByteArray(), dir), false);
		assertNotNull(doc.VB);
		try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(write(doc, dir, false))))
		{
			// Because doc.VB is set, the written workbook part must carry the macro-enabled
			// content type.
			assertEquals(XSSFRelation.MACROS_WORKBOOK.getContentType(), pkg.getPartsByName(java.util.regex.Pattern.compile("/xl/workbook.xml")).get(0).getContentType());
			try (POIFSFileSystem fs = new POIFSFileSystem(pkg.getPartsByName(java.util.regex.Pattern.compile("/xl/vbaProject.bin")).get(0).getInputStream()))
			{
				assertEquals("ID=\"{1}\"", new String(fs.createDocumentInputStream("PROJECT").readAllBytes(), StandardCharsets.US_ASCII));
				// The module must come back byte for byte.
				assertArrayEquals(module, ((DirectoryNode) fs.getRoot().getEntry("VBA")).createDocumentInputStream("Module1").readAllBytes());
			}
		}
	}

	@Test
	public void xlsxWritesAreRefusedWithoutLicence()
	{
		ExcelDocument doc = document();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertThrows(Exception.class, () -> doc.easy_WriteXLSXFile(out));
		assertTrue(doc.easy_getError().startsWith("ObnoTec Professional for JAVA 9.0.0: "), doc.easy_getError());
		// The stream stays empty, so the refusal happens before anything is written.
		assertEquals(0, out.size());
	}
}
