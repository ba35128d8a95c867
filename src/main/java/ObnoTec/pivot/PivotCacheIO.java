/*
 * Loads a pivot table's cache definition from a file into an ExcelPivotTable and writes one back,
 * either as XML or as binary records that each carry a length prefix. Loading sets the table's
 * source range and its fields: a field missing at a position is created, calculated-field formulas
 * are rebuilt and each field's grouping is restored, while binary records that are not handled go
 * to the inherited record list. Saving checks the source range first. It then emits the source and
 * one entry per field; grouped fields also get placeholder shared items, a range and a fixed list
 * of group labels. In binary mode all records are first collected in the inherited record list and
 * only then serialized, each as id, 7-bit length groups and data.
 */
package ObnoTec.pivot;

import ObnoTec.ExcelDocument;
import ObnoTec.ExcelTable;
import ObnoTec.ExcelWorksheet;
import ObnoTec.Formula;
import ObnoTec.PivotTables.ExcelCalculatedField;
import ObnoTec.PivotTables.ExcelField;
import ObnoTec.PivotTables.ExcelPivotTable;
import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.Util.Conversion.DateConversion;
import ObnoTec.Util.Conversion.NumberConversion;
import ObnoTec.Util.List;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.io.BiffReader;
import ObnoTec.Util.io.BiffWriter;
import ObnoTec.Util.xml.XmlAttributeReader;
import ObnoTec.Util.xml.XmlStreamWriter;
import ObnoTec.Util.Objects.Internal.DateCalendar;
import ObnoTec.calc.dates.DateSerial;
import ObnoTec.biff.BiffStream;
import ObnoTec.biff.BiffRecord;
import ObnoTec.biff.BiffRecordList;
import ObnoTec.xlsb.pivotcache.CacheDefinitionEndRecord;
import ObnoTec.xlsb.pivotcache.CacheDefinitionRecord;
import ObnoTec.xlsb.pivotcache.CacheFieldEndRecord;
import ObnoTec.xlsb.pivotcache.CacheFieldRecord;
import ObnoTec.xlsb.pivotcache.CacheFieldsEndRecord;
import ObnoTec.xlsb.pivotcache.CacheFieldsRecord;
import ObnoTec.xlsb.pivotcache.CacheItemsEndRecord;
import ObnoTec.xlsb.pivotcache.CacheItemsRecord;
import ObnoTec.xlsb.pivotcache.CacheSourceEndRecord;
import ObnoTec.xlsb.pivotcache.CacheSourceRecord;
import ObnoTec.xlsb.pivotcache.FieldGroupEndRecord;
import ObnoTec.xlsb.pivotcache.FieldGroupRecord;
import ObnoTec.xlsb.pivotcache.FieldReferenceEndRecord;
import ObnoTec.xlsb.pivotcache.FieldReferenceRecord;
import ObnoTec.xlsb.pivotcache.FieldReferencesEndRecord;
import ObnoTec.xlsb.pivotcache.FieldReferencesRecord;
import ObnoTec.xlsb.pivotcache.GroupItemsEndRecord;
import ObnoTec.xlsb.pivotcache.GroupItemsRecord;
import ObnoTec.xlsb.pivotcache.GroupRangeEndRecord;
import ObnoTec.xlsb.pivotcache.GroupRangeRecord;
import ObnoTec.xlsb.pivotcache.MissingItemRecord;
import ObnoTec.xlsb.pivotcache.PivotCacheRecordFactory;
import ObnoTec.xlsb.pivotcache.SharedItemsEndRecord;
import ObnoTec.xlsb.pivotcache.SharedItemsRecord;
import ObnoTec.xlsb.pivotcache.SourceRangeEndRecord;
import ObnoTec.xlsb.pivotcache.SourceRangeRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the pivot cache definition of a pivot table, as XML or as binary records.
 */
public class PivotCacheIO extends BiffStream
{
	/**
	 * Used by readDefinition and readCacheFields for parsing and attribute lookups. The write
	 * paths use XmlStreamWriter instead.
	 */
	private XmlAttributeReader xmlReader = new XmlAttributeReader();
	
	/**
	 * Adds no records. writeRecords calls it after clearing the record list, so the records
	 * written are exactly those that writeRecords and writeRecordFields append.
	 */
	@Override
	protected void PopulateSheet() {
		
	}
	
	/**
	 * Opens folder + separator + cacheFileName and hands the stream to the binary or the XML
	 * reader. A file that cannot be opened is logged and reported as false. The pivot table is
	 * filled in place, so fields added before a later failure stay on it.
	 */
	public boolean loadFromFile(ExcelPivotTable excelPivotTable, ExcelDocument excelDocument, 
			WorkbookContext context, String folder, 
			String separator, String cacheFileName, boolean isBinary) 
	{
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(folder + separator + cacheFileName);
		} catch(Exception ex) {
			ErrorLogger.log(ex);
			return false;
		}
		if (isBinary) return this.readRecords(fis, excelPivotTable, excelDocument, context);
		else return this.readDefinition(fis, excelPivotTable, excelDocument);
	}
	
	/**
	 * Returns true when a pivotCacheDefinition element exists, even if its children set nothing.
	 * Returns false on a parse error, on a missing root element, or on a cacheSource whose type
	 * attribute is present and not "worksheet". A cacheSource without a type attribute is read as
	 * a worksheet source.
	 */
	private boolean readDefinition(FileInputStream fis, ExcelPivotTable excelPivotTable, ExcelDocument excelDocument)
	{
		Document doc = null;
		try {
			doc = xmlReader.parse(fis);	
			// The stream is nulled right after closing, so the catch below closes it only when
			// parsing failed before this point.
			fis.close(); fis = null; System.gc();
		}catch(Exception ex) {
			ErrorLogger.log(ex);
			try {
				if (fis != null) fis.close();
			}catch(Exception es) {
				
			}
			return false;
		}
		// Only the first pivotCacheDefinition element is used. Its direct children are visited in
		// document order, and cacheSource and cacheFields are handled wherever they appear among
		// them.
		NodeList nl = doc.getElementsByTagName("pivotCacheDefinition");
		if (nl.getLength() > 0)
		{
			Element e = (Element)nl.item(0);
			NodeList nl2 = e.getChildNodes();
			int n = nl2.getLength();
			for (int i = 0; i < n; i++)
			{
				e = (Element)nl2.item(i);
				if (e.getNodeName().equals("cacheSource"))
				{
					if (xmlReader.hasAttribute(e, "type"))
						if (!xmlReader.getAttribute(e, "type").equals("worksheet")) return false;
					NodeList nl3 = e.getChildNodes();
					int m = nl3.getLength();
					for (int j = 0; j < m; j++)
					{
						Element f = (Element)nl3.item(j);
						if (f.getNodeName().equals("worksheetSource"))
						{
							// A named source is stored as the name itself. Otherwise the sheet is
							// turned into its canonical expression and joined to ref with "!", so
							// sheet S and ref A1:C10 become the canonical form of S followed by
							// !A1:C10. writeDefinition splits that form back into sheet and ref.
							if (xmlReader.hasAttribute(f, "name")) {
								excelPivotTable.setSourceRange(xmlReader.getAttribute(f, "name"), excelDocument);
							}
							else {
								excelPivotTable.setSourceRange(Formula.SheetNameToCanonicalExpression(xmlReader.getAttribute(f, "sheet")) + "!" + xmlReader.getAttribute(f, "ref"), excelDocument);
							}
						}
					}
				}
				else if (e.getNodeName().equals("cacheFields"))
				{
					this.readCacheFields(e, excelPivotTable);
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * Matches the cacheField children to the pivot table's fields by position: child i refers to
	 * the table's i-th field. Children beyond the current field count create new fields,
	 * calculated ones when a formula attribute is present. Only children with a fieldGroup get
	 * their name copied, and their grouping is restored when a base and a rangePr are present. Any
	 * exception is logged and ends the loop, so later fields are left untouched.
	 */
	private void readCacheFields(Element e, ExcelPivotTable excelPivotTable)
	{
		NodeList nl = e.getChildNodes();
		int n = nl.getLength();
		try {
			for (int i = 0; i < n; i++)
			{
				e = (Element)nl.item(i);
				if (i >= excelPivotTable.FieldCount())
				{
					ExcelField ef = null;
					if (xmlReader.hasAttribute(e, "formula"))
					{
						ef = new ExcelCalculatedField();
						((ExcelCalculatedField)ef).setFormula("=" + xmlReader.getAttribute(e, "formula"));
						if (xmlReader.hasAttribute(e, "name")) {
							ef.setCustomName(xmlReader.getAttribute(e, "name"));
							ef.setOriginalName(ef.getCustomName());
						}
					}
					else ef = new ExcelField();
					excelPivotTable.addField(ef);
				}
				ExcelField efc = excelPivotTable.getFieldAt(i);
				Element fg = xmlReader.getChildElement(e, "fieldGroup");
				if (fg != null)
				{
					if (xmlReader.hasAttribute(e, "name")) {
						efc.setCustomName(xmlReader.getAttribute(e, "name"));
						efc.setOriginalName(efc.getCustomName());
					}
					if (xmlReader.hasAttribute(fg, "base"))
					{
						// The base attribute is a field index and is resolved to that field's
						// custom name. The index must name a field that already exists at this
						// point; otherwise the exception ends the loop.
						String base = excelPivotTable.getFieldAt(Integer.parseInt(xmlReader.getAttribute(fg, "base"))).getCustomName();
						Element rpr = xmlReader.getChildElement(fg, "rangePr");
						if (rpr != null)
						{
							// When the attributes are missing, groupBy defaults to "numbers" and
							// the interval to 1.0. Start and end stay null when no bounds are
							// given.
							String oldEnd = null, oldStart = null, groupBy = "numbers";
							double interval = 1.0;
							if (xmlReader.hasAttribute(rpr, "endDate"))
							{
								String endData = xmlReader.getAttribute(rpr, "endDate");
								// The shared formatter's pattern is changed before each use, so
								// the pattern change and the format call sit in one synchronized
								// block against other users of the same formatter. The XML date
								// gets a "Z" suffix before parsing. It comes out as "MM/dd/yyyy
								// HH:mm:ss" text, the form writeCacheFields parses back.
								synchronized(DateConversion.dateFormat) {
									DateConversion.dateFormat.applyPattern("MM/dd/yyyy HH:mm:ss");
									oldEnd = DateConversion.dateFormat.format(DateConversion.parseXmlDate(endData + "Z"));
								}
							}
							if (xmlReader.hasAttribute(rpr, "startDate"))
							{
								String startData = xmlReader.getAttribute(rpr, "startDate");
								synchronized(DateConversion.dateFormat) {
									DateConversion.dateFormat.applyPattern("MM/dd/yyyy HH:mm:ss");
									oldStart = DateConversion.dateFormat.format(DateConversion.parseXmlDate(startData + "Z"));
								}
							}
							// Numeric bounds are read after the date bounds, so when both kinds
							// are present the numeric values win.
							if (xmlReader.hasAttribute(rpr, "endNum")) oldEnd = xmlReader.getAttribute(rpr, "endNum");
							if (xmlReader.hasAttribute(rpr, "startNum")) oldStart = xmlReader.getAttribute(rpr, "startNum");
							if (xmlReader.hasAttribute(rpr, "groupBy")) groupBy = xmlReader.getAttribute(rpr, "groupBy");
							if (xmlReader.hasAttribute(rpr, "groupInterval"))
								interval = NumberConversion.toDouble(xmlReader.getAttribute(rpr, "groupInterval"));
							boolean setMin = true, setMax = true;
							// Automatic start and end stay on unless the attribute is "0" or "false".
							if (xmlReader.hasAttribute(rpr, "autoStart"))
								if (xmlReader.getAttribute(rpr, "autoStart").matches("0|false")) setMin = false;
							if (xmlReader.hasAttribute(rpr, "autoEnd"))
								if (xmlReader.getAttribute(rpr, "autoEnd").matches("0|false")) setMax = false;
							efc.groupBy(setMin, setMax, oldStart, oldEnd, groupBy, base, interval);
						}
					}
				}
			}
		}catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Reads records until the reader returns -1. Each record is an id of one or two bytes, a
	 * BIFF12 data length and that many data units. The factory builds a typed record, or a plain
	 * BiffRecord keeps the id, and the record then parses its data. Handled types update the pivot
	 * table and every other record goes to the inherited record list. An exception while handling
	 * one record is logged and the next record is read; an exception from reading ends the load
	 * with false.
	 */
	private boolean readRecords(FileInputStream fis, ExcelPivotTable excelPivotTable, ExcelDocument excelDocument, WorkbookContext context)
	{
		BiffReader ts = new BiffReader(fis);
		try {
			// Starts at a value other than -1 so the loop is entered.
			int id = -2147483647;
			short[] buf = null;
			boolean hadTempId = false;
			// fieldCount is the position of the next cache field. baseField keeps the last
			// field-group base until another field group record replaces it.
			int fieldCount = 0, baseField = -1;
			// The field that the following group range and end-of-field records apply to.
			ExcelField ef = null;
			String origName = "";
			BiffRecord r = null;
			//formula of the current calculated field followed by the names of the fields it references
			List formulaFields = new List();
			while (id != -1)
			{
				if (!hadTempId)
				{
					id = ts.read();
					// When bit 7 of the first byte is set, that byte and the next form the id.
					// This matches writeRecords, which writes ids of 256 and above as two bytes.
					if ((id & 128) != 0)
					{
						//record id spans two bytes
						id = ByteConversion.getInteger(new short[] { (short)id, ts.read() });
					}
				}
				hadTempId = false;
				if (id == -1) break;
				
				// Reading the whole data block here leaves the reader at the next record's id,
				// whether or not the record type is handled.
				buf = new short[ByteConversion.getBIFF12DataLength(ts)];
				ts.read(buf);
				r = PivotCacheRecordFactory.create(id);
				if (r == null)
				{
					r = new BiffRecord(); r.setRecordType(id);
				}
				r.parse(buf);
				
				try {
					switch(r.getRecordType())
					{
						case 0x1b7: //cache field
							CacheFieldRecord cacheField = (CacheFieldRecord)r;
							// A cache field creates a new field only when its position is beyond
							// the fields the table already has; otherwise the existing field at
							// that position is reused. origName is updated only when a field is
							// created.
							if (fieldCount >= excelPivotTable.FieldCount())
							{
								origName = cacheField.getName();
								if (cacheField.isFormula())
								{
									ef = new ExcelCalculatedField();
									if (origName.length() != 0) {
										ef.setCustomName(origName);
										ef.setOriginalName(ef.getCustomName());
									}
									// The formula text becomes element 0 of formulaFields. Field
									// reference records that follow append field names after it,
									// and the end-of-field record parses them together.
									formulaFields.addElement(cacheField.getFormula());
								}
								else ef = new ExcelField();
								excelPivotTable.addField(ef);
							}
							ef = excelPivotTable.getFieldAt(fieldCount);
							fieldCount++;
							continue;
						case 0x1b8: //end of cache field
							if (ef instanceof ExcelCalculatedField) {
								// The Formula is built over the collected list and loads the
								// stored formula. When the result is not null it is stored with a
								// leading "=". The list is then cleared so the next calculated
								// field starts empty.
								Object parsedFormula = new Formula(excelDocument, context, formulaFields).load_formula((String)formulaFields.elementAt(0), null, null, null, null, null, -1, -1, excelPivotTable.getName() + "(pivot table)", true);
								if (parsedFormula != null)
									((ExcelCalculatedField)ef).setFormula("=" + parsedFormula);
								formulaFields.clear();
							}
							continue;
						case 0x1b9: //cache source, only worksheet sources are supported
							// Any source type other than 0 stops the load, closes the reader and reports failure.
							if (((CacheSourceRecord)r).getSourceType() != 0L) {
								ts.close();
								ts.clearBuffers();
								return false;
							}
							continue;
						case 0x1bb: //source range
							SourceRangeRecord sourceRange = (SourceRangeRecord)r;
							if (sourceRange.isNamedRange()) {
								excelPivotTable.setSourceRange(sourceRange.getRangeName(), excelDocument);
								continue;
							}
							excelPivotTable.setSourceRange(Formula.SheetNameToCanonicalExpression(sourceRange.getSheetName()) + "!" + sourceRange.getReference(), excelDocument);
							continue;
						case 0x1db: //field group, holds the base field
							baseField = (int)((FieldGroupRecord)r).getBaseField();
							continue;
						case 0x1df: //group range
							GroupRangeRecord range = (GroupRangeRecord)r;
							if (ef != null)
							{
								if (origName.length() != 0) {
									ef.setCustomName(origName);
									ef.setOriginalName(ef.getCustomName());
								}
								// Grouping is applied only after a field group record has set a
								// base field; a group range seen before any field group is
								// skipped. The base index is resolved to that field's custom name.
								if (baseField != -1)
								{
									String base = excelPivotTable.getFieldAt(baseField).getCustomName();
									String groupBy = "numbers";
									// Codes 0 to 7 map to numbers, seconds, minutes, hours, days,
									// months, quarters and years, and any other code keeps
									// "numbers". writeRecordFields writes the same codes.
									switch (range.getGroupBy())
									{
										case 0:
											groupBy = "numbers";
											break;
										case 1:
											groupBy = "seconds";
											break;
										case 2:
											groupBy = "minutes";
											break;
										case 3:
											groupBy = "hours";
											break;
										case 4:
											groupBy = "days";
											break;
										case 5:
											groupBy = "months";
											break;
										case 6:
											groupBy = "quarters";
											break;
										case 7:
											groupBy = "years";
											break;
										default:
											break;
									}
									double start = range.getStart();
									double end = range.getEnd();
									String endText, startText;
									// Date ranges turn the stored start and end into date text and
									// other ranges into number text, so ExcelField.groupBy
									// receives text either way.
									if (range.isDateRange()) {
										endText = DateConversion.toDateText(end);
										startText = DateConversion.toDateText(start);
									}
									else {
										endText = NumberConversion.toText(end);
										startText = NumberConversion.toText(start);
									}
									double interval = range.getInterval();
									ef.groupBy(range.isAutoStart(), range.isAutoEnd(), startText, endText, groupBy, base, interval);
								}
							}
							continue;
						case 0x1ff: //field referenced by a calculated field formula
							// The index is resolved to that field's original name, so the
							// referenced field must already exist at this point. An out-of-range
							// index fails only this record.
							formulaFields.addElement(excelPivotTable.getFieldAt((int)((FieldReferenceRecord)r).getFieldIndex()).getOriginalName());
							continue;
						default:
							biffList().addElement(r);
							continue;
					}
				}catch(Exception ex) {
					ErrorLogger.log(ex);
				}
			}
		}catch(Exception e) {
			ErrorLogger.log(e);
			try {
				ts.close();
				ts.clearBuffers();
			}catch(Exception es) {
				
			}
			return false;
		}
		try {
			ts.close();
			ts.clearBuffers();
		}catch(Exception es) {
			
		}
		return true;
	}
	
	/**
	 * Writes into a pivotCache subfolder of folder and creates that subfolder when it is missing.
	 * The file is closed in the finally block whether or not writing succeeds. IOExceptions and
	 * the source range errors propagate to the caller.
	 */
	public void saveToFile(String folder, String separator, String cacheFileName, 
			ExcelPivotTable excelPivotTable, ExcelDocument excelDocument, WorkbookContext context, boolean isBinary) throws IOException {
		File pcfile = new File(folder + separator + "pivotCache");
		if (!pcfile.exists()) pcfile.mkdir();
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(folder + separator + "pivotCache" + separator + cacheFileName);
			if (isBinary) this.writeRecords(fos, excelPivotTable, excelDocument, context);
			else this.writeDefinition(fos, excelPivotTable, excelDocument);
		}finally {
			if (fos != null)
				try {
					fos.close();
				}catch(Exception es) {
					
				}
		}
	}
	
	/**
	 * Writes an XML definition with fixed attributes, a worksheet cache source and the cache
	 * fields. refreshedDate is the current time, formatted, parsed back into a date serial number
	 * and written as number text. An empty source range, or one that is neither a 3D range nor a
	 * name, throws after the header and the opening elements are already written.
	 */
	private void writeDefinition(FileOutputStream fos, ExcelPivotTable excelPivotTable, ExcelDocument excelDocument) throws IOException {
		XmlStreamWriter xsw = new XmlStreamWriter(fos, "utf-8");
		xsw.writeHeader(true);
		
		xsw.startElement("pivotCacheDefinition");
		xsw.addAttribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
		xsw.addAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		xsw.addAttribute("saveData", "0");
		xsw.addAttribute("refreshOnLoad", "1");
		xsw.addAttribute("refreshedDate", NumberConversion.toText(DateSerial.fromText(DateCalendar.now().formatPattern("MM/dd/yyyy HH:mm:ss"), "MM/dd/yyyy HH:mm:ss")));
		xsw.addAttribute("createdVersion", "3");
		xsw.addAttribute("refreshedVersion", "3");
		xsw.addAttribute("minRefreshableVersion", "3");
		xsw.addAttribute("recordCount", "6");
		xsw.closeStartTag();
		
		xsw.startElement("cacheSource");
		xsw.addAttribute("type", "worksheet");
		xsw.closeStartTag();
		
		xsw.startElement("worksheetSource");
		String sourceRange = excelPivotTable.getSourceRange();
		Formula f = new Formula(excelDocument);
		if (sourceRange.length() == 0) {
			throw new RuntimeException("The source range for '" + excelPivotTable.getName() + "' pivot table is not set!");
		}
		// A 3D range is split at its first "!". The part after it becomes ref, and the part before
		// it is turned back from its canonical expression into a sheet name, the reverse of what
		// readDefinition builds.
		if (Formula.Is3DRange(sourceRange)) {
			int k = sourceRange.indexOf("!");
			xsw.addAttribute("ref", sourceRange.substring(k + 1));
			xsw.addAttribute("sheet", Formula.SheetNameFromCanonicalExpression(sourceRange.substring(0, k)));
		}
		else if (f.IsName(sourceRange)) {
			xsw.addAttribute("name", sourceRange);
		}
		else {
			throw new RuntimeException("Invalid source range for '" + excelPivotTable.getName() + "' pivot table!");
		}
		xsw.closeStartTag();
		xsw.endElement("worksheetSource");
		
		xsw.endElement("cacheSource");
		this.writeCacheFields(xsw, excelPivotTable, excelDocument);
		
		xsw.endElement("pivotCacheDefinition");
		xsw.flush();
		xsw.close();
	}
	
	/**
	 * For each field, writes a cacheField element named by its original name. A grouped field also
	 * gets placeholder shared items, a fieldGroup with the base field's index, a rangePr carrying
	 * its bounds and a fixed groupItems label list chosen by the group unit.
	 */
	private void writeCacheFields(XmlStreamWriter xws, ExcelPivotTable excelPivotTable, ExcelDocument excelDocument) throws IOException {
		xws.startElement("cacheFields");
		
		int n = excelPivotTable.FieldCount();
		xws.addAttribute("count", NumberConversion.toText(n));
		xws.closeStartTag();
		
		// Holds, as text, the indices of base fields already claimed by a grouped field. The first
		// field grouped over a base writes the shared items and keeps k at 0. Each later field
		// over the same base is marked databaseField="0" and sets k to 1, so its shared items are
		// skipped.
		List fields = new List();
		ExcelField ef = null;
		int ci = 0, k = 0;
		boolean hasBlanks = false;
		for (int i = 0; i < n; i++)
		{
			ef = excelPivotTable.getFieldAt(i);
			
			xws.startElement("cacheField");
			xws.addAttribute("name", ef.getOriginalName());
			xws.addAttribute("numFmtId", "0");
			
			ci = 0;
			k = 0;
			if (ef.getBaseField() != null)
			{
				// Searches for the base field by original name. ci ends at its index, or at n when
				// no name matches, and that value is written as the base attribute below.
				for (ci = 0; ci < n; ci++)
				{
					if (excelPivotTable.getFieldAt(ci).getOriginalName().equals(ef.getBaseField())) {
						//the base field is already grouped by an earlier field
						if (fields.contains(NumberConversion.toText(ci))) {
							xws.addAttribute("databaseField", "0");
							k = 1;
						}
						else fields.addElement(NumberConversion.toText(ci));
						break;
					}
				}
			}
			// Calculated fields are not database fields and store their formula without the
			// leading "=" kept in memory.
			if (ef instanceof ExcelCalculatedField)
				xws.addAttribute("databaseField", "0");
			if (ef instanceof ExcelCalculatedField)
				xws.addAttribute("formula", ((ExcelCalculatedField)ef).getFormula().substring(1));

			xws.closeStartTag();
			
			if (ef.getBaseField() != null)
			{
				String groupBy = ef.getGroupBy();
				// Shared items hold one placeholder item. It is a missing item "m" when the source
				// column has blanks; otherwise it is the number 0.1 for numeric grouping or a
				// fixed date, with min and max attributes to match.
				if (k == 0) { //shared item the first time
					xws.startElement("sharedItems");
					xws.addAttribute("count", "1");
					xws.addAttribute("containsString", "0");
					hasBlanks = this.hasBlankItems(i, excelPivotTable, excelDocument);
					if (hasBlanks)
						xws.addAttribute("containsBlank", "1");
					else
						xws.addAttribute("containsSemiMixedTypes", "0");
					if (groupBy.equals("numbers")) {
						xws.addAttribute("maxValue", "1");
						xws.addAttribute("minValue", "0");
						xws.addAttribute("containsNumber", "1");
					}
					else {
						xws.addAttribute("maxDate", "2000-01-02T00:00:00");
						xws.addAttribute("minDate", "2000-01-01T00:00:00");
						xws.addAttribute("containsDate", "1");
						xws.addAttribute("containsNonDate", "0");
					}
					xws.closeStartTag();
					if (hasBlanks)
						xws.writeElement("m", null, null, null);
					else if (groupBy.equals("numbers"))
						xws.writeElement("n", "v", "0.1", null);
					else
						xws.writeElement("d", "v", "2000-01-01T00:00:00", null);
					xws.endElement("sharedItems");
				}

				xws.startElement("fieldGroup");
				xws.addAttribute("base", NumberConversion.toText(ci));
				xws.closeStartTag();
			
				xws.startElement("rangePr");
				// The interval is written only when it differs from 1.0, the value readCacheFields
				// assumes when the attribute is absent.
				if (ef.getGroupInterval() != 1.0)
					xws.addAttribute("groupInterval", NumberConversion.toText(ef.getGroupInterval()));
				if (!groupBy.equals("numbers"))
				{
					// An automatic start writes a placeholder date without autoStart, which
					// readCacheFields reads as automatic. A fixed start is parsed from "MM/dd/yyyy
					// HH:mm:ss" text and rewritten as an XML date with autoStart="0". If parsing
					// fails, the placeholder is written and autoStart="0" is never added, so a
					// reload treats the start as automatic.
					if (ef.IsGroupAutoStart())
					{
						xws.addAttribute("startDate", "2000-01-01T00:00:00");
					}
					else
					{
						try {
							synchronized(DateConversion.dateFormat) {
								DateConversion.dateFormat.applyPattern("MM/dd/yyyy HH:mm:ss");
								Date startDate = DateConversion.dateFormat.parse(ef.getGroupStartAt());
								DateConversion.dateFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
								xws.addAttribute("startDate", DateConversion.dateFormat.format(startDate));
							}
							xws.addAttribute("autoStart", "0");
						}catch(Exception ex) {
							//can't parse, so replace
							xws.addAttribute("startDate", "2000-01-01T00:00:00");
						}
					}
					// The end follows the same rules as the start, with its own placeholder date.
					if (ef.IsGroupAutoEnd())
					{
						xws.addAttribute("endDate", "2000-01-02T00:00:00");
					}
					else
					{
						try {
							synchronized(DateConversion.dateFormat) {
								DateConversion.dateFormat.applyPattern("MM/dd/yyyy HH:mm:ss");
								Date endDate = DateConversion.dateFormat.parse(ef.getGroupEndAt());
								DateConversion.dateFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
								xws.addAttribute("endDate", DateConversion.dateFormat.format(endDate));
							}
							xws.addAttribute("autoEnd", "0");
						}catch(Exception ex) {
							//can't parse, so replace
							xws.addAttribute("endDate", "2000-01-02T00:00:00");
						}
					}
					xws.addAttribute("groupBy", groupBy);
				}
				else
				{
					// Automatic numeric bounds are written as 0 and 1 with no auto attribute.
					// Fixed bounds write the stored text unchanged, together with autoStart or
					// autoEnd "0".
					if (ef.IsGroupAutoStart())
						xws.addAttribute("startNum", "0");
					else {
						xws.addAttribute("autoStart", "0");
						xws.addAttribute("startNum", ef.getGroupStartAt());
					}
					if (ef.IsGroupAutoEnd()) 
						xws.addAttribute("endNum", "1");
					else {
						xws.addAttribute("autoEnd", "0");
						xws.addAttribute("endNum", ef.getGroupEndAt());
					}
				}
				xws.closeStartTag();
				xws.endElement("rangePr");	
				
				// The label count depends only on the group unit: months 14 (twelve months plus a
				// before and an after label), days 368 labels "0" to "367", hours 26, minutes and
				// seconds 62 (":00" to ":59" plus two), quarters 6, years 3, and three numeric
				// range labels otherwise.
				xws.startElement("groupItems");
				if (groupBy.equals("months")) {
					xws.addAttribute("count", "14");
					xws.closeStartTag();	
					xws.writeElement("s", "v", "<1/1/2000", null);
					xws.writeElement("s", "v", "Jan", null);
					xws.writeElement("s", "v", "Feb", null);
					xws.writeElement("s", "v", "Mar", null);
					xws.writeElement("s", "v", "Apr", null);
					xws.writeElement("s", "v", "May", null);
					xws.writeElement("s", "v", "Jun", null);
					xws.writeElement("s", "v", "Jul", null);
					xws.writeElement("s", "v", "Aug", null);
					xws.writeElement("s", "v", "Sep", null);
					xws.writeElement("s", "v", "Oct", null);
					xws.writeElement("s", "v", "Nov", null);
					xws.writeElement("s", "v", "Dec", null);
					xws.writeElement("s", "v", ">1/2/2000", null);
				}
				else if (groupBy.equals("days")) {
					xws.addAttribute("count", "368");
					xws.closeStartTag();
					// k is reused as a loop counter here; its flag role ended with the
					// shared-items check above.
					for (k = 0; k < 368; k++)
					{
						xws.writeElement("s", "v", NumberConversion.toText(k), null);
					}
				}
				else if (groupBy.equals("hours"))
				{
					xws.addAttribute("count", "26");
					xws.closeStartTag();
					xws.writeElement("s", "v", "<1/1/2000", null);
					xws.writeElement("s", "v", "12 AM", null);
					xws.writeElement("s", "v", "1 AM", null);
					xws.writeElement("s", "v", "2 AM", null);
					xws.writeElement("s", "v", "3 AM", null);
					xws.writeElement("s", "v", "4 AM", null);
					xws.writeElement("s", "v", "5 AM", null);
					xws.writeElement("s", "v", "6 AM", null);
					xws.writeElement("s", "v", "7 AM", null);
					xws.writeElement("s", "v", "8 AM", null);
					xws.writeElement("s", "v", "9 AM", null);
					xws.writeElement("s", "v", "10 AM", null);
					xws.writeElement("s", "v", "11 AM", null);
					xws.writeElement("s", "v", "12 PM", null);
					xws.writeElement("s", "v", "1 PM", null);
					xws.writeElement("s", "v", "2 PM", null);
					xws.writeElement("s", "v", "3 PM", null);
					xws.writeElement("s", "v", "4 PM", null);
					xws.writeElement("s", "v", "5 PM", null);
					xws.writeElement("s", "v", "6 PM", null);
					xws.writeElement("s", "v", "7 PM", null);
					xws.writeElement("s", "v", "8 PM", null);
					xws.writeElement("s", "v", "9 PM", null);
					xws.writeElement("s", "v", "10 PM", null);
					xws.writeElement("s", "v", "11 PM", null);
					xws.writeElement("s", "v", ">1/2/2000", null);
				}
				else if (groupBy.equals("minutes") || groupBy.equals("seconds"))
				{
					xws.addAttribute("count", "62");
					xws.closeStartTag();
					xws.writeElement("s", "v", "<1/1/2000", null);
					for (k = 0; k < 60; k++)
					{
						// Values 0 to 9 get a leading zero, so k = 5 writes ":05" and k = 42
						// writes ":42".
						if (k <= 9)
							xws.writeElement("s", "v", ":0" + k, null);
						else
							xws.writeElement("s", "v", ":" + k, null);
					}
					xws.writeElement("s", "v", ">1/2/2000", null);
				}
				else if (groupBy.equals("quarters"))
				{
					xws.addAttribute("count", "6");
					xws.closeStartTag();
					xws.writeElement("s", "v", "<1/1/2000", null);
					xws.writeElement("s", "v", "Qtr1", null);
					xws.writeElement("s", "v", "Qtr2", null);
					xws.writeElement("s", "v", "Qtr3", null);
					xws.writeElement("s", "v", "Qtr4", null);
					xws.writeElement("s", "v", ">1/2/2000", null);
				}
				else if (groupBy.equals("years"))
				{
					xws.addAttribute("count", "3");
					xws.closeStartTag();
					xws.writeElement("s", "v", "<1/1/2000", null);
					xws.writeElement("s", "v", "2000", null);
					xws.writeElement("s", "v", ">1/2/2000", null);
				}
				else
				{
					xws.addAttribute("count", "3");
					xws.closeStartTag();
					xws.writeElement("s", "v", "<0", null);
					xws.writeElement("s", "v", "0-1", null);
					xws.writeElement("s", "v", ">1", null);
				}
				xws.endElement("groupItems");
				
				xws.endElement("fieldGroup");
			}
			xws.endElement("cacheField");
		}
		xws.endElement("cacheFields");
	}
	
	/**
	 * Reports whether the source column for the field at position holds an empty cell. A named
	 * source range is first replaced by what the name refers to, without its leading "=". A source
	 * that is still not a 3D range gives false, and a position at or beyond the field count
	 * throws.
	 */
	public boolean hasBlankItems(int position, ExcelPivotTable excelPivotTable, ExcelDocument excelDocument)
	{
		Formula f = new Formula(excelDocument);
		String sourceRange = excelPivotTable.getSourceRange();
		if (f.IsName(sourceRange))
			sourceRange = f.getExcelName(sourceRange).getRefersTo().substring(1);
		if (Formula.Is3DRange(sourceRange))
		{
			// The range parts are the worksheet, then first column, first row, last column and
			// last row as text. The field's column is firstColumn + position, so in a range
			// starting in column 2 the field at position 1 is read from column 3.
			Object[] rangeParts = f.get3DRangeElements(sourceRange);
			ExcelTable table = ((ExcelWorksheet)rangeParts[0]).easy_getExcelTable();
			int firstColumn = Integer.parseInt((String)rangeParts[1]),
				firstRow = Integer.parseInt((String)rangeParts[2]),
				lastColumn = Integer.parseInt((String)rangeParts[3]),
				lastRow = Integer.parseInt((String)rangeParts[4]),
				columnCount = (lastColumn - firstColumn) + 1;
			
			if (position < excelPivotTable.FieldCount())
			{
				excelPivotTable.getFieldAt(position);
				// A last row beyond the table's row count counts as having blanks, without
				// scanning any cells.
				if (lastRow > table.RowCount()) {
					return true;
				}
				else
				{
					//the first row holds the headers
					for (int i = firstRow + 1; i <= lastRow; i++)
					{
						if (table.easy_getCell(i, firstColumn + position).getValue().equals("")) {
							return true;
						}
					}
					return false;
				}
			}
			else
				throw new RuntimeException("Invalid source range for '" + excelPivotTable.getName() + "' pivot table!");
		}
		else return false;
	}
	/**
	 * Builds the whole cache as records in the inherited record list: definition, source, source
	 * range, source range end, source end, the fields, then definition end. Every record is then
	 * serialized. The writer is flushed and closed in the finally block, so a source range error
	 * still closes the output while the exception propagates.
	 */
	private void writeRecords(FileOutputStream fos, ExcelPivotTable excelPivotTable, ExcelDocument excelDocument, WorkbookContext context) throws IOException
	{
		int n = -1;
		BiffRecord t = null;
		BiffWriter os = new BiffWriter(fos);
		try {
			BiffRecordList recordCache = this.biffList();
			// Records of an earlier load or save are dropped, so only this definition is written.
			recordCache.clear();
			if (recordCache.size() == 0) {
				this.PopulateSheet();
			}
			CacheDefinitionRecord definition = new CacheDefinitionRecord(true);
			// As in writeDefinition, the refresh date is the current time turned into a date
			// serial number.
			definition.setRefreshedDate(DateSerial.fromText(DateCalendar.now().formatPattern("MM/dd/yyyy HH:mm:ss"), "MM/dd/yyyy HH:mm:ss"));
			recordCache.addElement(definition);
			
			CacheSourceRecord source = new CacheSourceRecord(true);
			source.setSourceType(0L);
			recordCache.addElement(source);
			
			SourceRangeRecord range = new SourceRangeRecord(true);
			// An empty source range, or one that is neither a 3D range nor a name, throws, and the
			// write fails with its message.
			String sourceRange = excelPivotTable.getSourceRange();
			Formula f = new Formula(excelDocument);
			if (sourceRange.length() == 0) {
				throw new RuntimeException("The source range for '" + excelPivotTable.getName() + "' pivot table is not set!");
			}
			if (Formula.Is3DRange(sourceRange)) {
				int k = sourceRange.indexOf("!");
				range.setReference(sourceRange.substring(k + 1));
				range.setSheetName(Formula.SheetNameFromCanonicalExpression(sourceRange.substring(0, k)));
			}
			else if (f.IsName(sourceRange)) {
				range.setRangeName(sourceRange);
			}
			else {
				throw new RuntimeException("Invalid source range for '" + excelPivotTable.getName() + "' pivot table!");
			}
			recordCache.addElement(range);
			
			recordCache.addElement(new SourceRangeEndRecord(true));
			
			recordCache.addElement(new CacheSourceEndRecord(true));
			
			this.writeRecordFields(excelPivotTable, excelDocument, context);
			
			recordCache.addElement(new CacheDefinitionEndRecord(true));
			
			n = recordCache.size();
			for (int i = 0; i < n; i++)
			{
				t = (BiffRecord)recordCache.elementAt(i);
				// Ids of 256 and above take two bytes and lower ids one byte, matching the
				// reader's check of bit 7 in the first id byte.
				if (t.getRecordType() >= 256)
					os.write(ByteConversion.getBytes(t.getRecordType(), 2));
				else
					os.write((short)t.getRecordType());
				//record length, 7 bits per byte
				int len = t.getDataLength();
				// The length is split into 7-bit groups, low group first, with bit 7 set on every
				// byte except the last. For example, 300 becomes 300 & 0x7f | 0x80 = 172, followed
				// by 300 >> 7 = 2. The last branch writes len >> 21 as its final byte without
				// masking.
				if (len < 128)
				{
					os.write((short)len);
				}
				else if (len < 16384) //2^14
				{
					os.write((short)(len & 0x7f | 0x80));
					os.write((short)(len >> 7));
				}
				else if (len < 2097152) //2^21
				{
					os.write((short)(len & 0x7f | 0x80));
					os.write((short)(len >> 7 & 0x7f | 0x80));
					os.write((short)(len >> 14));
				}
				else
				{
					os.write((short)(len & 0x7f | 0x80));
					os.write((short)(len >> 7 & 0x7f | 0x80));
					os.write((short)(len >> 14 & 0x7f | 0x80));
					os.write((short)(len >> 21));
				}
				os.write(t.getData());
			}
		}finally {
			try {
				os.flush();
				os.close();
			}catch(Exception e) {
				
			}
		}
	}
	
	/**
	 * Appends the cache fields block to the record list: a count record, then one cache field
	 * record per field. Calculated fields add their formula and reference records; grouped fields
	 * add shared items, field group, group range and group items records. Each nested block is
	 * closed by its end record, and the rules mirror writeCacheFields in the XML path.
	 */
	private void writeRecordFields(ExcelPivotTable excelPivotTable, ExcelDocument excelDocument, WorkbookContext context)
	{
		BiffRecordList recordCache = this.biffList();
		int n = excelPivotTable.FieldCount();
		ExcelField ef = null;
		CacheFieldsRecord fieldsRecord = new CacheFieldsRecord(true);
		fieldsRecord.setCount(n);
		recordCache.addElement(fieldsRecord);
		
		List fields = new List(); int ci = 0, k = 0;
		boolean hasBlanks = false;
		
		//first element collects the field indices referenced by the current formula, followed by the field names
		List formulaFields = new List();
		formulaFields.addElement(new List());
		List referencedFields = null;
		
		for (int i = 0; i < n; i++)
		{
			ef = excelPivotTable.getFieldAt(i);
			
			CacheFieldRecord r = new CacheFieldRecord(true);
			r.setName(ef.getOriginalName());
			r.setNumberFormat(0L);
			ci = 0;
			k = 0;
			if (ef.getBaseField() != null)
			{
				for (ci = 0; ci < n; ci++)
				{
					if (excelPivotTable.getFieldAt(ci).getOriginalName().equals(ef.getBaseField())) {
						if (fields.contains(NumberConversion.toText(ci))) {
							r.setDatabaseField(false);
							k = 1;
						}
						else fields.addElement(NumberConversion.toText(ci));
						break;
					}
				}
			}
			
			recordCache.addElement(r);

			if (ef instanceof ExcelCalculatedField)
			{
				r.setHasFormula(true);
				// A fresh list is placed in element 0 for each calculated field before the Formula
				// is built, so referenced indices of one formula never carry into the next.
				referencedFields = new List();
				formulaFields.setElementAt(referencedFields, 0);
				Formula ft = new Formula(excelDocument, context, formulaFields);
				//Remove "=" character
				List[] tokensFormula = ft.parse_formula(((ExcelCalculatedField)ef).getFormula().substring(1), 0, false, -1, -1, false, true);
				short[] tokens = new short[tokensFormula[0].size()];
				for (int j = 0; j < tokensFormula[0].size(); j++)
					tokens[j] = Short.parseShort(tokensFormula[0].elementAt(j).toString());
				String formula = "";
				for (int j = 0; j < tokens.length; j++)
				{
					formula += (char)tokens[j];
				}
				r.setFormula(formula);
				// A reference block is written only when the formula referenced fields. Each index
				// gets its own reference record and end record, inside one references record and
				// its end record.
				if (referencedFields.size() > 0) {
					FieldReferencesRecord references = new FieldReferencesRecord(true);
					references.setCount(referencedFields.size());
					recordCache.addElement(references);
					for (int j = 0; j < referencedFields.size(); j++)
					{
						FieldReferenceRecord reference = new FieldReferenceRecord(true);
						reference.setFieldIndex(Integer.parseInt(referencedFields.elementAt(j).toString()));
						recordCache.addElement(reference);
						recordCache.addElement(new FieldReferenceEndRecord(true));
					}
					recordCache.addElement(new FieldReferencesEndRecord(true));
				}
			}
			
			if (ef.getBaseField() != null)
			{
				// hasBlanks is reset for every grouped field. A field that does not write shared
				// items therefore never gets the "(blank)" label.
				String groupBy = ef.getGroupBy(); hasBlanks = false;
				if (k == 0) //shared item the first time
				{
					SharedItemsRecord sharedItems = new SharedItemsRecord(true);
					recordCache.addElement(sharedItems);
					sharedItems.setCount(1L);
					sharedItems.setContainsString(false);
					
					// When the column has blanks, the missing-item record follows the shared items
					// record directly, ahead of the cache items placeholder.
					hasBlanks = this.hasBlankItems(i, excelPivotTable, excelDocument);
					if (hasBlanks) {
						sharedItems.setContainsBlank(true);
						recordCache.addElement(new MissingItemRecord(true));
					}
					else sharedItems.setContainsSemiMixedTypes(false);
					
					if (groupBy.equals("numbers")) {
						sharedItems.setHasMinMax(true);
						sharedItems.setMinValue(0.0); //default values of min and max
						sharedItems.setMaxValue(1.0);
						sharedItems.setContainsNumber(true);
					}
					else {
						sharedItems.setHasMinMax(true);
						sharedItems.setMinValue(36526.0); //default values of min and max
						sharedItems.setMaxValue(36527.0);
						sharedItems.setContainsDate(true);
						sharedItems.setContainsNonDate(false);
					}
					
					// The single cache item is the number 0.1 for numeric grouping. Otherwise it
					// is a date built with java.util.Date's year offset from 1900, so year 100 and
					// month 0 mean 1 January 2000 in local time.
					CacheItemsRecord cacheItems = new CacheItemsRecord(true);
					cacheItems.setCount(1L);
					if (groupBy.equals("numbers")) {
						cacheItems.setItemType(1);
						cacheItems.setNumbers(new double[] {0.1});
					}
					else {
						cacheItems.setItemType(32);
						cacheItems.setDates(new Date[] {new Date(100, 0, 1, 0, 0, 0)});
					}
					recordCache.addElement(cacheItems);
					recordCache.addElement(new CacheItemsEndRecord(true));
					recordCache.addElement(new SharedItemsEndRecord(true));
				}
				// ci is the base field index found above, or n when no original name matched.
				FieldGroupRecord group = new FieldGroupRecord(true);
				group.setBaseField(ci);
				recordCache.addElement(group);
				GroupRangeRecord range = new GroupRangeRecord(true);
				recordCache.addElement(range);
				range.setInterval(ef.getGroupInterval());
				range.setAutoStart(ef.IsGroupAutoStart());
				range.setAutoEnd(ef.IsGroupAutoEnd());
				// For date grouping, an automatic start or end stores the same placeholder serial,
				// and a fixed bound that DateConversion.toSerial cannot convert falls back to it
				// as well. Unlike the XML path, the auto flags set above stay as they are.
				if (!groupBy.equals("numbers")) {
					if (ef.IsGroupAutoStart())
					{
						range.setStart(36526.0);
					}
					else {
						try {
							range.setStart(DateConversion.toSerial(ef.getGroupStartAt()));
						}catch(Exception ex) {
							//can't parse, so replace
							range.setStart(36526.0);
						}
					}
					if (ef.IsGroupAutoEnd())
					{
						range.setEnd(36526.0);
					}
					else {
						try {
							range.setEnd(DateConversion.toSerial(ef.getGroupEndAt()));
						}catch(Exception ex) {
							//can't parse, so replace
							range.setEnd(36526.0);
						}
					}
					// These codes mirror the read switch in readRecords. A date group unit outside
					// this list leaves the record's group code at its initial value.
					if (groupBy.equals("seconds"))
						range.setGroupBy(1);
					else if (groupBy.equals("minutes"))
						range.setGroupBy(2);
					else if (groupBy.equals("hours"))
						range.setGroupBy(3);
					else if (groupBy.equals("days"))
						range.setGroupBy(4);
					else if (groupBy.equals("months"))
						range.setGroupBy(5);
					else if (groupBy.equals("quarters"))
						range.setGroupBy(6);
					else if (groupBy.equals("years"))
						range.setGroupBy(7);
				}
				else
				{
					// Numeric grouping uses code 0. Automatic bounds are 0 and 1; fixed bounds are
					// the stored start and end text converted to doubles.
					range.setGroupBy(0);
					if (ef.IsGroupAutoStart()) {
						range.setStart(0.0);
					}
					else
						range.setStart(NumberConversion.toDouble(ef.getGroupStartAt()));
					range.setAutoEnd(ef.IsGroupAutoEnd());
					if (ef.IsGroupAutoEnd()) {
						range.setEnd(1.0);
					}
					else
						range.setEnd(NumberConversion.toDouble(ef.getGroupEndAt()));
					range.setDateRange(false);
				}
				recordCache.addElement(new GroupRangeEndRecord(true));
				GroupItemsRecord groupItems = new GroupItemsRecord(true);
				recordCache.addElement(groupItems);
				CacheItemsRecord groupValues = new CacheItemsRecord(true);
				recordCache.addElement(groupValues);
				// The labels mirror the XML groupItems lists. Group items and cache items get the
				// same count, and when the column has blanks the first label becomes "(blank)".
				if (groupBy.equals("months")) {
					groupItems.setCount(14L);
					groupValues.setCount(14L);
					groupValues.setItemType(2);
					String[] sa = {"<1/1/2000", "Jan", "Feb", "Mar", "Apr", "May", 
							"Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec", ">1/2/2000"};
					if (hasBlanks) sa[0] = "(blank)";
					groupValues.setStrings(sa);
				}
				else if (groupBy.equals("days")) {
					groupItems.setCount(368L);
					groupValues.setCount(368L);
					groupValues.setItemType(2);
					String[] sa = new String[368];
					for (k = 0; k < 368; k++)
					{
						// k + "" gives the labels "0" to "367".
						sa[k] = k + "";
					}
					if (hasBlanks) sa[0] = "(blank)";
					groupValues.setStrings(sa);
				}
				else if (groupBy.equals("hours")) {
					groupItems.setCount(26L);
					groupValues.setCount(26L);
					groupValues.setItemType(2);
					String[] sa = {"<1/1/2000", "12 AM", "1 AM", "2 AM", "3 AM", "4 AM", 
							"5 AM", "6 AM", "7 AM", "8 AM", "9 AM", "10 AM", "11 AM", "12 PM", 
							"1 PM", "2 PM", "3 PM", "4 PM", "5 PM", "6 PM", "7 PM", "8 PM", "9 PM", 
							"10 PM", "11 PM", ">1/2/2000"};
					if (hasBlanks) sa[0] = "(blank)";
					groupValues.setStrings(sa);
				}
				else if (groupBy.equals("minutes") ||
						groupBy.equals("seconds")) {
					groupItems.setCount(62L);
					groupValues.setCount(62L);
					groupValues.setItemType(2);
					String[] sa = new String[62];
					if (hasBlanks)
						sa[0] = "(blank)";
					else
						sa[0] = "<1/1/2000";
					// sa[0] and sa[61] hold the before and after labels, so value k goes to sa[k +
					// 1]; for example, k = 7 fills sa[8] with ":07".
					for (k = 0; k < 60; k++)
					{
						//Prepend 0 to single valued number
						if (k <= 9)
							sa[k + 1] = ":0" + k;
						else
							sa[k + 1] = ":" + k;
					}
					sa[61] = ">1/2/2000";
					groupValues.setStrings(sa);
				}
				else if (groupBy.equals("quarters")) {
					groupItems.setCount(6L);
					groupValues.setCount(6L);
					groupValues.setItemType(2);
					String[] sa = {"<1/1/2000", "Qtr1", "Qtr2", "Qtr3", "Qtr4", ">1/2/2000"};
					if (hasBlanks) sa[0] = "(blank)";
					groupValues.setStrings(sa);
				}
				else if (groupBy.equals("years")) {
					groupItems.setCount(3L);
					groupValues.setCount(3L);
					groupValues.setItemType(2);
					String[] sa = {"<1/1/2000", "2000", ">1/2/2000"};
					if (hasBlanks) sa[0] = "(blank)";
					groupValues.setStrings(sa);
				}
				else {
					groupItems.setCount(3L);
					groupValues.setCount(3L);
					groupValues.setItemType(2);
					String[] sa = {"<0", "0-1", ">1"};
					if (hasBlanks) sa[0] = "(blank)";
					groupValues.setStrings(sa);
				}
				recordCache.addElement(new CacheItemsEndRecord(true));
				recordCache.addElement(new GroupItemsEndRecord(true));
				recordCache.addElement(new FieldGroupEndRecord(true));
			}
			recordCache.addElement(new CacheFieldEndRecord(true));
			
			// The name is appended only after the field is written. While field i is parsed,
			// formulaFields therefore holds the names of fields 0 to i - 1 after the index list in
			// element 0.
			formulaFields.addElement(ef.getOriginalName());
		}
		recordCache.addElement(new CacheFieldsEndRecord(true));
	}
}
