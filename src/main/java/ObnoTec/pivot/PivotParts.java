package ObnoTec.pivot;

import ObnoTec.ExcelDocument;
import ObnoTec.ExcelWorksheet;
import ObnoTec.PivotTables.ExcelPivotTable;
import ObnoTec.Util.Objects.Internal.RelationshipMap;
import ObnoTec.Util.logging.ErrorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The pivot table and pivot cache parts of a package (XLSX, or XLSB with isXLSB true): written for
 * the worksheets of a document with their relationships and content types, and read back after the
 * cells are loaded. Each part gets its own PivotTableIo or PivotCacheIO.
 */
class PivotParts
{
	private static final String REL = SheetDataLoader.REL_NS;

	private final String dir;
	private final String sep;
	private final ExcelDocument document;
	private final PartRegistry registry;
	private final NumberFormats formats;
	private final boolean isXLSB;
	private final String ext;
	/** The pivot caches written, as {cacheId, target from xl/, workbook relationship id}. */
	private final ArrayList<String[]> caches = new ArrayList<String[]>();

	/** @param formats the writer's number formats, whose custom ones are written with the styles afterwards */
	PivotParts(String dir, String sep, ExcelDocument document, PartRegistry registry, NumberFormats formats, boolean isXLSB)
	{
		this.dir = dir;
		this.sep = sep;
		this.document = document;
		this.registry = registry;
		this.formats = formats;
		this.isXLSB = isXLSB;
		this.ext = isXLSB ? "bin" : "xml";
	}

	private String type(String name)
	{
		return isXLSB ? "application/vnd.ms-excel." + name : "application/vnd.openxmlformats-officedocument.spreadsheetml." + name + "+xml";
	}

	/**
	 * Writes a cache definition and a pivot table part for every pivot table of the worksheet and
	 * the worksheet's relationships to its pivot tables; sheetTarget is the sheet part from xl/.
	 */
	void writeSheet(ExcelWorksheet sheet, String sheetTarget) throws IOException
	{
		ArrayList<String[]> sheetRels = new ArrayList<String[]>();
		for (int i = 0; i < sheet.getPivotTables().size(); i++)
		{
			ExcelPivotTable table = (ExcelPivotTable) sheet.getPivotTables().elementAt(i);
			int cacheId = caches.size() + 1;
			String cache = "pivotCacheDefinition" + cacheId + "." + ext, part = "pivotTable" + cacheId + "." + ext;
			new PivotCacheIO().saveToFile(dir + sep + "xl", sep, cache, table, document, new WorkbookContext(), isXLSB);
			new PivotTableIo().writePivotTable(dir + sep + "xl", sep, part, table, cacheId, document, formats, isXLSB);
			ArrayList<String[]> tableRels = new ArrayList<String[]>();
			tableRels.add(new String[] {REL + "/pivotCacheDefinition", "../pivotCache/" + cache});
			SheetDataLoader.writePart(dir, sep, "xl/pivotTables/_rels/" + part + ".rels", WorkbookWriter.relsXml(tableRels));
			registry.add("xl/pivotCache/" + cache, type("pivotCacheDefinition"));
			registry.add("xl/pivotTables/" + part, type("pivotTable"));
			sheetRels.add(new String[] {REL + "/pivotTable", "../pivotTables/" + part});
			caches.add(new String[] {String.valueOf(cacheId), "pivotCache/" + cache, null});
		}
		if (!sheetRels.isEmpty())
		{
			int slash = sheetTarget.lastIndexOf('/');
			SheetDataLoader.writePart(dir, sep, "xl/" + sheetTarget.substring(0, slash) + "/_rels/" + sheetTarget.substring(slash + 1) + ".rels", WorkbookWriter.relsXml(sheetRels));
		}
	}

	/** Adds the workbook relationships {type, target} of the caches written; call after the sheets' ones. */
	void addWorkbookRels(ArrayList<String[]> workbookRels)
	{
		for (String[] cache : caches)
		{
			workbookRels.add(new String[] {REL + "/pivotCacheDefinition", cache[1]});
			cache[2] = "rId" + workbookRels.size();
		}
	}

	/** The pivotCaches element of workbook.xml ("" without caches). */
	String workbookXml()
	{
		if (caches.isEmpty())
			return "";
		StringBuilder b = new StringBuilder("<pivotCaches>");
		for (String[] cache : caches)
			b.append("<pivotCache cacheId=\"").append(cache[0]).append("\" r:id=\"").append(cache[2]).append("\"/>");
		return b.append("</pivotCaches>").toString();
	}

	/** The BrtBeginPivotCacheIDs collection of workbook.bin (no bytes without caches). */
	byte[] workbookRecords()
	{
		XlsbParts.Part p = new XlsbParts.Part();
		if (caches.isEmpty())
			return p.toBytes();
		p.i32(caches.size()).end(XlsbParts.BEGIN_PIVOT_CACHE_IDS);
		for (String[] cache : caches)
			p.i32(Integer.parseInt(cache[0])).wide(cache[2]).end(XlsbParts.BEGIN_PIVOT_CACHE_ID).end(XlsbParts.END_PIVOT_CACHE_ID);
		return p.end(XlsbParts.END_PIVOT_CACHE_IDS).toBytes();
	}

	/**
	 * Reads the pivot tables of the worksheets {ExcelWorksheet, sheet part} of a loaded package;
	 * call it after all cells are loaded, since a cache reads the header cells of its source.
	 * relation maps the workbook's cache ids to their cache parts; formats are the custom number
	 * formats of the styles part (id to code).
	 */
	static void read(String dir, String sep, ExcelDocument document, RelationshipMap relation, ArrayList<Object[]> sheets, Map<Integer, String> formats, boolean isXLSB) throws Exception
	{
		Map<String, Integer> custom = new LinkedHashMap<String, Integer>();
		for (Map.Entry<Integer, String> e : formats.entrySet())
			custom.put(e.getValue(), e.getKey());
		NumberFormats numberFormats = new NumberFormats(custom);
		for (Object[] sheet : sheets)
			for (String[] rel : SheetDataLoader.readRels(dir, sep, (String) sheet[1]))
				if (rel[1].equals("pivotTable"))
				{
					String part = rel[2].replace("/", sep);
					int slash = part.lastIndexOf(sep);
					try
					{
						new PivotTableIo().readPivotTable((ExcelWorksheet) sheet[0], document, new WorkbookContext(), dir + sep + part.substring(0, slash), sep,
								part.substring(slash + 1), dir + sep + "xl" + sep + "pivotCache", relation, numberFormats, isXLSB);
					}
					catch (RuntimeException e)
					{
						ErrorLogger.log(e);
					}
				}
	}
}
