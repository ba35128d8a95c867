/*
 * Round-trips the shared sample document through the XLSB write path and checks the result in two
 * ways: with Apache POI's binary event reader through poiRead, and with the unpack and load
 * helpers borrowed from XlsxReadTest and XlsxWriteTest. One test checks formula compilation to
 * tokens and back on its own. The last test confirms that the public XLSB entry points stop at the
 * licence check. Each test writes into its own JUnit temporary folder, so no files are shared
 * between tests.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.binary.XSSFBSharedStringsTable;
import org.apache.poi.xssf.binary.XSSFBSheetHandler;
import org.apache.poi.xssf.eventusermodel.XSSFBReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler.SheetContentsHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ObnoTec.format.XLSParser;
import ObnoTec.pivot.SheetDataLoader;

/** XLSB written through the steps easy_WriteXLSBFile takes after the licence check, read by POI's XSSFBReader and by the XLSB loader. */
public class XlsbTest
{
	/** Sheet name to its cells (reference to formatted value) as POI's XLSB reader sees them. */
	static Map<String, Map<String, String>> poiRead(byte[] file) throws Exception
	{
		// LinkedHashMap keeps sheets in the order the iterator yields them, which is the tab order
		// the tests compare with List.of("Data", "Second", "Chart").
		Map<String, Map<String, String>> sheets = new LinkedHashMap<>();
		try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(file)))
		{
			XSSFBReader reader = new XSSFBReader(pkg);
			XSSFBSharedStringsTable strings = new XSSFBSharedStringsTable(pkg);
			// The cast is needed for getSheetName and getXSSFBSheetComments. Both describe the
			// sheet last returned by next(), so they must be called after next() and before the
			// loop moves on.
			XSSFBReader.SheetIterator it = (XSSFBReader.SheetIterator) reader.getSheetsData();
			while (it.hasNext())
			{
				Map<String, String> cells = new LinkedHashMap<>();
				try (InputStream in = it.next())
				{
					// The sheet is registered before parsing, and the handler fills that same map.
					// A sheet that yields no cells, such as the chart sheet, therefore still
					// appears as an empty entry.
					sheets.put(it.getSheetName(), cells);
					// The final false asks POI for cached formula results rather than formula
					// text, which is why B4 reads as "83". The DataFormatter renders each value
					// with its cell's number format, so the date comes out in yyyy-mm-dd form.
					new XSSFBSheetHandler(in, reader.getXSSFBStylesTable(), it.getXSSFBSheetComments(), strings, new SheetContentsHandler()
					{
						public void startRow(int rowNum) {}
						public void endRow(int rowNum) {}
						// Only the reference and display value are kept. Row callbacks are no-ops
						// and cell comments are dropped.
						public void cell(String ref, String value, XSSFComment comment) { cells.put(ref, value); }
					}, new DataFormatter(), false).parse();
				}
			}
		}
		return sheets;
	}

	@Test
	public void writtenXlsbIsReadByPoi(@TempDir Path dir) throws Exception
	{
		// The workbook from document() is written as XLSB. B4 is SUM(B2:B3)*2 = (1.5 + 40) * 2 =
		// 83. A3 keeps its leading zeros because it was typed as a string.
		Map<String, Map<String, String>> sheets = poiRead(XlsxWriteTest.write(XlsxWriteTest.document(), dir, true));
		assertEquals(java.util.List.of("Data", "Second", "Chart"), new ArrayList<>(sheets.keySet()));
		Map<String, String> data = sheets.get("Data");
		assertEquals("Name", data.get("A1"));
		assertEquals("1.5", data.get("B2"));
		assertEquals("00123", data.get("A3"));
		assertEquals("2024-03-15", data.get("A4"));
		assertEquals("83", data.get("B4"));
		assertEquals("TRUE", data.get("A5"));
		assertEquals("merged", data.get("A6"));
		assertEquals("x", sheets.get("Second").get("A1"));
	}

	@Test
	public void writtenXlsbLoadsBackAndReads(@TempDir Path dir) throws Exception
	{
		// The same bytes are unpacked and loaded with isXLSB true, so the binary parts are parsed
		// by the package's own loader rather than by POI.
		String folder = XlsxReadTest.unpack(XlsxWriteTest.write(XlsxWriteTest.document(), dir, true), dir);
		ExcelDocument doc = XlsxReadTest.load(folder, true);
		assertEquals(3, doc.SheetCount());
		assertEquals(1, doc.getCurrentSheet());
		assertTrue(doc.easy_getSheetAt(1).IsSheetSelected());
		ExcelCell name = XlsxReadTest.cell(doc, 0, 0, 0);
		assertEquals("Name", name.getValue());
		assertTrue(name.IsBold());
		assertEquals(14, name.getFontSize());
		assertEquals("Courier New", name.getFontName());
		assertEquals(2, XlsxReadTest.cell(doc, 0, 1, 0).getUnderlineStyle());
		// The date loads as the bare serial "45366", whereas the POI-written XLSX in XlsxReadTest
		// loads as "45366.0". Both string forms are pinned by the tests.
		assertEquals("45366", XlsxReadTest.cell(doc, 0, 3, 0).getValue());
		assertEquals("yyyy-mm-dd", XlsxReadTest.cell(doc, 0, 3, 0).getFormat());
		assertEquals("=SUM(B2:B3)*2", XlsxReadTest.cell(doc, 0, 3, 1).getValue());
		assertEquals(83.0, XlsxReadTest.cell(doc, 0, 3, 1).getFormulaResult().getNumericValue());
		assertEquals("TRUE", XlsxReadTest.cell(doc, 0, 4, 0).getValue());
		assertTrue(XlsxReadTest.cell(doc, 0, 4, 1).IsWrap());
		assertEquals(1, ((ExcelWorksheet) doc.easy_getSheetAt(0)).easy_getExcelTable().MergeCellRangesCount());
		assertEquals("Data!$B$2:$B$3", ((ExcelChartSheet) doc.easy_getSheetAt(2)).getDataRange());
		assertTrue(doc.IsStructureProtected());

		// A2:B3 yields two rows of two columns, and every value comes back as a string, "00123"
		// included.
		assertEquals(java.util.List.of(java.util.List.of("alpha", "1.5"), java.util.List.of("00123", "40")),
			XlsxReadTest.rows(XlsxReadTest.read(folder, "Data", "A2:B3", true)));
		// A null sheet and a null range read the current sheet, "Second", whole.
		assertEquals(java.util.List.of(java.util.List.of("x")), XlsxReadTest.rows(XlsxReadTest.read(folder, null, null, true)));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// writeSheet streams a whole sheet as XML rows. The date cell comes out in month/day/year
		// form with a midnight time, and B4's result has no fraction.
		assertTrue(new SheetDataLoader(folder).writeSheet(folder, File.separator, xml, "Data", true, null));
		assertTrue(xml.toString(StandardCharsets.UTF_8).contains("<Row><Data>03/15/2024 00:00:00</Data><Data>83</Data></Row>"), xml.toString());
		assertEquals(java.util.List.of("Data", "Second", "Chart"), new SheetDataLoader(folder).readSheetNames(folder, File.separator, true));
	}

	@Test
	public void crossSheetFormulasSurviveWriteAndLoad(@TempDir Path dir) throws Exception
	{
		ExcelDocument doc = new ExcelDocument();
		ExcelWorksheet ventes = new ExcelWorksheet("Ventes"), notes = new ExcelWorksheet("Notes");
		doc.easy_addWorksheet(ventes);
		doc.easy_addWorksheet(notes);
		// Notes column B gets 41, 42 and 43 in rows 1 to 3.
		for (int r = 0; r < 3; r++)
			notes.easy_getExcelTable().easy_getCell(r, 1).setValue(String.valueOf(41 + r));
		ventes.easy_getExcelTable().easy_getCell(0, 0).setValue("=Notes!B2+1");
		ventes.easy_getExcelTable().easy_getCell(0, 1).setValue("=SUM(Notes!$B$1:B3)");
		byte[] file = XlsxWriteTest.write(doc, dir, true);
		// POI sees the cached result 42 + 1 = 43, so the writer stores a computed value alongside
		// each cross-sheet formula.
		assertEquals("43", poiRead(file).get("Ventes").get("A1"));
		ExcelDocument back = XlsxReadTest.load(XlsxReadTest.unpack(file, dir), true);
		assertEquals("=Notes!B2+1", XlsxReadTest.cell(back, 0, 0, 0).getValue());
		assertEquals("=SUM(Notes!$B$1:B3)", XlsxReadTest.cell(back, 0, 0, 1).getValue());
		// The unknown function is added after the file was written, so only prepare sees it.
		// prepare reports problems in its returned text.
		ventes.easy_getExcelTable().easy_getCell(1, 0).setValue("=NOSUCH(1)");
		assertTrue(new XLSParser().prepare(doc).contains("unknown function NOSUCH"));
	}

	@Test
	public void xlsbSheetNamesAndWholeSheetXmlHaveNoLicenceCheck(@TempDir Path dir) throws Exception
	{
		File book = dir.resolve("book.xlsb").toFile();
		Files.write(book.toPath(), XlsxWriteTest.write(XlsxWriteTest.document(), dir, true));
		assertArrayEquals(new String[] {"Data", "Second", "Chart"}, new ExcelDocument().easy_ReadXLSBFile_SheetNames(book.getPath()));
		File xml = dir.resolve("second.xml").toFile();
		// the workbook comes first, as the javadoc says, and is left whole
		long size = book.length();
		// For XLSB the argument order is (workbook, output), which is the reverse of
		// easy_ReadXLSXSheet_AsXML's (output, workbook).
		assertTrue(new ExcelDocument().easy_ReadXLSBSheet_AsXML(book.getPath(), xml.getPath(), "Second"));
		assertEquals(size, book.length());
		assertTrue(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).contains("<Row><Data>x</Data></Row>"));
	}

	@Test
	public void formulasCompileToTokensAndBack()
	{
		java.util.List<String> sheets = java.util.List.of("Data", "My notes");
		for (String f : new String[] {"SUM(B2:B3)*2", "IF(A1>=2,\"a\"\"b\",-$C$4%)", "ROUND(A1/3,2)&UPPER(\"x\")", "TRUE<>(1.5^2)",
				"'My notes'!$A$1+SUM(Data!A1:B3)"})
			assertEquals(f, XLSParser.decompile(XLSParser.compile(f, sheets), sheets), f);
		// unknown sheets and functions are left to the computed value
		assertNull(XLSParser.compile("Second!A1+1", sheets));
		// Likewise, a function the compiler does not know yields null instead of tokens.
		assertNull(XLSParser.compile("FOO(1)", sheets));
	}

	@Test
	public void xlsbCallsAreRefusedWithoutLicence(@TempDir Path dir) throws Exception
	{
		File book = dir.resolve("gated.xlsb").toFile();
		Files.write(book.toPath(), XlsxWriteTest.write(XlsxWriteTest.document(), dir, true));
		ExcelDocument doc = new ExcelDocument();
		// Each gated call throws and leaves an error text starting with the product-name prefix.
		assertThrows(Exception.class, () -> doc.easy_LoadXLSBFile(book.getPath()));
		assertTrue(doc.easy_getError().startsWith("ObnoTec Professional for JAVA 9.0.0: "), doc.easy_getError());
		assertThrows(Exception.class, () -> doc.easy_ReadXLSBSheet_AsResultSet(book.getPath(), "Data"));
		ExcelDocument writer = XlsxWriteTest.document();
		// The writer is refused too, even though the document itself is complete.
		assertThrows(Exception.class, () -> writer.easy_WriteXLSBFile(new ByteArrayOutputStream()));
	}
}
