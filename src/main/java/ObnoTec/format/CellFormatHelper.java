/*
 * Maps cell formatting to and from the records stored in a workbook. Number formats and fonts are
 * first searched among the existing records and added as new records when nothing matches, so
 * repeated calls with the same attributes reuse one entry. getNumberFormatCode turns a format id
 * back into a format string. The id comes from a fixed table or, failing that, from a supplied
 * list of FormatRecord objects. The merge helpers read an ExcelTable's merged ranges by position.
 */
package ObnoTec.format;

import ObnoTec.ExcelTable;
import ObnoTec.Util.List;
import ObnoTec.biff.ExpandedBookData;
import ObnoTec.biff.FontRecord;
import ObnoTec.biff.FormatRecord;
import ObnoTec.biff.WorkbookData;

import java.awt.Color;

public class CellFormatHelper {
	/**
	 * Three names map straight to built-in ids, which getNumberFormatCode maps back to the same
	 * names. Any other string is matched exactly, case included, against the records fetched with
	 * code 1054, which are all cast to FormatRecord.
	 */
	public int findOrAddNumberFormatId(String format, WorkbookData workbook) {
		int formatId = 0;
		if (format.equals("General"))
			formatId = 0;
		else if (format.equals("Short Date"))
			formatId = 14;
		else if (format.equals("General Date"))
			formatId = 22;
		else {
			boolean found = false;
			List formatRecords = workbook.biffList().getRecords(1054);
			int j = 0;
			for (; j < formatRecords.size(); j++) {
				FormatRecord formatRecord = (FormatRecord) formatRecords.elementAt(j);
				if (format.equals(formatRecord.getFormatString())) {
					formatId = formatRecord.getIndex();
					found = true;
					break;
				}
			}
			formatRecords.clear();
			formatRecords = null;
			if (!found) {
				// new custom formats are numbered from 156 on
				FormatRecord formatRecord = new FormatRecord(true);
				// After a scan that finds nothing, j equals the number of format records. With
				// three existing records, the new format gets id 159.
				formatId =  156 + j;
				formatRecord.setIndex(formatId);
				formatRecord.setFormatString(format);
				workbook.biffList().addRecord(formatRecord);
			}
		}
		return formatId;
	}

	/**
	 * Looks for a font with exactly these attributes and appends a new FontRecord when none
	 * matches. The Color is turned into a palette index, which is compared with the record's font
	 * color; colorIndex is compared separately with the record's color index.
	 */
	public int findOrAddFontId(String fontName, int fontSize,
			boolean fontBold, boolean fontItalic, int colorIndex, Color color,int underline, boolean superscript, boolean subscript,
			WorkbookData workbook, ExpandedBookData palette) {
		int retval = 0;
		boolean found = false;
		int fontColor = palette.indexOfColor(color);
		List fontRecords = workbook.biffList().getRecords(49);
		int i = 0;
		for (; i < fontRecords.size(); i++) {
			FontRecord fontRecord = (FontRecord) fontRecords.elementAt(i);
			// Escapement 2 stands for subscript and 1 for superscript. With both flags true, no
			// record can match, so a new one is appended; subscript is tested first below, so it
			// gets escapement 2.
			if (fontName.equals(fontRecord.getFontName()) && fontSize == fontRecord.getFontSize()
					&& fontItalic == fontRecord.isItalic()
					&& fontBold == fontRecord.isBold()
					&& (fontColor == fontRecord.getFontColor())
					&& (colorIndex == fontRecord.getColorIndex())
					&& underline == fontRecord.getUnderline() && (subscript == (fontRecord.getEscapement() == 2))
					&& (superscript == (fontRecord.getEscapement() == 1))) {
				retval = i;
				found = true;
				break;
			}
		}
		fontRecords.clear();
		fontRecords = null;
		if (!found) {
			FontRecord fontRecord = new FontRecord(true);

			fontRecord.setFontName(fontName);
			fontRecord.setFontSize(fontSize);
			fontRecord.setItalic(fontItalic);
			fontRecord.setFontColor(fontColor);
			fontRecord.setBold(fontBold);
			fontRecord.setColorIndex(colorIndex);
			fontRecord.setUnderline(underline);

			if (subscript)
				fontRecord.setEscapement(2);
			else if (superscript)
				fontRecord.setEscapement(1);
			else
				fontRecord.setEscapement(0);

			workbook.biffList().addRecord(fontRecord);
		}
		// indices from 4 on are shifted by one
		if (i >= 4) {
			i++;
		}
		palette = null;
		// The result is the list position i: the match position, or on a miss the old list size,
		// which is where the new record went. Positions 4 and above are raised by one. A match at
		// 2 returns 2, a match at 5 returns 6, and a new record at position 4 returns 5.
		retval = i;
		fontName = null;
		return retval;
	}

	/**
	 * Finds the first merged range whose top-left cell is exactly (row, col). A cell elsewhere
	 * inside a range, or in no range, yields -1.
	 */
	public int findMergeRegionIndex(int row, int col,
			ExcelTable table) {
		int retval = -1;
		for (int i = 0; i < table.MergeCellRangesCount(); i++) {
			if ((row == table.easy_getCellMergingFirstRow(i))
					&& (col == table.easy_getCellMergingFirstCol(i))) {
				retval = i;
				break;
			}
		}
		return retval;
	}

	public int getMergeColumnSpan(int index,
			ExcelTable table) {
		// Both bounds are inclusive, so a range from column 2 to 4 spans 3 columns.
		return (table.easy_getCellMergingLastCol(index) - table
				.easy_getCellMergingFirstCol(index)) + 1;
	}

	public int getMergeRowSpan(int index,
			ExcelTable table) {
		return (table.easy_getCellMergingLastRow(index) - table
				.easy_getCellMergingFirstRow(index)) + 1;
	}

	/**
	 * Ids 0 to 22 and 37 to 49 come from a fixed table. Any other id, including 23 to 36, is
	 * looked up by index in numberFormatList, which must hold FormatRecord objects only. An id not
	 * found there gives "General".
	 */
	public String getNumberFormatCode(int formatId, List numberFormatList) {
		if (formatId == 0)
			return "General";
		else if (formatId == 1)
			return "0";
		else if (formatId == 2)
			return "0.00";
		else if (formatId == 3)
			return "#,##0";
		else if (formatId == 4)
			return "#,##0.00";
		else if (formatId == 5)
			return "$#,##0_);($#,##0)";
		else if (formatId == 6)
			return "$#,##0_);[Red]($#,##0)";
		else if (formatId == 7)
			return "$#,##0.00_);($#,##0.00)";
		else if (formatId == 8)
			return "$#,##0.00_);[Red]($#,##0.00)";
		else if (formatId == 9)
			return "0%";
		else if (formatId == 10)
			return "0.00%";
		else if (formatId == 11)
			return "0.00E+00";
		else if (formatId == 12)
			return "# ?/?";
		else if (formatId == 13)
			return "# ??/??";
		else if (formatId == 14)
			return "Short Date";
		else if (formatId == 15)
			return "d-mmm-yy";
		else if (formatId == 16)
			return "d-mmm";
		else if (formatId == 17)
			return "mmm-yy";
		else if (formatId == 18)
			return "h:mm AM/PM";
		else if (formatId == 19)
			return "h:mm:ss AM/PM";
		else if (formatId == 20)
			return "h:mm";
		else if (formatId == 21)
			return "h:mm:ss";
		else if (formatId == 22)
			return "General Date";
		else if (formatId == 37)
			return "#,##0_);(#,##0)";
		else if (formatId == 38)
			return "#,##0_);[Red](#,##0)";
		else if (formatId == 39)
			return "#,##0.00_);(#,##0.00)";
		else if (formatId == 40)
			return "#,##0.00_);[Red](#,##0.00)";
		else if (formatId == 41)
			return "_(* #,##0_);_(* (#,##0);_(* \"-\"_);_(@_)";
		else if (formatId == 42)
			return "_($* #,##0_);_($* (#,##0);_($* \"-\"_);_(@_)";
		else if (formatId == 43)
			return "_(* #,##0.00_);_(* (#,##0.00);_(* \"-\"??_);_(@_)";
		else if (formatId == 44)
			return "_($* #,##0.00_);_($* (#,##0.00);_($* \"-\"??_);_(@_)";
		else if (formatId == 45)
			return "mm:ss";
		else if (formatId == 46)
			return "[h]:mm:ss";
		else if (formatId == 47)
			return "mm:ss.0";
		else if (formatId == 48)
			return "##0.0E+0";
		else if (formatId == 49) {
			return "@";
		} else {
			for (int i = 0; i < numberFormatList.size(); i++) {
				FormatRecord numberFormat = (FormatRecord) numberFormatList
						.elementAt(i);
				if (formatId == numberFormat.getIndex())
					return numberFormat.getFormatString();
			}
			return "General";
		}
	}
}
