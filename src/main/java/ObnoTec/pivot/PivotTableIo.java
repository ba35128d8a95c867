/*
 * Reads a pivot table definition, held either as an XML part or as a stream of binary records,
 * into an ExcelPivotTable on a worksheet, and writes one back in either form. readPivotTable opens
 * the file and hands the stream to the XML or record reader. Both readers first load the linked
 * pivot cache through PivotCacheIO and then lay table options, per-field settings, axis lists and
 * value fields over it. writePivotTable makes the pivotTables folder and calls the XML writer,
 * which streams elements directly, or the record writer, which fills the inherited record list
 * before serialising it. Both directions share one set of numeric subtotal, sort and area codes,
 * and the custom name #SUM_VALUES# marks the values pseudo-field on a row or column axis.
 */
package ObnoTec.pivot;

import ObnoTec.ExcelDocument;
import ObnoTec.ExcelWorksheet;
import ObnoTec.Formula;
import ObnoTec.PivotTables.ExcelField;
import ObnoTec.PivotTables.ExcelPivotTable;
import ObnoTec.PivotTables.ExcelValueField;
import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.Util.Conversion.NumberConversion;
import ObnoTec.Util.Objects.Internal.RelationshipMap;
import ObnoTec.Util.io.BiffReader;
import ObnoTec.Util.io.BiffWriter;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.xml.XmlAttributeReader;
import ObnoTec.Util.xml.XmlStreamWriter;
import ObnoTec.biff.BiffRecord;
import ObnoTec.biff.BiffStream;
import ObnoTec.biff.BiffRecordList;
import ObnoTec.layout.PivotFieldHelper;
import ObnoTec.xlsb.pivot.ColumnFieldsEndRecord;
import ObnoTec.xlsb.pivot.ColumnFieldsRecord;
import ObnoTec.xlsb.pivot.DataFieldEndRecord;
import ObnoTec.xlsb.pivot.DataFieldRecord;
import ObnoTec.xlsb.pivot.DataFieldsEndRecord;
import ObnoTec.xlsb.pivot.DataFieldsRecord;
import ObnoTec.xlsb.pivot.LocationEndRecord;
import ObnoTec.xlsb.pivot.LocationRecord;
import ObnoTec.xlsb.pivot.PageFieldEndRecord;
import ObnoTec.xlsb.pivot.PageFieldRecord;
import ObnoTec.xlsb.pivot.PageFieldsEndRecord;
import ObnoTec.xlsb.pivot.PageFieldsRecord;
import ObnoTec.xlsb.pivot.PivotFieldEndRecord;
import ObnoTec.xlsb.pivot.PivotFieldRecord;
import ObnoTec.xlsb.pivot.PivotFieldsEndRecord;
import ObnoTec.xlsb.pivot.PivotFieldsRecord;
import ObnoTec.xlsb.pivot.PivotItemEndRecord;
import ObnoTec.xlsb.pivot.PivotItemRecord;
import ObnoTec.xlsb.pivot.PivotItemsEndRecord;
import ObnoTec.xlsb.pivot.PivotItemsRecord;
import ObnoTec.xlsb.pivot.PivotTableDefinitionEndRecord;
import ObnoTec.xlsb.pivot.PivotTableDefinitionRecord;
import ObnoTec.xlsb.pivot.PivotTableStyleRecord;
import ObnoTec.xlsb.pivot.RecordFactory;
import ObnoTec.xlsb.pivot.RowFieldsEndRecord;
import ObnoTec.xlsb.pivot.RowFieldsRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The record writer appends every record to the list returned by the inherited biffList(), and
 * writeBiffFields adds its field records to that list between the location end record and the
 * style record.
 */
public class PivotTableIo extends BiffStream {
   /** Gives the boolean attributes written "true" and "false" as "1" and "0"; names and captions stay text. */
   private XmlAttributeReader xmlHelper = new XmlAttributeReader() {
      public String getAttribute(Element element, String name) {
         String value = super.getAttribute(element, name);
         // Example: showError="true" comes back as "1" and showError="0" stays "0", so each flag
         // test below can compare against "1". A caption whose text is "true" stays "true",
         // because any name ending in Caption is skipped. Values such as "descending" pass through
         // unchanged.
         return name.equals("name") || name.endsWith("Caption") ? value : value.equals("true") ? "1" : value.equals("false") ? "0" : value;
      }
   };

   /**
    * Left empty, because writeBiffPivotTable and writeBiffFields build the whole record list
    * themselves.
    */
   @Override
   protected void PopulateSheet() {
   }

   /**
    * Returns false only when the file at inputFolder + separator + fileName cannot be opened. Once
    * it is open the method returns true, even if parsing later fails, because both readers catch
    * and log their own exceptions. isBIFF picks the record reader over the XML parser. relation
    * resolves cache ids to cache part targets, and formats turns numFmtId values into format
    * strings.
    */
   public boolean readPivotTable(ExcelWorksheet worksheet, ExcelDocument document, WorkbookContext context, String inputFolder, String separator, String fileName, String cacheFolder, RelationshipMap relation, NumberFormats formats, boolean isBIFF) {
      FileInputStream inputStream = null;
      try {
         inputStream = new FileInputStream(inputFolder + separator + fileName);
      } catch (Exception E) {
         ErrorLogger.log(E);
         return false;
      }
      if (isBIFF) {
         this.readBiffPivotTable(inputStream, worksheet, document, context, cacheFolder, separator, relation, formats);
      } else {
         this.parseXmlPivotTable(inputStream, worksheet, document, context, cacheFolder, separator, relation, formats);
      }
      return true;
   }

   /**
    * Parses the whole part into a DOM and closes the stream, then reads only the first
    * pivotTableDefinition element. Its attributes set table options, and its children are visited
    * in document order for location, fields, style and axes. Any exception after parsing is logged
    * and ends the read, and whatever was already applied to the table stays in place.
    */
   private void parseXmlPivotTable(FileInputStream inputStream, ExcelWorksheet worksheet, ExcelDocument document, WorkbookContext context, String cacheFolder, String separator, RelationshipMap relation, NumberFormats formats) {
      Element root = null;

      Document xmlDoc;
      try {
         xmlDoc = this.xmlHelper.parse(inputStream);
         inputStream.close();
         System.gc();
      } catch (Exception E) {
         // On a parse failure the stream is still closed, no table is created, and the worksheet
         // is left unchanged.
         ErrorLogger.log(E);
         try {
            inputStream.close();
         } catch (Exception closeError) {
         }
         return;
      }

      try {
         NodeList elements = xmlDoc.getElementsByTagName("pivotTableDefinition");
         int numberOfElements = elements.getLength();
         if (numberOfElements > 0) {
            // The table is created before the cache is loaded. It is added to the worksheet only
            // when PivotCacheIO reports success, but every option below is applied to it either
            // way.
            ExcelPivotTable pivotTable = new ExcelPivotTable();
            root = (Element)elements.item(0);
            pivotTable.setName(this.xmlHelper.getAttribute(root, "name"));
            // The cacheId is resolved through the workbook's pivot caches to a target path. Only the
            // file name after the last "/" is kept, because PivotCacheIO opens it relative to its
            // own folder.
            String cacheFile = relation.get(this.xmlHelper.getAttribute(root, "cacheId"));
            cacheFile = cacheFile.substring(cacheFile.lastIndexOf("/") + 1);
            // Example: a target of ../pivotCache/pivotCacheDefinition1.xml keeps
            // pivotCacheDefinition1.xml. A target with no "/" is kept whole, because lastIndexOf
            // returns -1 and substring starts at 0.
            PivotCacheIO cacheIO = new PivotCacheIO();
            // The final false asks PivotCacheIO for the XML form of the cache; the record reader
            // passes true in the same call.
            if (cacheIO.loadFromFile(pivotTable, document, context, cacheFolder, separator, cacheFile, false)) {
               worksheet.easy_addPivotTable(pivotTable);
            }

            // If the attributes are missing, showError defaults to false and the caption to empty.
            // The flag and the caption go to the table in one call.
            boolean showError = false;
            String errorText = "";
            if (this.xmlHelper.hasAttribute(root, "showError")) {
               showError = this.xmlHelper.getAttribute(root, "showError").equals("1");
            }

            if (this.xmlHelper.hasAttribute(root, "errorCaption")) {
               errorText = this.xmlHelper.getAttribute(root, "errorCaption");
            }

            pivotTable.setErrorValue(showError, errorText);
            boolean showEmpty = true;
            // errorText is reset so that an errorCaption read above cannot carry over into the
            // missing-cell caption when missingCaption is absent.
            errorText = "";
            if (this.xmlHelper.hasAttribute(root, "showMissing")) {
               showEmpty = this.xmlHelper.getAttribute(root, "showMissing").equals("1");
            }

            if (this.xmlHelper.hasAttribute(root, "missingCaption")) {
               errorText = this.xmlHelper.getAttribute(root, "missingCaption");
            }

            pivotTable.setEmptyCellValue(showEmpty, errorText);
            if (this.xmlHelper.hasAttribute(root, "preserveFormatting")) {
               pivotTable.setPreserveCellFormattingOnUpdate(this.xmlHelper.getAttribute(root, "preserveFormatting").equals("1"));
            }

            // A missing useAutoFormatting means off, while a missing multipleFieldFilters further
            // down means on. writeXmlPivotTable emits each of these only in the other state, so
            // the defaults here must stay in line with the writer.
            if (this.xmlHelper.hasAttribute(root, "useAutoFormatting")) {
               pivotTable.setAutofitColumnWidthsOnUpdate(this.xmlHelper.getAttribute(root, "useAutoFormatting").equals("1"));
            } else {
               pivotTable.setAutofitColumnWidthsOnUpdate(false);
            }

            if (this.xmlHelper.hasAttribute(root, "pageWrap")) {
               // pageWrap is parsed as an int. A value that is not numeric throws, and the catch
               // at the end of this method then stops the whole read, including the child
               // elements.
               pivotTable.setPageWrap(Integer.parseInt(this.xmlHelper.getAttribute(root, "pageWrap")));
            }

            if (this.xmlHelper.hasAttribute(root, "pageOverThenDown")) {
               pivotTable.setPageOverThenDown(this.xmlHelper.getAttribute(root, "pageOverThenDown").equals("1"));
            }

            if (this.xmlHelper.hasAttribute(root, "mergeItem")) {
               pivotTable.setMergeAndCenterCellsWithLabels(this.xmlHelper.getAttribute(root, "mergeItem").equals("1"));
            }

            if (this.xmlHelper.hasAttribute(root, "indent")) {
               // Stored indent is the file value plus one, modulo 128. Example: indent="0" gives 1
               // and indent="127" gives 0. writeXmlPivotTable reverses this by turning 0 into 128
               // and writing value minus one.
               pivotTable.setRowLabelsIndent((Integer.parseInt(this.xmlHelper.getAttribute(root, "indent")) + 1) % 128);
            }

            if (this.xmlHelper.hasAttribute(root, "rowGrandTotals")) {
               pivotTable.setShowGrandTotalsForRows(this.xmlHelper.getAttribute(root, "rowGrandTotals").equals("1"));
            }

            if (this.xmlHelper.hasAttribute(root, "colGrandTotals")) {
               pivotTable.setShowGrandTotalsForColumns(this.xmlHelper.getAttribute(root, "colGrandTotals").equals("1"));
            }

            if (this.xmlHelper.hasAttribute(root, "multipleFieldFilters")) {
               pivotTable.setAllowMultipleFiltersPerField(this.xmlHelper.getAttribute(root, "multipleFieldFilters").equals("1"));
            } else {
               pivotTable.setAllowMultipleFiltersPerField(true);
            }

            if (this.xmlHelper.hasAttribute(root, "customListSort")) {
               pivotTable.setUseCustomListsWhenSorting(this.xmlHelper.getAttribute(root, "customListSort").equals("1"));
            }

            if (this.xmlHelper.hasAttribute(root, "showDrill")) {
               pivotTable.setShowDrillButtons(this.xmlHelper.getAttribute(root, "showDrill").equals("1"));
            }

            if (this.xmlHelper.hasAttribute(root, "showDataTips")) {
               pivotTable.setShowContextualTooltips(this.xmlHelper.getAttribute(root, "showDataTips").equals("1"));
            }

            if (this.xmlHelper.hasAttribute(root, "showHeaders")) {
               pivotTable.setShowHeaders(this.xmlHelper.getAttribute(root, "showHeaders").equals("1"));
            }

            if (this.xmlHelper.hasAttribute(root, "gridDropZones")) {
               pivotTable.setClassicLayout(this.xmlHelper.getAttribute(root, "gridDropZones").equals("1"));
            }

            if (this.xmlHelper.hasAttribute(root, "fieldListSortAscending")) {
               // Ascending maps to table sort order 0, and any other value maps to 1. The writer
               // emits the attribute only for 0, so an absent attribute here leaves the table's
               // own setting in place.
               pivotTable.setSortOrder(this.xmlHelper.getAttribute(root, "fieldListSortAscending").equals("1") ? 0 : 1);
            }

            if (this.xmlHelper.hasAttribute(root, "printDrill")) {
               pivotTable.setPrintDrillButtons(this.xmlHelper.getAttribute(root, "printDrill").equals("1"));
            }

            if (this.xmlHelper.hasAttribute(root, "itemPrintTitles")) {
               pivotTable.setRepeatRowLabels(this.xmlHelper.getAttribute(root, "itemPrintTitles").equals("1"));
            } else {
               pivotTable.setRepeatRowLabels(false);
            }

            if (this.xmlHelper.hasAttribute(root, "fieldPrintTitles")) {
               pivotTable.setPrintTitles(this.xmlHelper.getAttribute(root, "fieldPrintTitles").equals("1"));
            }

            if (this.xmlHelper.hasAttribute(root, "enableDrill")) {
               pivotTable.setEnableShowDetails(this.xmlHelper.getAttribute(root, "enableDrill").equals("1"));
            }

            // Header captions are only set when present. An absent caption leaves the title unset,
            // just as the writer skips titles that are null.
            if (this.xmlHelper.hasAttribute(root, "rowHeaderCaption")) {
               pivotTable.setRowHeaderTitle(this.xmlHelper.getAttribute(root, "rowHeaderCaption"));
            }

            if (this.xmlHelper.hasAttribute(root, "colHeaderCaption")) {
               pivotTable.setColumnHeaderTitle(this.xmlHelper.getAttribute(root, "colHeaderCaption"));
            }

            if (this.xmlHelper.hasAttribute(root, "dataCaption")) {
               pivotTable.setDataHeaderTitle(this.xmlHelper.getAttribute(root, "dataCaption"));
            }

            if (this.xmlHelper.hasAttribute(root, "grandTotalCaption")) {
               pivotTable.setGrandTotalTitle(this.xmlHelper.getAttribute(root, "grandTotalCaption"));
            }

            // Each child is cast to Element, so any child node that is not an element throws, and
            // the outer catch ends the read at that point.
            NodeList childNodes = root.getChildNodes();
            numberOfElements = childNodes.getLength();

            for(int i = 0; i < numberOfElements; ++i) {
               Element sonTag = (Element)childNodes.item(i);
               if (sonTag.getNodeName().equals("location")) {
                  if (this.xmlHelper.hasAttribute(sonTag, "ref")) {
                     pivotTable.setLocation(this.xmlHelper.getAttribute(sonTag, "ref"));
                  }
               } else if (sonTag.getNodeName().equals("pivotFields")) {
                  this.readPivotFields(sonTag, pivotTable, formats);
               } else if (sonTag.getNodeName().equals("dataFields")) {
                  this.readDataFields(sonTag, pivotTable, formats);
               } else if (sonTag.getNodeName().equals("pivotTableStyleInfo")) {
                  // A style info element with no name gives the style "None", which the writer
                  // turns back into an element without a name. Headers are only ever switched off
                  // on "0" and stripes only ever switched on on "1", so other values keep the
                  // table's current settings.
                  if (this.xmlHelper.hasAttribute(sonTag, "name")) {
                     pivotTable.setStyle(this.xmlHelper.getAttribute(sonTag, "name"));
                  } else {
                     pivotTable.setStyle("None");
                  }

                  if (this.xmlHelper.hasAttribute(sonTag, "showRowHeaders") && this.xmlHelper.getAttribute(sonTag, "showRowHeaders").equals("0")) {
                     pivotTable.setShowRowHeaders(false);
                  }

                  if (this.xmlHelper.hasAttribute(sonTag, "showColHeaders") && this.xmlHelper.getAttribute(sonTag, "showColHeaders").equals("0")) {
                     pivotTable.setShowColumnHeaders(false);
                  }

                  if (this.xmlHelper.hasAttribute(sonTag, "showRowStripes") && this.xmlHelper.getAttribute(sonTag, "showRowStripes").equals("1")) {
                     pivotTable.setShowRowStripes(true);
                  }

                  if (this.xmlHelper.hasAttribute(sonTag, "showColStripes") && this.xmlHelper.getAttribute(sonTag, "showColStripes").equals("1")) {
                     pivotTable.setShowColumnStripes(true);
                  }
               } else if (sonTag.getNodeName().equals("rowFields")) {
                  // The type argument uses the same area codes that writePivotFields switches on:
                  // 1 for row, 2 for column, 4 for page (report filter).
                  this.readFieldIndexes(sonTag, 1, pivotTable);
               } else if (sonTag.getNodeName().equals("colFields")) {
                  this.readFieldIndexes(sonTag, 2, pivotTable);
               } else if (sonTag.getNodeName().equals("pageFields")) {
                  this.readFieldIndexes(sonTag, 4, pivotTable);
               }
            }
         }
      } catch (Exception E) {
         ErrorLogger.log(E);
      }

   }

   /**
    * The i-th pivotField element updates the i-th field already in the table, and extra elements
    * beyond FieldCount create and append new fields. Subtotals are appended as codes: first the
    * default subtotal as 1, or 0 when defaultSubtotal is "0", then one code for each function flag
    * set to "1". Example: no defaultSubtotal, avgSubtotal="1" and sumSubtotal="1" give codes [1,
    * 4, 2], because avg is tested before sum.
    */
   private void readPivotFields(Element root, ExcelPivotTable pivotTable, NumberFormats formats) {
      NodeList fields = root.getChildNodes();
      int numberOfFields = fields.getLength();

      try {
         for(int i = 0; i < numberOfFields; ++i) {
            Element field = (Element)fields.item(i);
            ExcelField pivotField = null;
            if (i >= pivotTable.FieldCount()) {
               pivotField = new ExcelField();
               pivotTable.addField(pivotField);
            } else {
               pivotField = pivotTable.getFieldAt(i);
            }

            if (this.xmlHelper.hasAttribute(field, "name")) {
               pivotField.setCustomName(this.xmlHelper.getAttribute(field, "name"));
            }

            // The default-subtotal code is always added first, so index 0 holds 1 or 0. Both
            // writers test getSubtotalAt(0) == 0 to recognise a field that has no default
            // subtotal.
            if (this.xmlHelper.hasAttribute(field, "defaultSubtotal")) {
               if (this.xmlHelper.getAttribute(field, "defaultSubtotal").equals("1")) {
                  pivotField.addSubtotal(1);
               } else {
                  pivotField.addSubtotal(0);
               }
            } else {
               pivotField.addSubtotal(1);
            }

            // Each function flag maps to a fixed code, which writePivotFields turns back into the
            // same attribute: avg 4, countA 3, count 8, max 5, min 6, product 7, stdDevP 10,
            // stdDev 9, sum 2, varP 12, var 11.
            if (this.xmlHelper.hasAttribute(field, "avgSubtotal") && this.xmlHelper.getAttribute(field, "avgSubtotal").equals("1")) {
               pivotField.addSubtotal(4);
            }

            if (this.xmlHelper.hasAttribute(field, "countASubtotal") && this.xmlHelper.getAttribute(field, "countASubtotal").equals("1")) {
               pivotField.addSubtotal(3);
            }

            if (this.xmlHelper.hasAttribute(field, "countSubtotal") && this.xmlHelper.getAttribute(field, "countSubtotal").equals("1")) {
               pivotField.addSubtotal(8);
            }

            if (this.xmlHelper.hasAttribute(field, "maxSubtotal") && this.xmlHelper.getAttribute(field, "maxSubtotal").equals("1")) {
               pivotField.addSubtotal(5);
            }

            if (this.xmlHelper.hasAttribute(field, "minSubtotal") && this.xmlHelper.getAttribute(field, "minSubtotal").equals("1")) {
               pivotField.addSubtotal(6);
            }

            if (this.xmlHelper.hasAttribute(field, "productSubtotal") && this.xmlHelper.getAttribute(field, "productSubtotal").equals("1")) {
               pivotField.addSubtotal(7);
            }

            if (this.xmlHelper.hasAttribute(field, "stdDevPSubtotal") && this.xmlHelper.getAttribute(field, "stdDevPSubtotal").equals("1")) {
               pivotField.addSubtotal(10);
            }

            if (this.xmlHelper.hasAttribute(field, "stdDevSubtotal") && this.xmlHelper.getAttribute(field, "stdDevSubtotal").equals("1")) {
               pivotField.addSubtotal(9);
            }

            if (this.xmlHelper.hasAttribute(field, "sumSubtotal") && this.xmlHelper.getAttribute(field, "sumSubtotal").equals("1")) {
               pivotField.addSubtotal(2);
            }

            if (this.xmlHelper.hasAttribute(field, "varPSubtotal") && this.xmlHelper.getAttribute(field, "varPSubtotal").equals("1")) {
               pivotField.addSubtotal(12);
            }

            if (this.xmlHelper.hasAttribute(field, "varSubtotal") && this.xmlHelper.getAttribute(field, "varSubtotal").equals("1")) {
               pivotField.addSubtotal(11);
            }

            if (this.xmlHelper.hasAttribute(field, "includeNewItemsInFilter")) {
               pivotField.setNewItemsInFilter(this.xmlHelper.getAttribute(field, "includeNewItemsInFilter").equals("1"));
            }

            // outline="0" switches the field to tabular labels. Any other value leaves the current
            // setting, because the code never resets it to false.
            if (this.xmlHelper.hasAttribute(field, "outline") && this.xmlHelper.getAttribute(field, "outline").equals("0")) {
               pivotField.setShowItemLabelsInTabularForm(true);
            }

            if (this.xmlHelper.hasAttribute(field, "compact") && this.xmlHelper.getAttribute(field, "compact").equals("0")) {
               // Compact form and subtotals-on-top share one setter. Each call passes the other
               // two current values back in, so only its own part changes.
               pivotField.setShowItemLabelsInOutlineForm(pivotField.ShowItemLabelsInOutlineForm(), false, pivotField.ShowSubtotalsOnTop());
            }

            if (this.xmlHelper.hasAttribute(field, "subtotalTop") && this.xmlHelper.getAttribute(field, "subtotalTop").equals("0")) {
               pivotField.setShowItemLabelsInOutlineForm(pivotField.ShowItemLabelsInOutlineForm(), pivotField.ShowCompactForm(), false);
            }

            if (this.xmlHelper.hasAttribute(field, "insertBlankRow") && this.xmlHelper.getAttribute(field, "insertBlankRow").equals("1")) {
               pivotField.setInsertBlankLine(true);
            }

            if (this.xmlHelper.hasAttribute(field, "insertPageBreak") && this.xmlHelper.getAttribute(field, "insertPageBreak").equals("1")) {
               pivotField.setInsertPageBreak(true);
            }

            // showItemsWithNoData is true unless showAll is exactly "0", so an absent attribute
            // also gives true.
            if (this.xmlHelper.hasAttribute(field, "showAll") && this.xmlHelper.getAttribute(field, "showAll").equals("0")) {
               pivotField.setShowItemsWithNoData(false);
            } else {
               pivotField.setShowItemsWithNoData(true);
            }

            if (this.xmlHelper.hasAttribute(field, "sortType")) {
               // "descending" gives sort code 2 and "ascending" gives 0. Any other sortType value
               // leaves the field's sort order as it was.
               if (this.xmlHelper.getAttribute(field, "sortType").equals("descending")) {
                  pivotField.setSortOrder(2);
               } else if (this.xmlHelper.getAttribute(field, "sortType").equals("ascending")) {
                  pivotField.setSortOrder(0);
               }
            }

            if (this.xmlHelper.hasAttribute(field, "numFmtId")) {
               // formats maps the numeric id to the format string that the field stores. The
               // writer maps it back with getFormatId.
               pivotField.setNumberFormat(formats.getFormat(Integer.parseInt(this.xmlHelper.getAttribute(field, "numFmtId"))));
            }
         }

      } catch (Exception E) {
         // A failure on one element is logged and stops the loop, so the pivotField elements after
         // it are not read. Fields handled before it keep their new settings.
         ErrorLogger.log(E);
      }
   }

   /**
    * Row and column children carry the field position in x, and page children carry it in fld.
    * Fields are added by their current custom name, so the axis entry follows whatever name the
    * field has at this point.
    */
   private void readFieldIndexes(Element root, int type, ExcelPivotTable pivotTable) {
      NodeList tokens = root.getChildNodes();
      int numberOfTokens = tokens.getLength();

      for(int i = 0; i < numberOfTokens; ++i) {
         Element sonTag = (Element)tokens.item(i);
         int index1;
         switch(type) {
         case 1:
            // Example: x="1" adds the second field by name. x="-2", the value both writers emit
            // for the values field, adds "#SUM_VALUES#".
            index1 = Integer.parseInt(this.xmlHelper.getAttribute(sonTag, "x"));
            // A negative x is the values pseudo-field (written as -2). It is not a real field
            // index: the pseudo field is added at this place.
            if (index1 >= 0) {
               pivotTable.addFieldToRowLabels(pivotTable.getFieldAt(index1).getCustomName());
            } else {
               pivotTable.addFieldToRowLabels("#SUM_VALUES#");
            }
            break;
         case 2:
            index1 = Integer.parseInt(this.xmlHelper.getAttribute(sonTag, "x"));
            if (index1 >= 0) {
               pivotTable.addFieldToColumnLabels(pivotTable.getFieldAt(index1).getCustomName());
            } else {
               pivotTable.addFieldToColumnLabels("#SUM_VALUES#");
            }
            break;
         case 4:
            int index = Integer.parseInt(this.xmlHelper.getAttribute(sonTag, "fld"));
            // Case 4 has no break and falls into case 3 and default, which do nothing, so each
            // page field is still added once.
            pivotTable.addFieldToReportFilter(pivotTable.getFieldAt(index).getCustomName());
         case 3:
         default:
         }
      }

   }

   /**
    * Each dataField element adds one value field built on the field at position fld and named by
    * its name attribute. Its subtotal code comes from the subtotal attribute, and 2 is used when
    * the attribute is absent. When numFmtId is present, it formats the value field that was just
    * added.
    */
   private void readDataFields(Element root, ExcelPivotTable pivotTable, NumberFormats formats) {
      NodeList fields = root.getChildNodes();
      int numberOfFields = fields.getLength();
      int subtotal = 2;

      for(int i = 0; i < numberOfFields; ++i) {
         Element sonTag = (Element)fields.item(i);
         ExcelField basic = pivotTable.getFieldAt(Integer.parseInt(this.xmlHelper.getAttribute(sonTag, "fld")));
         if (this.xmlHelper.hasAttribute(sonTag, "subtotal")) {
            String tmpSubtotal = this.xmlHelper.getAttribute(sonTag, "subtotal");
            // Both spellings are accepted for several functions. Example: "average" gives 4, and
            // "countNums" gives 3. The writer emits "average", "countNums", "stdDevp" and "varp",
            // so each of these reads back to the code it came from.
            if (tmpSubtotal.equals("avg") || tmpSubtotal.equals("average")) {
               subtotal = 4;
            } else if (tmpSubtotal.equals("countA") || tmpSubtotal.equals("countNums")) {
               subtotal = 3;
            } else if (tmpSubtotal.equals("count")) {
               subtotal = 8;
            } else if (tmpSubtotal.equals("max")) {
               subtotal = 5;
            } else if (tmpSubtotal.equals("min")) {
               subtotal = 6;
            } else if (tmpSubtotal.equals("product")) {
               subtotal = 7;
            } else if (tmpSubtotal.equals("stdDevP") || tmpSubtotal.equals("stdDevp")) {
               subtotal = 10;
            } else if (tmpSubtotal.equals("stdDev")) {
               subtotal = 9;
            } else if (tmpSubtotal.equals("sum")) {
               subtotal = 2;
            } else if (tmpSubtotal.equals("varP") || tmpSubtotal.equals("varp")) {
               subtotal = 12;
            } else if (tmpSubtotal.equals("var")) {
               subtotal = 11;
            }
         } else {
            subtotal = 2;
         }

         pivotTable.addFieldToValues(basic.getCustomName(), this.xmlHelper.getAttribute(sonTag, "name"), subtotal);
         if (this.xmlHelper.hasAttribute(sonTag, "numFmtId")) {
            String format = formats.getFormat(Integer.parseInt(this.xmlHelper.getAttribute(sonTag, "numFmtId")));
            // The value field just added is the last one, at index ValuesCount() - 1.
            pivotTable.getValueFieldAt(pivotTable.ValuesCount() - 1).setFormat(format);
         }
      }

   }

   /**
    * Reads records in sequence until the reader returns -1. Each record is an id of one or two
    * bytes, a length and that many data entries. It is parsed by the class RecordFactory picks for
    * the id, or by a plain BiffRecord when the factory returns null. The switch then applies the
    * record types it handles, and all others fall to default. basic and fieldCounter carry the
    * current field from a PivotFieldRecord to the PivotItemRecords that follow it.
    */
   private void readBiffPivotTable(FileInputStream inputStream, ExcelWorksheet worksheet, ExcelDocument document, WorkbookContext context, String cacheFolder, String separator, RelationshipMap relation, NumberFormats formats) {
      BiffReader biffReader = new BiffReader(inputStream);

      try {
         // Any value other than -1 lets the loop start, and the first read replaces it.
         int recordId = -2147483647;
         boolean noFillIn = false;
         ExcelPivotTable pivotTable = new ExcelPivotTable();
         ExcelField basic = null;
         // Counts PivotFieldRecords seen so far, so the n-th one updates the table field at index
         // n-1. The field list must already hold that index, which puts the definition record that
         // loads the cache before any field record.
         int fieldCounter = 0;
         // Collects item types for the current field and converts stored data-field subtotal
         // numbers into table subtotal codes.
         PivotFieldHelper layoutFields = new PivotFieldHelper();
         // The size of the whole file is the upper bound for any single record length checked
         // below.
         long streamSize = inputStream.getChannel().size();

         while(recordId != -1) {
            if (!noFillIn) {
               recordId = biffReader.read();
               // record ids of two bytes have the high bit set in the first byte
               if ((recordId & 128) != 0) {
                  recordId = ByteConversion.getInteger(new short[]{(short)recordId, biffReader.read()});
               }
            }

            noFillIn = false;
            // -1 ends the stream, either on the first byte of an id or on its second byte.
            if (recordId == -1) {
               break;
            }

            int length = ByteConversion.getBIFF12DataLength(biffReader);
            // A length below zero or above the file size cannot belong to a real record. The
            // IOException reaches the outer catch, which logs it, closes the reader and returns,
            // and records already applied stay on the table.
            if (length < 0 || length > streamSize) {
               throw new IOException("Invalid record length: " + length);
            }

            // The buffer has exactly length entries and is filled by one read call before the
            // record parses it.
            short[] data = new short[length];
            biffReader.read(data);
            BiffRecord r = RecordFactory.create(recordId);
            if (r == null) {
               r = new BiffRecord();
               r.setRecordType(recordId);
            }

            r.parse(data);

            // An error while applying one record is logged and the loop goes on with the next
            // record, so one bad record does not end the read.
            try {
               switch(r.getRecordType()) {
               // The definition record loads the cache and copies every table option. The true
               // passed to PivotCacheIO asks for the binary cache form. Several flags are stored
               // inverted in the record (noMultipleFieldFilters, noCustomListSort, hideDrill,
               // hideDataTips, hideHeaders, noGridDropZones), so they are negated here.
               case 664:
                  PivotTableDefinitionRecord pivotTableDefinition = (PivotTableDefinitionRecord)r;
                  pivotTable.setName(pivotTableDefinition.getName());
                  String cacheFile = relation.get(NumberConversion.toText(pivotTableDefinition.getCacheId()));
                  cacheFile = cacheFile.substring(cacheFile.lastIndexOf("/") + 1);
                  PivotCacheIO cacheIO = new PivotCacheIO();
                  if (cacheIO.loadFromFile(pivotTable, document, context, cacheFolder, separator, cacheFile, true)) {
                     worksheet.easy_addPivotTable(pivotTable);
                  }

                  pivotTable.setErrorValue(pivotTableDefinition.isShowError(), pivotTableDefinition.getErrorCaption());
                  pivotTable.setEmptyCellValue(pivotTableDefinition.isShowMissing(), pivotTableDefinition.getMissingCaption());
                  pivotTable.setPreserveCellFormattingOnUpdate(pivotTableDefinition.isPreserveFormatting());
                  pivotTable.setAutofitColumnWidthsOnUpdate(pivotTableDefinition.isUseAutoFormatting());
                  pivotTable.setPageWrap(pivotTableDefinition.getPageWrap());
                  pivotTable.setPageOverThenDown(pivotTableDefinition.isPageOverThenDown());
                  pivotTable.setMergeAndCenterCellsWithLabels(pivotTableDefinition.isMergeItem());
                  // The same plus-one-modulo-128 mapping as the XML path. Example: a record indent
                  // of 127 gives a stored 0.
                  pivotTable.setRowLabelsIndent((pivotTableDefinition.getIndent() + 1) % 128);
                  pivotTable.setShowGrandTotalsForRows(pivotTableDefinition.isRowGrandTotals());
                  pivotTable.setShowGrandTotalsForColumns(pivotTableDefinition.isColGrandTotals());
                  pivotTable.setAllowMultipleFiltersPerField(!pivotTableDefinition.isNoMultipleFieldFilters());
                  pivotTable.setUseCustomListsWhenSorting(!pivotTableDefinition.isNoCustomListSort());
                  pivotTable.setShowDrillButtons(!pivotTableDefinition.isHideDrill());
                  pivotTable.setShowContextualTooltips(!pivotTableDefinition.isHideDataTips());
                  pivotTable.setShowHeaders(!pivotTableDefinition.isHideHeaders());
                  pivotTable.setClassicLayout(!pivotTableDefinition.isNoGridDropZones());
                  pivotTable.setSortOrder(pivotTableDefinition.isFieldListSortAscending() ? 0 : 1);
                  pivotTable.setPrintDrillButtons(pivotTableDefinition.isPrintDrill());
                  pivotTable.setRepeatRowLabels(pivotTableDefinition.isItemPrintTitles());
                  pivotTable.setPrintTitles(pivotTableDefinition.isFieldPrintTitles());
                  pivotTable.setEnableShowDetails(pivotTableDefinition.isEnableDrill());
                  // Row, column and grand total captions are applied only when the record holds
                  // them, but the data caption is always copied.
                  if (pivotTableDefinition.hasRowHeaderCaption()) {
                     pivotTable.setRowHeaderTitle(pivotTableDefinition.getRowHeaderCaption());
                  }

                  if (pivotTableDefinition.hasColHeaderCaption()) {
                     pivotTable.setColumnHeaderTitle(pivotTableDefinition.getColHeaderCaption());
                  }

                  if (pivotTableDefinition.hasGrandTotalCaption()) {
                     pivotTable.setGrandTotalTitle(pivotTableDefinition.getGrandTotalCaption());
                  }

                  pivotTable.setDataHeaderTitle(pivotTableDefinition.getDataCaption());
                  break;
               case 666:
                  PivotItemRecord item = (PivotItemRecord)r;
                  // Item records count only after a field record has set basic. Their type is
                  // added to that current field through layoutFields.
                  if (basic != null) {
                     layoutFields.addItem(item.getItemType(), basic);
                  }
                  break;
               case 669:
                  PivotFieldRecord pivotField = (PivotFieldRecord)r;
                  basic = pivotTable.getFieldAt(fieldCounter);
                  // An empty name leaves the field's existing name in place.
                  if (pivotField.getName().length() != 0) {
                     basic.setCustomName(pivotField.getName());
                  }

                  // Only a subtotal mask equal to exactly 1 adds code 1 at this step. Example: the
                  // mask 9 that writeBiffFields makes from codes [1, 4] adds nothing here.
                  if (pivotField.getSubtotals() == 1) {
                     basic.addSubtotal(1);
                  }

                  if (!pivotField.isOutline()) {
                     basic.setShowItemLabelsInTabularForm(true);
                  }

                  // When compact is off, the record's subtotalTop is passed together with it. The
                  // next check handles subtotalTop on its own, which matters when compact is on.
                  if (!pivotField.isCompact()) {
                     basic.setShowItemLabelsInOutlineForm(basic.ShowItemLabelsInOutlineForm(), false, pivotField.isSubtotalTop());
                  }

                  if (!pivotField.isSubtotalTop()) {
                     basic.setShowItemLabelsInOutlineForm(basic.ShowItemLabelsInOutlineForm(), basic.ShowCompactForm(), false);
                  }

                  basic.setInsertBlankLine(pivotField.isInsertBlankRow());
                  basic.setInsertPageBreak(pivotField.isInsertPageBreak());
                  basic.setShowItemsWithNoData(pivotField.isShowAll());
                  // Inverse of writeBiffFields: an unsorted field gives code 3, ascending gives 0,
                  // and descending gives 2.
                  if (!pivotField.isSorted()) {
                     basic.setSortOrder(3);
                  } else if (pivotField.isSortAscending()) {
                     basic.setSortOrder(0);
                  } else {
                     basic.setSortOrder(2);
                  }

                  // The record stores exclusion, so the flag is negated to get inclusion of new
                  // items in the filter.
                  basic.setNewItemsInFilter(!pivotField.isExcludeNewItems());
                  basic.setNumberFormat(formats.getFormat((int)pivotField.getNumFmtId()));
                  // The counter advances only after the field is fully set, so the next field
                  // record moves to the next table field.
                  ++fieldCounter;
                  break;
               case 673:
                  PageFieldRecord pageField = (PageFieldRecord)r;
                  // The page field also becomes basic. Any item record that follows is then added
                  // to this field rather than to the last pivot field.
                  basic = pivotTable.getFieldAt((int)pageField.getFieldIndex());
                  pivotTable.addFieldToReportFilter(basic.getCustomName());
                  break;
               case 677:
                  DataFieldRecord dataField = (DataFieldRecord)r;
                  basic = pivotTable.getFieldAt((int)dataField.getFieldIndex());
                  // The subtotal number stored in the record is converted through
                  // layoutFields.getSubtotal. The format is always applied to the value field just
                  // added, at index ValuesCount() - 1.
                  pivotTable.addFieldToValues(basic.getCustomName(), dataField.getName(), layoutFields.getSubtotal((int)dataField.getSubtotal()));
                  String format = formats.getFormat((int)dataField.getNumFmtId());
                  pivotTable.getValueFieldAt(pivotTable.ValuesCount() - 1).setFormat(format);
                  break;
               case 693:
                  // Field positions are unsigned 32-bit values held in longs, so the values marker
                  // compares exactly against the long constant before the int cast.
                  long[] rowFields = ((RowFieldsRecord)r).getFields();

                  for(int i = 0; i < rowFields.length; ++i) {
                     // 4294967294 stands for the values field
                     if (rowFields[i] != 4294967294L) {
                        basic = pivotTable.getFieldAt((int)rowFields[i]);
                        pivotTable.addFieldToRowLabels(basic.getCustomName());
                     } else {
                        pivotTable.addFieldToRowLabels("#SUM_VALUES#");
                     }
                  }
                  break;
               case 695:
                  ColumnFieldsRecord columnFieldsRecord = (ColumnFieldsRecord)r;
                  long[] columnFields = columnFieldsRecord.getFields();

                  // Same handling as the row list: the values marker becomes "#SUM_VALUES#" and
                  // any other entry is a field position.
                  for(int i = 0; i < columnFields.length; ++i) {
                     if (columnFields[i] != 4294967294L) {
                        basic = pivotTable.getFieldAt((int)columnFields[i]);
                        pivotTable.addFieldToColumnLabels(basic.getCustomName());
                     } else {
                        pivotTable.addFieldToColumnLabels("#SUM_VALUES#");
                     }
                  }
                  break;
               case 698:
                  LocationRecord location = (LocationRecord)r;
                  // The location is set from four numeric bounds, while the XML path sets it from
                  // a reference string.
                  pivotTable.setLocation((int)location.getFirstRow(), (int)location.getFirstColumn(), (int)location.getLastRow(), (int)location.getLastColumn());
                  break;
               case 1153:
                  PivotTableStyleRecord styleInfo = (PivotTableStyleRecord)r;
                  String styleName = styleInfo.getStyleName();
                  // An empty style name becomes "None". All four show flags are copied as stored,
                  // whereas the XML reader changes them only for one specific value each.
                  if (styleName.length() == 0) {
                     pivotTable.setStyle("None");
                  } else {
                     pivotTable.setStyle(styleName);
                  }

                  pivotTable.setShowRowHeaders(styleInfo.isShowRowHeaders());
                  pivotTable.setShowColumnHeaders(styleInfo.isShowColHeaders());
                  pivotTable.setShowRowStripes(styleInfo.isShowRowStripes());
                  pivotTable.setShowColumnStripes(styleInfo.isShowColStripes());
                  break;
               default:
                  break;
               }
            } catch (Exception recordError) {
               ErrorLogger.log(recordError);
            }
         }
      } catch (Exception E) {
         // A failure outside the per-record handling, such as a bad length, logs the error and
         // closes the reader. The table keeps whatever was applied, and it stays on the worksheet
         // if the definition record already added it.
         ErrorLogger.log(E);

         try {
            biffReader.clearBuffers();
            biffReader.close();
         } catch (Exception closeError) {
         }

         return;
      }

      try {
         // On normal end of stream, buffers are cleared and the reader is closed. Close errors are
         // ignored.
         biffReader.clearBuffers();
         biffReader.close();
      } catch (Exception closeError) {
      }

   }

   /**
    * Creates outputFolder + separator + "pivotTables" with mkdir, which makes only that last
    * folder. Errors while opening or writing are logged, not thrown, and the stream is closed in
    * finally, so a failure can leave a partial file. cacheId is written into the definition so
    * that a reader can resolve the cache.
    */
   public void writePivotTable(String outputFolder, String separator, String fileName, ExcelPivotTable pivotTable, int cacheId, ExcelDocument document, NumberFormats formats, boolean isBIFF) {
      String outputpath = outputFolder + separator + "pivotTables";
      File file = new File(outputpath);
      if (!file.exists()) {
         file.mkdir();
      }

      FileOutputStream outStream = null;

      try {
         outStream = new FileOutputStream(outputpath + separator + fileName);
         if (isBIFF) {
            this.writeBiffPivotTable(outStream, pivotTable, cacheId, document, formats);
         } else {
            this.writeXmlPivotTable(outStream, pivotTable, cacheId, document, formats);
         }
      } catch (Exception E) {
         ErrorLogger.log(E);
      } finally {
         if (outStream != null) {
            try {
               outStream.close();
            } catch (Exception E) {
            }
         }

      }

   }

   /**
    * Writes a single pivotTableDefinition element: table attributes first, then location, then the
    * field and axis lists through writePivotFields, then style info. Most flags are emitted only
    * in one state, and their absence means the other one. parseXmlPivotTable reads showMissing,
    * useAutoFormatting, multipleFieldFilters and itemPrintTitles with those same defaults.
    */
   private void writeXmlPivotTable(FileOutputStream outputStream, ExcelPivotTable pivotTable, int cacheId, ExcelDocument document, NumberFormats formats) throws IOException {
      XmlStreamWriter builder = new XmlStreamWriter(outputStream, "utf-8");
      builder.writeHeader(true);
      builder.startElement("pivotTableDefinition");
      builder.addAttribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
      builder.addAttribute("name", pivotTable.getName());
      builder.addAttribute("cacheId", NumberConversion.toText(cacheId));
      // dataOnRows is written only when the values pseudo-field sits on the row axis, and the
      // record writer sets its data axis from the same test.
      boolean dataOnRows = this.hasDataOnRows(pivotTable);
      if (dataOnRows) {
         builder.addAttribute("dataOnRows", "1");
      }

      // These apply-format, version and showCalcMbrs attributes are fixed values, written the same
      // for every table whatever its content.
      builder.addAttribute("applyNumberFormats", "0");
      builder.addAttribute("applyBorderFormats", "0");
      builder.addAttribute("applyFontFormats", "0");
      builder.addAttribute("applyPatternFormats", "0");
      builder.addAttribute("applyAlignmentFormats", "0");
      builder.addAttribute("applyWidthHeightFormats", "1");
      builder.addAttribute("dataCaption", pivotTable.getDataHeaderTitle());
      if (pivotTable.ShowError()) {
         builder.addAttribute("showError", "1");
      }

      // An empty error caption is treated as no caption and omitted. The reader then defaults to
      // an empty caption, so the round trip holds.
      if (pivotTable.getErrorValue().length() != 0) {
         builder.addAttribute("errorCaption", pivotTable.getErrorValue());
      }

      if (!pivotTable.ShowEmptyCells()) {
         builder.addAttribute("showMissing", "0");
      }

      if (pivotTable.getEmptyCellValue().length() != 0) {
         builder.addAttribute("missingCaption", pivotTable.getEmptyCellValue());
      }

      builder.addAttribute("updatedVersion", "3");
      builder.addAttribute("minRefreshableVersion", "3");
      builder.addAttribute("showCalcMbrs", "0");
      if (!pivotTable.ShowDrillButtons()) {
         builder.addAttribute("showDrill", "0");
      }

      if (pivotTable.PrintDrillButtons()) {
         builder.addAttribute("printDrill", "1");
      }

      if (!pivotTable.ShowContextualTooltips()) {
         builder.addAttribute("showDataTips", "0");
      }

      if (!pivotTable.IsEnabledShowDetails()) {
         builder.addAttribute("enableDrill", "0");
      }

      if (!pivotTable.IsPreserveCellFormattingOnUpdate()) {
         builder.addAttribute("preserveFormatting", "0");
      }

      if (pivotTable.IsAutofitColumnWidthsOnUpdate()) {
         builder.addAttribute("useAutoFormatting", "1");
      }

      if (pivotTable.getPageWrap() != 0) {
         builder.addAttribute("pageWrap", NumberConversion.toText(pivotTable.getPageWrap()));
      }

      if (pivotTable.IsPageOverThenDown()) {
         builder.addAttribute("pageOverThenDown", "1");
      }

      if (!pivotTable.ShowGrandTotalsForRows()) {
         builder.addAttribute("rowGrandTotals", "0");
      }

      if (!pivotTable.ShowGrandTotalsForColumns()) {
         builder.addAttribute("colGrandTotals", "0");
      }

      if (pivotTable.RepeatRowLabels()) {
         builder.addAttribute("itemPrintTitles", "1");
      }

      if (pivotTable.PrintTitles()) {
         builder.addAttribute("fieldPrintTitles", "1");
      }

      if (pivotTable.IsMergeAndCenterCellsWithLabels()) {
         builder.addAttribute("mergeItem", "1");
      }

      builder.addAttribute("createdVersion", "3");
      // Inverse of the read mapping. Example: a stored 0 becomes 128 and is written as 127, and a
      // stored 1 is written as 0.
      int indent = pivotTable.getRowLabelsIndent();
      if (indent == 0) {
         indent = 128;
      }

      builder.addAttribute("indent", NumberConversion.toText(indent - 1));
      // outline and outlineData are always on. Compact mode is switched off at table level only
      // when no field shows compact form.
      builder.addAttribute("outline", "1");
      builder.addAttribute("outlineData", "1");
      boolean hasCompactField = this.hasCompactField(pivotTable);
      if (!hasCompactField) {
         builder.addAttribute("compact", "0");
         builder.addAttribute("compactData", "0");
      }

      if (!pivotTable.ShowHeaders()) {
         builder.addAttribute("showHeaders", "0");
      }

      if (pivotTable.IsClassicLayout()) {
         builder.addAttribute("gridDropZones", "1");
      }

      // Sort order 0 is the only one that writes fieldListSortAscending="1", and the reader maps
      // "1" back to 0.
      if (pivotTable.getSortOrder() == 0) {
         builder.addAttribute("fieldListSortAscending", "1");
      }

      if (!pivotTable.AllowMultipleFiltersPerField()) {
         builder.addAttribute("multipleFieldFilters", "0");
      }

      if (!pivotTable.IsUseCustomListsWhenSorting()) {
         builder.addAttribute("customListSort", "0");
      }

      // A null title is omitted, and the reader then leaves that title unset.
      if (pivotTable.getRowHeaderTitle() != null) {
         builder.addAttribute("rowHeaderCaption", pivotTable.getRowHeaderTitle());
      }

      if (pivotTable.getColumnHeaderTitle() != null) {
         builder.addAttribute("colHeaderCaption", pivotTable.getColumnHeaderTitle());
      }

      if (pivotTable.getGrandTotalTitle() != null) {
         builder.addAttribute("grandTotalCaption", pivotTable.getGrandTotalTitle());
      }

      builder.closeStartTag();
      builder.startElement("location");
      // The ref is the table's own location string. The header row, data row and data column
      // offsets are fixed values, not computed from the layout.
      builder.addAttribute("ref", pivotTable.getLocation());
      builder.addAttribute("firstHeaderRow", "1");
      builder.addAttribute("firstDataRow", "3");
      builder.addAttribute("firstDataCol", "0");
      builder.closeStartTag();
      builder.endElement("location");
      // Writes pivotFields, rowFields, colFields, pageFields and dataFields, in that order,
      // between location and style info.
      this.writePivotFields(builder, pivotTable, document, formats);
      builder.startElement("pivotTableStyleInfo");
      // A style of "None" is written as an element without a name, which the reader turns back
      // into "None". The four show flags are always written as "1" or "0".
      if (!pivotTable.getStyle().equals("None")) {
         builder.addAttribute("name", pivotTable.getStyle());
      }

      builder.addAttribute("showRowHeaders", pivotTable.ShowRowHeaders() ? "1" : "0");
      builder.addAttribute("showColHeaders", pivotTable.ShowColumnHeaders() ? "1" : "0");
      builder.addAttribute("showRowStripes", pivotTable.ShowRowStripes() ? "1" : "0");
      builder.addAttribute("showColStripes", pivotTable.ShowColumnStripes() ? "1" : "0");
      builder.addAttribute("showLastColumn", "1");
      builder.closeStartTag();
      builder.endElement("pivotTableStyleInfo");
      builder.endElement("pivotTableDefinition");
      builder.flush();
      builder.close();
   }

   /**
    * Returns true as soon as any row-label field has the custom name #SUM_VALUES#. An empty row
    * list returns false.
    */
   private boolean hasDataOnRows(ExcelPivotTable pivotTable) {
      boolean isDataOnRows = false;
      int rowCount = pivotTable.RowLabelsCount();

      for(int i = 0; i < rowCount; ++i) {
         String fieldName = pivotTable.getRowLabelsFieldAt(i).getCustomName();
         if (fieldName.equals("#SUM_VALUES#")) {
            isDataOnRows = true;
            break;
         }
      }

      return isDataOnRows;
   }

   /**
    * Writes one pivotField per table field, with its axis, flags, subtotal attributes and an items
    * list. It then writes the row, column, page and data lists, each only when non-empty. Field
    * positions for x and fld come from PivotFieldHelper.indexOf, and the values pseudo-field is
    * written as x="-2".
    */
   private void writePivotFields(XmlStreamWriter builder, ExcelPivotTable pivotTable, ExcelDocument document, NumberFormats formats) throws IOException {
      // indexOf gives a field's position for x and fld attributes, and isDataField tells whether a
      // field feeds any value field.
      PivotFieldHelper fieldIndex = new PivotFieldHelper();
      builder.startElement("pivotFields");
      int numberOfFields = pivotTable.FieldCount();
      builder.addAttribute("count", NumberConversion.toText(numberOfFields));
      builder.closeStartTag();

      int f;
      for(f = 0; f < numberOfFields; ++f) {
         ExcelField field = pivotTable.getFieldAt(f);
         builder.startElement("pivotField");
         // Example: a third field whose original name is still "#Field3" refreshes the whole table
         // from the document before its attributes are written.
         if (field.getOriginalName().equals("#Field" + (f + 1))) {
            pivotTable.Refresh(document);
         }

         // Area codes: 0 not placed, 1 row, 2 column, 4 page, and 3 or any other code gets a name
         // only. In a Java switch the case order does not affect matching, so case 4 after default
         // still matches 4.
         switch(field.getArea()) {
         case 0:
            // An unplaced field gets a name only when it has been renamed, so its original name
            // stays implicit.
            if (!field.getCustomName().equals(field.getOriginalName())) {
               builder.addAttribute("name", field.getCustomName());
            }
            break;
         case 1:
            builder.addAttribute("name", field.getCustomName());
            builder.addAttribute("axis", "axisRow");
            break;
         case 2:
            builder.addAttribute("name", field.getCustomName());
            builder.addAttribute("axis", "axisCol");
            break;
         case 3:
         default:
            builder.addAttribute("name", field.getCustomName());
            break;
         case 4:
            builder.addAttribute("name", field.getCustomName());
            builder.addAttribute("axis", "axisPage");
         }

         if (fieldIndex.isDataField(pivotTable, field)) {
            builder.addAttribute("dataField", "1");
         }

         // Each field flag is written only in its non-default state, and readPivotFields reads it
         // back with the matching default.
         if (!field.ShowCompactForm()) {
            builder.addAttribute("compact", "0");
         }

         if (!field.ShowSubtotalsOnTop()) {
            builder.addAttribute("subtotalTop", "0");
         }

         if (field.ShowItemLabelsInTabularForm()) {
            builder.addAttribute("outline", "0");
         }

         if (field.IsInsertBlankLine()) {
            builder.addAttribute("insertBlankRow", "1");
         }

         if (field.IsInsertPageBreak()) {
            builder.addAttribute("insertPageBreak", "1");
         }

         if (!field.ShowItemsWithNoData()) {
            builder.addAttribute("showAll", "0");
         }

         if (field.HasNewItemsInFilter()) {
            builder.addAttribute("includeNewItemsInFilter", "1");
         }

         // Code 2 writes descending and 0 writes ascending. Code 3, or any other, writes no
         // sortType, which the reader leaves unchanged.
         if (field.getSortOrder() == 2) {
            builder.addAttribute("sortType", "descending");
         } else if (field.getSortOrder() == 0) {
            builder.addAttribute("sortType", "ascending");
         }

         int numberOfSubs = field.SubtotalCount();

         // Code 0 writes defaultSubtotal="0", code 1 writes nothing because the default subtotal
         // is assumed, and codes 2 to 12 write the function flag that readPivotFields maps back to
         // the same code.
         for(int i = 0; i < numberOfSubs; ++i) {
            switch(field.getSubtotalAt(i)) {
            case 0:
               builder.addAttribute("defaultSubtotal", "0");
               break;
            case 1:
            default:
               break;
            case 2:
               builder.addAttribute("sumSubtotal", "1");
               break;
            case 3:
               builder.addAttribute("countASubtotal", "1");
               break;
            case 4:
               builder.addAttribute("avgSubtotal", "1");
               break;
            case 5:
               builder.addAttribute("maxSubtotal", "1");
               break;
            case 6:
               builder.addAttribute("minSubtotal", "1");
               break;
            case 7:
               builder.addAttribute("productSubtotal", "1");
               break;
            case 8:
               builder.addAttribute("countSubtotal", "1");
               break;
            case 9:
               builder.addAttribute("stdDevSubtotal", "1");
               break;
            case 10:
               builder.addAttribute("stdDevPSubtotal", "1");
               break;
            case 11:
               builder.addAttribute("varSubtotal", "1");
               break;
            case 12:
               builder.addAttribute("varPSubtotal", "1");
            }
         }

         // "General" is never written, so a field without numFmtId keeps whatever format the
         // reader gives it.
         if (!field.getNumberFormat().equals("General")) {
            builder.addAttribute("numFmtId", NumberConversion.toText(formats.getFormatId(field.getNumberFormat())));
         }

         builder.closeStartTag();
         String groupBy = field.getGroupBy();
         // && binds tighter than ||, so the items list is skipped when there are no subtotals at
         // all (even for a grouped field), or when the only subtotal is 0 and the field is not
         // grouped.
         if (numberOfSubs <= 0 || numberOfSubs == 1 && field.getSubtotalAt(0) == 0 && groupBy == null) {
            builder.endElement("pivotField");
            continue;
         }

         builder.startElement("items");
         int j = 0;
         // j is the number of group items written before the subtotal items, fixed per groupBy
         // value. Any value not listed gets 3, the same as years.
         if (groupBy != null) {
            if (groupBy.equals("months")) {
               j = 14;
            } else if (groupBy.equals("days")) {
               j = 368;
            } else if (groupBy.equals("hours")) {
               j = 26;
            } else if (!groupBy.equals("minutes") && !groupBy.equals("seconds")) {
               if (groupBy.equals("quarters")) {
                  j = 6;
               } else if (groupBy.equals("years")) {
                  j = 3;
               } else {
                  j = 3;
               }
            } else {
               j = 62;
            }
         }

         // For a grouped field whose first subtotal code is 0, no subtotal items are written, only
         // group items.
         numberOfSubs = groupBy != null && field.getSubtotalAt(0) == 0 ? 0 : numberOfSubs;
         // Example: groupBy "quarters" with subtotals [1, 2] gives j = 6 and count 8. That is six
         // items with x from 0 to 5, then default and sum. "years" with subtotals [0] gives count
         // 3.
         builder.addAttribute("count", NumberConversion.toText(numberOfSubs + j));
         builder.closeStartTag();
         if (groupBy != null) {
            for(int k = 0; k < j; ++k) {
               builder.writeElement("item", "x", NumberConversion.toText(k), null);
            }
         }

         // Each subtotal code becomes one item with a t attribute. Code 0 and any code not listed
         // fall to the default item.
         for(int i = 0; i < numberOfSubs; ++i) {
            switch(field.getSubtotalAt(i)) {
            case 1:
               builder.writeElement("item", "t", "default", null);
               break;
            case 2:
               builder.writeElement("item", "t", "sum", null);
               break;
            case 3:
               builder.writeElement("item", "t", "countA", null);
               break;
            case 4:
               builder.writeElement("item", "t", "avg", null);
               break;
            case 5:
               builder.writeElement("item", "t", "max", null);
               break;
            case 6:
               builder.writeElement("item", "t", "min", null);
               break;
            case 7:
               builder.writeElement("item", "t", "product", null);
               break;
            case 8:
               builder.writeElement("item", "t", "count", null);
               break;
            case 9:
               builder.writeElement("item", "t", "stdDev", null);
               break;
            case 10:
               builder.writeElement("item", "t", "stdDevP", null);
               break;
            case 11:
               builder.writeElement("item", "t", "var", null);
               break;
            case 12:
               builder.writeElement("item", "t", "varP", null);
               break;
            default:
               builder.writeElement("item", "t", "default", null);
            }
         }

         builder.endElement("items");
         builder.endElement("pivotField");
      }

      builder.endElement("pivotFields");
      // i is reused below for the field position from indexOf.
      int rowLabelsCount = pivotTable.RowLabelsCount();
      int i;
      if (rowLabelsCount > 0) {
         builder.startElement("rowFields");
         builder.addAttribute("count", NumberConversion.toText(rowLabelsCount));
         builder.closeStartTag();

         for(f = 0; f < rowLabelsCount; ++f) {
            ExcelField field = pivotTable.getRowLabelsFieldAt(f);
            // The values pseudo-field is written as x="-2", and readFieldIndexes turns any
            // negative x back into "#SUM_VALUES#".
            if (field.getCustomName().equals("#SUM_VALUES#")) {
               builder.writeElement("field", "x", "-2", null);
            } else {
               i = fieldIndex.indexOf(pivotTable, field);
               builder.writeElement("field", "x", NumberConversion.toText(i), null);
            }
         }

         builder.endElement("rowFields");
      }

      rowLabelsCount = pivotTable.ColumnLabelsCount();
      if (rowLabelsCount > 0) {
         builder.startElement("colFields");
         builder.addAttribute("count", NumberConversion.toText(rowLabelsCount));
         builder.closeStartTag();

         for(f = 0; f < rowLabelsCount; ++f) {
            ExcelField field = pivotTable.getColumnLabelsFieldAt(f);
            if (field.getCustomName().equals("#SUM_VALUES#")) {
               builder.writeElement("field", "x", "-2", null);
            } else {
               i = fieldIndex.indexOf(pivotTable, field);
               builder.writeElement("field", "x", NumberConversion.toText(i), null);
            }
         }

         builder.endElement("colFields");
      }

      // Page fields are written with fld and a fixed hier of -1, and readFieldIndexes reads only
      // fld back.
      rowLabelsCount = pivotTable.ReportFilterCount();
      if (rowLabelsCount > 0) {
         builder.startElement("pageFields");
         builder.addAttribute("count", NumberConversion.toText(rowLabelsCount));
         builder.closeStartTag();

         for(f = 0; f < rowLabelsCount; ++f) {
            ExcelField field = pivotTable.getReportFilterFieldAt(f);
            builder.startElement("pageField");
            i = fieldIndex.indexOf(pivotTable, field);
            builder.addAttribute("fld", NumberConversion.toText(i));
            builder.addAttribute("hier", "-1");
            builder.closeStartTag();
            builder.endElement("pageField");
         }

         builder.endElement("pageFields");
      }

      rowLabelsCount = pivotTable.ValuesCount();
      if (rowLabelsCount > 0) {
         builder.startElement("dataFields");
         builder.addAttribute("count", NumberConversion.toText(rowLabelsCount));
         builder.closeStartTag();

         for(f = 0; f < rowLabelsCount; ++f) {
            ExcelValueField valueField = pivotTable.getValueFieldAt(f);
            builder.startElement("dataField");
            builder.addAttribute("name", valueField.getCustomName());
            // The value field names its base field, which is looked up on the table and then
            // mapped to its position.
            i = fieldIndex.indexOf(pivotTable, pivotTable.getField(valueField.getBasicField()));
            builder.addAttribute("fld", NumberConversion.toText(i));
            // Codes 1 and 2 write no subtotal attribute, which readDataFields reads back as 2.
            // Codes 3 to 12 write the spelling the reader maps back to the same code, for example
            // 10 as "stdDevp".
            switch(valueField.getSubtotal()) {
            case 1:
            case 2:
            default:
               break;
            case 3:
               builder.addAttribute("subtotal", "countNums");
               break;
            case 4:
               builder.addAttribute("subtotal", "average");
               break;
            case 5:
               builder.addAttribute("subtotal", "max");
               break;
            case 6:
               builder.addAttribute("subtotal", "min");
               break;
            case 7:
               builder.addAttribute("subtotal", "product");
               break;
            case 8:
               builder.addAttribute("subtotal", "count");
               break;
            case 9:
               builder.addAttribute("subtotal", "stdDev");
               break;
            case 10:
               builder.addAttribute("subtotal", "stdDevp");
               break;
            case 11:
               builder.addAttribute("subtotal", "var");
               break;
            case 12:
               builder.addAttribute("subtotal", "varp");
            }

            // baseField and baseItem are always 0, whatever the value field holds.
            builder.addAttribute("baseField", "0");
            builder.addAttribute("baseItem", "0");
            if (!valueField.getFormat().equals("General")) {
               builder.addAttribute("numFmtId", NumberConversion.toText(formats.getFormatId(valueField.getFormat())));
            }

            builder.closeStartTag();
            builder.endElement("dataField");
         }

         builder.endElement("dataFields");
      }
   }

   /**
    * Returns true as soon as one field shows compact form, and false for a table with no fields.
    */
   private boolean hasCompactField(ExcelPivotTable pivotTable) {
      boolean hasCompactField = false;
      int numberOfFields = pivotTable.FieldCount();

      for(int i = 0; i < numberOfFields; ++i) {
         ExcelField field = pivotTable.getFieldAt(i);
         if (field.ShowCompactForm()) {
            hasCompactField = true;
            break;
         }
      }

      return hasCompactField;
   }

   /**
    * Fills the record list in a fixed order: definition, location and its end record, all field
    * records from writeBiffFields, style, then the definition end record. Each record is then
    * serialised as an id, a length and its data. Errors are logged, not thrown, and the writer is
    * flushed and closed in finally, so a failure can leave a partial stream.
    */
   private void writeBiffPivotTable(FileOutputStream outputStream, ExcelPivotTable pivotTable, int cacheId, ExcelDocument document, NumberFormats formats) {
      BiffWriter biff = new BiffWriter(outputStream);

      try {
         // PopulateSheet fills nothing here. The records of an earlier write are dropped, and the
         // list is filled by the steps below.
         BiffRecordList records = this.biffList();
         records.clear();
         if (records.size() == 0) {
            this.PopulateSheet();
         }

         PivotTableDefinitionRecord pivotTableDefinition = new PivotTableDefinitionRecord(true);
         pivotTableDefinition.setName(pivotTable.getName());
         pivotTableDefinition.setCacheId(cacheId);
         pivotTableDefinition.setShowError(pivotTable.ShowError());
         if (pivotTable.getErrorValue().length() != 0) {
            pivotTableDefinition.setErrorCaption(pivotTable.getErrorValue());
         }

         pivotTableDefinition.setShowMissing(pivotTable.ShowEmptyCells());
         if (pivotTable.getEmptyCellValue().length() != 0) {
            pivotTableDefinition.setMissingCaption(pivotTable.getEmptyCellValue());
         }

         pivotTableDefinition.setPreserveFormatting(pivotTable.IsPreserveCellFormattingOnUpdate());
         pivotTableDefinition.setUseAutoFormatting(pivotTable.IsAutofitColumnWidthsOnUpdate());
         // The cast keeps only the low 16 bits, so a page wrap outside the short range changes
         // value.
         pivotTableDefinition.setPageWrap((short)pivotTable.getPageWrap());
         pivotTableDefinition.setPageOverThenDown(pivotTable.IsPageOverThenDown());
         pivotTableDefinition.setMergeItem(pivotTable.IsMergeAndCenterCellsWithLabels());
         // Same indent mapping as the XML writer. Example: a stored 0 is written as 127.
         int indent = pivotTable.getRowLabelsIndent();
         if (indent == 0) {
            indent = 128;
         }

         pivotTableDefinition.setIndent(indent - 1);
         if (this.hasDataOnRows(pivotTable)) {
            // Data axis 1 is set only when the values field is on rows. Otherwise the record keeps
            // the value it was constructed with.
            pivotTableDefinition.setDataAxis((short)1);
         }

         // The data header title set further down replaces this caption, so "Values" is the one
         // that is overwritten.
         pivotTableDefinition.setDataCaption("Values");
         pivotTableDefinition.setRowGrandTotals(pivotTable.ShowGrandTotalsForRows());
         pivotTableDefinition.setColGrandTotals(pivotTable.ShowGrandTotalsForColumns());
         // The record stores these flags inverted, and readBiffPivotTable negates them back.
         pivotTableDefinition.setNoMultipleFieldFilters(!pivotTable.AllowMultipleFiltersPerField());
         pivotTableDefinition.setNoCustomListSort(!pivotTable.IsUseCustomListsWhenSorting());
         pivotTableDefinition.setHideDrill(!pivotTable.ShowDrillButtons());
         pivotTableDefinition.setHideDataTips(!pivotTable.ShowContextualTooltips());
         pivotTableDefinition.setHideHeaders(!pivotTable.ShowHeaders());
         pivotTableDefinition.setNoGridDropZones(!pivotTable.IsClassicLayout());
         if (pivotTable.getSortOrder() == 0) {
            pivotTableDefinition.setFieldListSortAscending(true);
         } else {
            pivotTableDefinition.setFieldListSortAscending(false);
         }

         pivotTableDefinition.setOutline(true);
         pivotTableDefinition.setOutlineData(true);
         boolean hasCompactField = this.hasCompactField(pivotTable);
         if (!hasCompactField) {
            pivotTableDefinition.setCompact(false);
            pivotTableDefinition.setCompactData(false);
         }

         pivotTableDefinition.setPrintDrill(pivotTable.PrintDrillButtons());
         pivotTableDefinition.setItemPrintTitles(pivotTable.RepeatRowLabels());
         pivotTableDefinition.setFieldPrintTitles(pivotTable.PrintTitles());
         pivotTableDefinition.setEnableDrill(pivotTable.IsEnabledShowDetails());
         pivotTableDefinition.setDataCaption(pivotTable.getDataHeaderTitle());
         if (pivotTable.getRowHeaderTitle() != null) {
            pivotTableDefinition.setRowHeaderCaption(pivotTable.getRowHeaderTitle());
         }

         if (pivotTable.getColumnHeaderTitle() != null) {
            pivotTableDefinition.setColHeaderCaption(pivotTable.getColumnHeaderTitle());
         }

         if (pivotTable.getGrandTotalTitle() != null) {
            pivotTableDefinition.setGrandTotalCaption(pivotTable.getGrandTotalTitle());
         }

         records.addElement(pivotTableDefinition);
         LocationRecord location = new LocationRecord(true);
         String source = pivotTable.getLocation();
         int[] range;
         // The range elements are used as first column, first row, last column, last row. A single
         // cell sets both corners to the same cell. A location that is neither leaves the record
         // as it was constructed.
         if (Formula.Is2DRange(source)) {
            range = Formula.get2DRangeElements(source);
            location.setFirstRow(range[1]);
            location.setFirstColumn(range[0]);
            location.setLastRow(range[3]);
            location.setLastColumn(range[2]);
         } else if (Formula.Is2DCellReference(source)) {
            range = Formula.get2DCellElements(source);
            location.setFirstRow(range[1]);
            location.setFirstColumn(range[0]);
            location.setLastRow(range[1]);
            location.setLastColumn(range[0]);
         }

         records.addElement(location);
         records.addElement(new LocationEndRecord(true));
         // Field, item, axis and data field records go into the list here, after the location end
         // record and before the style record.
         this.writeBiffFields(pivotTable, document, formats);
         PivotTableStyleRecord pivotTableStyle = new PivotTableStyleRecord(true);
         if (!pivotTable.getStyle().equals("None")) {
            pivotTableStyle.setStyleName(pivotTable.getStyle());
         }

         pivotTableStyle.setShowRowHeaders(pivotTable.ShowRowHeaders());
         pivotTableStyle.setShowColHeaders(pivotTable.ShowColumnHeaders());
         pivotTableStyle.setShowRowStripes(pivotTable.ShowRowStripes());
         pivotTableStyle.setShowColStripes(pivotTable.ShowColumnStripes());
         records.addElement(pivotTableStyle);
         records.addElement(new PivotTableDefinitionEndRecord(true));
         int numberOfRecords = records.size();

         for(int i = 0; i < numberOfRecords; ++i) {
            BiffRecord r = (BiffRecord)records.elementAt(i);
            // Ids of 256 and above take two bytes from ByteConversion.getBytes, and smaller ids
            // take one byte. The reader combines a second byte when the first has its high bit
            // set.
            if (r.getRecordType() >= 256) {
               biff.write(ByteConversion.getBytes(r.getRecordType(), 2));
            } else {
               biff.writeByte((short)r.getRecordType());
            }

            // record size is written in 7-bit groups, the high bit marking a following byte
            int recordSize = r.getDataLength();
            // Example: a size of 300 is written as 300 & 127 | 128 = 172, then 300 >> 7 = 2. A
            // size below 128 takes a single byte.
            if (recordSize < 128) {
               biff.writeByte((short)recordSize);
            } else if (recordSize < 16384) {
               biff.writeByte((short)(recordSize & 127 | 128));
               biff.writeByte((short)(recordSize >> 7));
            } else if (recordSize < 2097152) {
               biff.writeByte((short)(recordSize & 127 | 128));
               biff.writeByte((short)(recordSize >> 7 & 127 | 128));
               biff.writeByte((short)(recordSize >> 14));
            } else {
               biff.writeByte((short)(recordSize & 127 | 128));
               biff.writeByte((short)(recordSize >> 7 & 127 | 128));
               biff.writeByte((short)(recordSize >> 14 & 127 | 128));
               biff.writeByte((short)(recordSize >> 21));
            }

            biff.write(r.getData());
         }
      } catch (Exception E) {
         ErrorLogger.log(E);
      } finally {
         try {
            biff.flush();
            biff.close();
         } catch (Exception closeError) {
         }

      }

   }

   /**
    * For each table field it writes a field record, optionally an items block with group and
    * subtotal items, and the field end marker. Then come row, column, page and data field lists,
    * each skipped when empty. Each list is framed by begin and end records, and all records are
    * appended to the shared record list in this order.
    */
   private void writeBiffFields(ExcelPivotTable pivotTable, ExcelDocument document, NumberFormats formats) {
      BiffRecordList records = this.biffList();
      PivotFieldHelper fieldIndex = new PivotFieldHelper();
      int numberOfFields = pivotTable.FieldCount();
      PivotFieldsRecord pivotFields = new PivotFieldsRecord(true);
      pivotFields.setCount(numberOfFields);
      records.addElement(pivotFields);

      int f;
      for(f = 0; f < numberOfFields; ++f) {
         ExcelField field = pivotTable.getFieldAt(f);
         PivotFieldRecord pivotField = new PivotFieldRecord(true);
         // Example: a second field whose original name is still "#Field2" refreshes the table from
         // the document before its record is filled.
         if (field.getOriginalName().equals("#Field" + (f + 1))) {
            pivotTable.Refresh(document);
         }

         // The name is stored for any placed field, and for an unplaced field only when it has
         // been renamed.
         if (field.getArea() != 0 || !field.getCustomName().equals(field.getOriginalName())) {
            pivotField.setName(field.getCustomName());
         }

         // The axis holds the area code unchanged: 0 none, 1 row, 2 column, 3 and 4 as set on the
         // field.
         pivotField.setAxis((short)field.getArea());
         pivotField.setDataField(fieldIndex.isDataField(pivotTable, field));
         pivotField.setCompact(field.ShowCompactForm());
         pivotField.setSubtotalTop(field.ShowSubtotalsOnTop());
         pivotField.setOutline(!field.ShowItemLabelsInTabularForm());
         pivotField.setInsertBlankRow(field.IsInsertBlankLine());
         pivotField.setInsertPageBreak(field.IsInsertPageBreak());
         pivotField.setShowAll(field.ShowItemsWithNoData());
         // The record stores exclusion, so inclusion of new items is negated, and the reader
         // negates it back.
         pivotField.setExcludeNewItems(!field.HasNewItemsInFilter());
         // Code 3 means unsorted and code 0 ascending, and any other sorted code is written as
         // descending. readBiffPivotTable maps these back to 3, 0 and 2.
         pivotField.setSorted(field.getSortOrder() != 3);
         pivotField.setSortAscending(field.getSortOrder() == 0);
         if (!field.getNumberFormat().equals("General")) {
            pivotField.setNumFmtId(formats.getFormatId(field.getNumberFormat()));
         }

         // Code n from 1 to 12 sets bit 1 << (n - 1), and code 0 adds nothing. Example: subtotals
         // [1, 4] give 1 | 8 = 9. A lone code 0 sets no mask and counts as no subtotal items.
         int numberOfSubs = field.SubtotalCount();
         if (numberOfSubs > 0) {
            if (numberOfSubs == 1 && field.getSubtotalAt(0) == 0) {
               numberOfSubs = 0;
            } else {
               int bitMask = 0;

               for(int i = 0; i < numberOfSubs; ++i) {
                  switch(field.getSubtotalAt(i)) {
                  case 0:
                     bitMask |= 0;
                     break;
                  case 1:
                     bitMask |= 1;
                     break;
                  case 2:
                     bitMask |= 2;
                     break;
                  case 3:
                     bitMask |= 4;
                     break;
                  case 4:
                     bitMask |= 8;
                     break;
                  case 5:
                     bitMask |= 16;
                     break;
                  case 6:
                     bitMask |= 32;
                     break;
                  case 7:
                     bitMask |= 64;
                     break;
                  case 8:
                     bitMask |= 128;
                     break;
                  case 9:
                     bitMask |= 256;
                     break;
                  case 10:
                     bitMask |= 512;
                     break;
                  case 11:
                     bitMask |= 1024;
                     break;
                  case 12:
                     bitMask |= 2048;
                  }
               }

               pivotField.setSubtotals(bitMask);
            }
         }

         records.addElement(pivotField);
         String groupBy = field.getGroupBy();
         // j group items come before the subtotal items, with the same counts per groupBy as the
         // XML writer.
         int j = 0;
         if (groupBy != null) {
            if (groupBy.equals("months")) {
               j = 14;
            } else if (groupBy.equals("days")) {
               j = 368;
            } else if (groupBy.equals("hours")) {
               j = 26;
            } else if (!groupBy.equals("minutes") && !groupBy.equals("seconds")) {
               if (groupBy.equals("quarters")) {
                  j = 6;
               } else if (groupBy.equals("years")) {
                  j = 3;
               } else {
                  j = 3;
               }
            } else {
               j = 62;
            }
         }

         // For a grouped field whose first subtotal is 0, only group items are written.
         numberOfSubs = groupBy != null && field.getSubtotalAt(0) == 0 ? 0 : numberOfSubs;
         // The items block is written only for a placed or grouped field, and its count is
         // subtotal items plus group items. Example: months with subtotals [1] gives 14 + 1 = 15.
         if (field.getArea() != 0 || groupBy != null) {
            PivotItemsRecord numItems = new PivotItemsRecord(true);
            numItems.setCount(numberOfSubs + j);
            records.addElement(numItems);
            if (groupBy != null) {
               // Group items get indexes 0 to j - 1, each followed by its own end record.
               for(int k = 0; k < j; ++k) {
                  PivotItemRecord item = new PivotItemRecord(true);
                  item.setIndex(k);
                  records.addElement(item);
                  records.addElement(new PivotItemEndRecord(true));
               }
            }

            for(int i = 0; i < numberOfSubs; ++i) {
               PivotItemRecord item = new PivotItemRecord(true);
               // The item type equals the subtotal code for 1 to 12. Code 0 or any code not listed
               // becomes type 1.
               switch(field.getSubtotalAt(i)) {
               case 1:
                  item.setItemType((short)1);
                  break;
               case 2:
                  item.setItemType((short)2);
                  break;
               case 3:
                  item.setItemType((short)3);
                  break;
               case 4:
                  item.setItemType((short)4);
                  break;
               case 5:
                  item.setItemType((short)5);
                  break;
               case 6:
                  item.setItemType((short)6);
                  break;
               case 7:
                  item.setItemType((short)7);
                  break;
               case 8:
                  item.setItemType((short)8);
                  break;
               case 9:
                  item.setItemType((short)9);
                  break;
               case 10:
                  item.setItemType((short)10);
                  break;
               case 11:
                  item.setItemType((short)11);
                  break;
               case 12:
                  item.setItemType((short)12);
                  break;
               default:
                  item.setItemType((short)1);
               }

               records.addElement(item);
               records.addElement(new PivotItemEndRecord(true));
            }

            records.addElement(new PivotItemsEndRecord(true));
         }

         // Every field gets its end record, whether or not an items block was written.
         records.addElement(new PivotFieldEndRecord(true));
      }

      records.addElement(new PivotFieldsEndRecord(true));
      // f is reused below as the count of each list in turn.
      f = pivotTable.RowLabelsCount();
      long[] fields;
      int j;
      if (f > 0) {
         RowFieldsRecord rowFields = new RowFieldsRecord(true);
         rowFields.setCount(f);
         fields = new long[f];

         for(int i = 0; i < f; ++i) {
            ExcelField field = pivotTable.getRowLabelsFieldAt(i);
            if (field.getCustomName().equals("#SUM_VALUES#")) {
               // 4294967294 stands for the values field
               fields[i] = 4294967294L;
            } else {
               j = fieldIndex.indexOf(pivotTable, field);
               fields[i] = j;
            }
         }

         rowFields.setFields(fields);
         records.addElement(rowFields);
         records.addElement(new RowFieldsEndRecord(true));
      }

      // Column labels follow the same rule as row labels: the values field becomes the marker, and
      // any other field becomes its position.
      f = pivotTable.ColumnLabelsCount();
      fields = new long[f];
      if (f > 0) {
         for(int i = 0; i < f; ++i) {
            ExcelField field = pivotTable.getColumnLabelsFieldAt(i);
            if (field.getCustomName().equals("#SUM_VALUES#")) {
               fields[i] = 4294967294L;
            } else {
               j = fieldIndex.indexOf(pivotTable, field);
               fields[i] = j;
            }
         }

         ColumnFieldsRecord colFields = new ColumnFieldsRecord(true);
         colFields.setFields(fields);
         records.addElement(colFields);
         records.addElement(new ColumnFieldsEndRecord(true));
      }

      f = pivotTable.ReportFilterCount();
      if (f > 0) {
         // Each page field is a pair of a record with its field position and an end record, framed
         // by the list's begin and end records.
         PageFieldsRecord pageFields = new PageFieldsRecord(true);
         pageFields.setCount(f);
         records.addElement(pageFields);

         for(int i = 0; i < f; ++i) {
            ExcelField field = pivotTable.getReportFilterFieldAt(i);
            PageFieldRecord pageField = new PageFieldRecord(true);
            pageField.setFieldIndex(fieldIndex.indexOf(pivotTable, field));
            records.addElement(pageField);
            records.addElement(new PageFieldEndRecord(true));
         }

         records.addElement(new PageFieldsEndRecord(true));
      }

      f = pivotTable.ValuesCount();
      if (f > 0) {
         DataFieldsRecord dataFields = new DataFieldsRecord(true);
         dataFields.setCount(f);
         records.addElement(dataFields);

         for(int i = 0; i < f; ++i) {
            ExcelValueField field = pivotTable.getValueFieldAt(i);
            DataFieldRecord dataField = new DataFieldRecord(true);
            dataField.setName(field.getCustomName());
            dataField.setFieldIndex(fieldIndex.indexOf(pivotTable, pivotTable.getField(field.getBasicField())));
            // Table codes map to stored numbers as: 2 to 0, 8 to 1, 4 to 2, 5 to 3, 6 to 4, 7 to
            // 5, 3 to 6, 9 to 7, 10 to 8, 11 to 9, 12 to 10. Code 1 and unknown codes keep the
            // record's constructed value. The reader converts them back through
            // PivotFieldHelper.getSubtotal.
            switch(field.getSubtotal()) {
            case 1:
            default:
               break;
            case 2:
               dataField.setSubtotal(0L);
               break;
            case 3:
               dataField.setSubtotal(6L);
               break;
            case 4:
               dataField.setSubtotal(2L);
               break;
            case 5:
               dataField.setSubtotal(3L);
               break;
            case 6:
               dataField.setSubtotal(4L);
               break;
            case 7:
               dataField.setSubtotal(5L);
               break;
            case 8:
               dataField.setSubtotal(1L);
               break;
            case 9:
               dataField.setSubtotal(7L);
               break;
            case 10:
               dataField.setSubtotal(8L);
               break;
            case 11:
               dataField.setSubtotal(9L);
               break;
            case 12:
               dataField.setSubtotal(10L);
            }

            // Unlike the field records, the format id is set for every value field, including
            // "General".
            dataField.setNumFmtId(formats.getFormatId(field.getFormat()));
            records.addElement(dataField);
            records.addElement(new DataFieldEndRecord(true));
         }

         records.addElement(new DataFieldsEndRecord(true));
      }

   }
}
