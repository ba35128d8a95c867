package ObnoTec.pivot;

import java.util.ArrayList;

/**
 * The shared string table of a workbook, read from its sharedStrings part.
 */
public class SharedStrings
{
	/** The strings in table order. */
	final ArrayList<String> strings = new ArrayList<String>();

	/**
	 * Returns the string at index, counted from 1: get(1) is the first entry of the table.
	 */
	public Object get(int index)
	{
		return strings.get(index - 1);
	}
}
