package ObnoTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.DataConsolidateFunction;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCacheField;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDataField;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPivotTableDefinition;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheetSource;

import ObnoTec.PivotTables.ExcelCalculatedField;
import ObnoTec.PivotTables.ExcelField;
import ObnoTec.PivotTables.ExcelPivotTable;
import ObnoTec.biff.BiffRecord;
import ObnoTec.calc.dates.DateSerial;
import ObnoTec.xlsb.pivot.DataFieldRecord;
import ObnoTec.xlsb.pivot.PivotFieldRecord;
import ObnoTec.xlsb.pivot.PivotTableDefinitionRecord;
import ObnoTec.xlsb.pivot.RecordFactory;
import ObnoTec.xlsb.pivot.RowFieldsRecord;
import ObnoTec.xlsb.pivotcache.CacheFieldRecord;
import ObnoTec.xlsb.pivotcache.GroupRangeRecord;
import ObnoTec.xlsb.pivotcache.PivotCacheRecordFactory;
import ObnoTec.xlsb.pivotcache.SourceRangeRecord;

/** Pivot tables written through the steps of the XLSX, XLSB and XLS writers after the licence check, and read back. */
public class PivotTest
{
	@TempDir
	File temp;

	/** A sheet of sales data: date serial, region, product, channel, units, price. */
	static ExcelDocument sales()
	{
		ExcelDocument doc = new ExcelDocument();
		ExcelWorksheet sheet = new ExcelWorksheet("Sales");
		sheet.setSheetSelected(true);
		doc.easy_addWorksheet(sheet);
		String[][] rows = {
			{"Date", "Region", "Product", "Channel", "Units", "Price"},
			{"45292", "North", "Bikes", "Web", "3", "250"},
			{"45300", "South", "Cars", "Shop", "1", "9000"},
			{"45323", "North", "Cars", "Web", "2", "8500"},
			{"45330", "East", "Bikes", "Shop", "5", "240"},
			{"45351", "South", "Bikes", "Web", "4", "260"},
			{"45360", "East", "Cars", "Web", "1", "9100"},
			{"45383", "North", "Bikes", "Shop", "6", "230"},
			{"45390", "South", "Cars", "Shop", "2", "8800"}};
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++)
				sheet.easy_getExcelTable().easy_getCell(r, c).setValue(rows[r][c]);
		return doc;
	}

	/** A row field, a column field, a filter, sum and average values, a calculated field and a month grouping. */
	static ExcelPivotTable pivot(ExcelDocument doc)
	{
		ExcelPivotTable pt = new ExcelPivotTable();
		pt.setName("SalesPivot");
		pt.setSourceRange("Sales!A1:F9", doc);
		pt.setLocation("H3");
		pt.addCalculatedField("Revenue", "=Units*Price");
		pt.addFieldToRowLabels("Region");
		pt.addFieldToColumnLabels("Product");
		pt.addFieldToReportFilter("Channel");
		pt.addFieldToValues("Units", "Sum of Units", 2);
		pt.addFieldToValues("Price", "Average of Price", 4);
		pt.addFieldToValues("Revenue", "Sum of Revenue", 2);
		TimeZone utc = TimeZone.getTimeZone("UTC");
		java.util.Calendar c = java.util.Calendar.getInstance(utc);
		c.clear();
		c.set(2024, 0, 1);
		Date start = c.getTime();
		c.set(2024, 11, 31);
		pt.groupDateField("Date", false, start, false, c.getTime(), false, false, false, false, 1, true, false, false);
		((ExcelWorksheet)doc.easy_getSheet("Sales")).easy_addPivotTable(pt);
		return pt;
	}

	/** The steps of easy_WriteXLSXFile / easy_WriteXLSBFile after the licence check, zipped as they zip. */
	byte[] write(ExcelDocument doc, boolean xlsb) throws Exception
	{
		return XlsxWriteTest.write(doc, Files.createTempDirectory(temp.toPath(), "w"), xlsb);
	}

	/** The steps of easy_LoadXLSXFile / easy_LoadXLSBFile after the licence check. */
	ExcelDocument load(byte[] file, boolean xlsb) throws Exception
	{
		return XlsxReadTest.load(XlsxReadTest.unpack(file, Files.createTempDirectory(temp.toPath(), "r")), xlsb);
	}

	private static ArrayList<String> names(int count, java.util.function.IntFunction<ExcelField> field)
	{
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++)
			names.add(field.apply(i).getCustomName());
		return names;
	}

	/** The definition read back equals the one written: source, location, areas, values, formula and grouping. */
	static void assertSameDefinition(ExcelPivotTable expected, ExcelDocument loaded)
	{
		ExcelWorksheet sheet = (ExcelWorksheet)loaded.easy_getSheet("Sales");
		assertEquals(1, sheet.getPivotTables().size());
		ExcelPivotTable pt = (ExcelPivotTable)sheet.getPivotTables().elementAt(0);
		assertEquals(expected.getName(), pt.getName());
		assertEquals(expected.getSourceRange(), pt.getSourceRange());
		assertEquals(expected.getLocation(), pt.getLocation());
		assertEquals(names(expected.FieldCount(), expected::getFieldAt), names(pt.FieldCount(), pt::getFieldAt));
		assertEquals(names(expected.RowLabelsCount(), expected::getRowLabelsFieldAt), names(pt.RowLabelsCount(), pt::getRowLabelsFieldAt));
		assertEquals(names(expected.ColumnLabelsCount(), expected::getColumnLabelsFieldAt), names(pt.ColumnLabelsCount(), pt::getColumnLabelsFieldAt));
		assertEquals(names(expected.ReportFilterCount(), expected::getReportFilterFieldAt), names(pt.ReportFilterCount(), pt::getReportFilterFieldAt));
		assertEquals(expected.ValuesCount(), pt.ValuesCount());
		for (int i = 0; i < pt.ValuesCount(); i++)
		{
			assertEquals(expected.getValueFieldAt(i).getCustomName(), pt.getValueFieldAt(i).getCustomName());
			assertEquals(expected.getValueFieldAt(i).getBasicField(), pt.getValueFieldAt(i).getBasicField());
			assertEquals(expected.getValueFieldAt(i).getSubtotal(), pt.getValueFieldAt(i).getSubtotal(), "function of value field " + i);
		}
		assertEquals("=Units*Price", ((ExcelCalculatedField)pt.getField("Revenue")).getFormula());
		ExcelField date = pt.getField("Date"), original = expected.getField("Date");
		assertEquals("months", date.getGroupBy());
		assertEquals(original.getGroupStartAt(), date.getGroupStartAt());
		assertEquals(original.getGroupEndAt(), date.getGroupEndAt());
	}

	@Test
	void xlsxOpensInPoiAndLoadsBack() throws Exception
	{
		ExcelDocument doc = sales();
		ExcelPivotTable pt = pivot(doc);
		byte[] file = write(doc, false);
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(file)))
		{
			assertEquals(1, wb.getPivotTables().size());
			XSSFPivotTable table = wb.getSheet("Sales").getPivotTables().get(0);
			CTPivotTableDefinition def = table.getCTPivotTableDefinition();
			assertEquals("SalesPivot", def.getName());
			assertEquals("H3:H3", def.getLocation().getRef());
			CTWorksheetSource source = table.getPivotCacheDefinition().getCTPivotCacheDefinition().getCacheSource().getWorksheetSource();
			assertEquals("Sales", source.getSheet());
			assertEquals("A1:F9", source.getRef());
			ArrayList<String> cacheFields = new ArrayList<String>();
			for (CTCacheField field : table.getPivotCacheDefinition().getCTPivotCacheDefinition().getCacheFields().getCacheFieldArray())
				cacheFields.add(field.getName());
			assertEquals(java.util.Arrays.asList("Date", "Region", "Product", "Channel", "Units", "Price", "Revenue"), cacheFields);
			assertEquals(7, def.getPivotFields().sizeOfPivotFieldArray());
			assertEquals(1, def.getRowFields().getFieldArray(0).getX());
			assertEquals(2, def.getColFields().getFieldArray(0).getX());
			assertEquals(3, def.getPageFields().getPageFieldArray(0).getFld());
			CTDataField[] data = def.getDataFields().getDataFieldArray();
			assertEquals(3, data.length);
			assertEquals(4, data[0].getFld());
			assertEquals("average", data[1].getSubtotal().toString());
			assertEquals(6, data[2].getFld());
		}
		assertSameDefinition(pt, load(file, false));
	}

	@Test
	void xlsbLoadsBack() throws Exception
	{
		ExcelDocument doc = sales();
		ExcelPivotTable pt = pivot(doc);
		assertSameDefinition(pt, load(write(doc, true), true));
	}

	@Test
	void xlsHoldsPivotStreamAndOpensInPoi() throws Exception
	{
		ExcelDocument doc = sales();
		pivot(doc);
		byte[] file = XlsWriteTest.write(doc);
		try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(file)))
		{
			DirectoryNode caches = (DirectoryNode)fs.getRoot().getEntry("_SX_DB_CUR");
			assertTrue(caches.hasEntry("0001"));
			// SXFDB flags: fAllAtoms, fTextEtcField and fNonDates for Region, fCalculatedField for Revenue
			ArrayList<Integer> flags = new ArrayList<Integer>();
			try (InputStream in = caches.createDocumentInputStream("0001"))
			{
				byte[] s = in.readAllBytes();
				for (int p = 0; p + 4 <= s.length; p += 4 + (s[p + 2] & 0xFF | (s[p + 3] & 0xFF) << 8))
					if ((s[p] & 0xFF | (s[p + 1] & 0xFF) << 8) == 0xC7)
						flags.add(s[p + 4] & 0xFF | (s[p + 5] & 0xFF) << 8);
			}
			assertEquals(0x481, flags.get(1));
			assertEquals(0x8000, flags.get(6));
		}
		try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(file)))
		{
			assertEquals("Region", wb.getSheet("Sales").getRow(0).getCell(1).getStringCellValue());
		}
	}

	/** Every summary function survives an XLSX and an XLSB round trip (average, countNums, stdDevp and varp are schema names). */
	@Test
	void everyFunctionReadsBack() throws Exception
	{
		for (boolean xlsb : new boolean[] {false, true})
		{
			ExcelDocument doc = sales();
			ExcelPivotTable pt = new ExcelPivotTable();
			pt.setName("Functions");
			pt.setSourceRange("Sales!A1:F9", doc);
			pt.setLocation("H3");
			for (int f = 2; f <= 12; f++)
				pt.addFieldToValues("Units", "F" + f, f);
			((ExcelWorksheet)doc.easy_getSheet("Sales")).easy_addPivotTable(pt);
			ExcelPivotTable read = (ExcelPivotTable)((ExcelWorksheet)load(write(doc, xlsb), xlsb).easy_getSheet("Sales")).getPivotTables().elementAt(0);
			for (int f = 2; f <= 12; f++)
				assertEquals(f, read.getValueField("F" + f).getSubtotal(), (xlsb ? "XLSB " : "XLSX ") + f);
		}
	}

	/** Clone keeps the values pseudo-field where the source has it, rows or columns, in order. */
	@Test
	void cloneKeepsValuesPseudoField()
	{
		ExcelDocument doc = sales();
		ExcelPivotTable pt = pivot(doc);
		ExcelPivotTable copy = pt.Clone();
		assertEquals(names(pt.ColumnLabelsCount(), pt::getColumnLabelsFieldAt), names(copy.ColumnLabelsCount(), copy::getColumnLabelsFieldAt));
		pt.addFieldToRowLabels("#SUM_VALUES#");
		copy = pt.Clone();
		assertEquals(java.util.Arrays.asList("Region", "#SUM_VALUES#"), names(copy.RowLabelsCount(), copy::getRowLabelsFieldAt));
		assertEquals(java.util.Arrays.asList("Product"), names(copy.ColumnLabelsCount(), copy::getColumnLabelsFieldAt));
	}

	private static BiffRecord reparse(BiffRecord r, boolean cache)
	{
		BiffRecord read = cache ? PivotCacheRecordFactory.create(r.getRecordType()) : RecordFactory.create(r.getRecordType());
		assertEquals(r.getClass(), read.getClass());
		assertEquals(r.getDataLength(), r.getData().length);
		read.parse(r.getData());
		return read;
	}

	/** The XLSB records decode what they encode: optional strings by their flags, unsigned indexes, references, formulas. */
	@Test
	void xlsbRecordsRoundTrip()
	{
		PivotTableDefinitionRecord view = new PivotTableDefinitionRecord(true);
		view.setName("P");
		view.setCacheId(7);
		view.setIndent(127);
		view.setRowHeaderCaption("Rows");
		view.setErrorCaption("err");
		view.setHideDrill(true);
		view.setNoCustomListSort(true);
		PivotTableDefinitionRecord v = (PivotTableDefinitionRecord)reparse(view, false);
		assertEquals("P", v.getName());
		assertEquals(7, v.getCacheId());
		assertEquals(127, v.getIndent());
		assertTrue(v.hasRowHeaderCaption() && !v.hasColHeaderCaption() && !v.hasGrandTotalCaption());
		assertEquals("Rows", v.getRowHeaderCaption());
		assertEquals("err", v.getErrorCaption());
		assertEquals("", v.getMissingCaption());
		assertEquals("Values", v.getDataCaption());
		assertTrue(v.isHideDrill() && v.isNoCustomListSort() && !v.isPrintDrill());

		PivotFieldRecord field = new PivotFieldRecord(true);
		field.setSubtotals(9);
		field.setExcludeNewItems(true);
		field.setSorted(true);
		PivotFieldRecord f = (PivotFieldRecord)reparse(field, false);
		assertEquals(9, f.getSubtotals());
		assertTrue(f.isExcludeNewItems() && f.isSorted() && !f.isSortAscending() && f.isCompact() && f.isOutline());
		assertEquals("", f.getName());

		RowFieldsRecord rows = new RowFieldsRecord(true);
		rows.setFields(new long[] {1, 4294967294L});
		assertArrayEquals(new long[] {1, 4294967294L}, ((RowFieldsRecord)reparse(rows, false)).getFields());

		DataFieldRecord data = new DataFieldRecord(true);
		data.setName("Sum");
		data.setSubtotal(8);
		data.setNumFmtId(164);
		DataFieldRecord d = (DataFieldRecord)reparse(data, false);
		assertEquals("Sum", d.getName());
		assertEquals(8, d.getSubtotal());
		assertEquals(164, d.getNumFmtId());

		SourceRangeRecord range = new SourceRangeRecord(true);
		range.setSheetName("My Sheet");
		range.setReference("$A$1:$AB$10");
		SourceRangeRecord s = (SourceRangeRecord)reparse(range, true);
		assertFalse(s.isNamedRange());
		assertEquals("My Sheet", s.getSheetName());
		assertEquals("A1:AB10", s.getReference());

		CacheFieldRecord calc = new CacheFieldRecord(true);
		calc.setName("Revenue");
		calc.setHasFormula(true);
		calc.setFormula("\u0024\u0001\u0000\u00FF");
		CacheFieldRecord c = (CacheFieldRecord)reparse(calc, true);
		assertTrue(c.isFormula());
		assertEquals("Revenue", c.getName());
		assertEquals("\u0024\u0001\u0000\u00FF", c.getFormula());

		GroupRangeRecord group = new GroupRangeRecord(true);
		group.setGroupBy(5);
		group.setStart(45292);
		group.setEnd(45657);
		group.setAutoEnd(true);
		GroupRangeRecord g = (GroupRangeRecord)reparse(group, true);
		assertEquals(5, g.getGroupBy());
		assertEquals(45292, g.getStart());
		assertEquals(45657, g.getEnd());
		assertTrue(g.isDateRange() && g.isAutoEnd() && !g.isAutoStart());

		assertNull(RecordFactory.create(1));
		assertEquals(36526.5, DateSerial.fromText("01/01/2000 12:00:00", "MM/dd/yyyy HH:mm:ss"));
	}

	/** A table on the sales sheet with the given source range, at H3. */
	static ExcelPivotTable table(ExcelDocument doc, String range)
	{
		ExcelPivotTable pt = new ExcelPivotTable();
		pt.setSourceRange(range, doc);
		pt.setLocation("H3");
		((ExcelWorksheet)doc.easy_getSheet("Sales")).easy_addPivotTable(pt);
		return pt;
	}

	/** The XLSX pivot table definition as POI reads it. */
	CTPivotTableDefinition xlsx(ExcelDocument doc) throws Exception
	{
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(write(doc, false))))
		{
			return wb.getSheet("Sales").getPivotTables().get(0).getCTPivotTableDefinition();
		}
	}

	/** The text of the XLSX pivot cache definition. */
	static String cache(byte[] file) throws Exception
	{
		try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new ByteArrayInputStream(file)))
		{
			for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; )
				if (e.getName().endsWith("pivotCacheDefinition1.xml"))
					return new String(zip.readAllBytes(), "UTF-8");
		}
		return "";
	}

	/** Item 1: setSourceRange again empties the areas, which held the old field objects. */
	@Test
	void sourceRangeAgainEmptiesAreas() throws Exception
	{
		ExcelDocument doc = sales();
		ExcelPivotTable pt = table(doc, "Sales!A1:F3");
		pt.addFieldToRowLabels("Region");
		pt.addFieldToValues("Units", "Sum of Units", 2);
		pt.setSourceRange("Sales!A1:F4", doc);
		assertEquals(0, pt.RowLabelsCount() + pt.ValuesCount());
		pt.addFieldToRowLabels("Product");
		pt.addFieldToValues("Units", "Sum of Units", 2);
		CTPivotTableDefinition def = xlsx(doc);
		assertEquals(1, def.getRowFields().sizeOfFieldArray());
		assertEquals(2, def.getRowFields().getFieldArray(0).getX());
	}

	/** Item 2: grouping again takes the old "Years" grouping field out of the row labels. */
	@Test
	void groupAgainDropsOldGroupingFieldFromAreas() throws Exception
	{
		ExcelDocument doc = sales();
		ExcelPivotTable pt = table(doc, "Sales!A1:F9");
		pt.addFieldToValues("Units", "Sum of Units", 2);
		pt.groupDateField("Date", true, new Date(0), true, new Date(0), false, false, false, false, 1, true, false, true);
		pt.addFieldToRowLabels("Years");
		pt.groupDateField("Date", true, new Date(0), true, new Date(0), false, false, false, false, 1, true, false, true);
		assertEquals(0, pt.RowLabelsCount());
		assertNull(xlsx(doc).getRowFields());
	}

	/** Item 3: with one value field left, the values pseudo field leaves the column labels. */
	@Test
	void removingSecondValueFieldDropsPseudoField() throws Exception
	{
		ExcelDocument doc = sales();
		ExcelPivotTable pt = table(doc, "Sales!A1:F9");
		pt.addFieldToValues("Units", "Sum of Units", 2);
		pt.addFieldToValues("Price", "Sum of Price", 2);
		pt.removeValueFieldFromValues("Sum of Price");
		assertEquals(0, pt.ColumnLabelsCount());
		assertNull(xlsx(doc).getColFields());
	}

	/** Item 4: a second value field leaves the values pseudo field in the row labels. */
	@Test
	void secondValueFieldKeepsPseudoFieldInRows() throws Exception
	{
		ExcelDocument doc = sales();
		ExcelPivotTable pt = table(doc, "Sales!A1:F9");
		pt.addFieldToValues("Units", "Sum of Units", 2);
		pt.addFieldToRowLabels("#SUM_VALUES#");
		pt.addFieldToValues("Price", "Sum of Price", 2);
		assertEquals(0, pt.ColumnLabelsCount());
		assertEquals(-2, xlsx(doc).getRowFields().getFieldArray(0).getX());
	}

	/** Item 5: Refresh gives a field not renamed its new header and keeps a name the user gave. */
	@Test
	void refreshRenamesDefaultFields()
	{
		ExcelDocument doc = sales();
		ExcelPivotTable pt = table(doc, "Sales!A1:F9");
		pt.getField("Product").setCustomName("Goods");
		ExcelTable cells = ((ExcelWorksheet)doc.easy_getSheet("Sales")).easy_getExcelTable();
		cells.easy_getCell(0, 1).setValue("Area");
		cells.easy_getCell(0, 2).setValue("Item");
		pt.Refresh(doc);
		assertEquals("Area", pt.getField("Area").getOriginalName());
		assertEquals("Item", pt.getField("Goods").getOriginalName());
	}

	/** Item 6: automatic start and end take null dates, and the XLSX holds the grouping. */
	@Test
	void autoDateGroupingTakesNullDates() throws Exception
	{
		ExcelDocument doc = sales();
		ExcelPivotTable pt = table(doc, "Sales!A1:F9");
		pt.addFieldToValues("Units", "Sum of Units", 2);
		pt.groupDateField("Date", true, null, true, null, false, false, false, false, 1, true, false, false);
		assertTrue(cache(write(doc, false)).contains("groupBy=\"months\""));
	}

	/** Item 7: a field renamed before grouping is found as the base of its grouping. */
	@Test
	void renamedFieldGroupsByItsBase() throws Exception
	{
		ExcelDocument doc = sales();
		ExcelPivotTable pt = table(doc, "Sales!A1:F9");
		pt.addFieldToValues("Units", "Sum of Units", 2);
		pt.getField("Date").setCustomName("Order Date");
		pt.groupDateField("Order Date", true, new Date(0), true, new Date(0), false, false, false, false, 1, true, false, false);
		byte[] file = write(doc, false);
		assertTrue(cache(file).matches("(?s).*<sharedItems.*<fieldGroup base=\"0\".*"));
		ExcelPivotTable read = (ExcelPivotTable)((ExcelWorksheet)load(file, false).easy_getSheet("Sales")).getPivotTables().elementAt(0);
		assertEquals("months", read.getFieldAt(0).getGroupBy());
	}

	/** Item 8: a subtotal added twice is held once, and POI opens the file. */
	@Test
	void subtotalAddedTwiceHeldOnce() throws Exception
	{
		ExcelDocument doc = sales();
		ExcelPivotTable pt = table(doc, "Sales!A1:F9");
		pt.addFieldToRowLabels("Region");
		pt.addFieldToValues("Units", "Sum of Units", 2);
		pt.getField("Region").addSubtotal(2);
		pt.getField("Region").addSubtotal(2);
		assertEquals(1, pt.getField("Region").SubtotalCount());
		assertTrue(xlsx(doc).getPivotFields().getPivotFieldArray(1).getSumSubtotal());
	}

	/** Item 9: an empty formula is refused like one without "=". */
	@Test
	void emptyCalculatedFormulaRefused()
	{
		ExcelPivotTable pt = table(sales(), "Sales!A1:F9");
		assertThrows(RuntimeException.class, () -> pt.addCalculatedField("Calc", ""));
	}

	/** Item 10: Clone copies the row, column, data and grand-total captions. */
	@Test
	void cloneCopiesCaptions()
	{
		ExcelPivotTable pt = table(sales(), "Sales!A1:F9");
		pt.setRowHeaderTitle("Rows");
		pt.setColumnHeaderTitle("Cols");
		pt.setDataHeaderTitle("Data");
		pt.setGrandTotalTitle("All");
		ExcelPivotTable copy = pt.Clone();
		assertEquals(java.util.Arrays.asList("Rows", "Cols", "Data", "All"),
				java.util.Arrays.asList(copy.getRowHeaderTitle(), copy.getColumnHeaderTitle(), copy.getDataHeaderTitle(), copy.getGrandTotalTitle()));
	}

	/** A pivot table without a source range fails the XLSX and XLSB writes with the reason (issue 27, item 1). */
	@Test
	void writeWithoutSourceRangeFails() throws Exception
	{
		for (boolean xlsb : new boolean[] {false, true})
		{
			ExcelDocument doc = sales();
			ExcelPivotTable pt = new ExcelPivotTable();
			pt.setName("NoSource");
			pt.setLocation("H3");
			((ExcelWorksheet)doc.easy_getSheet("Sales")).easy_addPivotTable(pt);
			if (xlsb)
				new ObnoTec.format.XLSParser().prepare(doc);
			ObnoTec.pivot.SheetDataLoader writer = new ObnoTec.pivot.SheetDataLoader();
			String folder = Files.createTempDirectory(temp.toPath(), "w").toString();
			assertFalse(writer.write(folder, File.separator, doc, doc.workbook, new ObnoTec.pivot.PartRegistry(), doc.VB, xlsb));
			assertTrue(writer.getErrorMessage().contains("The source range for 'NoSource' pivot table is not set!"), writer.getErrorMessage());
		}
	}

	/** A pivot table made by POI, with "true" and "false" flags, loads with those flags (issue 27, item 3). */
	@Test
	void xlsxTrueFalseFlagsRead() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook())
		{
			XSSFSheet sheet = wb.createSheet("Sales");
			for (int r = 0; r < 3; r++)
			{
				sheet.createRow(r).createCell(0).setCellValue(r == 0 ? "Region" : "R" + r);
				if (r == 0)
					sheet.getRow(r).createCell(1).setCellValue("Units");
				else
					sheet.getRow(r).createCell(1).setCellValue(r);
			}
			XSSFPivotTable table = sheet.createPivotTable(new AreaReference("A1:B3", SpreadsheetVersion.EXCEL2007), new CellReference("H3"));
			table.addRowLabel(0);
			table.addColumnLabel(DataConsolidateFunction.SUM, 1);
			wb.write(out);
		}
		ExcelPivotTable pt = (ExcelPivotTable)((ExcelWorksheet)load(out.toByteArray(), false).easy_getSheet("Sales")).getPivotTables().elementAt(0);
		assertFalse(pt.getFieldAt(0).ShowItemsWithNoData());
		assertFalse(pt.getFieldAt(1).ShowItemsWithNoData());
		assertTrue(pt.RepeatRowLabels());
		assertTrue(pt.IsAutofitColumnWidthsOnUpdate());
		// a grouping with autoStart and autoEnd "false" keeps its start and end
		ExcelDocument doc = sales();
		pivot(doc);
		String folder = XlsxReadTest.unpack(write(doc, false), Files.createTempDirectory(temp.toPath(), "r"));
		File cache = new File(folder, "xl/pivotCache/pivotCacheDefinition1.xml");
		Files.writeString(cache.toPath(), Files.readString(cache.toPath()).replace("autoStart=\"0\"", "autoStart=\"false\"").replace("autoEnd=\"0\"", "autoEnd=\"false\""));
		ExcelField date = ((ExcelPivotTable)((ExcelWorksheet)XlsxReadTest.load(folder, false).easy_getSheet("Sales")).getPivotTables().elementAt(0)).getField("Date");
		assertFalse(date.IsGroupAutoStart() || date.IsGroupAutoEnd());
	}

	/** The XLS cache streams are named by their stream ids in hexadecimal: the tenth is 000A (issue 27, item 4). */
	@Test
	void xlsCacheStreamsNamedInHex() throws Exception
	{
		ExcelDocument doc = sales();
		for (int i = 1; i <= 10; i++)
		{
			ExcelPivotTable pt = new ExcelPivotTable();
			pt.setName("P" + i);
			pt.setSourceRange("Sales!A1:F9", doc);
			pt.setLocation("H" + (i * 20));
			pt.addFieldToRowLabels("Region");
			((ExcelWorksheet)doc.easy_getSheet("Sales")).easy_addPivotTable(pt);
		}
		try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(XlsWriteTest.write(doc))))
		{
			DirectoryNode caches = (DirectoryNode)fs.getRoot().getEntry("_SX_DB_CUR");
			assertTrue(caches.hasEntry("0009") && caches.hasEntry("000A"));
			assertFalse(caches.hasEntry("0010"));
		}
	}

	/** The values pseudo field loads in the area and at the place the XLSX or XLSB file gives it (issue 27, item 2). */
	@Test
	void valuesPseudoFieldLoadsInPlace() throws Exception
	{
		for (boolean xlsb : new boolean[] {false, true})
			for (boolean onRows : new boolean[] {false, true})
			{
				ExcelDocument doc = sales();
				ExcelPivotTable pt = new ExcelPivotTable();
				pt.setName("Values");
				pt.setSourceRange("Sales!A1:F9", doc);
				pt.setLocation("H3");
				pt.addFieldToRowLabels("Region");
				pt.addFieldToValues("Units", "Sum of Units", 2);
				pt.addFieldToValues("Price", "Sum of Price", 2);
				if (onRows)
					pt.addFieldToRowLabels("#SUM_VALUES#");
				pt.addFieldToColumnLabels("Date");
				((ExcelWorksheet)doc.easy_getSheet("Sales")).easy_addPivotTable(pt);
				ExcelPivotTable read = (ExcelPivotTable)((ExcelWorksheet)load(write(doc, xlsb), xlsb).easy_getSheet("Sales")).getPivotTables().elementAt(0);
				assertEquals(names(pt.RowLabelsCount(), pt::getRowLabelsFieldAt), names(read.RowLabelsCount(), read::getRowLabelsFieldAt));
				assertEquals(names(pt.ColumnLabelsCount(), pt::getColumnLabelsFieldAt), names(read.ColumnLabelsCount(), read::getColumnLabelsFieldAt));
			}
	}

	/** A cache and a table saved twice in binary by one writer hold their records once (issue 40, item 7). */
	@Test
	void binarySavedTwiceWritesOnce() throws Exception
	{
		ExcelDocument doc = sales();
		ExcelPivotTable pt = pivot(doc);
		ObnoTec.pivot.PivotCacheIO cache = new ObnoTec.pivot.PivotCacheIO();
		ObnoTec.pivot.PivotTableIo table = new ObnoTec.pivot.PivotTableIo();
		for (int i = 0; i < 2; i++)
		{
			cache.saveToFile(temp.getPath(), File.separator, "c" + i, pt, doc, new ObnoTec.pivot.WorkbookContext(), true);
			table.writePivotTable(temp.getPath(), File.separator, "t" + i, pt, 1, doc, new ObnoTec.pivot.NumberFormats(new java.util.HashMap<>()), true);
		}
		assertEquals(new File(temp, "pivotCache/c0").length(), new File(temp, "pivotCache/c1").length());
		assertEquals(new File(temp, "pivotTables/t0").length(), new File(temp, "pivotTables/t1").length());
	}
}
