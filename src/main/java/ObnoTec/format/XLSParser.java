package ObnoTec.format;

import ObnoTec.ExcelDocument;
import ObnoTec.ExcelSheet;
import ObnoTec.ExcelWorksheet;
import ObnoTec.Formula;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Prepares a document for the XLSB writer, and turns formulas into BIFF12 formula tokens (rgce)
 * and back. The tokens cover numbers, strings, booleans, cell references and ranges (also on
 * other sheets, through the Xti of the sheet), the operators and the functions of the table below;
 * other formulas are written by their computed values only.
 */
public class XLSParser
{
	/** Functions as name, function index (iftab), fixed argument count or -1 for a variable count. */
	private static final Object[][] FUNCTIONS = {
		{"COUNT", 0, -1}, {"IF", 1, -1}, {"ISNA", 2, 1}, {"ISERROR", 3, 1}, {"SUM", 4, -1}, {"AVERAGE", 5, -1},
		{"MIN", 6, -1}, {"MAX", 7, -1}, {"PI", 19, 0}, {"SQRT", 20, 1}, {"EXP", 21, 1}, {"LN", 22, 1}, {"ABS", 24, 1},
		{"INT", 25, 1}, {"ROUND", 27, 2}, {"MID", 31, 3}, {"LEN", 32, 1}, {"VALUE", 33, 1}, {"AND", 36, -1},
		{"OR", 37, -1}, {"NOT", 38, 1}, {"MOD", 39, 2}, {"TEXT", 48, 2}, {"NOW", 74, 0}, {"VLOOKUP", 102, -1},
		{"LOWER", 112, 1}, {"UPPER", 113, 1}, {"LEFT", 115, -1}, {"RIGHT", 116, -1}, {"TRIM", 118, 1},
		{"COUNTA", 169, -1}, {"PRODUCT", 183, -1}, {"ROUNDUP", 212, 2}, {"ROUNDDOWN", 213, 2}, {"TODAY", 221, 0},
		{"CONCATENATE", 336, -1}, {"POWER", 337, 2}, {"SUMIF", 345, -1}, {"COUNTIF", 346, 2}};

	/** The binary operators by token (0x03 to 0x11). */
	private static final String[] OPERATORS = {"+", "-", "*", "/", "^", "&", "<", "<=", "=", ">=", ">", "<>", " ", ",", ":"};

	/**
	 * Computes the formulas of every worksheet, so that the XLSB writer finds their results
	 * beside the formulas it writes.
	 * 
	 * @return the messages of the formulas that could not be computed, "" when none
	 */
	public String prepare(ExcelDocument document)
	{
		String messages = "";
		for (int i = 0; i < document.SheetCount(); i++)
		{
			ExcelSheet sheet = document.easy_getSheetAt(i);
			// Only worksheets are computed, and their messages are joined in sheet order.
			if (sheet instanceof ExcelWorksheet)
				messages += ((ExcelWorksheet) sheet).easy_computeFormulas(document, false);
		}
		return messages;
	}

	// ------------------------------------------------------------------ formula text to tokens

	private String text;
	/**
	 * The index of the next unread character of text; every parsing method moves it forward.
	 */
	private int pos;
	/**
	 * The tokens in postfix order; compile hands them out only when the whole text was consumed.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/** The sheet of each Xti, in order. */
	private List<String> sheets;

	/**
	 * The BIFF12 tokens of a formula (without "="), or null when the formula uses what the tokens
	 * here do not cover.
	 * 
	 * @param sheets the sheet names, Xti i being sheet i
	 */
	public static byte[] compile(String formula, List<String> sheets)
	{
		XLSParser p = new XLSParser();
		p.text = formula;
		p.sheets = sheets;
		try
		{
			// Outside function arguments, references use the 0x44/0x45 forms; inside arguments
			// they use the 0x24/0x25 forms.
			p.comparison(false);
			p.skipSpaces();
			// Leftover text gives null. For "A1 B1", parsing stops at "B" with pos short of the
			// end.
			return p.pos == formula.length() ? p.out.toByteArray() : null;
		}
		catch (RuntimeException e)
		{
			// Running past the end of the text, a bad number, an unknown sheet or function, or a
			// wrong argument count all end here.
			return null;
		}
	}

	private void skipSpaces()
	{
		while (pos < text.length() && text.charAt(pos) == ' ')
			pos++;
	}

	/** Consumes one of the operators at the position and returns it, or null. */
	private String operator(String... ops)
	{
		// The ops are tried in the order given, so callers must list "<>", "<=" and ">=" before
		// "<" and ">".
		skipSpaces();
		for (String op : ops)
			if (text.startsWith(op, pos))
			{
				pos += op.length();
				return op;
			}
		return null;
	}

	private void token(String op)
	{
		// The token is 0x03 plus the operator's index, so "&" at index 5 gives 0x08; an op not in
		// the table writes nothing.
		for (int i = 0; i < OPERATORS.length; i++)
			if (OPERATORS[i].equals(op))
				out.write(0x03 + i);
	}

	private void comparison(boolean argument)
	{
		concat(argument);
		for (String op; (op = operator("<>", "<=", ">=", "<", ">", "=")) != null;)
		{
			concat(argument);
			token(op);
		}
	}

	private void concat(boolean argument)
	{
		additive(argument);
		while (operator("&") != null)
		{
			additive(argument);
			token("&");
		}
	}

	private void additive(boolean argument)
	{
		multiplicative(argument);
		// Each level is left-associative: "1-2-3" writes 1, 2, minus, 3, minus.
		for (String op; (op = operator("+", "-")) != null;)
		{
			multiplicative(argument);
			token(op);
		}
	}

	private void multiplicative(boolean argument)
	{
		power(argument);
		for (String op; (op = operator("*", "/")) != null;)
		{
			power(argument);
			token(op);
		}
	}

	private void power(boolean argument)
	{
		unary(argument);
		// "2^3^2" therefore compiles as (2^3)^2.
		while (operator("^") != null)
		{
			unary(argument);
			token("^");
		}
	}

	private void unary(boolean argument)
	{
		// A sign covers only the next unary operand, so "-2^2" is (-2)^2 and "-A1%" applies the
		// percent before the minus. The signed operand is parsed with argument false.
		String op = operator("-", "+");
		if (op != null)
		{
			unary(false);
			out.write(op.equals("-") ? 0x13 : 0x12);
			return;
		}
		primary(argument);
		if (operator("%") != null)
			out.write(0x14);
	}

	private static final java.util.regex.Pattern REF = java.util.regex.Pattern.compile("(\\$?)([A-Za-z]{1,3})(\\$?)([0-9]{1,7})");

	/** A number, string, boolean, reference, range (on this or another sheet), function call or parenthesis. */
	private void primary(boolean argument)
	{
		skipSpaces();
		// charAt throws when the text is used up, as in "1+".
		char c = text.charAt(pos);
		if (c == '(')
		{
			pos++;
			comparison(false);
			if (operator(")") == null)
				throw new IllegalArgumentException();
			out.write(0x15);
			return;
		}
		if (c == '"')
		{
			StringBuilder s = new StringBuilder();
			// Scans to the closing quote; a doubled quote steps past the first and appends the
			// second, so "a""b" yields a"b. An unterminated string throws.
			for (pos++; !(text.charAt(pos) == '"' && (pos + 1 == text.length() || text.charAt(pos + 1) != '"')); pos++)
			{
				if (text.charAt(pos) == '"')
					pos++;
				s.append(text.charAt(pos));
			}
			pos++;
			out.write(0x17);
			// The length is counted in UTF-16 units (2 bytes), followed by the characters in
			// little-endian order.
			write(s.length(), 2);
			out.writeBytes(s.toString().getBytes(StandardCharsets.UTF_16LE));
			return;
		}
		if (Character.isDigit(c) || c == '.')
		{
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
				pos++;
			if (pos < text.length() && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e'))
				for (pos++; pos < text.length() && (Character.isDigit(text.charAt(pos)) || "+-".indexOf(text.charAt(pos)) >= 0); pos++)
					;
			double d = Double.parseDouble(text.substring(start, pos));
			// Whole numbers from 0 to 65535 take the 2-byte 0x1E form, so 12 becomes 1E 0C 00.
			// Others, such as 1.5 or 70000, take the 8-byte 0x1F form.
			if (d == Math.rint(d) && d >= 0 && d <= 65535)
			{
				out.write(0x1E);
				write((int) d, 2);
			}
			else
			{
				out.write(0x1F);
				write(Double.doubleToLongBits(d), 8);
			}
			return;
		}
		// With a sheet prefix, its name's position in sheets is the Xti, and pos skips the prefix
		// plus one character.
		int xti = -1, k = Formula.sheetEnd(text.substring(pos));
		if (k > 0)
		{
			xti = sheets.indexOf(Formula.SheetNameFromCanonicalExpression(text.substring(pos, pos + k)));
			if (xti < 0)
				throw new IllegalArgumentException(text);
			pos += k + 1;
		}
		int start = pos;
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '$' || text.charAt(pos) == '.'))
			pos++;
		String word = text.substring(start, pos);
		// A word followed by "(" is a function call; any other word must be TRUE, FALSE or a cell
		// reference.
		if (operator("(") != null)
		{
			call(word.toUpperCase());
			return;
		}
		if (word.equalsIgnoreCase("TRUE") || word.equalsIgnoreCase("FALSE"))
		{
			out.write(0x1D);
			out.write(word.equalsIgnoreCase("TRUE") ? 1 : 0);
			return;
		}
		java.util.regex.Matcher first = REF.matcher(word);
		if (!first.matches())
			throw new IllegalArgumentException(word);
		// A range needs ':' right after the first cell; the second cell takes no sheet prefix and
		// shares the first one's Xti.
		if (pos < text.length() && text.charAt(pos) == ':')
		{
			int save = pos++;
			int from = pos;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '$'))
				pos++;
			java.util.regex.Matcher last = REF.matcher(text.substring(from, pos));
			if (!last.matches())
			{
				pos = save;
				throw new IllegalArgumentException(word);
			}
			// The area layout is first row and last row (4 bytes each), then first column and last
			// column (2 bytes each, with flags).
			referenceToken(argument ? 0x25 : 0x45, xti);
			write(row(first), 4);
			write(row(last), 4);
			write(column(first), 2);
			write(column(last), 2);
			return;
		}
		referenceToken(argument ? 0x24 : 0x44, xti);
		write(row(first), 4);
		write(column(first), 2);
	}

	/** Starts a PtgRef or PtgArea, or with an Xti its 3-D form (0x16 further) followed by the Xti. */
	private void referenceToken(int ptg, int xti)
	{
		out.write(ptg + (xti < 0 ? 0 : 0x16));
		if (xti >= 0)
			write(xti, 2);
	}

	private static int row(java.util.regex.Matcher m)
	{
		// Rows are stored 0-based, so "7" becomes 6.
		return Integer.parseInt(m.group(4)) - 1;
	}

	/** The column with its relative flags (bit 14 column, bit 15 row relative). */
	private static int column(java.util.regex.Matcher m)
	{
		// A missing $ sets the relative bit: "B$3" has 0x4000 set and 0x8000 clear.
		return Formula.getColumnNumberFromLetters(m.group(2)) | (m.group(1).isEmpty() ? 0x4000 : 0) | (m.group(3).isEmpty() ? 0x8000 : 0);
	}

	private void call(String name)
	{
		Object[] function = null;
		for (Object[] f : FUNCTIONS)
			if (f[0].equals(name))
				function = f;
		if (function == null)
			throw new IllegalArgumentException(name);
		int count = 0;
		// "()" means no arguments; otherwise each comma-separated argument is parsed with argument
		// true.
		if (operator(")") == null)
		{
			do
			{
				comparison(true);
				count++;
			}
			while (operator(",") != null);
			if (operator(")") == null)
				throw new IllegalArgumentException(name);
		}
		int fixed = (Integer) function[2];
		// A fixed count must match, so ROUND(1) is rejected. Fixed-count calls write 0x41 and the
		// index; variable-count calls write 0x42, a count byte and the index.
		if (fixed >= 0 && fixed != count)
			throw new IllegalArgumentException(name);
		if (fixed >= 0)
			out.write(0x41);
		else
		{
			out.write(0x42);
			out.write(count);
		}
		write((Integer) function[1], 2);
	}

	private void write(long value, int bytes)
	{
		// Writes low byte first, and out.write keeps 8 bits of each shift, so 0x1234 in 2 bytes
		// gives 34 12.
		for (int i = 0; i < bytes; i++)
			out.write((int) (value >> 8 * i));
	}

	// ------------------------------------------------------------------ tokens to formula text

	/**
	 * The formula text (without "=") of BIFF12 tokens, or null when they hold a token that is
	 * not covered.
	 * 
	 * @param sheets the sheet name of each Xti, null for one that is not a sheet of this workbook
	 */
	public static String decompile(byte[] rgce, List<String> sheets)
	{
		Deque<String> stack = new ArrayDeque<String>();
		int i = 0;
		try
		{
			while (i < rgce.length)
			{
				int ptg = rgce[i++] & 0xFF;
				// Classed tokens fold to their 0x20-0x3F form: 0x44 and 0x64 become 0x24, 0x42
				// becomes 0x22, and 0x5A becomes 0x3A.
				int base = ptg > 0x20 ? ptg & 0x1F | 0x20 : ptg;
				String sheet = "";
				if (base == 0x3A || base == 0x3B)
				{
					// a PtgRef3d or PtgArea3d: the Xti, then the cells as in a PtgRef or PtgArea
					sheet = Formula.SheetNameToCanonicalExpression(sheets.get(u16(rgce, i))) + "!";
					base -= 0x16;
					i += 2;
				}
				if (ptg >= 0x03 && ptg <= 0x11)
				{
					// The right operand is on top and is popped first: "1", "2" and then 0x04 give
					// "1-2". No parentheses are added beyond those from 0x15 tokens.
					String b = stack.pop();
					stack.push(stack.pop() + OPERATORS[ptg - 0x03] + b);
				}
				else if (ptg == 0x12 || ptg == 0x13)
					stack.push((ptg == 0x12 ? "+" : "-") + stack.pop());
				else if (ptg == 0x14)
					stack.push(stack.pop() + "%");
				else if (ptg == 0x15)
					stack.push("(" + stack.pop() + ")");
				else if (ptg == 0x16)
					stack.push("");
				else if (ptg == 0x17)
				{
					int count = u16(rgce, i);
					stack.push("\"" + new String(rgce, i + 2, 2 * count, StandardCharsets.UTF_16LE).replace("\"", "\"\"") + "\"");
					i += 2 + 2 * count;
				}
				else if (ptg == 0x19)
				{
					int type = rgce[i] & 0xFF;
					// Only type 0x10 changes the stack, by wrapping the top in SUM(). Type 0x04 is
					// followed by count+1 two-byte offsets, which are skipped; other types are 3
					// bytes long.
					if (type == 0x10)
						stack.push("SUM(" + stack.pop() + ")");
					i += type == 0x04 ? 3 + 2 * (u16(rgce, i + 1) + 1) : 3;
				}
				else if (ptg == 0x1C)
					stack.push(new String[] {"#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"}
							[java.util.Arrays.asList(0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A).indexOf(rgce[i++] & 0xFF)]);
				else if (ptg == 0x1D)
					stack.push(rgce[i++] != 0 ? "TRUE" : "FALSE");
				else if (ptg == 0x1E)
				{
					stack.push(String.valueOf(u16(rgce, i)));
					i += 2;
				}
				else if (ptg == 0x1F)
				{
					// The mask stops the low word's sign from spreading into the high 32 bits.
					double d = Double.longBitsToDouble(i32(rgce, i) & 0xFFFFFFFFL | (long) i32(rgce, i + 4) << 32);
					// Whole values below 1e15 print without ".0", so 3.0 becomes "3".
					stack.push(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
					i += 8;
				}
				else if (base == 0x21 || base == 0x22)
				{
					// A 0x22 token carries its own count; a 0x21 token takes the fixed count from
					// the table. An index not in the table leaves function null, which ends in
					// null.
					int count = base == 0x22 ? rgce[i++] & 0xFF : -1;
					int index = u16(rgce, i) & 0x7FFF;
					i += 2;
					Object[] function = null;
					for (Object[] f : FUNCTIONS)
						if ((Integer) f[1] == index)
							function = f;
					if (count < 0)
						count = (Integer) function[2];
					String args = "";
					for (int k = 0; k < count; k++)
						args = stack.pop() + (k == 0 ? "" : ",") + args;
					stack.push(function[0] + "(" + args + ")");
				}
				else if (base == 0x24)
				{
					stack.push(sheet + reference(i32(rgce, i), u16(rgce, i + 4)));
					i += 6;
				}
				else if (base == 0x25)
				{
					stack.push(sheet + reference(i32(rgce, i), u16(rgce, i + 8)) + ":" + reference(i32(rgce, i + 4), u16(rgce, i + 10)));
					i += 12;
				}
				else
					return null;
			}
			// A well-formed token list leaves exactly one string.
			return stack.size() == 1 ? stack.pop() : null;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private static int u16(byte[] b, int i)
	{
		// An unsigned little-endian 16-bit value.
		return b[i] & 0xFF | (b[i + 1] & 0xFF) << 8;
	}

	private static int i32(byte[] b, int i)
	{
		return u16(b, i) | u16(b, i + 2) << 16;
	}

	/** The A1 text of a row and a column with its relative flags. */
	private static String reference(int row, int column)
	{
		// A clear relative bit means absolute and prints "$". The low 14 bits hold the column,
		// passed on one higher.
		return ((column & 0x4000) == 0 ? "$" : "") + Formula.getLettersFromColumnNumber((column & 0x3FFF) + 1)
				+ ((column & 0x8000) == 0 ? "$" : "") + (row + 1);
	}
}
