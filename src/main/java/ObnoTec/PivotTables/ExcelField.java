package ObnoTec.PivotTables;

import ObnoTec.Util.Conversion.Converter;
import ObnoTec.Util.List;

/**
 * A generic pivot table field.
 */
public class ExcelField
{	
	private short area;	
	private String originalName;
	private String customName;
	/**
	 * Subtotal codes are held as strings and parsed back to int on read, so add, remove and index
	 * lookups all go through that conversion.
	 */
	private List subtotals;
	
	private boolean newItemsInFilter;
	private boolean showItemLabelsInOutlineForm;
	private boolean showCompactForm;
	private boolean showSubtotalsOnTop;
	private boolean showItemLabelsInTabularForm;
	
	private boolean insertBlankLine;
	private boolean showItemsWithNoData;
	private boolean insertPageBreak;
	
	private int sortOrder;
	
	// Grouping members
	private String groupByField;
	private boolean groupAutoStart;
	private boolean groupAutoEnd;
	private String baseField;
	private double groupInterval;
	private String groupEndAt;
	private String groupStartAt;
	
	private String numberFormat;
	
	public ExcelField()
	{
		area = 0;
		customName = "";
		originalName = "";
		subtotals = new List();
		// Every field starts with exactly one subtotal, code 0.
		addSubtotal(0);
		
		newItemsInFilter = false;
		showItemLabelsInOutlineForm = true;
		showCompactForm = true;
		showSubtotalsOnTop = true;
		showItemLabelsInTabularForm = false;
		
		insertBlankLine = false;
		showItemsWithNoData = false;
		insertPageBreak = false;
		
		// Must be one of 0, 2 or 3, the only values setSortOrder accepts.
		sortOrder = 3;
		
		// Grouping members
		groupAutoStart = true;
		// The group bounds, group-by and base field are not set here and stay null until groupBy
		// is called.
		groupAutoEnd = true;
		groupInterval = 1;
		
		numberFormat = "General";
		
	}
	
	/**
	 * Sets the user name of the field in the pivot table.
	 * @param value the user name of the pivot table field.
	 */
	public void setCustomName(String value)
	{
		customName = value;
	}
	
	public String getCustomName()
	{
		return customName;
	}
	
	/**
	 * Sets the original name of the field in the pivot table.
	 */
	public void setOriginalName(String value)
	{
		originalName = value;	
	}
	
	public String getOriginalName()
	{
		return originalName;
	}
	
	// area codes: 0 none, 1 rows, 2 columns, 4 report filter
	protected void addToRowLabels()
	{
		area = 1;
	}
	
	protected void addToColumnLabels()
	{
		area = 2;
	}
	
	protected void addToReportFilter()
	{
		area = 4;
	}
	
	protected void removeField()
	{
		area = 0;
	}
	
	public int getArea()
	{
		return area;
	}
	
	/**
	 * Throws before changing anything if the code is outside 0 to 12.
	 */
	public void addSubtotal(int value)
	{
		// valid subtotal codes are 0 to 12
		if (value != 0 && value != 1 
				&& value != 2 && value != 4
				&& value != 5 && value != 6
				&& value != 3 && value != 7
				&& value != 8 && value != 9
				&& value != 10 && value != 11
				&& value != 12)
		{
			throw new RuntimeException("Invalid subtotal for '" + getCustomName() + "' field!");
		}		
		
		// A subtotal already held is not added again.
		if (subtotals.contains(Converter.intToString(value)))
		{
			return;
		}
		
		// codes 0 and 1 replace all other subtotals and are replaced by any other one
		if (value == 0 || value == 1)
		{
			subtotals.clear();
		}
		else
		{
			// A lone 0 or 1 is dropped when any other code arrives. With two or more entries none
			// of them is 0 or 1, so nothing is cleared.
			if (subtotals.size() == 1)
			{
				int onlyCode = Integer.parseInt((String)subtotals.elementAt(0));
				if (onlyCode == 0 || onlyCode == 1)
				{
					subtotals.clear();
				}
			}
		}	
		subtotals.addElement(Converter.intToString(value));
	}
	
	/**
	 * The code is converted to the same string form that addSubtotal stores, so removeElement can
	 * match the entry.
	 */
	public void removeSubtotal(int value)
	{
		subtotals.removeElement(Converter.intToString(value));
	}
	
	public int SubtotalCount()
	{
		return subtotals.size();
	}
	
	/**
	 * Throws if the index is outside 0 to SubtotalCount() - 1.
	 */
	public int getSubtotalAt(int index)
	{
		return Integer.parseInt(subtotals.elementAt(index).toString());
	}
	
	public boolean HasNewItemsInFilter()
	{
		return newItemsInFilter;
	}
	
	/**
	 * Sets if to show any new items in the filter.
	 * Value true if to show new items.
	 * @param value true if to show any new items in the filter, false otherwise. The default value is false.
	 */
	public void setNewItemsInFilter(boolean value)
	{
		newItemsInFilter = value;
	}
	
	public boolean ShowItemLabelsInOutlineForm()
	{
		return showItemLabelsInOutlineForm;
	}
	
	public boolean ShowCompactForm()
	{
		return showCompactForm;
	}
	
	public boolean ShowSubtotalsOnTop()
	{
		return showSubtotalsOnTop;
	}
	
	/**
	 * Sets the layout options
	 */
	public void setShowItemLabelsInOutlineForm(boolean showItemLabelsInOutlineForm, boolean showCompactForm, boolean showSubtotalsOnTop)
	{
		this.showItemLabelsInOutlineForm = showItemLabelsInOutlineForm;
		this.showCompactForm = showCompactForm;
		this.showSubtotalsOnTop = showSubtotalsOnTop;
		if (showItemLabelsInOutlineForm)
		{
			showItemLabelsInTabularForm = false;
		}
		else
		{
			showItemLabelsInTabularForm = true;
		}		
	}
	
	public boolean ShowItemLabelsInTabularForm()
	{
		return showItemLabelsInTabularForm;
	}
	
	/**
	 * Mirrors the outline setter, so the two label flags are never both true or both false.
	 */
	public void setShowItemLabelsInTabularForm(boolean value)
	{
		showItemLabelsInTabularForm = value;
		if (showItemLabelsInTabularForm)
		{
			showItemLabelsInOutlineForm = false;
		}
		else
		{
			showItemLabelsInOutlineForm = true;
		}
	}
	
	public boolean IsInsertBlankLine()
	{
		return insertBlankLine;
	}
	
	public void setInsertBlankLine(boolean value)
	{
		insertBlankLine = value;
	}
	
	public boolean ShowItemsWithNoData()
	{
		return showItemsWithNoData;
	}
	
	public void setShowItemsWithNoData(boolean value)
	{
		showItemsWithNoData = value;
	}
	
	public boolean IsInsertPageBreak()
	{
		return insertPageBreak;
	}
	
	public void setInsertPageBreak(boolean value)
	{
		insertPageBreak = value;
	}
	
	public int getSortOrder()
	{
		return sortOrder;
	}
	
	public void setSortOrder(int value)
	{
		// Rejects any other value before the stored order is changed.
		if (value != 0 && value != 2
				&& value != 3)
		{
			throw new RuntimeException("Invalid sort order for '" + getCustomName() + "' field!");
		}
		sortOrder = value;
	}
	
	/**
	 * Groups a field based on the specified rule.
	 * @param groupAutoStart whether the grouping starts automatically.
	 * @param groupAutoEnd whether the grouping ends automatically.
	 * @param groupStartAt the starting value of the grouping.
	 * @param groupEndAt the ending value of the grouping.
	 * @param groupByField the type of the grouping.
	 * @param baseField the name of the base field of the grouping.
	 * @param groupInterval the interval of the grouping.
	 */
	public void groupBy(boolean groupAutoStart, boolean groupAutoEnd, String groupStartAt, String groupEndAt, 
			String groupByField, String baseField, double groupInterval)
	{
		this.groupByField = groupByField;
		this.groupAutoStart = groupAutoStart;
		this.groupAutoEnd = groupAutoEnd;
		this.groupStartAt = groupStartAt;
		this.groupEndAt = groupEndAt;
		this.baseField = baseField;
		this.groupInterval = groupInterval;
	}
	
	public String getGroupBy()
	{
		return groupByField;
	}
	
	public String getBaseField()
	{
		return baseField;
	}
	
	public double getGroupInterval()
	{
		return groupInterval;
	}
	
	public boolean IsGroupAutoStart()
	{
		return groupAutoStart;
	}
	
	public boolean IsGroupAutoEnd()
	{
		return groupAutoEnd;
	}
	
	public String getGroupStartAt()
	{
		return groupStartAt;
	}
	
	public String getGroupEndAt()
	{
		return groupEndAt;
	}
	
	public String getNumberFormat()
	{
		return numberFormat;
	}

	public void setNumberFormat(String numberFormat)
	{
		this.numberFormat = numberFormat;
	}
	
	/**
	 * A fresh field's default subtotal 0 is removed before the codes are copied, so the copied
	 * subtotal list matches the source, also when the source has none.
	 */
	public ExcelField Clone()
	{
		ExcelField field = new ExcelField();
		
		field.setCustomName(getCustomName());
		field.setOriginalName(getOriginalName());
		
		field.removeSubtotal(0);
		for (int i = 0; i < SubtotalCount(); i++)
		{
			field.addSubtotal(getSubtotalAt(i));
		}
			
		field.setNewItemsInFilter(HasNewItemsInFilter());
		
		// The tabular call after this one sets the outline flag again. Since the flags stay
		// opposite, the final state equals the source.
		field.setShowItemLabelsInOutlineForm(ShowItemLabelsInOutlineForm(), ShowCompactForm(), ShowSubtotalsOnTop());
		field.setShowItemLabelsInTabularForm(ShowItemLabelsInTabularForm());
		
		field.setInsertBlankLine(IsInsertBlankLine());
		field.setShowItemsWithNoData(ShowItemsWithNoData());
		field.setInsertPageBreak(IsInsertPageBreak());
		
		field.setSortOrder(getSortOrder());
		field.setNumberFormat(getNumberFormat());
		
		// set group properties
		field.groupBy(IsGroupAutoStart(), IsGroupAutoEnd(), getGroupStartAt(), getGroupEndAt(), 
				getGroupBy(), getBaseField(), getGroupInterval());
		
		return field;
	}
		
}
