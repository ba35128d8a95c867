/*
 * Tests the XML Spreadsheet 2003 loader in both directions: reading a workbook into an
 * ExcelDocument, reading one named sheet into a ResultSet, and writing a document then reading it
 * back. Each test first parses either the shared BOOK text or the freshly written bytes into a DOM
 * Document, because the loader takes a parsed Document rather than a stream. The last two tests go
 * through ExcelDocument itself. One calls its private writer by reflection to check that the write
 * restores the row and column limits. The other checks that the public entry points refuse to run,
 * and write nothing, without a licence.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import ObnoTec.Util.xml.XmlAttributeReader;
import ObnoTec.format.XmlSpreadsheetLoader;

/** XML Spreadsheet 2003: XmlSpreadsheetLoader as ExcelDocument calls it behind the licence check. */
public class XmlSpreadsheetTest
{
	/**
	 * Each positioning rule appears once. Row ss:Index="3" leaves row 2 empty, ss:MergeAcross="1"
	 * makes the first cell span two columns, and ss:Index="4" jumps to column D. Only the second
	 * sheet carries x:Selected.
	 */
	private static final String BOOK = "<?xml version=\"1.0\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n"
			+ "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\""
			+ " xmlns:x=\"urn:schemas-microsoft-com:office:excel\">"
			+ "<Styles><Style ss:ID=\"Default\"><Font ss:FontName=\"Calibri\" ss:Size=\"11\"/></Style>"
			+ "<Style ss:ID=\"b\"><Font ss:FontName=\"Courier New\" ss:Size=\"12\" ss:Bold=\"1\" ss:Italic=\"1\"/>"
			+ "<Alignment ss:WrapText=\"1\"/><NumberFormat ss:Format=\"0.00\"/></Style></Styles>"
			+ "<Worksheet ss:Name=\"First\"><Table>"
			+ "<Row><Cell ss:MergeAcross=\"1\"><Data ss:Type=\"String\">merged</Data></Cell>"
			+ "<Cell ss:StyleID=\"b\"><Data ss:Type=\"Number\">2.5</Data></Cell></Row>"
			+ "<Row ss:Index=\"3\"><Cell><Data ss:Type=\"DateTime\">2024-01-15T12:00:00.000</Data></Cell>"
			+ "<Cell><Data ss:Type=\"Boolean\">1</Data></Cell>"
			+ "<Cell ss:Index=\"4\" ss:Formula=\"=R1C3*2+RC[-2]\"><Data ss:Type=\"Number\">5</Data></Cell></Row>"
			+ "</Table></Worksheet>"
			+ "<Worksheet ss:Name=\"Second\"><Table><Row><Cell><Data ss:Type=\"String\">a</Data></Cell>"
			+ "<Cell><Data ss:Type=\"Number\">7</Data></Cell></Row>"
			+ "<Row><Cell ss:Index=\"3\"><Data ss:Type=\"String\">c</Data></Cell></Row></Table>"
			+ "<x:WorksheetOptions><x:Selected/></x:WorksheetOptions></Worksheet></Workbook>";

	private static Document parse(byte[] xml) throws Exception
	{
		return new XmlAttributeReader().parse(new ByteArrayInputStream(xml));
	}

	@Test
	public void loadBuildsTypedCellsMergesStylesAndFormulas() throws Exception
	{
		ExcelDocument doc = new ExcelDocument();
		XmlSpreadsheetLoader loader = new XmlSpreadsheetLoader();
		loader.load(parse(BOOK.getBytes(StandardCharsets.UTF_8)), doc);
		// An empty log means the loader recorded no problem with any element of BOOK.
		assertEquals("", loader.getErrorLog());
		assertEquals(2, doc.SheetCount());
		assertEquals("First", doc.easy_getSheetAt(0).getSheetName());
		assertTrue(doc.easy_getSheetAt(1).IsSheetSelected());
		ExcelTable t = ((ExcelWorksheet) doc.easy_getSheetAt(0)).easy_getExcelTable();

		assertEquals("merged", t.easy_getCellAt(0, 0).getValue());
		assertEquals("string", t.easy_getCellAt(0, 0).getDataType());
		// a cell without ss:StyleID takes the Default style
		assertEquals("Calibri", t.easy_getCellAt(0, 0).getFontName());
		assertEquals(11, t.easy_getCellAt(0, 0).getFontSize());
		assertEquals(1, t.MergeCellRangesCount());
		// The range is row 0, columns 0 to 1, because MergeAcross="1" adds one column and no
		// MergeDown is given.
		assertEquals(1, t.easy_getCellMergingLastCol(0));
		assertEquals(0, t.easy_getCellMergingLastRow(0));

		// the merge moves the next cell to column C
		ExcelCell styled = t.easy_getCellAt(0, 2);
		// The number keeps the text as written in the Data element.
		assertEquals("2.5", styled.getValue());
		assertEquals("numeric", styled.getDataType());
		assertEquals("0.00", styled.getFormat());
		assertEquals("Courier New", styled.getFontName());
		assertEquals(12, styled.getFontSize());
		assertTrue(styled.IsBold() && styled.IsItalic() && styled.IsWrap());

		// Row index 1 has no cells because the next Row jumps to ss:Index 3.
		assertNull(t.easy_getCellAt(1, 0));
		// The DateTime becomes a day serial, and the .5 fraction is the 12:00 time of day.
		assertEquals("45306.5", t.easy_getCellAt(2, 0).getValue());
		assertEquals("date", t.easy_getCellAt(2, 0).getDataType());
		// Boolean data "1" is stored as the text TRUE.
		assertEquals("TRUE", t.easy_getCellAt(2, 1).getValue());
		assertEquals("boolean", t.easy_getCellAt(2, 1).getDataType());
		// The R1C1 formula resolves against its own cell at row 3, column 4. R1C3 is absolute,
		// giving $C$1. RC[-2] stays on row 3 and moves two columns left to B, giving B3.
		assertEquals("=$C$1*2+B3", t.easy_getCellAt(2, 3).getValue());
	}

	@Test
	public void loadFillsResultSetWithOneSheetByName() throws Exception
	{
		XmlSpreadsheetLoader loader = new XmlSpreadsheetLoader();
		ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
		// The argument "second" finds the sheet named "Second", so the name match ignores case.
		assertTrue(loader.load(parse(BOOK.getBytes(StandardCharsets.UTF_8)), rs, "second"));
		rs.beforeFirst();
		// The width is three because the second row's cell sits at ss:Index 3, beyond the first
		// row's two cells.
		assertEquals(3, rs.getMetaData().getColumnCount());
		assertTrue(rs.next());
		assertEquals("a", rs.getString(1));
		assertEquals("7", rs.getString(2));
		assertTrue(rs.next());
		// The gap in column 1 of the second row reads as null, not as an empty string.
		assertNull(rs.getString(1));
		assertEquals("c", rs.getString(3));
		assertFalse(rs.next());

		rs = new ObnoTec.Util.Objects.Internal.ResultSet();
		assertTrue(loader.load(parse(BOOK.getBytes(StandardCharsets.UTF_8)), rs, "First"));
		// absolute(3) reaches the DateTime row because the skipped row 2 still counts as a row.
		rs.absolute(3);
		// In the result set the date comes back as month/day/year time text, not as the serial
		// stored in the document.
		assertEquals("01/15/2024 12:00:00", rs.getString(1));
		assertEquals("TRUE", rs.getString(2));
		// Column 4 yields the formula's cached result, not its formula text.
		assertEquals("5", rs.getString(4));

		// An unknown sheet name makes load return false instead of throwing.
		assertFalse(loader.load(parse(BOOK.getBytes(StandardCharsets.UTF_8)),
				new ObnoTec.Util.Objects.Internal.ResultSet(), "Missing"));
	}

	@Test
	public void writtenWorkbookLoadsBackEqual() throws Exception
	{
		// The document starts with two sheets, so the second can be filled without adding one.
		ExcelDocument doc = new ExcelDocument(2);
		ExcelTable t = ((ExcelWorksheet) doc.easy_getSheetAt(0)).easy_getExcelTable();
		// The special characters must be escaped on write and restored on read for the equality
		// check further down to pass.
		t.easy_getCell(0, 0).setValue("text <&>");
		t.easy_getCell(0, 1).setValue("3.25");
		t.easy_getCell(0, 1).setDataType("numeric");
		t.easy_getCell(0, 1).setFormat("#,##0.00");
		t.easy_getCell(0, 1).setBold(true);
		t.easy_getCell(1, 0).setValue("45306");
		t.easy_getCell(1, 0).setDataType("date");
		t.easy_getCell(1, 0).setFormat("Short Date");
		// The formula sits in D2, so it is written relative to that cell. B1 is one row up and two
		// columns left, giving R[-1]C[-2]. $A$2 is absolute, giving R2C1.
		t.easy_getCell(1, 3).setValue("=B1*2+$A$2");
		// This merge covers rows 2 to 3 and columns 0 to 1, checked after reload as last row 3 and
		// last column 1.
		t.easy_mergeCells(2, 0, 3, 1);
		t.easy_getCell(2, 0).setValue("block");
		((ExcelWorksheet) doc.easy_getSheetAt(1)).easy_getExcelTable().easy_getCell(4, 2).setValue("far");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlSpreadsheetLoader writer = new XmlSpreadsheetLoader();
		writer.write(out, doc);
		assertEquals("", writer.getErrorLog());
		String xml = out.toString("UTF-8");
		assertTrue(xml.contains("<?mso-application progid=\"Excel.Sheet\"?>"), xml);
		assertTrue(xml.contains("ss:Formula=\"=R[-1]C[-2]*2+R2C1\""), xml);
		// A whole-number date serial is written with a zero time part.
		assertTrue(xml.contains("ss:Type=\"DateTime\">2024-01-15T00:00:00.000<"), xml);

		ExcelDocument back = new ExcelDocument();
		new XmlSpreadsheetLoader().load(parse(out.toByteArray()), back);
		assertEquals(2, back.SheetCount());
		ExcelTable b = ((ExcelWorksheet) back.easy_getSheetAt(0)).easy_getExcelTable();
		assertEquals("text <&>", b.easy_getCellAt(0, 0).getValue());
		assertEquals("3.25", b.easy_getCellAt(0, 1).getValue());
		assertEquals("#,##0.00", b.easy_getCellAt(0, 1).getFormat());
		assertTrue(b.easy_getCellAt(0, 1).IsBold());
		assertEquals("45306", b.easy_getCellAt(1, 0).getValue());
		assertEquals("date", b.easy_getCellAt(1, 0).getDataType());
		assertEquals("Short Date", b.easy_getCellAt(1, 0).getFormat());
		assertEquals("=B1*2+$A$2", b.easy_getCellAt(1, 3).getValue());
		assertEquals("block", b.easy_getCellAt(2, 0).getValue());
		assertEquals(1, b.MergeCellRangesCount());
		assertEquals(3, b.easy_getCellMergingLastRow(0));
		assertEquals(1, b.easy_getCellMergingLastCol(0));
		// This lone cell away from the origin checks that the skipped rows and columns keep their
		// positions through write and read.
		assertEquals("far", ((ExcelWorksheet) back.easy_getSheetAt(1)).easy_getExcelTable().easy_getCellAt(4, 2).getValue());
	}

	/** The write sets the XLS limits for itself alone: a sheet of 70,000 rows in another document still reads after it. */
	@Test
	public void writeLeavesTheRowAndColumnLimitsAsItFoundThem() throws Exception
	{
		// The large sheet exists before the write, so its 70,000 rows, above the 65,536-row XLS
		// limit, would be cut if the write left that limit in force.
		ExcelDocument big = new ExcelDocument(1);
		((ExcelWorksheet) big.easy_getSheetAt(0)).easy_getExcelTable().easy_getCell(69999, 0).setValue("last");
		// as easy_WriteXMLFile calls it behind the licence check
		Method write = ExcelDocument.class.getDeclaredMethod("writeXmlSpreadsheet", OutputStream.class);
		// writeXmlSpreadsheet is private, so reflection reaches it without the licence check.
		write.setAccessible(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write.invoke(new ExcelDocument(1), out);
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("Worksheet ss:Name=\"Sheet1\""));
		// All 70,000 rows reading back shows the limits were restored after the write.
		assertEquals(70000, big.easy_ReadExcelWorksheet_AsList("Sheet1").size());
	}

	@Test
	public void publicCallsAreRefusedWithoutLicence()
	{
		ExcelDocument doc = new ExcelDocument(1);
		byte[] xml = BOOK.getBytes(StandardCharsets.UTF_8);
		assertThrows(Exception.class, () -> doc.easy_LoadXMLSpreadsheetFile(new ByteArrayInputStream(xml)));
		// A refused call records a non-empty error as well as throwing.
		assertFalse(doc.easy_getError().isEmpty());
		assertThrows(Exception.class, () -> doc.easy_ReadXMLSpreadsheet_AsResultSet(new ByteArrayInputStream(xml), "First"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertThrows(Exception.class, () -> doc.easy_WriteXMLFile(out));
		// An empty stream shows the refusal happens before any byte is written.
		assertEquals(0, out.size());
	}
}
