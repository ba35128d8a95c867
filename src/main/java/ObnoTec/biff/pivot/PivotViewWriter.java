package ObnoTec.biff.pivot;

import ObnoTec.ExcelDocument;
import ObnoTec.ExcelWorksheet;
import ObnoTec.Formula;
import ObnoTec.PivotTables.ExcelCalculatedField;
import ObnoTec.PivotTables.ExcelField;
import ObnoTec.PivotTables.ExcelPivotTable;
import ObnoTec.Util.List;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.biff.BiffRecord;
import ObnoTec.biff.BiffRecord.Buf;
import ObnoTec.biff.BiffRecordList;
import ObnoTec.layout.PivotFieldHelper;

/**
 * Turns the pivot tables of a worksheet into BIFF8: per table a pivot cache stream
 * ("_SX_DB_CUR/nnnn": SXDB, SXDBEX, one SXFDB and SXFDBTYPE per field, EOF) marked to be refreshed
 * on load, the cache definition of the globals (SXSTREAMID, SXVS, DCONREF) and the pivot view of
 * the sheet (SXVIEW, SXVD and SXVDEX per field, SXIVD, SXPI, SXDI, SXEX). Like the XLSX writer it
 * writes no items and no cells; the opening application rebuilds the table. Date and number
 * groupings and the formulas of calculated fields are not written.
 */
public class PivotViewWriter
{
	/**
	 * Adds the pivot views of the worksheet to its records, before WINDOW2; appends one
	 * PivotTableBiff per table to caches (stream n+1 for the n-th) and its cache definition to
	 * globals, which go before the BOUNDSHEET records.
	 */
	public static void addPivotTables(ExcelDocument doc, ExcelWorksheet sheet, BiffRecordList records, List caches, BiffRecordList globals)
	{
		int at = records.indexOfRecord(0x23E);
		for (int i = 0; i < sheet.getPivotTables().size(); i++)
		{
			ExcelPivotTable pt = (ExcelPivotTable) sheet.getPivotTables().elementAt(i);
			Object[] source;
			try
			{
				source = source(pt, doc);
			}
			catch (RuntimeException e)
			{
				// a table without a valid source is left out, as the XLSX writer leaves out its cache
				ErrorLogger.log(e);
				continue;
			}
			int stream = caches.size() + 1;
			caches.addElement(new PivotTableBiff(cache(pt, stream, Integer.parseInt((String) source[4]) - Integer.parseInt((String) source[2]))));
			globals.addElement(new Buf().w(stream, 2).record(0xD5));
			globals.addElement(new Buf().w(1, 2).record(0xE3));
			String file = "\u0002" + ((ExcelWorksheet) source[0]).getSheetName();
			globals.addElement(new Buf().w(Integer.parseInt((String) source[2]), 2).w(Integer.parseInt((String) source[4]), 2)
					.w(Integer.parseInt((String) source[1]), 1).w(Integer.parseInt((String) source[3]), 1).w(file.length(), 2).chars(file).w(0, 2).record(0x51));
			List view = view(pt, stream - 1);
			for (int k = 0; k < view.size(); k++)
				records.insertElementAt(view.elementAt(k), at < 0 ? records.size() : at++);
		}
	}

	/** {sheet, first column, first row, last column, last row} of the source range (a name is resolved). */
	private static Object[] source(ExcelPivotTable pt, ExcelDocument doc)
	{
		Formula f = new Formula(doc);
		String range = pt.getSourceRange();
		if (f.IsName(range))
			range = f.getExcelName(range).getRefersTo().substring(1);
		if (!Formula.Is3DRange(range))
			throw new RuntimeException("Invalid source range for '" + pt.getName() + "' pivot table!");
		return f.get3DRangeElements(range);
	}

	/** The pivot cache stream: SXDB, SXDBEX, SXFDB and SXFDBTYPE per field, EOF. */
	private static short[] cache(ExcelPivotTable pt, int stream, int rows)
	{
		int fields = pt.FieldCount(), sourceFields = 0;
		// calculated fields and the extra fields of a date grouping are no source columns
		for (int i = 0; i < fields; i++)
		{
			ExcelField field = pt.getFieldAt(i);
			boolean extra = field.getBaseField() != null && !field.getBaseField().equals(field.getOriginalName());
			sourceFields += field instanceof ExcelCalculatedField || extra ? 0 : 1;
		}
		BiffRecordList list = new BiffRecordList();
		// fInvalid, fRefreshOnLoad and fEnableRefresh; no user name (cchWho 0xFFFF)
		list.addElement(new Buf().w(rows, 4).w(stream, 2).w(0x26, 2).w(0, 2).w(sourceFields, 2).w(fields, 2).w(0, 2).w(1, 2).w(0xFFFF, 2).record(0xC6));
		list.addElement(new Buf().d(System.currentTimeMillis() / 86400000.0 + 25569).w(0, 4).record(0x122));
		for (int i = 0; i < fields; i++)
		{
			ExcelField field = pt.getFieldAt(i);
			String name = field.getOriginalName();
			// fCalculatedField for calculated fields, else fAllAtoms, fTextEtcField and fNonDates
			int flags = field instanceof ExcelCalculatedField ? 0x8000 : 0x481;
			list.addElement(new Buf().w(flags, 2).w(0, 2).w(0, 2).w(0, 2).w(0, 2).w(0, 2).w(0, 2).w(name.length(), 2).chars(name).record(0xC7));
			list.addElement(new Buf().w(0, 2).record(0x1BB));
		}
		list.addElement(new Buf().record(0x0A));
		Buf out = new Buf();
		for (int i = 0; i < list.size(); i++)
		{
			BiffRecord r = (BiffRecord) list.elementAt(i);
			out.w(r.getRecordType(), 2).w(r.getDataLength(), 2);
			for (short b : r.getData())
				out.w(b, 1);
		}
		return out.get();
	}

	/** The pivot view records of a table over cache iCache. */
	private static List view(ExcelPivotTable pt, int iCache)
	{
		PivotFieldHelper helper = new PivotFieldHelper();
		int[] rows = axis(pt, pt.RowLabelsCount(), 1), cols = axis(pt, pt.ColumnLabelsCount(), 2);
		int dataAxis = 2, dataPos = 0xFFFF;
		for (int i = 0; i < rows.length; i++)
			if (rows[i] == -2)
			{
				dataAxis = 1;
				dataPos = i;
			}
		for (int i = 0; i < cols.length; i++)
			if (cols[i] == -2)
				dataPos = i;
		int[] location = Formula.get2DRangeElements(pt.getLocation());
		String name = pt.getName() == null ? "" : pt.getName(), data = pt.getDataHeaderTitle() == null ? "Values" : pt.getDataHeaderTitle();
		List list = new List();
		list.addElement(new Buf().w(location[1], 2).w(location[3], 2).w(location[0], 2).w(location[2], 2)
				.w(location[1], 2).w(location[1], 2).w(location[0], 2).w(iCache, 2).w(0, 2).w(dataAxis, 2).w(dataPos, 2)
				.w(pt.FieldCount(), 2).w(rows.length, 2).w(cols.length, 2).w(pt.ReportFilterCount(), 2).w(pt.ValuesCount(), 2).w(0, 2).w(0, 2)
				.w((pt.ShowGrandTotalsForRows() ? 1 : 0) | (pt.ShowGrandTotalsForColumns() ? 2 : 0), 2).w(0, 2)
				.w(name.length(), 2).w(data.length(), 2).chars(name).chars(data).record(0xB0));
		for (int i = 0; i < pt.FieldCount(); i++)
		{
			ExcelField field = pt.getFieldAt(i);
			int mask = 0, count = 0;
			for (int k = 0; k < field.SubtotalCount(); k++)
				if (field.getSubtotalAt(k) > 0)
				{
					mask |= 1 << (field.getSubtotalAt(k) - 1);
					count++;
				}
			int area = field.getArea() | (helper.isDataField(pt, field) ? 8 : 0);
			list.addElement(new Buf().w(area, 2).w(count, 2).w(mask, 2).w(0, 2).w(0xFFFF, 2).record(0xB1));
			// fShowAllItems, drag, sort, page break, calculated, outline, blank row and subtotal-on-top
			// flags and citmAutoShow; no sort or show field, number format or subtotal name follow
			int flags = 0x1E | (field.ShowItemsWithNoData() ? 1 : 0) | (field.getSortOrder() != 3 ? 0x200 : 0) | (field.getSortOrder() == 0 ? 0x400 : 0)
					| (field.IsInsertPageBreak() ? 0x4000 : 0) | (field.ShowItemLabelsInTabularForm() ? 0 : 0x200000) | (field.IsInsertBlankLine() ? 0x400000 : 0)
					| (field.ShowSubtotalsOnTop() ? 0x800000 : 0) | (field instanceof ExcelCalculatedField ? 0x2000 : 0) | 10 << 24;
			list.addElement(new Buf().w(flags, 4).w(0xFFFF, 2).w(0xFFFF, 2).w(0, 2).w(0xFFFF, 2).w(0, 8).record(0x100));
		}
		for (int[] fields : new int[][] { rows, cols })
			if (fields.length > 0)
			{
				Buf b = new Buf();
				for (int x : fields)
					b.w(x, 2);
				list.addElement(b.record(0xB4));
			}
		if (pt.ReportFilterCount() > 0)
		{
			Buf b = new Buf();
			for (int i = 0; i < pt.ReportFilterCount(); i++)
				b.w(0x7FFD, 2).w(helper.indexOf(pt, pt.getReportFilterFieldAt(i)), 2).w(0, 2);
			list.addElement(b.record(0xB6));
		}
		for (int i = 0; i < pt.ValuesCount(); i++)
		{
			String caption = pt.getValueFieldAt(i).getCustomName();
			int function = 0;
			for (int k = 0; k <= 10; k++)
				if (helper.getSubtotal(k) == pt.getValueFieldAt(i).getSubtotal())
					function = k;
			list.addElement(new Buf().w(helper.indexOf(pt, pt.getField(pt.getValueFieldAt(i).getBasicField())), 2).w(function, 2)
					.w(0, 2).w(0, 2).w(0, 2).w(0, 2).w(caption.length(), 2).chars(caption).record(0xC5));
		}
		int exFlags = (pt.IsPageOverThenDown() ? 1 : 0) | (pt.getPageWrap() & 0xFF) << 1 | 0x1C00
				| (pt.IsPreserveCellFormattingOnUpdate() ? 0x2000 : 0) | (pt.IsMergeAndCenterCellsWithLabels() ? 0x4000 : 0);
		list.addElement(new Buf().w(0, 2).w(0xFFFF, 2).w(0xFFFF, 2).w(0xFFFF, 2).w(0, 2).w(pt.ReportFilterCount(), 2).w(pt.ReportFilterCount() > 0 ? 1 : 0, 2)
				.w(exFlags, 4).w(0xFFFF, 2).w(0xFFFF, 2).w(0xFFFF, 2).record(0xF1));
		return list;
	}

	/** The field indexes of a label area; -2 stands for the values pseudo-field. */
	private static int[] axis(ExcelPivotTable pt, int count, int area)
	{
		PivotFieldHelper helper = new PivotFieldHelper();
		int[] fields = new int[count];
		for (int i = 0; i < count; i++)
		{
			ExcelField field = area == 1 ? pt.getRowLabelsFieldAt(i) : pt.getColumnLabelsFieldAt(i);
			fields[i] = field.getCustomName().equals("#SUM_VALUES#") ? -2 : helper.indexOf(pt, field);
		}
		return fields;
	}
}
