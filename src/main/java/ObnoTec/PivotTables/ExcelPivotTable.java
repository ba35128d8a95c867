package ObnoTec.PivotTables;

import ObnoTec.ExcelDocument;
import ObnoTec.ExcelTable;
import ObnoTec.ExcelWorksheet;
import ObnoTec.Formula;
import ObnoTec.Util.Conversion.DateConversion;
import ObnoTec.Util.Conversion.NumberConversion;
import ObnoTec.Util.List;
import ObnoTec.Internal.Validation.RangeValidator;

import java.util.Date;

/**
 * The class is responsible with pivot tables information
 *
 */
public class ExcelPivotTable {

	/**
	 * The default name "PivotTable" is set in the constructor and appears in every error message
	 * this class throws.
	 */
	private String name;
	
	private int topRow;
	private int leftColumn;
	private int bottomRow;
	private int rightColumn;

	private String sourceRange;

	private List fields;

	private List rowLabelFields;
	private List columnLabelFields;
	private List reportFilterFields;
	private List valueFields;	

	private String rowHeaderTitle;
	private String columnHeaderTitle;
	/**
	 * "Values" is the default data header caption. The other captions stay null until they are
	 * set.
	 */
	private String dataHeaderTitle = "Values";
	private String grandTotalTitle;
	
    private boolean mergeAndCenterCellsWithLabels = false;
    private int rowLabelsIndent = 1;
    private boolean pageOverThenDown = false;
    private int pageWrap = 0;
    private boolean showError = false;
	private String errorValue = "";
    private boolean showEmptyCells = true;
	private String emptyCellValue = "";
    private boolean preserveCellFormattingOnUpdate = true;
    private boolean autofitColumnWidthsOnUpdate = true;	
    private boolean showGrandTotalsForRows = true;
    private boolean showGrandTotalsForColumns = true;
    private boolean showSubtotalFilteredPageItems = false;
    private boolean allowMultipleFiltersPerField = false;
    private boolean useCustomListsWhenSorting = true;

    private boolean showDrillButtons = true;
    private boolean showContextualTooltips = true;
    private boolean showHeaders = true;
    private boolean classicLayout = false;    
    /**
     * The sort order is held as a short and is limited to 0 or 1 by setSortOrder.
     */
    private short sortOrder = 1;

    private boolean printDrillButtons = false;
    private boolean repeatRowLabels = true;
    private boolean printTitles = false;

    private boolean enableShowDetails = true;
    
	private String style = "PivotStyleLight16";
    private boolean showRowHeaders = true;
    private boolean showColumnHeaders = true;
    private boolean showRowStripes = false;
    private boolean showColumnStripes = false;

    /**
     * Creates a new instance of the ExcelPivotTable class.
     *
     */
    public ExcelPivotTable() {
		name = "PivotTable";

		sourceRange = "";

		fields = new List();

		rowLabelFields = new List();
		columnLabelFields = new List();
		reportFilterFields = new List();		
		valueFields = new List();
	}

	/**
	 * Sets the name of the pivot table.
	 * 
	 * @param name  the new name of the pivot table
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the name of the pivot table.
	 * 
	 * @return the name of the pivot table
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the 2D range of the pivot table.
	 * 
	 * @param top  the top row
	 * @param left  the left column
	 * @param bottom  the bottom row
	 * @param right  the right column
	 */
	public void setLocation(int top, int left, int bottom, int right) {
		// Coordinates are validated before any field is assigned, so a rejected range leaves the
		// old location in place.
		RangeValidator.validate(top, left, bottom, right);

		topRow = top;
		bottomRow = bottom;
		leftColumn = left;
		rightColumn = right;
	}

	/**
	 * Sets the 2D range address of the pivot table.
	 * 
	 * @param range  the 2D range address("A1 or "A1:B1")
	 */
	public void setLocation(String range) {
		// The range form is checked first. Element order is column, row, column, row, so index 1
		// is the top row, not index 0.
		if (Formula.Is2DRange(range)) {
			int[] elements = Formula.get2DRangeElements(range);

			topRow = elements[1];
			leftColumn = elements[0];
			bottomRow = elements[3];
			rightColumn = elements[2];
		} else if (Formula.Is2DCellReference(range)) {
			int[] elements = Formula.get2DCellElements(range);
			
			topRow = elements[1];
			leftColumn = elements[0];			
			bottomRow = elements[1];
			rightColumn = elements[0];
		} else {
			throw new RuntimeException("Invalid range!");	
		}
	}

	/**
	 * Gets the 2D range address of the pivot table.
	 * 
	 * @return the 2D range address("A1:B1")
	 */
	public String getLocation() {
		// Rows and columns are stored 0-based and shown 1-based. For example, row 0 and column 0
		// give "A1".
		String range = 
				Formula.getLettersFromColumnNumber(leftColumn + 1) + (topRow + 1);

		range += ":";
		
		range +=
				Formula.getLettersFromColumnNumber(rightColumn + 1) + (bottomRow + 1);

		return range;
	}

	/**
	 * Sets the source data of the pivot table.
	 * 
	 * @param range  the source range of the pivot table
	 * @param doc  the Excel document containing the source range
	 */
	public void setSourceRange(String range, ExcelDocument doc) {
		// A range written like a formula, with a leading "=", is rejected. Named ranges are
		// resolved below, and the leading character of their refers-to text is cut off there.
		if (range.startsWith("=")) {
			throw new RuntimeException("Invalid source range for '" +
					getName() + "' pivot table!");
		}
		
		// The raw text is stored before it is resolved. A name therefore stays a name, and Refresh
		// resolves it again against the current definition.
		sourceRange = range;
		
		int formulasComputed	= 0;	
		
		// All existing fields are discarded, including calculated fields and grouping fields, and
		// the areas that held them are emptied.
		fields.clear();
		rowLabelFields.clear();
		columnLabelFields.clear();
		reportFilterFields.clear();
		valueFields.clear();

		Formula f = new Formula(doc);

		if (f.IsName(range)) {
			// The name's refers-to text starts with "="; substring(1) drops it so Is3DRange can
			// parse the rest.
			range = f.getExcelName(range).getRefersTo().substring(1);
		}
		
		// Only a sheet-qualified range is accepted. A bare range without a sheet cannot be tied to
		// a worksheet here.
		if (Formula.Is3DRange(range)) {
			Object[] rangeElements = f.get3DRangeElements(range);

			ExcelWorksheet currSheet = (ExcelWorksheet)rangeElements[0];
			ExcelTable currTable = currSheet.easy_getExcelTable();
			int firstColumn = Integer.parseInt((String)rangeElements[1]);
			int firstRow = Integer.parseInt((String)rangeElements[2]);
			int lastColumn = Integer.parseInt((String)rangeElements[3]);
			// The last row is parsed but not kept. Only the header row is read to build the
			// fields.
			Integer.parseInt((String)rangeElements[4]);
			// Example: columns 2 to 5 give (5 - 2) + 1 = 4 fields, one per header cell.
			int columnCount = (lastColumn - firstColumn) + 1;
			
			for (int i = 0; i < columnCount; i++) {
				ExcelField currField = new ExcelField();

				String fieldValue = "";

				// Formula header cells use their computed result, but only when the document
				// options enable formula calculation. Otherwise the stored cell value is used.
				if (currTable.easy_getCell(firstRow, firstColumn + i).containsFormula() && doc.easy_getOptions().CalculateFormulas()) {
					// The sheet's formulas are computed at most once per call, on the first
					// formula header met, rather than once per cell.
					if(formulasComputed == 0) {
						currSheet.easy_computeFormulas(doc, false);
						formulasComputed = 1;
					}
					
					fieldValue =
							currTable.easy_getCell(firstRow, firstColumn + i).getFormulaResultValue();
				} else {
					fieldValue =
							currTable.easy_getCell(firstRow, firstColumn + i).getValue();
				}

				// An empty header becomes "#Field" plus its 1-based column position, for example
				// "#Field3" for the third column. This keeps every field nameable.
				if (fieldValue.length() == 0) {
					fieldValue = "#Field" + (i + 1);
				}

				// The custom and original names start out equal. Refresh relies on this to tell
				// renamed fields from default ones.
				currField.setCustomName(fieldValue);
				currField.setOriginalName(fieldValue);

				fields.addElement(currField);
			}
		} else { 
			throw new RuntimeException("Invalid source range for '" +
					getName() + "' pivot table!");			
		}
	}

	/**
	 * Gets the source data of the pivot table.
	 * 
	 * @return the source range of the pivot table
	 */
	public String getSourceRange() {
		return sourceRange;
	}	
	
	/**
	 * Adds a regular field to the pivot table.
	 * 
	 * @param newField  the new regular field
	 */
	public void addField(ExcelField newField) {
		fields.addElement(newField);	
	}

	/**
	 * Adds a calculated field to the pivot table.
	 * 
	 * @param name  the name of the calculated field
	 * @param formula  the formula of the calculated field
	 */
	public void addCalculatedField(String name, String formula) {
		ExcelCalculatedField newCalcField =
				new ExcelCalculatedField();

		newCalcField.setCustomName(name);
		newCalcField.setOriginalName(name);
		newCalcField.setFormula(formula);
		
		fields.addElement(newCalcField);
	}
					 
	/**
	 * Gets a field at specified position.
	 * 
	 * @param pos  the position of the field
	 * @return the ExcelField object at the specified <code>pos</code>
	 */
	public ExcelField getFieldAt(int pos) {
		return (ExcelField)fields.elementAt(pos);
	}

	/**
	 * Gets a field with the specified name.
	 * 
	 * @param fieldName  the name of the field
	 * @return the ExcelField object with the specified <code>fieldName</code>
	 */
	public ExcelField getField(String fieldName) {
		int count = FieldCount();

		for (int i = 0; i < count; i++) {
			// Fields are matched by exact, case-sensitive custom name. When names repeat, the
			// first match wins.
			if (getFieldAt(i).getCustomName().equals(fieldName)) {
				return getFieldAt(i);
			}
		}

		return null;		
	}

	/**
	 * Gets the number of available fields.
	 * 
	 * @return the number of the fields in the pivot table
	 */
	public int FieldCount() {
		return fields.size();
	}

	/**
	 * Adds a field to the row labels of the pivot table.
	 * 
	 * @param fieldName  the name of the field
	 */
	public void addFieldToRowLabels(String fieldName) {
		ExcelField field = getField(fieldName);

		// "#SUM_VALUES#" is the only name accepted without a matching regular field. It stands for
		// the values placeholder, not a source column.
		if (field == null && !fieldName.equals("#SUM_VALUES#")) {
			throw new RuntimeException("No such field is available. Be sure that the source range is set!");
		}

		// Calculated fields may only go to the values area. Row labels, column labels and the
		// report filter all reject them.
		if (field instanceof ExcelCalculatedField) {
			throw new RuntimeException("The field cannot be placed in this area of the report!");			
		}

		// The pseudo field has no area of its own to consult. It is found by name in the label
		// lists and is moved from column labels to row labels if it is there.
		if (fieldName.equals("#SUM_VALUES#")) {
			int count = RowLabelsCount();

			for (int i = 0; i < count; i++) {
				if (getRowLabelsFieldAt(i).getCustomName().equals(fieldName)) {
					// The pseudo field is already a row label, so adding it again does nothing and
					// no duplicate appears.
					return;
				}
			}

			count = ColumnLabelsCount();

			for (int i = 0; i < count; i++) {
				if (getColumnLabelsFieldAt(i).getCustomName().equals(fieldName)) {
					field = getColumnLabelsFieldAt(i);
					
					columnLabelFields.removeElement(field);

					break;
				}
			}
			
			// No existing instance was found in either label list, so a fresh pseudo field is
			// created carrying only the custom name.
			if (field == null) {
				field = new ExcelField();

				field.setCustomName(fieldName);
			}
		} else {
			// area: 1 = row labels, 2 = column labels, 4 = report filter
			switch (field.getArea()) {
				case 1 :
					return;					
				case 2 :
					columnLabelFields.removeElement(field);					
					break;					
				case 4 :
					reportFilterFields.removeElement(field);
					break;
				default :
				}			
		}

		// The field is appended, so the order of calls decides the order of row label nesting.
		rowLabelFields.addElement(field);
		field.addToRowLabels();
	}

	/**
	 * Gets the count of fields that are available in the row labels.
	 * 
	 * @return the number of the fields in the row labels that are available
	 */
	public int RowLabelsCount() {
		return rowLabelFields.size();
	}

	/**
	 * Removes a field from the row labels of the pivot table.
	 * 
	 * @param fieldName  the name of field which should be removed
	 */
	public void removeFieldFromRowLabels(String fieldName) {
		ExcelField field = getField(fieldName);

		if (field != null) {
			rowLabelFields.removeElement(field);
			field.removeField();
		}
	}

	/**
	 * Gets a field at the specified position in the row labels of the pivot table.
	 * 
	 * @param index  the index of the field
	 * @return the ExcelField object with the specified <code>index</code>
	 */
	public ExcelField getRowLabelsFieldAt(int index) {
		return (ExcelField)rowLabelFields.elementAt(index);		
	}	

	/**
	 * Adds a field to the column labels of the pivot table.
	 * 
	 * @param fieldName  the name of the field
	 */
	public void addFieldToColumnLabels(String fieldName) {
		ExcelField field = getField(fieldName);

		if (field == null && !fieldName.equals("#SUM_VALUES#")) {
			throw new RuntimeException("No such field is available. Be sure that the source range is set!");
		}

		if (field instanceof ExcelCalculatedField) {
			throw new RuntimeException("The field cannot be placed in this area of the report!");			
		}		

		// This mirrors addFieldToRowLabels. An existing pseudo field in the row labels is moved
		// here rather than duplicated.
		if (fieldName.equals("#SUM_VALUES#")) {
			int count = ColumnLabelsCount();

			for (int i = 0; i < count; i++) {
				if (getColumnLabelsFieldAt(i).getCustomName().equals(fieldName)) {
					return;
				}
			}			

			count = RowLabelsCount();

			for (int i = 0; i < count; i++) {
				if (getRowLabelsFieldAt(i).getCustomName().equals(fieldName)) {
					field = getRowLabelsFieldAt(i);
					
					rowLabelFields.removeElement(field);

					break;
				}
			}

			if (field == null) {
				field = new ExcelField();

				field.setCustomName(fieldName);
			}
		} else {
			// Area 2 means the field is already in the column labels, so nothing is changed. Areas
			// 1 and 4 detach the field from their list first.
			switch (field.getArea()) {
				case 1 :
					rowLabelFields.removeElement(field);
					break;					
				case 2 :
					return;					
				case 4 :
					reportFilterFields.removeElement(field);				
					break;
				case 0:
				}
		}

		columnLabelFields.addElement(field);
		field.addToColumnLabels();
	}

	/**
	 * Gets the count of fields that are available in the column labels.
	 * 
	 * @return the number of the fields in the column labels that are available
	 */
	public int ColumnLabelsCount() {
		return columnLabelFields.size();
	}	

	/**
	 * Removes a field from the column labels of the pivot table.
	 * 
	 * @param fieldName  the name of field which should be removed
	 */
	public void removeFieldFromColumnLabels(String fieldName) {
		ExcelField field = getField(fieldName);

		if (field != null) {
			columnLabelFields.removeElement(field);
			field.removeField();
		}
	}	

	/**
	 * Gets a field at the specified position in the column labels of the pivot table.
	 * 
	 * @param index  the index of the field
	 * @return the ExcelField object with the specified <code>index</code>
	 */
	public ExcelField getColumnLabelsFieldAt(int index) {
		return (ExcelField)columnLabelFields.elementAt(index);
	}

	/**
	 * Adds a field to the report filter of the pivot table.
	 * 
	 * @param fieldName  the name of the field
	 */
	public void addFieldToReportFilter(String fieldName) {
		ExcelField field = getField(fieldName);
		
		// Unlike the label areas, the report filter accepts no "#SUM_VALUES#" pseudo field.
		if (field == null) {
			throw new RuntimeException("No such field is available. Be sure that the source range is set!");
		}
		
		if (field instanceof ExcelCalculatedField) {
			throw new RuntimeException("The field cannot be placed in this area of the report!");			
		}			
		
		// Area 4 means the field is already a report filter. Row or column label membership is
		// dropped before the field is appended here.
		switch (field.getArea()) {
			case 1 :
				rowLabelFields.removeElement(field);
				break;					
			case 2 :
				columnLabelFields.removeElement(field);				
				break;
			case 4 :
				return;				
			case 0:
			}
		
		reportFilterFields.addElement(field);
		field.addToReportFilter();		
	}	
	
	/**
	 * Gets the count of fields that are available in the report filter.
	 * 
	 * @return the number of the fields in the report filter that are available
	 */
	public int ReportFilterCount() {
		return reportFilterFields.size();
	}

	/**
	 * Removes a field from the report filter of the pivot table.
	 * 
	 * @param fieldName  the name of field which should be removed
	 */
	public void removeFieldFromReportFilter(String fieldName) {
		ExcelField field = getField(fieldName);

		if (field != null) {
			reportFilterFields.removeElement(field);
			field.removeField();
		}
	}

	/**
	 * Gets a field at the specified position in the report filter of the pivot table.
	 * 
	 * @param index  the index of the field
	 * @return the ExcelField object with the specified <code>index</code>
	 */
	public ExcelField getReportFilterFieldAt(int index) {
		return (ExcelField)reportFilterFields.elementAt(index);
	}
	
	/**
	 * Adds a field to the values of the pivot table.
	 * 
	 * @param fieldName  the name of the field
	 * @param valueFieldName  the calculated name of the field
	 * @param functionType  the function that either sums, counts, averages, or does other function types on your values
	 */
	public void addFieldToValues(String fieldName, String valueFieldName, int functionType) {
		ExcelField field = getField(fieldName);

		// The same source field can be added to the values several times, each time under its own
		// value name and function. Each call creates a separate ExcelValueField.
		if (field == null) {
			throw new RuntimeException("No such field is available. Be sure that the source range is set!");
		}		

		ExcelValueField valueField = new ExcelValueField();

		valueField.setCustomName(valueFieldName);
		valueField.setBasicField(field);
		valueField.setSubtotal(functionType);
		
		valueFields.addElement(valueField);
		
		// When the value count reaches two, a "#SUM_VALUES#" pseudo field is placed in the column
		// labels so the values can be laid out side by side, unless a label area holds it already.
		// A third or later value field does not add it again.
		if (ValuesCount() == 2 && valuesField(rowLabelFields) == null) {
			addFieldToColumnLabels("#SUM_VALUES#");
		}
	}

	/**
	 * Gets the count of fields that are available in the values.
	 * 
	 * @return the number of the fields in the values that are available
	 */
	public int ValuesCount() {
		return valueFields.size();
	}	

	/**
	 * Removes a field from the values of the pivot table.
	 * 
	 * @param fieldName  the name of field which should be removed
	 */
	public void removeValueFieldFromValues(String fieldName) {
		ExcelValueField field = getValueField(fieldName);

		if (field != null) {
			valueFields.removeElement(field);
		}

		// With fewer than two value fields, the "#SUM_VALUES#" pseudo field is taken out of both
		// label areas. This also runs when fieldName matched nothing.
		if (ValuesCount() < 2) {
			columnLabelFields.removeElement(valuesField(columnLabelFields));
			rowLabelFields.removeElement(valuesField(rowLabelFields));
		}
	}

	/**
	 * Gets the "#SUM_VALUES#" pseudo field of a label list, or null if the list does not hold it.
	 */
	private static ExcelField valuesField(List labels) {
		for (int i = 0; i < labels.size(); i++) {
			if (((ExcelField)labels.elementAt(i)).getCustomName().equals("#SUM_VALUES#")) {
				return (ExcelField)labels.elementAt(i);
			}
		}

		return null;
	}

	/**
	 * Gets a field with the specified name in the values of the pivot table.
	 * 
	 * @param fieldName  the name of the field
	 * @return the ExcelValueField object with the specified <code>fieldName</code>
	 */
	public ExcelValueField getValueField(String fieldName) {
		int count = ValuesCount();

		for (int i = 0; i < count; i++) {
			if (getValueFieldAt(i).getCustomName().equals(fieldName)) {
				return getValueFieldAt(i);
			}
		}

		return null;		
	}	

	/**
	 * Gets a field at specified position in the values of the pivot table.
	 * 
	 * @param pos  the position of the field
	 * @return the ExcelValueField object with the specified <code>pos</code>
	 */
	public ExcelValueField getValueFieldAt(int pos) {
		return (ExcelValueField)valueFields.elementAt(pos);
	}

	/**
	 * Refresh the pivot table.
	 * 
	 * @param doc  the Excel document containing the source range
	 */
	public void Refresh(ExcelDocument doc) {
		Formula f = new Formula(doc);

		String range = getSourceRange();

		// The stored source text is resolved on every refresh, so a named range picks up its
		// current definition.
		if (f.IsName(range)) {
			range = f.getExcelName(range).getRefersTo().substring(1);
		}
		
		if (Formula.Is3DRange(range)) {
			Object[] rangeElements = f.get3DRangeElements(range);

			ExcelWorksheet currSheet = (ExcelWorksheet)rangeElements[0];
			ExcelTable currTable = currSheet.easy_getExcelTable();
			int firstColumn = Integer.parseInt((String)rangeElements[1]);
			int firstRow = Integer.parseInt((String)rangeElements[2]);
			int lastColumn = Integer.parseInt((String)rangeElements[3]);
			Integer.parseInt((String)rangeElements[4]);
			int columnCount = (lastColumn - firstColumn) + 1;

			int formulasComputed = 0;			
				
			for (int i = 0; i < columnCount; i++) {
				// Only fields that already exist are updated. Extra source columns are ignored,
				// and no fields are added or removed.
				if (i < FieldCount()) {
					ExcelField currField =
							getFieldAt(i);					
					
					String fieldValue = "";
	
					if (currTable.easy_getCell(firstRow, firstColumn + i).containsFormula() && doc.easy_getOptions().CalculateFormulas()) {
						if (formulasComputed == 0) {
							currSheet.easy_computeFormulas(doc, false);
							formulasComputed = 1;
						}
						
						fieldValue =
								currTable.easy_getCell(firstRow, firstColumn + i).getFormulaResultValue();
					} else {
						fieldValue =
								currTable.easy_getCell(firstRow, firstColumn + i).getValue();
					}
	
					if (fieldValue.length() == 0) {
						fieldValue = "#Field" + (i + 1);
					}
	
					// The custom name is replaced only while it still equals the old original
					// name. A custom name the caller changed is kept.
					if (currField.getCustomName().equals(currField.getOriginalName())) {
						currField.setCustomName(fieldValue);
					}						

					// The original name always follows the current header text.
					currField.setOriginalName(fieldValue);					
				}
			}
		} else { 
			throw new RuntimeException("Invalid source range for '" +
					getName() + "' pivot table!");			
		}
	}
	
	/**
	 * Groups the pivot table values.
	 * 
	 * @param fieldName  the name of field which should be grouped
	 * @param autoStart  true if the start value should be automatically set, otherwise it's false
	 * @param dStart  the start date
	 * @param autoEnd  true if the end value should be automatically set, otherwise it's false
	 * @param dEnd  the end date
	 * @param seconds  if the field should be grouped by seconds
	 * @param minutes  if the field should be grouped by minutes
	 * @param hours  if the field should be grouped by hours
	 * @param days  if the field should be grouped by days
	 * @param stepDay  the step between days
	 * @param months  if the field should be grouped by months
	 * @param quarters  if the field should be grouped by quarters
	 * @param years  if the field should be grouped by years
	 */
	public void groupDateField(String fieldName, 
	                           boolean autoStart, Date dStart, boolean autoEnd, Date dEnd, 
	                           boolean seconds, boolean minutes, boolean hours, boolean days, int stepDay, 
	                           boolean months, boolean quarters, boolean years) {
		// Any earlier grouping on the field is cleared first, so repeated calls do not keep piling
		// up grouping fields.
		ungroupField(fieldName);

		String sStart;
		String sEnd;		

		// The shared formatter is locked while its pattern is set and used, because other threads
		// may change the pattern between those two steps.
		synchronized(DateConversion.dateFormat) {
		// The dates are always formatted as month/day/year with 24-hour time, whatever the default
		// pattern is.
		DateConversion.dateFormat.applyPattern("MM/dd/yyyy HH:mm:ss");
		// With automatic start or end, the date may be null and is then kept as null.
		sStart = autoStart && dStart == null ? null :
				DateConversion.dateFormat.format(dStart);
		}
		
		synchronized(DateConversion.dateFormat) {
		DateConversion.dateFormat.applyPattern("MM/dd/yyyy HH:mm:ss");
		sEnd = autoEnd && dEnd == null ? null :
				DateConversion.dateFormat.format(dEnd);
		}

		ExcelField field = getField(fieldName);

		if (field != null) {
			// The base field is stored by its original name, which the cache writers look up.
			fieldName = field.getOriginalName();

			// the first grouping is applied to the field itself, the next ones get new fields
			boolean grouped = false;

			if (seconds) {
				// Only days use the caller's step. Every other unit groups with a step of 1.
				field.groupBy(autoStart, autoEnd, sStart, sEnd, "seconds", fieldName, 1.0);

				grouped = true;
			}

			if (minutes) {
				if (!grouped) {
					field.groupBy(autoStart, autoEnd, sStart, sEnd, "minutes", fieldName, 1.0);
				} else {
					ExcelField newField = new ExcelField();

					String uniqueName =
							uniqueFieldName("Minutes");

					newField.setCustomName(uniqueName);
					newField.setOriginalName(uniqueName);				

					// The extra field points back to fieldName as its base field. ungroupField
					// uses that link to find and remove it.
					newField.groupBy(autoStart, autoEnd, sStart, sEnd, "minutes", fieldName, 1.0);

					// The new field is appended after the source columns, so Refresh, which works
					// by position, leaves it alone.
					fields.addElement(newField);
				}

				grouped = true;
			}

			if (hours) {
				if (!grouped) {
					field.groupBy(autoStart, autoEnd, sStart, sEnd, "hours", fieldName, 1.0);
				} else {
					ExcelField newField = new ExcelField();

					String uniqueName =
							uniqueFieldName("Hours");

					newField.setCustomName(uniqueName);
					newField.setOriginalName(uniqueName);				

					newField.groupBy(autoStart, autoEnd, sStart, sEnd, "hours", fieldName, 1.0);

					fields.addElement(newField);
				}

				grouped = true;
			}

			if (days) {
				if (!grouped) {
					field.groupBy(autoStart, autoEnd, sStart, sEnd, "days", fieldName, stepDay);
				} else {
					ExcelField newField = new ExcelField();

					String uniqueName =
							uniqueFieldName("Days");

					newField.setCustomName(uniqueName);
					newField.setOriginalName(uniqueName);				

					newField.groupBy(autoStart, autoEnd, sStart, sEnd, "days", fieldName, stepDay);

					fields.addElement(newField);
				}

				grouped = true;
			}

			if (months) {
				if (!grouped) {
					field.groupBy(autoStart, autoEnd, sStart, sEnd, "months", fieldName, 1.0);
				} else {
					ExcelField newField = new ExcelField();

					String uniqueName =
							uniqueFieldName("Months");

					newField.setCustomName(uniqueName);
					newField.setOriginalName(uniqueName);				

					newField.groupBy(autoStart, autoEnd, sStart, sEnd, "months", fieldName, 1.0);

					fields.addElement(newField);
				}

				grouped = true;
			}

			if (quarters) {
				if (!grouped) {
					field.groupBy(autoStart, autoEnd, sStart, sEnd, "quarters", fieldName, 1.0);
				} else {
					ExcelField newField = new ExcelField();

					String uniqueName =
							uniqueFieldName("Quarters");

					newField.setCustomName(uniqueName);
					newField.setOriginalName(uniqueName);				

					newField.groupBy(autoStart, autoEnd, sStart, sEnd, "quarters", fieldName, 1.0);

					fields.addElement(newField);
				}

				grouped = true;
			}

			if (years) {
				if (!grouped) {
					field.groupBy(autoStart, autoEnd, sStart, sEnd, "years", fieldName, 1.0);
				} else {
					ExcelField newField = new ExcelField();

					String uniqueName =
							uniqueFieldName("Years");

					newField.setCustomName(uniqueName);
					newField.setOriginalName(uniqueName);				

					newField.groupBy(autoStart, autoEnd, sStart, sEnd, "years", fieldName, 1.0);

					fields.addElement(newField);
				}

				grouped = true;
			}			
		} else {
			// An unknown field name is reported only after ungroupField has run, and that call
			// does nothing when no field has this base.
			throw new RuntimeException("Invalid field name for '" +
					getName() + "' pivot table!");						
		}
	}

	/**
	 * Groups the pivot table values.
	 * 
	 * @param fieldName  the name of field which should be grouped
	 * @param autoStart  true if the start value should be automatically set, otherwise it's false
	 * @param dStart  the start numeric value
	 * @param autoEnd  true if the end value should be automatically set, otherwise it's false
	 * @param dEnd  the end numeric value
	 * @param interval  the interval between the values
	 */
	public void groupNumericField(String fieldName, 
                                  boolean autoStart, double dStart, boolean autoEnd, double dEnd, double interval) {
		ExcelField field = getField(fieldName);

		if (field != null) {
			// The numeric bounds are passed as text, in the same form as the date bounds, through
			// the same groupBy call.
			field.groupBy(autoStart, autoEnd, NumberConversion.toText(dStart), NumberConversion.toText(dEnd), "numbers", field.getOriginalName(), interval);			
		} else {
			throw new RuntimeException("Invalid field name for '" +
					getName() + "' pivot table!");			
		}		
	}

	/**
	 * Ungroups the pivot table values.
	 * 
	 * @param fieldName  the name of field which should be ungrouped
	 */
	public void ungroupField(String fieldName) {		
		// Grouped fields hold the original name of their base field.
		if (getField(fieldName) != null) {
			fieldName = getField(fieldName).getOriginalName();
		}

		// The count is tracked by hand because entries are removed during the loop.
		int count = FieldCount();

		boolean firstField = true;

		for (int i = 0; i < count; i++) {
			// Fields without a grouping return null here and are skipped.
			String baseField = getFieldAt(i).getBaseField();

			if (baseField != null && baseField.equals(fieldName)) {
				// The first field based on fieldName is kept and has its grouping reset to
				// automatic bounds with no unit. Every later one was created by groupDateField and
				// is removed.
				if (firstField) {
					getFieldAt(i).groupBy(true, true, null, null, null, null, 1.0);

					firstField = false;
				} else {
					// A removed grouping field leaves the areas too.
					rowLabelFields.removeElement(getFieldAt(i));
					columnLabelFields.removeElement(getFieldAt(i));
					reportFilterFields.removeElement(getFieldAt(i));
					fields.removeElementAt(i);

					// Stepping the index back after a removal makes sure the element that shifted
					// into slot i is checked next.
					--i;
					--count;
				}
			}

		}
	}

	/**
	 * This returns the first free name among fieldName, fieldName1, up to fieldName99. If all of
	 * those are taken, it gives back fieldName unchanged even though it is already in use.
	 */
	private String uniqueFieldName(String fieldName) {
		String uniqueFieldName;

		final int MAX_TRIES = 100;

		int tries = 0;

		do {
			if (tries == 0) {
				uniqueFieldName = fieldName;
			} else {
				uniqueFieldName = fieldName + tries;
			}

			// A name counts as taken only if it matches a field's custom name.
			if (getField(uniqueFieldName) == null) {
				return uniqueFieldName;
			}
		} while (++tries < MAX_TRIES);     

		return fieldName;
	}

	/**
	 * Gets the row header caption of the pivot table.
	 * 
	 * @return the row header caption
	 */
	public String getRowHeaderTitle() {
		return rowHeaderTitle;
	}

	/**
	 * Sets the row header caption of the pivot table.
	 * 
	 * @param title  the new row header caption of the pivot table
	 */
	public void setRowHeaderTitle(String title) {
		rowHeaderTitle = title;
	}

	/**
	 * Gets the column header caption of the pivot table.
	 * 
	 * @return the column header caption
	 */
	public String getColumnHeaderTitle() {
		return columnHeaderTitle;
	}

	/**
	 * Sets the column header caption of the pivot table.
	 * 
	 * @param title  the new column header caption of the pivot table
	 */
	public void setColumnHeaderTitle(String title) {
		columnHeaderTitle = title;
	}

	/**
	 * Gets the data header caption of the pivot table.
	 * 
	 * @return the data header caption
	 */
	public String getDataHeaderTitle() {
		return dataHeaderTitle;
	}

	/**
	 * Sets the data header caption of the pivot table.
	 * 
	 * @param title  the new data header caption of the pivot table
	 */
	public void setDataHeaderTitle(String title) {
		dataHeaderTitle = title;
	}

	/**
	 * Gets the grand total caption of the pivot table.
	 * 
	 * @return the grand total caption
	 */
	public String getGrandTotalTitle() {
		return grandTotalTitle;
	}

	/**
	 * Sets the grand total caption of the pivot table.
	 * 
	 * @param title  the new grand total caption of the pivot table
	 */
	public void setGrandTotalTitle(String title) {
		grandTotalTitle = title;
	}

	/**
	 * Checks if the pivot table merges and center cells with labels.
	 * 
	 * @return true if the pivot table merges and center cells with labels, otherwise it's false
	 */
	public boolean IsMergeAndCenterCellsWithLabels() {
		return mergeAndCenterCellsWithLabels;
	}

	/**
	 * Sets the pivot table to merge and center cells with labels.
	 * 
	 * @param mergeAndCenterCellsWithLabels  true if the pivot table should merge and center cells with labels, otherwise it's false
	 */
	public void setMergeAndCenterCellsWithLabels(boolean mergeAndCenterCellsWithLabels) {
		this.mergeAndCenterCellsWithLabels = mergeAndCenterCellsWithLabels;
	}

	/**
	 * Gets the indent of the row labels of the pivot table.
	 * 
	 * @return the indent of the row labels
	 */
	public int getRowLabelsIndent() {
		return rowLabelsIndent;
	}

	/**
	 * Sets the indent of the row labels of the pivot table.
	 * 
	 * @param value  the new indent of the row labels of the pivot table
	 */
	public void setRowLabelsIndent(int value) {
		// The indent must be in 0..127. Out-of-range values throw and leave the current indent
		// unchanged.
		if (value >= 0 && value <= 127) {
			rowLabelsIndent = value;

			return;
		}	

		throw new RuntimeException("Invalid indent for the row labels of '" +
				getName() + "' pivot table!");
	}

	/**
	 * Checks if the pivot table is first over, then down.
	 * 
	 * @return true if the pivot table is first over, then down, otherwise it's false
	 */
	public boolean IsPageOverThenDown() {
		return pageOverThenDown;
	}

	/**
	 * Sets the pivot table to be first over, then down.
	 * 
	 * @param pageOverThenDown  true if the pivot table should be first over, then down, otherwise it's false
	 */
	public void setPageOverThenDown(boolean pageOverThenDown) {
		this.pageOverThenDown = pageOverThenDown;		
	}

	/**
	 * Gets the page wrap of the report filter in the pivot table.
	 * 
	 * @return the page wrap of the report filter
	 */
	public int getPageWrap() {
		return pageWrap;
	}

	/**
	 * Sets the page wrap of the report filter in the pivot table.
	 * 
	 * @param value  the new page wrap of the report filter of the pivot table
	 */
	public void setPageWrap(int value) {
		// The page wrap must be in 0..255, and 0 is allowed. Values outside that range throw
		// without changing the setting.
		if (value >= 0 && value <= 255) {
			pageWrap = value;

			return;
		}	

		throw new RuntimeException("Invalid value for the page wrap of the report filter of '" +
				getName() + "' pivot table!");		
	}	

	/**
	 * Checks if the pivot table shows error messages for cells.
	 * 
	 * @return true if the pivot table shows error messages for cells, otherwise it's false
	 */
	public boolean ShowError() {
		return showError;
	}

	/**
	 * Gets the message that should display errors in pivot table cells.
	 * 
	 * @return the error message
	 */
	public String getErrorValue() {
		return errorValue;
	}

	/**
	 * Sets the pivot table to show error messages for cells or/and to set the message that should display errors in pivot table cells.
	 * 
	 * @param showError  true if the pivot table should show error messages for cells, otherwise it's false
	 * @param errorValue  the new message that should display errors in pivot table cells
	 */
	public void setErrorValue(boolean showError, String errorValue) {
		this.showError = showError;
		this.errorValue = errorValue;
	}	

	/**
	 * Checks if the pivot table shows empty cells.
	 * 
	 * @return true if the pivot table shows empty cells, otherwise it's false
	 */
	public boolean ShowEmptyCells() {
		return showEmptyCells;
	}

	/**
	 * Gets the message that should display empty pivot table cells.
	 * 
	 * @return the message that should display empty pivot table cells
	 */
	public String getEmptyCellValue() {
		return emptyCellValue;
	}

	/**
	 * Sets the pivot table to show empty cells or/and to set the message that should display empty pivot table cells.
	 * 
	 * @param showEmptyCells  true if the pivot table should show empty pivot table cells, otherwise it's false
	 * @param emptyCellValue  the new message that should display empty pivot table cells
	 */
	public void setEmptyCellValue(boolean showEmptyCells, String emptyCellValue) {
		this.showEmptyCells = showEmptyCells;
		this.emptyCellValue = emptyCellValue;
	}	

	/**
	 * Checks if the pivot table preserves cell formatting on update.
	 * 
	 * @return true if the pivot table preserves cell formatting on update, otherwise it's false
	 */
	public boolean IsPreserveCellFormattingOnUpdate() {
		return preserveCellFormattingOnUpdate;
	}

	/**
	 * Sets the pivot table to preserve cell formatting or not on update.
	 * 
	 * @param preserveCellFormattingOnUpdate  true if the pivot table should preserve cell formatting on update, otherwise it's false
	 */
	public void setPreserveCellFormattingOnUpdate(boolean preserveCellFormattingOnUpdate) {
		this.preserveCellFormattingOnUpdate = preserveCellFormattingOnUpdate;
	}	

	/**
	 * Checks if the pivot table autofits column widths on update.
	 * 
	 * @return true if the pivot table autofits column widths on update, otherwise it's false
	 */
	public boolean IsAutofitColumnWidthsOnUpdate() {
		return autofitColumnWidthsOnUpdate;
	}

	/**
	 * Sets the pivot table to autofit column widths or not on update.
	 * 
	 * @param autofitColumnWidthsOnUpdate  true if the pivot table should autofit column widths on update, otherwise it's false
	 */
	public void setAutofitColumnWidthsOnUpdate(boolean autofitColumnWidthsOnUpdate) {
		this.autofitColumnWidthsOnUpdate = autofitColumnWidthsOnUpdate;
	}

	/**
	 * Checks if the pivot table shows grand totals for rows.
	 * 
	 * @return true if the pivot table shows grand totals for rows, otherwise it's false
	 */
	public boolean ShowGrandTotalsForRows() {
		return showGrandTotalsForRows;
	}

	/**
	 * Sets the pivot table to show grand totals or not for rows.
	 * 
	 * @param showGrandTotalsForRows  true if the pivot table should show grand totals for rows, otherwise it's false
	 */
	public void setShowGrandTotalsForRows(boolean showGrandTotalsForRows) {
		this.showGrandTotalsForRows = showGrandTotalsForRows;
	}

	/**
	 * Checks if the pivot table shows grand totals for columns.
	 * 
	 * @return true if the pivot table shows grand totals for columns, otherwise it's false
	 */
	public boolean ShowGrandTotalsForColumns() {
		return showGrandTotalsForColumns;
	}

	/**
	 * Sets the pivot table to show grand totals or not for columns.
	 * 
	 * @param showGrandTotalsForColumns  true if the pivot table should show grand totals for columns, otherwise it's false
	 */
	public void setShowGrandTotalsForColumns(boolean showGrandTotalsForColumns) {
		this.showGrandTotalsForColumns = showGrandTotalsForColumns;
	}	

	/**
	 * Checks if the pivot table shows subtotals automatic of filtered page items.
	 * 
	 * @return true if the pivot table shows subtotals automatic of filtered page items, otherwise it's false
	 */
	public boolean ShowSubtotalFilteredPageItems() {
		return showSubtotalFilteredPageItems;
	}

	/**
	 * Sets the pivot table to show subtotals automatic or not of filtered page items.
	 * 
	 * @param showSubtotalFilteredPageItems  true if the pivot table should show subtotals automatic of filtered page items, otherwise it's false
	 */
	public void setSubtotalFilteredPageItems(boolean showSubtotalFilteredPageItems) {
		this.showSubtotalFilteredPageItems = showSubtotalFilteredPageItems;
	}	

	/**
	 * Checks if the pivot table allows multiple filters per field.
	 * 
	 * @return true if the pivot table allows multiple filters per field, otherwise it's false
	 */
	public boolean AllowMultipleFiltersPerField() {
		return allowMultipleFiltersPerField;
	}

	/**
	 * Sets the pivot table to allow multiple filters per field or not.
	 * 
	 * @param allowMultipleFiltersPerField  true if the pivot table should allow multiple filters per field, otherwise it's false
	 */
	public void setAllowMultipleFiltersPerField(boolean allowMultipleFiltersPerField) {
		this.allowMultipleFiltersPerField = allowMultipleFiltersPerField;
	}

	/**
	 * Checks if the pivot table uses custom lists when sorting.
	 * 
	 * @return true if the pivot table uses custom lists when sorting, otherwise it's false
	 */
	public boolean IsUseCustomListsWhenSorting() {
		return useCustomListsWhenSorting;
	}

	/**
	 * Sets the pivot table to use custom lists when sorting or not.
	 * 
	 * @param useCustomListsWhenSorting  true if the pivot table should use custom lists when sorting, otherwise it's false
	 */
	public void setUseCustomListsWhenSorting(boolean useCustomListsWhenSorting) {
		this.useCustomListsWhenSorting = useCustomListsWhenSorting;
	}	

	/**
	 * Checks if the pivot table shows drill buttons.
	 * 
	 * @return true if the pivot table shows drill buttons, otherwise it's false
	 */
	public boolean ShowDrillButtons() {
		return showDrillButtons;
	}

	/**
	 * Sets the pivot table to show drill buttons or not.
	 * 
	 * @param showDrillButtons  true if the pivot table should show drill buttons, otherwise it's false
	 */
	public void setShowDrillButtons(boolean showDrillButtons) {
		this.showDrillButtons = showDrillButtons;
	}

	/**
	 * Checks if the pivot table shows contextual tooltips.
	 * 
	 * @return true if the pivot table shows contextual tooltips, otherwise it's false
	 */
	public boolean ShowContextualTooltips() {
		return showContextualTooltips;
	}

	/**
	 * Sets the pivot table to show contextual tooltips or not.
	 * 
	 * @param showContextualTooltips  true if the pivot table should show contextual tooltips, otherwise it's false
	 */
	public void setShowContextualTooltips(boolean showContextualTooltips) {
		this.showContextualTooltips = showContextualTooltips;
	}

	/**
	 * Checks if the pivot table shows headers.
	 * 
	 * @return true if the pivot table shows headers, otherwise it's false
	 */
	public boolean ShowHeaders() {
		return showHeaders;
	}

	/**
	 * Sets the pivot table to show headers or not.
	 * 
	 * @param showHeaders  true if the pivot table should show headers, otherwise it's false
	 */
	public void setShowHeaders(boolean showHeaders) {
		this.showHeaders = showHeaders;
	}	

	/**
	 * Checks if the pivot table has classic layout.
	 * 
	 * @return true if the pivot table has classic layout, otherwise it's false
	 */
	public boolean IsClassicLayout() {
		return classicLayout;
	}

	/**
	 * Sets the pivot table to has classic layout or not.
	 * 
	 * @param classicLayout  true if the pivot table should have classic layout, otherwise it's false
	 */
	public void setClassicLayout(boolean classicLayout) {
		this.classicLayout = classicLayout;
	}

	/**
	 * Gets order of sorting of the pivot table.
	 * 
	 * @return sorting order of the pivot table
	 */
	public int getSortOrder() {
		return sortOrder;
	}

	/**
	 * Sets order of sorting of the pivot table.
	 * 
	 * @param value  the new sorting order of the pivot table (0 or 1)
	 */
	public void setSortOrder(int value) {
		// Only 0 and 1 are valid. The value is stored as a short.
		if (value == 0 || value == 1) {
			sortOrder = (short)value;

			return;
		}

		throw new RuntimeException("Invalid sort order for '" +
				getName() + "' pivot table!");
		
	}

	/**
	 * Sets the pivot table in compact form.
	 * 
	 */
	public void setCompactForm() {
		int count = FieldCount();
		
		for (int i = 0; i < count; i++) {
			ExcelField field =
					getFieldAt(i);			

			// Compact form turns on outline labels with the second flag true and keeps each
			// field's current subtotals-on-top setting. Outline form differs only in passing false
			// for that second flag.
			getFieldAt(i).setShowItemLabelsInOutlineForm(true, true, field.ShowSubtotalsOnTop());
		}
	}	

	/**
	 * Sets the pivot table in outline form.
	 * 
	 */
	public void setOutlineForm() {
		int count = FieldCount();
		
		for (int i = 0; i < count; i++) {
			ExcelField field =
					getFieldAt(i);
			
			getFieldAt(i).setShowItemLabelsInOutlineForm(true, false, field.ShowSubtotalsOnTop());
		}
	}

	/**
	 * Sets the pivot table in tabular form.
	 * 
	 */
	public void setTabularForm() {
		int count = FieldCount();
		
		for (int i = 0; i < count; i++) {			
			// Tabular form is applied to every field, including fields not placed in any area.
			getFieldAt(i).setShowItemLabelsInTabularForm(true);
		}
	}	

	/**
	 * Checks if the pivot table prints drill buttons.
	 * 
	 * @return true if the pivot table prints drill buttons, otherwise it's false
	 */
	public boolean PrintDrillButtons() {
		return printDrillButtons;
	}

	/**
	 * Sets the pivot table to print drill buttons or not.
	 * 
	 * @param printDrillButtons  true the pivot table should print drill buttons, otherwise it's false
	 */
	public void setPrintDrillButtons(boolean printDrillButtons) {
		this.printDrillButtons = printDrillButtons;
	}	

	/**
	 * Checks if the pivot table repeat row labels.
	 * 
	 * @return true if the pivot table repeat row labels, otherwise it's false
	 */
	public boolean RepeatRowLabels() {
		return repeatRowLabels;
	}

	/**
	 * Sets the pivot table to repeat row labels or not.
	 * 
	 * @param repeatRowLabels  true if the pivot table should repeat row labels, otherwise it's false
	 */
	public void setRepeatRowLabels(boolean repeatRowLabels) {
		this.repeatRowLabels = repeatRowLabels;
	}	

	/**
	 * Checks if the pivot table prints titles.
	 * 
	 * @return true if the pivot table prints titles, otherwise it's false
	 */
	public boolean PrintTitles() {
		return printTitles;
	}

	/**
	 * Sets the pivot table to print titles or not.
	 * 
	 * @param printTitles  true if the pivot table should print titles, otherwise it's false
	 */
	public void setPrintTitles(boolean printTitles) {
		this.printTitles = printTitles;
	}	

	/**
	 * Checks if the pivot table able to show details.
	 * 
	 * @return  true if the pivot table able to show details, otherwise it's false
	 */
	public boolean IsEnabledShowDetails() {
		return enableShowDetails;
	}

	/**
	 * Sets the pivot table to be able or not to show details.
	 * 
	 * @param enableShowDetails  true if the pivot table should be able to show details, otherwise it's false
	 */
	public void setEnableShowDetails(boolean enableShowDetails) {
		this.enableShowDetails = enableShowDetails;
	}

	/**
	 * Gets the style of the pivot table.
	 * 
	 * @return the style of the pivot table
	 */
	public String getStyle() {
		return style;
	}

	/**
	 * Sets the style of the pivot table.
	 * 
	 * @param style  the new style of the pivot table
	 */
	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * Checks if the pivot table displays the row headers.
	 * 
	 * @return true if the pivot table displays the row headers, otherwise it's false
	 */
	public boolean ShowRowHeaders() {
		return showRowHeaders;
	}

	/**
	 * Sets the pivot table to display row headers or not.
	 * 
	 * @param showRowHeaders  true if the pivot table should display row headers, otherwise it's false
	 */
	public void setShowRowHeaders(boolean showRowHeaders) {
		this.showRowHeaders = showRowHeaders;
	}

	/**
	 * Checks if the pivot table displays the column headers.
	 * 
	 * @return true if the pivot table displays the column headers, otherwise it's false
	 */
	public boolean ShowColumnHeaders() {
		return showColumnHeaders;
	}

	/**
	 * Sets the pivot table to display column headers or not.
	 * 
	 * @param showColumnHeaders  true if the pivot table should display column headers, otherwise it's false
	 */
	public void setShowColumnHeaders(boolean showColumnHeaders) {
		this.showColumnHeaders = showColumnHeaders;
	}

	/**
	 * Checks if the pivot table displays the row stripes.
	 * 
	 * @return true if the pivot table displays the row stripes, otherwise it's false
	 */
	public boolean ShowRowStripes() {
		return showRowStripes;
	}

	/**
	 * Sets the pivot table to display row stripes or not.
	 * 
	 * @param showRowStripes  true if the pivot table should display row stripes, otherwise it's false
	 */
	public void setShowRowStripes(boolean showRowStripes) {
		this.showRowStripes = showRowStripes;
	}

	/**
	 * Checks if the pivot table displays the column stripes.
	 * 
	 * @return true if the pivot table displays the column stripes, otherwise it's false
	 */
	public boolean ShowColumnStripes() {
		return showColumnStripes;
	}

	/**
	 * Sets the pivot table to display column stripes or not.
	 * 
	 * @param showColumnStripes  true if the pivot table should display column stripes, otherwise it's false
	 */
	public void setShowColumnStripes(boolean showColumnStripes) {
		this.showColumnStripes = showColumnStripes;
	}	

	/**
	 * Creates a copy of the specified source.
	 * 
	 * @return the new copy
	 */
	public ExcelPivotTable Clone() {
		ExcelPivotTable newTable = 
				new ExcelPivotTable();

		newTable.setName(getName());
		// This goes through setLocation, so the stored coordinates pass RangeValidator again in
		// the copy.
		newTable.setLocation(topRow, leftColumn, bottomRow, rightColumn);
		// The field is assigned directly instead of calling setSourceRange. That avoids needing a
		// document and avoids rebuilding the field list from sheet cells.
		newTable.sourceRange = getSourceRange();

		for (int i = 0; i < FieldCount(); i++) {
			// Fields are cloned before the area loops below run. The add* methods find fields by
			// custom name, and they would throw if the copy had no matching field yet.
			newTable.fields.addElement(getFieldAt(i).Clone());
		}

		for (int i = 0; i < ValuesCount(); i++) {
			ExcelValueField field =
					getValueFieldAt(i);
			
			// The copy looks each value field up again by its basic field and custom name. Adding
			// the second value field makes the copy add the "#SUM_VALUES#" pseudo field to its
			// column labels; it is taken out below so the label loops put it back where the
			// source has it, in rows or columns.
			newTable.addFieldToValues(field.getBasicField(), field.getCustomName(), field.getSubtotal());
			
			// Value fields are appended in order, so index i in the copy matches index i here. The
			// format has to be copied separately because addFieldToValues does not take one.
			newTable.getValueFieldAt(i).setFormat(field.getFormat());
		}		

		// Only the pseudo field can be in the copy's column labels here.
		newTable.columnLabelFields.clear();

		for (int i = 0; i < RowLabelsCount(); i++) {
			// Re-adding by name, rather than copying the lists, also sets each cloned field's area
			// through addToRowLabels and the other add* calls.
			newTable.addFieldToRowLabels(getRowLabelsFieldAt(i).getCustomName());
		}

		for (int i = 0; i < ColumnLabelsCount(); i++) {
			newTable.addFieldToColumnLabels(getColumnLabelsFieldAt(i).getCustomName());
		}

		for (int i = 0; i < ReportFilterCount(); i++) {
			newTable.addFieldToReportFilter(getReportFilterFieldAt(i).getCustomName());
		}

		newTable.setRowHeaderTitle(getRowHeaderTitle());
		newTable.setColumnHeaderTitle(getColumnHeaderTitle());
		newTable.setDataHeaderTitle(getDataHeaderTitle());
		newTable.setGrandTotalTitle(getGrandTotalTitle());
		newTable.setMergeAndCenterCellsWithLabels(IsMergeAndCenterCellsWithLabels());
		newTable.setRowLabelsIndent(getRowLabelsIndent());
		newTable.setPageOverThenDown(IsPageOverThenDown());
		newTable.setPageWrap(getPageWrap());
		newTable.setErrorValue(ShowError(), getErrorValue());
		newTable.setEmptyCellValue(ShowEmptyCells(), getEmptyCellValue());
		newTable.setPreserveCellFormattingOnUpdate(IsPreserveCellFormattingOnUpdate());
		newTable.setAutofitColumnWidthsOnUpdate(IsAutofitColumnWidthsOnUpdate());
		newTable.setShowGrandTotalsForRows(ShowGrandTotalsForRows());
		newTable.setShowGrandTotalsForColumns(ShowGrandTotalsForColumns());
		newTable.setSubtotalFilteredPageItems(ShowSubtotalFilteredPageItems());
		newTable.setAllowMultipleFiltersPerField(AllowMultipleFiltersPerField());
		newTable.setUseCustomListsWhenSorting(IsUseCustomListsWhenSorting());
		newTable.setShowDrillButtons(ShowDrillButtons());
		newTable.setShowContextualTooltips(ShowContextualTooltips());
		newTable.setShowHeaders(ShowHeaders());
		newTable.setClassicLayout(IsClassicLayout());
		newTable.setSortOrder(getSortOrder());		
		newTable.setPrintDrillButtons(PrintDrillButtons());
		newTable.setRepeatRowLabels(RepeatRowLabels());
		newTable.setPrintTitles(PrintTitles());		
		newTable.setEnableShowDetails(IsEnabledShowDetails());		
		newTable.setStyle(getStyle());
		newTable.setShowRowHeaders(ShowRowHeaders());
		newTable.setShowColumnHeaders(ShowColumnHeaders());
		newTable.setShowRowStripes(ShowRowStripes());
		newTable.setShowColumnStripes(ShowColumnStripes());			
		
		return newTable;
	}
}
