package ObnoTec.PivotTables;

/**
 * A pivot table calculated field.
 */
public class ExcelCalculatedField extends ExcelField
{
	/**
	 * Stays the empty string until a formula is set; setFormula refuses an empty formula.
	 */
	private String formula;	
	
	public ExcelCalculatedField()
	{
		formula = "";
	}
	
	/**
	 * Only the first character is checked, so "" is refused and any text starting with "=" is kept
	 * unchanged. A null value fails with a NullPointerException.
	 */
	public void setFormula(String value)
	{
		if (!value.startsWith("="))
		{
			throw new RuntimeException("Invalid formula! A formula must start with = sign.");
		}
		formula = value;
	}
	
	public String getFormula()
	{
		return formula;
	}
	
	@Override
	public ExcelCalculatedField Clone()
	{
		ExcelCalculatedField calculatedField = new ExcelCalculatedField();
		
		calculatedField.setCustomName(getCustomName());
		calculatedField.setOriginalName(getOriginalName());
		// Copied as it is, so a field whose formula was never set clones too.
		calculatedField.formula = getFormula();
		
		// The new field starts with subtotal 0, which is removed before the codes are copied, so
		// the copy ends with the same list as the source, also an empty one.
		calculatedField.removeSubtotal(0);
		for (int i = 0; i < SubtotalCount(); i++)
		{
			calculatedField.addSubtotal(getSubtotalAt(i));
		}
			
		calculatedField.setNewItemsInFilter(HasNewItemsInFilter());
		
		// The outline call also sets the tabular flag, and the next line sets it again. Both
		// setters keep the two flags opposite, so the pair ends as in the source.
		calculatedField.setShowItemLabelsInOutlineForm(ShowItemLabelsInOutlineForm(), ShowCompactForm(), ShowSubtotalsOnTop());
		calculatedField.setShowItemLabelsInTabularForm(ShowItemLabelsInTabularForm());
		
		calculatedField.setInsertBlankLine(IsInsertBlankLine());
		calculatedField.setShowItemsWithNoData(ShowItemsWithNoData());
		calculatedField.setInsertPageBreak(IsInsertPageBreak());
		
		calculatedField.setSortOrder(getSortOrder());
		calculatedField.setNumberFormat(getNumberFormat());
		
		// set group properties
		calculatedField.groupBy(IsGroupAutoStart(), IsGroupAutoEnd(), getGroupStartAt(), getGroupEndAt(), 
				getGroupBy(), getBaseField(), getGroupInterval());
		
		return calculatedField;
	}

}
