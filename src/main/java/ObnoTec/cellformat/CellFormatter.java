package ObnoTec.cellformat;

import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.Util.Conversion.NumberConversion;
import ObnoTec.Util.List;
import ObnoTec.Util.Objects.Internal.DateCalendar;
import ObnoTec.Util.Objects.Internal.PropertyTable;
import ObnoTec.Util.Conversion.DateConversion;
import ObnoTec.core.math.NumberRounding;

import java.awt.Color;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clasa folosita pentru formatarea numerelor.
 */
public class CellFormatter {

    /**
     * Vector cu toate culorile posibile prezente in formatul numerelor
     */
    public static final String colorNames[] = {"[black]", "[cyan]", "[magenta]", "[white]", "[blue]", "[green]", "[red]", "[yellow]"};

    /**
     * Aceasta metoda returneaza formatul individual al celulelor
     *
     * @param Format sirul de caractere ce reprezinta formatul numarului
     * @param cellOriginalValue numarul care se va formata
     * @return tabel cu formatul individual al numarului
     */
    public static PropertyTable format(String Format, String cellOriginalValue) {
        // Non-numeric input sets isText, and the value is then treated as text: the text section
        // (the fourth, or the only one) is chosen and the result is left-aligned.
        double d = 0.0D;
        boolean isText = false;
        try {
            if (ByteConversion.IsDouble(cellOriginalValue)) {
                d = NumberConversion.toDouble(cellOriginalValue);
            } else {
                isText = true;
            }
        } catch (Exception _ex) {
            isText = true;
        }
        // Every key is filled before any early return, so callers always find all seven keys, with
        // "right" alignment and "false" for IsDate unless a later branch changes them.
        PropertyTable cellFormat_Hash = new PropertyTable();
        cellFormat_Hash.put("Color", "");
        cellFormat_Hash.put("FormattedValueLeft", "");
        cellFormat_Hash.put("FormattedValueRight", "");
        cellFormat_Hash.put("RepeatingChar", "");
        cellFormat_Hash.put("Alignment", "right");
        cellFormat_Hash.put("IsDate", "false");
        cellFormat_Hash.put("ErrorMessage", "");
        // "General" is matched case-sensitively and returns the raw value with no color or section
        // handling.
        if (Format.equals("General")) {
            cellFormat_Hash.put("FormattedValueRight", cellOriginalValue);
            return cellFormat_Hash;
        }
        Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        SimpleDateFormat f = new SimpleDateFormat();
        if (Format.equals("Short Date")) {
            // The short style of the default FORMAT locale, so the pattern produced depends on the
            // machine locale.
            Format = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern();
        } else if (Format.equals("General Date")) {
            Format = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern();
            // the date and time patterns are joined with one space
            Format += " " + ((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM, locale)).toPattern();
            // Everything from " tt" onward is cut off; the test is tt > 0, so a " tt" at index 0
            // is left as it is.
            int tt = Format.indexOf(" tt");
            if (tt > 0) {
                Format = Format.substring(0, 0 + tt);
            }
        }
        DateCalendar cal = new DateCalendar(1L);
          boolean condition = false;
        String fractionNumber = "";
        List sections = new List();
        String format = "";
        try {
            // splitSections fills sections and returns the whole format with '_x'
            // turned into a space and '@' into the U+FFF7 text marker; an unclosed quote ends here
            // with "Invalid Number Format".
            format = splitSections(Format, sections);
            condition = false;
        } catch (Exception _ex) {
            cellFormat_Hash.put("ErrorMessage", "Invalid Number Format");
            return cellFormat_Hash;
        }
        int format_count;
        try {
            format_count = sections.size();
            if (isText) {
                // For text, only a 4-section format or a 1-section format changes the section;
                // with 2 or 3 sections the whole processed format string is kept.
                if (format_count == 4) {
                    format = (String) sections.elementAt(3);
                } else if (format_count == 1) {
                    format = (String) sections.elementAt(0);
                }
            } else if (hasCondition(format)) {
                condition = true;
                String part2 = "";
                String part3 = "";
                String part4 = "";
                String part1 = (String) sections.elementAt(0);
                if (format_count == 2) {
                    part2 = (String) sections.elementAt(1);
                    // With two sections, the second is used whenever the first condition fails,
                    // unless the second has its own condition that also fails; in that case the
                    // value falls back to "General".
                    if (conditionMatches(part1, d)) {
                        format = stripCondition(part1);
                    } else if (hasCondition(part2) && !conditionMatches(part2, d)) {
                        format = "General";
                    } else {
                        format = stripCondition(part2);
                    }
                } else {
                    // With three or more sections, a condition in the third is rejected; the error
                    // text reaches the caller through ErrorMessage.
                    if (format_count > 2) {
                        part2 = (String) sections.elementAt(1);
                        part3 = (String) sections.elementAt(2);
                        if (hasCondition(part3)) {
                            throw new Exception("Condition not allowed on third position");
                        }
                    }
                    if (conditionMatches(part1, d)) {
                        format = stripCondition(part1);
                    } else if (conditionMatches(part2, d)) {
                        format = stripCondition(part2);
                    } else {
                        format = part3;
                    }
                }
            } else if (d == 0.0D) {
                if (format_count == 2) {
                    format = (String) sections.elementAt(0);
                } else if (format_count > 2) {
                    format = (String) sections.elementAt(2);
                }
            }
        } catch (Exception ex) {
            cellFormat_Hash.put("ErrorMessage", ex.getMessage());
            return cellFormat_Hash;
        }
        List colorList = null;
      
        String sectionStr = "";
        Color color = null;
        try {
            // The first three branches take the color from the section already chosen; the last
            // two choose the section again from sections by sign.
            if (isText) {
                PropertyTable colorFormat_Hash = extractColor(format);
                sectionStr = (String) colorFormat_Hash.get("Format");
                color = (Color) colorFormat_Hash.get("Color");
            } else if (condition) {
                PropertyTable colorFormat_Hash = extractColor(format);
                sectionStr = (String) colorFormat_Hash.get("Format");
                color = (Color) colorFormat_Hash.get("Color");
            } else if (d == 0.0D) {
                PropertyTable colorFormat_Hash = extractColor(format);
                sectionStr = (String) colorFormat_Hash.get("Format");
                color = (Color) colorFormat_Hash.get("Color");
            } else if (d > 0.0D) {
                PropertyTable colorFormat_Hash = extractColor((String) sections.elementAt(0));
                sectionStr = (String) colorFormat_Hash.get("Format");
                color = (Color) colorFormat_Hash.get("Color");
            } else {
               List vector = null;
                PropertyTable colorFormat_Hash;
                if (format_count == 1) {
                    colorFormat_Hash = extractColor((String) sections.elementAt(0));
                    sectionStr = (String) colorFormat_Hash.get("Format");
                } else {
                    colorFormat_Hash = extractColor((String) sections.elementAt(1));
                    sectionStr = (String) colorFormat_Hash.get("Format");
                    // A negative value in a multi-section format gets the second section written
                    // twice around U+FFF9 and ';'. DecimalFormat reads this as a positive;negative
                    // pair with identical prefixes, so no '-' is added by the pattern. Every
                    // U+FFF9 left in the output is removed later.
                    sectionStr = sectionStr + '\ufff9' + ";" + sectionStr;
                }
                color = (Color) colorFormat_Hash.get("Color");
            }
        } catch (Exception ex2) {
            cellFormat_Hash.put("ErrorMessage", ex2.getMessage());
            return cellFormat_Hash;
        }
        if (color != null) {
            cellFormat_Hash.put("Color", color);
        }
        // An empty section shows nothing; an empty format returns the raw value unchanged.
        if (sectionStr.length() == 0) {
            cellFormat_Hash.put("FormattedValueRight", Format.length() == 0 ? cellOriginalValue : "");
            return cellFormat_Hash;
        }
        // A "General" token outside quotes becomes the text marker for text values and, for
        // numbers, a pattern without trailing zeros.
        sectionStr = replaceOutsideQuotes(sectionStr, "([g|G][e|E][n|N][e|E][r|R][a|A][l|L])", isText ? "\uFFF7" : "0.#########");
        String nl = convertLocaleTags(sectionStr);
        DecimalFormat integerFormat = (DecimalFormat) NumberFormat.getNumberInstance();
        integerFormat.setRoundingMode(RoundingMode.HALF_UP);
        // An empty result from convertLocaleTags means there were no [$...] tags, and only then
        // are phone-like hyphen patterns tried, and used for numbers only. The value is rounded to
        // an integer with pattern "0" before its digits are put into the placeholders.
        if (nl.length() == 0) {
            try {
                integerFormat.applyPattern("0");
                String s = "";
                if (sectionStr.indexOf(65529) >= 0) {
                    // For a negative value only the part before the first U+FFF9 is used, so the
                    // duplicated negative section is placed once, with the digits without their sign.
                    String ePart = d < 0 ? sectionStr.substring(0, 0 + sectionStr.indexOf(65529)) : sectionStr;
                    s = applyDigitPlaceholders(ePart, integerFormat.format(Math.abs(d)));
                } else {
                    s = applyDigitPlaceholders(sectionStr, integerFormat.format(d));
                }
                if ((s.length() != 0) && !isText) {
                    cellFormat_Hash.put("FormattedValueRight", s);
                    return cellFormat_Hash;
                }
            } catch (Exception _ex) {
            }
        } else {
            sectionStr = nl;
        }
        // The text marker takes the raw value and forces left alignment, and quoted texts are
        // shown without their quotes. This happens before any date or number work.
        if (sectionStr.indexOf(65527) >= 0) {
            String newSection = sectionStr.replaceAll("\"([^\"]*)\"", "$1").replace("\uFFF7", cellOriginalValue);
            cellFormat_Hash.put("FormattedValueRight", newSection);
            cellFormat_Hash.put("Alignment", "left");
            return cellFormat_Hash;
        }
        // In conditional mode the section is doubled in the same way as a negative section, so a
        // negative value matched by a condition does not get an extra '-' from DecimalFormat.
        if ((format_count > 0) && (!isText) && (condition)) {
            sectionStr = sectionStr + '\ufff9' + ";" + sectionStr;
        }
        String oldSection = sectionStr;
        // Date formatting is tried for numbers from 0 on with no '#', so times under one day
        // such as 0.5 are formatted too; a text stays text.
        if (!isText && (d >= 0.0D) && (sectionStr.indexOf("#") < 0)) {
            try {
                cal = DateConversion.toDateCalendar(d);
                sectionStr = convertDatePattern(sectionStr, f);
                if (!sectionStr.equals("")) {
                    // AM/PM and A/P outside quotes become their marker as written, the part before
                    // the '/' before noon and the part after it from noon on.
                    sectionStr = replaceOutsideQuotes(sectionStr, "([aA][mM]?)/([pP][mM]?)", cal.getHour() < 12 ? "\"$1\"" : "\"$2\"");
                    // 'm' together with a later 's' means at least some of the M runs are minutes;
                    // reversePattern turns the short M runs that come before the seconds back into
                    // 'm'.
                    if ((sectionStr.toLowerCase().indexOf("m") >= 0) && (sectionStr.toLowerCase().indexOf("s") > 0)) {
                        sectionStr = reversePattern(sectionStr);
                    }
                    String s = sectionStr;
                    // A literal 'S' is hidden as U+FFFA. Then the zeros after ".0" take the tenths,
                    // hundredths and thousandths of the second, so "ss.00" at 7.2 s turns into "ss.20".
                    s = s.replaceAll("S", "\uFFFA");
                    if (s.indexOf(".0") > 0) {
                        int idx = s.indexOf(".0") + 1;
                        char[] c = s.toCharArray();
                        String millis = String.format("%03d", cal.getMillisecond());
                        for (int i = idx; (i < c.length) && (c[i] == '0') && (i < idx + 3); i++) {
                            c[i] = millis.charAt(i - idx);
                        }
                        s = String.valueOf(c);
                    }
                    if (isDateFormat(s)) {
                        // Quoted texts, joined where they meet, become SimpleDateFormat's '...' quotes.
                        String formatted = cal.formatPattern(s.replace("\"\"", "").replace("'", "''").replaceAll("\"([^\"]*)\"", "'$1'"));
                        formatted = formatted.replace("\uFFF5", f.getDateFormatSymbols().getShortMonths()[cal.getMonth() - 1]);
                        formatted = formatted.replaceAll("\uFFFA", "S");
                        long days = (long) d;
                        double dayFraction = d - days;
                        // The fraction of the day in whole milliseconds, for example 0.5 gives
                        // 43200000, so that elapsed [h], [m] and [s] can go past 24 h or 60 min.
                        long miliSec = (long) NumberRounding.round(dayFraction * 86400000.0D, 0);
                        if (formatted.indexOf(65534) >= 0) {
                            // [s] holds the total seconds: days*86400 plus the seconds in the
                            // fraction plus the calendar milliseconds rounded to whole seconds.
                            // For example d=1.5 gives 86400+43200, plus any millisecond rounding.
                            formatted = formatted.replaceAll("\\[\uFFFE\\]", NumberConversion.toText(days * 24L * 60L * 60L + miliSec / 1000L + NumberRounding.round(cal.getMillisecond() / 1000.0D, 0)));
                        }
                        if (formatted.indexOf(65533) >= 0) {
                            // [m] holds the total minutes; for example d=1.5 gives 1440+720=2160.
                            formatted = formatted.replaceAll("\\[\uFFFD\\]", NumberConversion.toText(days * 24L * 60L + miliSec / 60000L));
                        }
                        if (formatted.indexOf(65532) >= 0) {
                            // [h] holds the total hours; for example d=1.5 gives 24+12=36.
                            formatted = formatted.replaceAll("\\[\uFFFC\\]", NumberConversion.toText(days * 24L + miliSec / 3600000L));
                        }
                        if (formatted.indexOf(65529) >= 0) {
                            // a condition's section was doubled for DecimalFormat; one copy is kept
                            formatted = formatted.substring(0, formatted.indexOf(65529));
                        }
                        if (s.indexOf("*") > 0) {
                            // The '*' fill is checked in the pattern, while the split is made on
                            // the formatted text. The character after '*' is the fill character
                            // and goes in RepeatingChar, and the right part starts after it.
                            cellFormat_Hash.put("FormattedValueLeft", formatted.substring(0, 0 + formatted.indexOf("*")));
                            cellFormat_Hash.put("FormattedValueRight", formatted.substring(formatted.indexOf("*") + 2));
                            cellFormat_Hash.put("RepeatingChar", formatted.substring(formatted.indexOf("*") + 1, formatted.indexOf("*") + 1 + 1));
                        } else {
                            cellFormat_Hash.put("FormattedValueRight", formatted);
                        }
                        cellFormat_Hash.put("ErrorMessage", "");
                        cellFormat_Hash.put("IsDate", "true");
                        return cellFormat_Hash;
                    }
                }
            } catch (Exception ex4) {
                cellFormat_Hash.put("ErrorMessage", ex4.getMessage());
                // Only an unterminated quote stops the processing; any other date error falls
                // through to number formatting with its message kept, unless a later step succeeds
                // and clears it.
                if (ex4.getMessage().toLowerCase().equals("unterminated quote")) {
                    return cellFormat_Hash;
                }
            }
        }
        if (!isText) {
            // Number formatting starts again from the section as it was before the date
            // conversion.
            sectionStr = oldSection;
            try {
                DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance();
                decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                boolean fraction = false;
                // A backslash makes the next character a literal, joined to a quoted one beside it.
                sectionStr = normalizeExponent(replaceOutsideQuotes(sectionStr, "\\\\(.)", "\"$1\"").replace("\"\"", ""), decimalFormat);
                // Fixed denominators are checked before digit-count forms, and "??/100" before
                // "?/10", because "?/10" would also match inside "??/100".
                if (sectionStr.indexOf("?/2") >= 0) {
                    fractionNumber = toFraction(2, d, true);
                    fraction = true;
                    sectionStr = replaceOutsideQuotes(sectionStr, "(\\?\\/2)", "\uFFF8");
                } else if (sectionStr.indexOf("?/4") >= 0) {
                    fractionNumber = toFraction(4, d, true);
                    fraction = true;
                    sectionStr = replaceOutsideQuotes(sectionStr, "(\\?\\/4)", "\uFFF8");
                } else if (sectionStr.indexOf("?/8") >= 0) {
                    fractionNumber = toFraction(8, d, true);
                    fraction = true;
                    sectionStr = replaceOutsideQuotes(sectionStr, "(\\?\\/8)", "\uFFF8");
                } else if (sectionStr.indexOf("??/100") >= 0) {
                    fractionNumber = toFraction(100, d, true);
                    fraction = true;
                    sectionStr = replaceOutsideQuotes(sectionStr, "(\\?\\?\\/100)", "\uFFF8");
                } else if (sectionStr.indexOf("?/10") >= 0) {
                    fractionNumber = toFraction(10, d, true);
                    fraction = true;
                    sectionStr = replaceOutsideQuotes(sectionStr, "(\\?\\/10)", "\uFFF8");
                } else if (sectionStr.indexOf("??/16") >= 0) {
                    fractionNumber = toFraction(16, d, true);
                    fraction = true;
                    sectionStr = replaceOutsideQuotes(sectionStr, "(\\?\\?\\/16)", "\uFFF8");
                } else if (sectionStr.indexOf("???/???") >= 0) {
                    fractionNumber = toFraction(3, d, false);
                    fraction = true;
                    sectionStr = replaceOutsideQuotes(sectionStr, "(\\?\\?\\?\\/\\?\\?\\?)", "\uFFF8");
                } else if (sectionStr.indexOf("??/??") >= 0) {
                    fractionNumber = toFraction(2, d, false);
                    fraction = true;
                    sectionStr = replaceOutsideQuotes(sectionStr, "(\\?\\?\\/\\?\\?)", "\uFFF8");
                } else if (sectionStr.indexOf("?/?") >= 0) {
                    fractionNumber = toFraction(1, d, false);
                    fraction = true;
                    sectionStr = replaceOutsideQuotes(sectionStr, "(\\?\\/\\?)", "\uFFF8");
                }
                String s = "";
                // A section without digit placeholders shows only its text; a '?' there, as in the
                // zero section of the accounting formats, pads with a space.
                String text = replaceOutsideQuotes(sectionStr, "\\?", " ").split("\uFFF9")[0];
                boolean digits = fraction || !text.replaceAll("\"[^\"]*\"", "").matches("[^0#]*");
                // The pattern is applied with the U+FFF8 placeholder still in it, so DecimalFormat
                // sees it as a literal character. That literal is then replaced with the fraction
                // text. Quoted literals become DecimalFormat's '...' quotes.
                decimalFormat.applyPattern(digits ? sectionStr.replace("'", "''").replaceAll("\"([^\"]*)\"", "'$1'") : "0");
                if (fraction) {
                    // For fractions, d becomes the integer part taken from the left of '|'.
                    // DecimalFormat prints only this value, and U+FFF8 later receives the
                    // "num/den" part.
                    d = NumberConversion.toDouble(fractionNumber.substring(0, 0 + fractionNumber.indexOf("|")));
                    fractionNumber = fractionNumber.substring(fractionNumber.indexOf("|") + 1);
                }
                s = digits ? decimalFormat.format(d) : text.replace("\"", "");
                // DecimalFormat writes no sign for a positive exponent; the '+' of "E+" stays.
                if (oldSection.toUpperCase().indexOf("E+") >= 0) {
                    s = s.replaceFirst("E(\\d)", "E+$1");
                }
                if (fraction) {
                    // '#' shows no integer part 0 before a fraction
                    if ((d == 0) && (fractionNumber.indexOf("/") > 0) && (sectionStr.indexOf("0") < 0)) {
                        s = s.replaceFirst("0", "");
                    }
                    s = s.replaceAll("\uFFF8", fractionNumber);
                }
                // An empty output counts as an invalid format.
                if (s.length() == 0) {
                    cellFormat_Hash.put("ErrorMessage", "Invalid Number Format");
                } else {
                    cellFormat_Hash.put("ErrorMessage", "");
                    if (s.indexOf(65529) >= 0) {
                        s = s.replaceAll("\uFFF9", "");
                    }
                    // With a '*' fill, the text before '*' and the text after the fill character
                    // are stored apart. The fill character itself goes in RepeatingChar.
                    if (sectionStr.indexOf("*") > 0) {
                        cellFormat_Hash.put("FormattedValueLeft", s.substring(0, 0 + s.indexOf("*")));
                        cellFormat_Hash.put("FormattedValueRight", s.substring(s.indexOf("*") + 2));
                        cellFormat_Hash.put("RepeatingChar", s.substring(s.indexOf("*") + 1, s.indexOf("*") + 1 + 1));
                    } else {
                        cellFormat_Hash.put("FormattedValueRight", s);
                    }
                }
            } catch (Exception ex5) {
                cellFormat_Hash.put("ErrorMessage", ex5.getMessage());
            }
            return cellFormat_Hash;
        }
        // Only text values reach this point; they are returned as-is and left-aligned.
        cellFormat_Hash.put("FormattedValueRight", cellOriginalValue);
        cellFormat_Hash.put("Alignment", "left");
        cellFormat_Hash.put("ErrorMessage", "");
        cellFormat_Hash.put("IsDate", "false");
        return cellFormat_Hash;
    }

    /**
     * Aceasta metoda converteste numarul intr-o fractie de o anumita precizie
     *
     * @param places precizia fractiei
     * @param d numarul care se va formata
     * @param fixedDenominator true daca <code>places</code> este numitorul fix al fractiei,
     * false daca <code>places</code> este numarul de cifre al numitorului
     * @return String de forma "intreg|fractie" sau sir vid in caz de eroare
     */
    private static String toFraction(int places, double d, boolean fixedDenominator) {
        String fraction = "";
        String separator = "|";
        String sep = separator + " ";
        String sp2 = "  ";
        String sp3 = "   ";
        String all = "";
        // The padding width depends on the denominator, but callers pass the digit count (1 to 3)
        // when fixedDenominator is false and the denominator when it is true, so the branches
        // do not follow the two meanings one-to-one.
        if (fixedDenominator) {
            if (places == 3) {
                all = sep + sp3 + " " + sp3;
            } else if (places == 2) {
                all = sep + sp2 + " " + sp2;
            } else {
                all = sep + sp3;
            }
        } else if (places == 100) {
            all = sep + sp3 + " " + sp3;
        } else if (places == 16) {
            all = sep + sp2 + " " + sp2;
        } else if (places == 10) {
            all = sep + "  " + sp2;
        } else {
            all = sep + sp3;
        }
        try {
            String sign = "";
            if (d < 0.0D) {
                sign = "-";
            }
            d = Math.abs(d);
            String integerPartOnly = NumberConversion.toText((long) Math.floor(d));
            // A whole number returns at once with its sign, followed by the padding.
            if (Math.floor(d) == d) {
                return sign + integerPartOnly + all;
            }
            double fractionalPart = d - Math.floor(d);
            long numerator = 0L;
            long divisor = 1L;
            double error = 1.0D;
            double currentError;
            int leftBound = 1;
            int rightBound = 1;
            if (fixedDenominator) {
                // With a fixed denominator the loop runs once, den = places; for example 0.3 with
                // ?/4 gives num = round(0.3 * 4) = 1, so 1/4.
                leftBound = places;
                rightBound = places;
            } else {
                if (places == 1) {
                    rightBound = 9;
                }
                if (places == 2) {
                    // With digit counts, every denominator from 1 to 9, 99 or 999 is tried. The <
                    // comparison keeps the first of equally good denominators.
                    rightBound = 99;
                }
                if (places == 3) {
                    rightBound = 999;
                }
            }
            // cauta numitorul din interval care aproximeaza cel mai bine partea fractionara
            int den = leftBound;
            while (den <= rightBound) {
                long num = Math.round(fractionalPart * den);
                currentError = Math.abs((double) num / den - fractionalPart);
                if (currentError < error) {
                    numerator = num;
                    divisor = den;
                    error = currentError;
                }
                den++;
            }
            if (!fixedDenominator) {
                // Only when the fraction is given as digit counts: one common factor from 9 down
                // to 2 is taken out, but only if both parts then have exactly `places` digits.
                for (int reduce = 9; reduce > 1; reduce--) {
                    long num = Math.round(numerator / (reduce * 1.0D));
                    long reducedDivisor = Math.round(divisor / (reduce * 1.0D));
                    if (((double) numerator / reduce == num) && ((double) divisor / reduce == reducedDivisor) && (NumberConversion.toText(num).length() == places) && (NumberConversion.toText(reducedDivisor).length() == places)) {
                        numerator = num;
                        divisor = reducedDivisor;
                        break;
                    }
                }
            }
            // A fraction that rounds up to 1, for example 0.99 with ?/2 giving 2/2, is carried
            // into the integer part.
            if (numerator == divisor) {
                integerPartOnly = NumberConversion.toText(Long.parseLong(integerPartOnly) + 1L);
                numerator = 0L;
            }
            if (integerPartOnly.equals("0")) {
                if (numerator == 0L) {
                    fraction = sign + "0" + all;
                } else {
                    fraction = sign + "0" + separator + numerator + "/" + divisor;
                }
            } else if (numerator == 0L) {
                fraction = sign + integerPartOnly + all;
            } else {
                fraction = sign + integerPartOnly + separator + numerator + "/" + divisor;
            }
        } catch (Exception ex) {
            fraction = "";
        }
        return fraction;
    }

    /**
     * Aceasta metoda intoarce in parametrul <code>resultSplit</code> sectiunile
     * formatului numarului (separate prin ';') si intoarce formatul in care
     * '_x' este inlocuit cu spatiu si '@' cu un marcaj pentru text
     *
     * @param format sirul de caractere ce reprezinta formatul numarului
     * @param resultSplit Lista in care sunt salvate sectiunile formatului
     * numarului
     * @return un <code>String</code> rezultat in urma prelucrarii caracterelor
     * din cadrul formatului numarului
     * @throws Exception daca o ghilimea nu este inchisa
     */
    private static String splitSections(String format, List resultSplit) throws Exception {
        String section = "";
        int len = format.length();
        boolean insideQuotes = false;
        boolean escape = false;
        boolean repeatMode = false;
        boolean repeatModeDone = false;
        boolean underscore = false;
        char underscoreChar = ' ';
        int sectionStart = 0;
      
        String fullSection = "";
        StringBuffer splitResult = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char c2 = (char) 0;
            // c2 is the next character, or 0 at the end of the string.
            if (i + 1 < len) {
                c2 = format.toCharArray()[(i + 1)];
            }
            char c3 = format.toCharArray()[i];
            if (c3 == '"') {
                if (!insideQuotes) {
                    insideQuotes = true;
                    underscore = false;
                } else {
                    insideQuotes = false;
                    if (i + 1 == len) {
                        fullSection = "";
                        for (int sectIndex = sectionStart; sectIndex < splitResult.length(); sectIndex++) {
                            fullSection += splitResult.toString().toCharArray()[sectIndex];
                        }
                        if ((len == 1) || (i + 1 == len) && (format.toCharArray()[i - 1] != '_')) {
                            fullSection += c3;
                        }
                        resultSplit.addElement(fullSection);
                        sectionStart = splitResult.length() + 1;
                        underscore = false;
                    }
                }
                splitResult.append(c3);
            
            } else if (insideQuotes) {
                splitResult.append(c3);
                underscore = false;
            } else {
                // '_x' means a space as wide as x: a space is written and the next character is
                // skipped.
                if (c3 == '_') {
                    splitResult.append(' ');
                    underscoreChar = c2;
                    i++;
                } else if (c3 == '@') {
                    splitResult.append('\uFFF7');
                } else {
                    splitResult.append(c3);
                }
                // The section text is taken from splitResult, not from format, so '_' and '@' in
                // it are already converted; sectionStart keeps the place where the next section
                // begins.
                if ((c3 == ';') || (i + 1 == len)) {
                    fullSection = "";
                    for (int sectIndex = sectionStart; sectIndex < splitResult.length() - 1; sectIndex++) {
                        fullSection += splitResult.toString().toCharArray()[sectIndex];
                    }
                    // The last character is added by hand because the copy loop stops one short;
                    // it is not added when the format ends in '_x' or ';'.
                    if (((len == 1) || (i + 1 == len) && (format.toCharArray()[i - 1] != '_')) && (c3 != ';')) {
                        if (c3 == '@') {
                            fullSection += '\uFFF7';
                        } else {
                            fullSection += c3;
                        }
                    }
                    resultSplit.addElement(fullSection);
                    sectionStart = splitResult.length();
                    // a ';' at the end leaves an empty last section
                    if ((c3 == ';') && (i + 1 == len)) {
                        resultSplit.addElement("");
                    }

                }
            }
        }

        if (insideQuotes) {
            throw new Exception("Unterminated quote");
        }
        return splitResult.toString();

    }

    /**
     * Aceasta metoda seteaza abrevierea lunii pe o singura litera
     *
     * @param f formatul de data caruia i se seteaza simbolurile
     */
    private static void setShortMonths(SimpleDateFormat f) {
        String[] shortMonths = {"J", "F", "M", "A", "M", "J", "J", "A", "S", "O", "N", "D", ""};
        DateFormatSymbols sym = new DateFormatSymbols();
        sym.setShortMonths(shortMonths);
        f.setDateFormatSymbols(sym);
    }

    /**
     * Inlocuieste marcajul de exponent (e+, e-, E+, E-) din afara ghilimelelor
     * cu 'E' si verifica daca acesta este urmat de semn
     * @param format formatul numarului
     * @param decimalFormat formatul zecimal folosit la formatare
     * @return formatul rezultat
     */
    public static String normalizeExponent(String format, DecimalFormat decimalFormat) {
        String section = "";
        int len = format.length();
        boolean insideQuotes = false;
        boolean escape = false;
        boolean repeatMode = false;
        boolean repeatModeDone = false;
        boolean underscore = false;
        char underscoreChar = ' ';
        StringBuffer splitResult = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char c2 = (char) 0;
            if (i + 1 < len) {
                c2 = format.charAt(i + 1);
            }
            char c3 = format.charAt(i);
            if (c3 == '"') {
                if (!insideQuotes) {
                    insideQuotes = true;
                } else {
                    insideQuotes = false;
                }
                splitResult.append(c3);
            } else if (insideQuotes) {
                splitResult.append(c3);
                underscore = false;
            } else {
                // escape is never set, so this test is always true.
                if (!escape && (c3 == 'e' || c3 == 'E')) {
                    if (c2 == '+' || c2 == '-') {
                        splitResult.append('E');
                        if (c3 == 'e') {
                            resetDecimalSymbols("e", decimalFormat);
                        } else {
                            resetDecimalSymbols("E", decimalFormat);
                        }
                        i++;
                        underscore = false;
                    } else {
                        // A bare 'e' or 'E' outside quotes, as in a literal word, throws, and the
                        // number branch then reports the error.
                        throw new IllegalArgumentException("Invalid numeric pattern " + c3);
                    }
                } else {
                    splitResult.append(c3);
                }
            }
        }
        if (insideQuotes) {
            throw new IllegalArgumentException("Unterminated quote");
        }
        return splitResult.toString();

    }

    /**
     * Metoda in care se face convertirea formatului de data in format java
     *
     * @param format sirul de caractere ce reprezinta formatul numarului
     * @param f formatul de data caruia i se pot seta abrevierile lunilor
     * @return formatul convertit, sau sir vid daca ".0" apare inaintea
     * simbolurilor de data
     * @throws Exception daca o ghilimea nu este inchisa
     */
    private static String convertDatePattern(String format, SimpleDateFormat f) throws Exception {
        String section = "";
        int len = format.length();
        boolean insideQuotes = false;
        int repeatCount = 1;
        boolean repeatMode = false;
        boolean isH = false;
        if ((format.toUpperCase().indexOf("AM/PM") >= 0) || (format.toUpperCase().indexOf("A/P") >= 0)) {
            isH = true;
        }
        boolean underscore = false;
        char underscoreChar = ' ';
        int idxDateMn = Integer.MAX_VALUE;
        int idxTimeSc = Integer.MAX_VALUE;
        int open = -1;
        StringBuffer splitResult = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char c2 = (char) 0;
            if (i + 1 < len) {
                c2 = format.toCharArray()[(i + 1)];
            }
            char c3 = format.toCharArray()[i];
            if (c3 == '"') {
                if (!insideQuotes) {
                    insideQuotes = true;
                    underscore = false;
                } else {
                    insideQuotes = false;
                }
                splitResult.append(c3);
            } else if (insideQuotes) {
                splitResult.append(c3);
                underscore = false;
            } else if ((c3 == '\\') && (i + 1 < len)) {
                splitResult.append("\"");
                splitResult.append(format.toCharArray()[(i + 1)]);
                splitResult.append("\"");
                i++;
            } else if (format.toUpperCase().startsWith("AM/PM", i)) {
                // AM/PM is kept as written; format() puts in its marker.
                splitResult.append(format, i, i + 5);
                i += 4;
            } else if ((c3 == 'g') || (c3 == 'f') || (c3 == 't') || (c3 == 'z') || (c3 == '%')) {
                splitResult.append("\"");
                splitResult.append(c3);
                splitResult.append("\"");
                underscore = false;
            } else {
                if ((c3 != 'D') && (c3 != 'd')) {
                    if ((c3 != 'm') && (c3 != 'M')) {
                        if ((c3 != 'y') && (c3 != 'Y')) {
                            if ((c3 != 'h') && (c3 != 'H')) {
                                // Only the first ".0" is recorded; it is used below to decide
                                // whether this is a date section at all.
                                if ((c3 != 's') && (c3 != 'S')) {
                                    if (("" + c3 + c2).toLowerCase().equals(".0")) {
                                        idxTimeSc = idxTimeSc > i ? i : idxTimeSc;
                                    } else if (c3 == '[') {
                                        open = i;
                                    }
                                } else {
                                    c3 = 's';
                                    idxDateMn = idxDateMn > i ? i : idxDateMn;
                                }
                            } else {
                                // repeatMode is set after an h, so a following short M run, such
                                // as "h:mm", becomes minutes ('m').
                                c3 = isH ? 'h' : 'H';
                                idxDateMn = idxDateMn > i ? i : idxDateMn;
                                repeatMode = true;
                            }
                        } else {
                            c3 = 'y';
                            idxDateMn = idxDateMn > i ? i : idxDateMn;
                        }
                    } else {
                        c3 = 'M';
                        idxDateMn = idxDateMn > i ? i : idxDateMn;
                    }
                } else {
                    c3 = 'd';
                    idxDateMn = idxDateMn > i ? i : idxDateMn;
                }
                // Runs of the same letter are counted; m after M also extends the run, since both
                // were made 'M'.
                if ((c2 != c3)
                        && ((c3 != 'M') || (c2 != 'm'))
                        && ((c3 != 'H') || (c2 != 'h'))
                        && ((c3 != 'S') || (c2 != 's'))) {
                    // Three or four d's are the day's name.
                    if ((c3 == 'd') && (repeatCount > 2)) {
                        c3 = 'E';
                    }
                    // An [h], [m] or [s] letter run directly before ']' is written as U+FFFC,
                    // U+FFFD or U+FFFE. After SimpleDateFormat runs, format() swaps "[marker]" for
                    // the elapsed total.
                    if ((open == -1) || (c2 != ']')) {
                        if (repeatMode) {
                            // Five M's mean the one-letter month; they are written as U+FFF5, which
                            // format() swaps for the one-letter short name set here.
                            if ((c3 == 'M') && (repeatCount == 5)) {
                                setShortMonths(f);
                                splitResult.append('\uFFF5');
                            } else {
                                for (int r = 0; r < repeatCount; r++) {
                                    // One or two M's after an hour are minutes; the flag clears,
                                    // so later M runs are months again.
                                    if ((c3 == 'M') && (repeatCount < 3)) {
                                        splitResult.append('m');
                                        repeatMode = false;
                                    } else {
                                        splitResult.append(c3);
                                    }
                                }
                            }
                        } else if ((c3 == 'M') && (repeatCount == 5)) {
                            setShortMonths(f);
                            splitResult.append('\uFFF5');
                        } else {
                            for (int r = 0; r < repeatCount; r++) {
                                splitResult.append(c3);
                            }
                        }
                        repeatCount = 1;
                    } else {
                        if (c3 == 'H') {
                            splitResult.append('\uFFFC');
                        } else if (c3 == 'M') {
                            splitResult.append('\uFFFD');
                        } else if (c3 == 's') {
                            splitResult.append('\uFFFE');
                        } else {
                            splitResult.append(c3);
                        }
                        repeatCount = 1;
                        open = -1;
                    }
                } else {
                    repeatCount++;
                    underscore = true;
                }
            }
        }
        if (insideQuotes) {
            throw new Exception("Unterminated quote");
        }
        // Returns "" when a ".0" comes before every date letter or there are no date letters;
        // callers read "" as "not a date".
        if (idxTimeSc > idxDateMn) {
            return splitResult.toString();
        }
        return "";
    }

    /**
     * Aceasta metoda parcurge formatul in ordine inversa si transforma in
     * minute (m) grupurile scurte de M care preced secundele
     *
     * @param format sirul de caractere ce reprezinta formatul numarului
     * @return un String, rezultatul formatarii textului
     * @throws Exception daca o ghilimea nu este inchisa
     */
    private static String reversePattern(String format) throws Exception {
        String fPattern = format;
        char[] mainArr = fPattern.toCharArray();
        fPattern = "";
        for (int i = mainArr.length - 1; i >= 0; i--) {
            fPattern += mainArr[i];
        }
        String section = "";
        int len = fPattern.length();
        boolean insideQuotes = false;
        boolean escape = false;
        int repeatCount = 1;
        boolean repeatMode = false;
        boolean incrementTime = false;
        boolean underscore = false;
        char underscoreChar = ' ';
        StringBuffer splitResult = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char c2 = (char) 0;
            if (i + 1 < len) {
                c2 = fPattern.toCharArray()[i + 1];
            }
            char c3 = fPattern.toCharArray()[i];
            if (c3 == '"') {
                if (!insideQuotes) {
                    insideQuotes = true;
                } else {
                    insideQuotes = false;
                }
                splitResult.append(c3);
            } else if (insideQuotes) {
                splitResult.append(c3);
            } else {
                if (c3 == 's') {
                    incrementTime = true;
                } else if ((c3 == 'y') || (c3 == 'd') || (c3 == 'H')) {
                    incrementTime = false;
                }
                // The reversed scan also groups 'M' followed by 'm', in the same way as the
                // forward pass.
                if ((c2 == c3) || ((c3 == 'M') && (c2 == 'm'))) {
                    repeatCount++;
                } else {
                    if (incrementTime) {
                        for (int r = 0; r < repeatCount; r++) {
                            // A run shorter than 3 is minutes; one conversion turns the flag off,
                            // so only the nearest M run before the seconds changes.
                            if ((c3 == 'M') && (repeatCount < 3)) {
                                splitResult.append('m');
                                incrementTime = false;
                            } else {
                                splitResult.append(c3);
                            }
                        }
                    } else {
                        for (int r = 0; r < repeatCount; r++) {
                            splitResult.append(c3);
                        }
                    }
                    repeatCount = 1;
                }
            }
        }
        if (insideQuotes) {
            throw new Exception("Unterminated quote");
        }
        return reverse(splitResult.toString());

    }

    /**
     * Aceasta metoda inverseaza ordinea caracterelor unui <code>String</code>
     *
     * @param oldStr sirul de inversat
     * @return sirul inversat
     */
    private static String reverse(String oldStr) {
        char[] mainArr = oldStr.toCharArray();
        StringBuffer result = new StringBuffer();
        for (int i = mainArr.length - 1; i >= 0; i--) {
            result.append(mainArr[i]);
        }
        return result.toString();
    }

    /**
     * Aceasta metoda reaplica simbolurile zecimale ale formatului; optiunea
     * primita nu schimba simbolurile
     *
     * @param option simbolul de exponent gasit in format ("e" sau "E")
     * @param decimalFormat formatul zecimal al numarului
     */
    public static void resetDecimalSymbols(String option, DecimalFormat decimalFormat) {
        DecimalFormatSymbols dfs = decimalFormat.getDecimalFormatSymbols();
        option.equals("E");
        decimalFormat.setDecimalFormatSymbols(dfs);
    }

    /**
     * Aceasta metoda verifica daca intr-un <code>String</code> exista conditii
     * de tipul "<, <>, >", etc
     *
     * @param s <code>String</code> unde se cauta
     * @return true daca intr-un <code>String</code> exista conditii de tipul
     * "<, <>, >", etc
     */
    private static boolean hasCondition(String s) {
        // The checks go from longer operators to shorter ones, so "[<>" and "[<=" are not taken as
        // "[<".
        if (s.indexOf("[<>") >= 0) {
            return !findBracketed(s, "\\[<>").toLowerCase().equals("not find");
        }
        if (s.indexOf("[<=") >= 0) {
            return !findBracketed(s, "\\[<=").toLowerCase().equals("not find");
        }
        if (s.indexOf("[<") >= 0) {
            return !findBracketed(s, "\\[<").toLowerCase().equals("not find");
        }
        if (s.indexOf("[>=") >= 0) {
            return !findBracketed(s, "\\[>=").toLowerCase().equals("not find");
        }
        if (s.indexOf("[>") >= 0) {
            return !findBracketed(s, "\\[>").toLowerCase().equals("not find");
        }
        if (s.indexOf("[=") >= 0) {
            return !findBracketed(s, "\\[=").toLowerCase().equals("not find");
        }
        return false;

    }

    /**
     * Aceasta metoda preia din cadrul unui <code>String</code> prima conditie
     * dintre paranteze patrate aflata in afara ghilimelelor
     *
     * @param stringToFindIn <code>String</code> unde se face cautarea
     * @param bracketed inceputul conditiei cautate
     * @return textul gasit, inclusiv parantezele patrate, sau "Not Find"
     */
    private static String findBracketed(String stringToFindIn, String bracketed) {
        Matcher m = null;
        // The bracket body may hold letters, digits, '|', '.' and '-'.
        Pattern p = Pattern.compile(bracketed + "[\\p{Alnum}|.-]" + "*\\]");
        m = p.matcher(stringToFindIn);
        boolean found = m.find();
        while (found) {
            int i = m.start();
            if (!isInsideQuotes(stringToFindIn, i)) {
                return m.group();
            }
            found = m.find();
        }
        return "Not Find";
    }

    /**
     * Aceasta metoda verifica daca valoarea indeplineste conditia specificata
     * in sectiunea din formatul numerelor.
     *
     * @param section sectiunea care contine conditia
     * @param d valoarea de verificat
     * @return true in cazul in care conditia este indeplinita
     */
    private static boolean conditionMatches(String section, double d) {
        boolean match = false;
        double value = 0;
        String numStr = "";
        double limit = 0;
        try {
            if (section.indexOf("[<>") >= 0) {
                numStr = findBracketed(section, "\\[<>");
                // Drops the 3 operator characters and the closing ']'; for example "[<>10]" gives
                // "10".
                limit = NumberConversion.toDouble(numStr.substring(3, 3 + numStr.length() - 1 - 3));
                return d != limit;
            }
            if (section.indexOf("[<=") >= 0) {
                numStr = findBracketed(section, "\\[<=");
                limit = NumberConversion.toDouble(numStr.substring(3, 3 + numStr.length() - 1 - 3));
                return d <= limit;
            }
            if (section.indexOf("[<") >= 0) {
                numStr = findBracketed(section, "\\[<");
                limit = NumberConversion.toDouble(numStr.substring(2, 2 + numStr.length() - 1 - 2));
                return d < limit;
            }
            if (section.indexOf("[>=") >= 0) {
                numStr = findBracketed(section, "\\[>=");
                limit = NumberConversion.toDouble(numStr.substring(3, 3 + numStr.length() - 1 - 3));
                return d >= limit;
            }
            if (section.indexOf("[>") >= 0) {
                numStr = findBracketed(section, "\\[>");
                limit = NumberConversion.toDouble(numStr.substring(2, 2 + numStr.length() - 1 - 2));
                return d > limit;
            }
            if (section.indexOf("[=") >= 0) {
                numStr = findBracketed(section, "\\[=");
                limit = NumberConversion.toDouble(numStr.substring(2, 2 + numStr.length() - 1 - 2));
                return d == limit;
            }
        } catch (Exception _ex) {
        }
        return match;

    }

    /**
     * Aceasta metoda sterge conditia dintre paranteze patrate dintr-un
     * <code>String</code>.
     *
     * @param section sirul de formatat
     * @return un String rezultat in urma stergerii conditiei
     */
    private static String stripCondition(String section) {
        String bracketed = "[\\p{Alnum}|.-]";
        try {
            if (section.indexOf("[<>") >= 0) {
                return replaceOutsideQuotes(section, "\\[<>" + bracketed + "*\\]", "");
            }
            if (section.indexOf("[<=") >= 0) {
                return replaceOutsideQuotes(section, "\\[<=" + bracketed + "*\\]", "");
            }
            if (section.indexOf("[<") >= 0) {
                return replaceOutsideQuotes(section, "\\[<" + bracketed + "*\\]", "");
            }
            if (section.indexOf("[>=") >= 0) {
                return replaceOutsideQuotes(section, "\\[>=" + bracketed + "*\\]", "");
            }
            if (section.indexOf("[>") >= 0) {
                return replaceOutsideQuotes(section, "\\[>" + bracketed + "*\\]", "");
            }
            if (section.indexOf("[=") >= 0) {
                return replaceOutsideQuotes(section, "\\[=" + bracketed + "*\\]", "");
            }
        } catch (Exception _ex) {
        }
        return section;

    }

    /**
     * Aceasta metoda extrage culoarea dintr-o sectiune a formatului numarului
     *
     * @param section sirul de formatat
     * @return un tabel cu urmatoarele chei: Color (culoarea gasita sau null),
     * Format (sectiunea fara culoare)
     * @throws Exception daca extragerea culorii esueaza
     */
    private static PropertyTable extractColor(String section) throws Exception {
        PropertyTable oneSection = new PropertyTable();
        oneSection.put("Color", null);
        try {
            for (int l = 0; l < colorNames.length; l++) {
                String token = colorNames[l];
                int counter;
                for (int index = section.toLowerCase().indexOf(token.toLowerCase(), 0); index >= 0; index = section.toLowerCase().indexOf(token.toLowerCase(), counter)) {
                    counter = index + 1;
                    // A match is skipped only when it is quoted on both sides ("[red]"). A match
                    // at index 0 is always taken.
                    if ((index == 0) || (index > 0) && ((section.toCharArray()[index - 1] != '"') || (index + token.length() >= section.length()) || (section.toCharArray()[index + token.length()] != '"'))) {
                        oneSection.put("Color", toColor(token.substring(1, 1 + token.length() - 1 - 1)));
                        String oldSect = section;
                        section = "";
                        section = oldSect.substring(0, 0 + index) + oldSect.substring(index + token.length());
                        break;
                    }
                }
                if (oneSection.get("Color") != null) {
                    break;
                }
            }
            oneSection.put("Format", section);
            return oneSection;
        } catch (Exception _ex) {
        }
        throw new Exception("Invalid Color");

    }

    /**
     * Aceasta metoda verifica daca un caracter dintr-un <code>String</code>
     * se afla intre ghilimele
     *
     * @param s <code>String</code> de verificat
     * @param index pozitia verificata
     * @return true daca pozitia se afla intre ghilimele
     */
    private static boolean isInsideQuotes(String s, int index) {
        boolean bInsideQuotes = false;
        for (int i = 0; i < index; i++) {
            if (s.toCharArray()[i] == '"') {
                if (!bInsideQuotes) {
                    bInsideQuotes = true;
                } else {
                    bInsideQuotes = false;
                }
            }
        }
        return bInsideQuotes;
    }

    /**
     * Aceasta metoda formateaza un <code>String</code> prin inlocuirea
     * potrivirilor din afara ghilimelelor
     *
     * @param origSection sirul original
     * @param matchPattern pattern-ul cu "potriviri"
     * @param replacePattern pattern care va fi prezent in rezultat
     * @return un String cu potrivirile din afara ghilimelelor inlocuite
     */
    public static String replaceOutsideQuotes(String origSection, String matchPattern, String replacePattern) {
        Pattern p = Pattern.compile(matchPattern);
        StringBuffer result = new StringBuffer();
        Matcher m = p.matcher(origSection);
        boolean found = m.find();
        while (found) {
            int i = m.start();
            if (!isInsideQuotes(origSection, i)) {
                // replacePattern is a regex replacement string, so '$' and '\' in it have special
                // meaning.
                m.appendReplacement(result, replacePattern);
            }
            found = m.find();
        }
        m.appendTail(result);
        return result.toString();
    }

    /**
     * Aceasta metoda realizeaza conversia tag-urilor de localizare regionala in
     * format java
     *
     * @param format sirul de caractere ce reprezinta formatul obiectului
     * @return un String cu tag-urile convertite, sau sir vid daca nu exista tag-uri
     */
    private static String convertLocaleTags(String format) {
        String section;
        String newSection;
        boolean formatFound = false;
        String bracketed = "[[\\x00-\\xFF]|\\p{Sc}]";
        String curSymbol = "[\\p{Alnum}|\\p{Sc}|\\/|\\.|\u00f6]";
        Pattern p = Pattern.compile("(\\[\\$" + curSymbol + "*-[" + bracketed + "&&[^\\]]]*\\])|(\\[\\$" + curSymbol + "*\\])");
        StringBuffer result = new StringBuffer();
        Matcher m = p.matcher(format);
        section = "";
        boolean found = m.find();
        while (found) {
            newSection = m.group();
            int i = m.start();
            if (!isInsideQuotes(format, i)) {
                section = "";
                if (newSection.indexOf("-") >= 0) {
                    section = "\"" + newSection.substring(2, newSection.indexOf("-")) + "\"";
                } else {
                    section = "\"" + newSection.substring(2, newSection.length() - 1) + "\"";
                }
                // A tag without a symbol adds nothing.
                if (section.length() == 2) {
                    section = "";
                }
                // '$' and '\' are hidden for appendReplacement, which would read them as group
                // references, and are put back after the loop.
                section = section.replace('$', '\uFFFF').replace('\\', '\uFFFE');
                m.appendReplacement(result, section);
                formatFound = true;
            }
            found = m.find();
        }
        m.appendTail(result);
        if (formatFound) {
            return result.toString().replace('\uFFFF', '$').replace('\uFFFE', '\\');
        }
        return "";

    }

    /**
     * Aceasta metoda inlocuieste cifrele din formatele speciale cu cratima
     * (ex. numere de telefon) cu cifrele numarului
     *
     * @param pattern sirul care se formateaza
     * @param number numarul de formatat
     * @return un String reprezentand rezultatul substituirii, sau sir vid daca
     * formatul nu este de acest tip
     */
    private static String applyDigitPlaceholders(String pattern, String number) {
        String newSection = replaceOutsideQuotes(pattern, "E-", "\uFFFF");
        if (newSection.indexOf("\uFFFF") >= 0) {
            return "";
        }
        newSection = replaceOutsideQuotes(newSection, "e-", "\uFFFF");
        if (newSection.indexOf("\uFFFF") >= 0) {
            return "";
        }
        Matcher m = null;
        String s = "";
        String newSection2 = "";
        String graph = "[\\p{Graph}|\\p{Space}]";
        // The four patterns are tried in order: 0-0, (#)#-#, #-#, then 0-0-0. The leading and
        // trailing [^"] keep fully quoted sections out.
        Pattern p = Pattern.compile("\\A[^\"]" + graph + "*[0]" + graph + "*-" + graph + "*[0]" + graph + "*[^\"]\\z");
        m = p.matcher(pattern);
        if (m.find()) {
            newSection = "";
            newSection2 = replacePlaceholders(pattern, '0', number);
        } else {
            p = Pattern.compile("\\A[^\"]\\(" + graph + "*[#]" + graph + "*\\)" + graph + "*[#]" + graph + "*-" + graph + "*[#]" + graph + "*[^\"]\\z");
            m = p.matcher(pattern);
            if (m.find()) {
                newSection = "";
                newSection2 = replacePlaceholders(pattern, '#', number);
            } else {
                p = Pattern.compile("\\A[^\"]" + graph + "*[#]" + graph + "*-" + graph + "*[#]" + graph + "*[^\"]\\z");
                m = p.matcher(pattern);
                if (m.find()) {
                    newSection = "";
                    newSection2 = replacePlaceholders(pattern, '#', number);
                } else {
                    p = Pattern.compile("\\A[^\"]" + graph + "*[0]" + graph + "*-" + graph + "*[0]" + graph + "*-" + graph + "*[0]" + graph + "*[^\"]\\z");
                    m = p.matcher(pattern);
                    if (m.find()) {
                        newSection = "";
                        newSection2 = replacePlaceholders(pattern, '0', number);
                    }
                }
            }
        }
        return newSection2;

    }

    /**
     * Aceasta metoda inlocuieste, de la dreapta la stanga, caracterele
     * <code>digit</code> din format cu cifrele numarului
     *
     * @param pattern sirul cu potriviri
     * @param digit caracterul de inlocuit
     * @param number cifrele care se insereaza
     * @return un String reprezentand rezultatul inlocuirii
     */
    private static String replacePlaceholders(String pattern, char digit, String number) {
        char[] patternArr = pattern.toCharArray();
        char[] numArr = number.toCharArray();
        StringBuffer resultStr = new StringBuffer();
        int numberIndex = numArr.length - 1;
        int sharpIndex = 0;
        for (int i = patternArr.length - 1; i >= 0; i--) {
            if ((patternArr[i] == digit) && (numberIndex > -1)) {
                resultStr.append(numArr[numberIndex]);
                numberIndex--;
                sharpIndex = i;
            } else {
                resultStr.append(patternArr[i]);
            }
        }
        String s = resultStr.toString();
        if (numberIndex >= 0) {
            // Digits left over go before the leftmost placeholder; the +2 puts back the digit
            // already placed there along with the extras.
            s = s.substring(0, 0 + patternArr.length - sharpIndex - 1) + reverse(number.substring(0, 0 + numberIndex + 2)) + s.substring(patternArr.length - sharpIndex, patternArr.length - sharpIndex + s.length() - (patternArr.length - sharpIndex));
        }
        if (digit == '#') {
            // Any '#' left over is removed, so short numbers leave no placeholder behind.
            return reverse(s).replaceAll("#", "");
        }
        return reverse(s);
    }

    /**
     * Aceasta metoda intoarce un obiect de tip <code>Color</code> in
     * functie de valoarea primita
     *
     * @param colorStr String cu valoarea culorii
     * @return un obiect de tip Culoare in functie de parametrul colorStr
     */
    private static Color toColor(String colorStr) {
        if (colorStr.toLowerCase().equals("black")) {
            return Color.black;
        }
        if (colorStr.toLowerCase().equals("cyan")) {
            return Color.cyan;
        }
        if (colorStr.toLowerCase().equals("magenta")) {
            return Color.magenta;
        }
        if (colorStr.toLowerCase().equals("white")) {
            return Color.white;
        }
        if (colorStr.toLowerCase().equals("blue")) {
            return Color.blue;
        }
        if (colorStr.toLowerCase().equals("green")) {
            return Color.green;
        }
        if (colorStr.toLowerCase().equals("red")) {
            return Color.red;
        }
        if (colorStr.toLowerCase().equals("yellow")) {
            return Color.yellow;
        }
        // A color name not in the list gives black.
        return Color.black;

    }

    /**
     * Aceasta metoda intoarce false in cazul in care toate caracterele din
     * afara ghilimelelor sunt caractere ASCII fara semnificatie de data
     * (separatori sau G, F, w, W, k, K, z)
     *
     * @param sFormat sirul de identificat
     * @return true in cazul in care formatul contine simboluri de data
     */
    private static boolean isDateFormat(String sFormat) {
        boolean bInsideQuotes = false;
        int count = 0;
        int len = sFormat.length();
        for (int i = 0; i < len; i++) {
            char c = sFormat.toCharArray()[i];
            if (c == '"') {
                if (!bInsideQuotes) {
                    bInsideQuotes = true;
                } else {
                    bInsideQuotes = false;
                }
            }
            if (!bInsideQuotes) {
                // 'h' is treated as 'H' here, so it is always a date letter.
                char ch = (c != 'h') ? c : 'H';
                if (((((ch < 'a') || (ch > 'z')) && ((ch < 'A') || (ch > 'Z'))) || (ch == 'G') || (ch == 'F') || (ch == 'w') || (ch == 'W') || (ch == 'k') || (ch == 'K') || (ch == 'z')) && (ch < '\u0080')) {
                    count++;
                }
            }
        }
        if (count == len) {
            return false;
        }
        return true;

    }

}
