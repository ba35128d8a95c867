package ObnoTec;

import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.b.WorkbookData;
import ObnoTec.c.b.BiffConstants;

/**
 * Contains an Excel document
 *
 */
public class ExcelDocument {

    private String productName = "ObnoTec Professional for JAVA";
    private String productVersion = "9.0.0";
    private String errorLog = "";
    private License license;
    protected WorkbookData workbook;
    private ExcelOptions options;
    protected TreeNode VB;
    private TreeNode parseTree;
    protected List ExcelTabs;
    private String detailsMessage = "Jdw|ZQV$okhhrvg%imog%lw#ptw$ycqlh$";

    /**
     * Checks the license key and extracts the details
     * @param sk : the license key
     * @return  String array
     * @throws Exception
     */
    private String[] parseLicense(String sk) throws Exception {
        // Every rejection below uses this one message, so a caller cannot tell which check failed;
        // each rejection except two also appends it to errorLog.
        String prodMessage = productName + " " + productVersion + ": " + decodeBanner(detailsMessage);

        String newS1 = "";
        for (int i = 0; i < sk.length(); i++) {
            // Every sixth character (indices 5, 11, 17, ...) must be '-' and is dropped; all other
            // characters are kept in order.
            if (i != 0 && (i + 1) % 6 == 0) {
                char c = sk.toCharArray()[i];
                if (!(c == '-')) {
                    errorLog = errorLog + prodMessage + "\n\r";
                    throw new Exception(prodMessage);
                }
            } else {
                newS1 = newS1 + sk.toCharArray()[i];
            }
        }

        String newS2 = "";
        short shiftFactor = 3;
        short cipheredChar = 3;
        char s[] = newS1.toCharArray();

        // At each marker position, two characters collapse into one: either two digits give a
        // character code ("65" gives 'A'), or a doubled character gives itself. Markers fall at 3,
        // 9, 12, 16, 22, ..., because the step cycles through 6, 3 and 4.
        for (int i = 0; i < newS1.length(); i++) {
            if (i == cipheredChar) {
                if (s[i] >= 48 && s[i] <= 57) {
                    try {
                        // A digit marker in the last position makes s[i + 1] fail, and that is
                        // reported as prodMessage.
                        String number = Character.toString(s[i]) + s[i + 1];
                        i += 2;
                        int shift = Integer.parseInt(number);
                        newS2 = newS2 + (char) shift;
                    } catch (Exception e) {
                        errorLog = errorLog + prodMessage + "\n\r";
                        throw new Exception(prodMessage);
                    }
                } else {
                    if (s[i] == s[i + 1]) {
                        newS2 = newS2 + s[i];
                        i += 2;
                    } else {
                        errorLog = errorLog + prodMessage + "\n\r";
                        throw new Exception(prodMessage);
                    }
                }

                if (shiftFactor == 3) {
                    shiftFactor = 5;
                } else if (shiftFactor == 5) {
                    shiftFactor = 2;
                } else if (shiftFactor == 2) {
                    shiftFactor = 3;
                }

                cipheredChar += 1 + shiftFactor;
                // Together with i += 2, this makes the loop resume right after the consumed pair.
                i--;

            } else {
                newS2 = newS2 + s[i];
            }
        }
        // S2 done 
        short[] shifts = {1, 5, 8, 9, 5, 3, 9, 1, 6, 1};
        String newS3 = "";

        s = newS2.toCharArray();
        for (int i = 0; i < newS2.length(); i++) {
            short shift;
            if (i % 2 == 0) {
                // Even positions move back and odd positions move forward. Letters and digits wrap
                // within their own range, so 'A' minus 1 gives 'Z' and 'Z' plus 5 gives 'E'. '!',
                // '?' and all other characters stay unchanged.
                shift = (short) (s[i] - shifts[i % shifts.length]);
            } else {
                shift = (short) (s[i] + shifts[i % shifts.length]);
            }

            if (s[i] >= 65 && s[i] <= 90) {
                if (shift > 90) {
                    shift = (short) (64 + (shift - 90));
                }
                if (shift < 65) {
                    shift = (short) (91 - (65 - shift));
                }
            } else if (s[i] >= 48 && s[i] <= 57) {
                if (shift > 57) {
                    shift = (short) (47 + (shift - 57));
                }
                if (shift < 48) {
                    shift = (short) (58 - (48 - shift));
                }

            } else if (s[i] == 33) {
                shift = 33;
            } else if (s[i] == 63) {
                shift = 63;
            } else {
                shift = (short) s[i];
            }

            newS3 = newS3 + (char) shift;
        }

        // S3 done   
        short[] shifts2 = new short[11];
        String newS4 = "";

        // shifts2[6] is never set, so it stays 0, and characters at positions 6, 17, 28, ... pass
        // through this step unchanged.
        shifts2[0] = 4;
        shifts2[1] = 5;
        shifts2[2] = 6;
        shifts2[3] = 5;
        shifts2[4] = 9;
        shifts2[5] = 9;
        shifts2[7] = 9;
        shifts2[8] = 5;
        shifts2[9] = 9;
        shifts2[10] = 4;

        s = newS3.toCharArray();
        for (int i = 0; i < newS3.length(); i++) {
            // This step only subtracts, so only the lower wrap is needed; for example, '0' minus 9
            // wraps to '1'.
            short shift = (short) (s[i] - shifts2[i % shifts2.length]);

            if (s[i] >= 65 && s[i] <= 90) {
                if (shift < 65) {
                    shift = (short) (91 - (65 - shift));
                }
            } else if (s[i] >= 48 && s[i] <= 57) {
                if (shift < 48) {
                    shift = (short) (58 - (48 - shift));
                }

            } else if (s[i] == 33) {
                shift = 33;
            } else if (s[i] == 63) {
                shift = 63;
            } else {
                shift = (short) s[i];
            }

            newS4 = newS4 + (char) shift;
        }

        // S4 done
        short[] shifts3 = {5, 5, 2, 9, 3, 9, 3, 4, 5, 9, 3};
        String newS5 = "";

        s = newS4.toCharArray();

        for (int i = 0; i < newS4.length(); i++) {
            // Besides the shift, this step turns '!' into a space, '$' into ',' and '%' into '.'.
            // '?' is kept because it separates the fields parsed below.
            short shift = (short) (s[i] - shifts3[i % shifts3.length]);

            if (s[i] >= 65 && s[i] <= 90) {
                if (shift < 65) {
                    shift = (short) (91 - (65 - shift));
                }
            } else if (s[i] >= 48 && s[i] <= 57) {
                if (shift < 48) {
                    shift = (short) (58 - (48 - shift));
                }
            } else if (s[i] == 33) {
                shift = 32;
            } else if (s[i] == 63) {
                shift = 63;
            } else if (s[i] == 36) {
                shift = 44;
            } else if (s[i] == 37) {
                shift = 46;
            } else {
                shift = (short) s[i];
            }
            newS5 = newS5 + (char) shift;
        }

        // An index of 0 or below means either an empty field or no separator, and both are
        // rejected.
        int i1 = newS5.indexOf("?");
        if (i1 <= 0) {
            errorLog = errorLog + prodMessage + "\n\r";
            throw new Exception(prodMessage);
        }

        String n1 = newS5.substring(0, 0 + i1);
        newS5 = newS5.substring(i1 + 1);

        int i2 = newS5.indexOf("?");
        if (i2 <= 0) {
            errorLog = errorLog + prodMessage + "\n\r";
            throw new Exception(prodMessage);
        }

        String n2 = newS5.substring(0, 0 + i2);
        newS5 = newS5.substring(i2 + 1);

        int i3 = newS5.indexOf("?");
        if (i3 <= 0) {
            errorLog = errorLog + prodMessage + "\n\r";
            throw new Exception(prodMessage);
        }

        String n3 = newS5.substring(0, 0 + i3);
        newS5 = newS5.substring(i3 + 1);

        try {
            // This only checks that n3 is a valid int within int range; the value itself is
            // returned as text.
            Integer.parseInt(n3);
        } catch (Exception ex) {
            errorLog = errorLog + prodMessage + "\n\r";
            throw new Exception(prodMessage);
        }

        int i4 = newS5.indexOf("?");
        if (i4 <= 0) {
            throw new Exception(prodMessage);
        }

        String n4 = newS5.substring(0, 0 + i4);
        newS5 = newS5.substring(i4 + 1);

        // Spelled-out digits become digits before the check, so "ONETWO" becomes "12".
        n4 = n4.replaceAll("ZERO", "0");
        n4 = n4.replaceAll("ONE", "1");
        n4 = n4.replaceAll("TWO", "2");
        n4 = n4.replaceAll("THREE", "3");
        n4 = n4.replaceAll("FOUR", "4");
        n4 = n4.replaceAll("FIVE", "5");
        n4 = n4.replaceAll("SIX", "6");
        n4 = n4.replaceAll("SEVEN", "7");
        n4 = n4.replaceAll("EIGHT", "8");
        n4 = n4.replaceAll("NINE", "9");

        try {
            Integer.parseInt(n4);
        } catch (Exception ex) {
            errorLog = errorLog + prodMessage + "\n\r";
            throw new Exception(prodMessage);
        }

        // n2 is two 4-character codes. The first must be PD0C or LNS0 and sets isProfissional; the
        // second must be VPHS or LNS0 and sets isServer.
        if (n2.length() != 8) {
            errorLog = errorLog + prodMessage + "\n\r";
            throw new Exception(prodMessage);
        }
        String s1 = n2.substring(0, 4);
        if (!s1.equals("PD0C") && !s1.equals("LNS0")) {
            errorLog = errorLog + prodMessage + "\n\r";
            throw new Exception(prodMessage);
        }

        boolean isProfissional = s1.equals("PD0C");
        n2 = n2.substring(4, 4 + n2.length() - 4);
        boolean isServer = false;
        if (n2.equals("VPHS") || n2.equals("LNS0")) {
            isServer = n2.equals("VPHS");
        } else {
            errorLog = errorLog + prodMessage + "\n\r";
            throw new Exception(prodMessage);
        }

        i1 = newS5.indexOf("?");
        if (i1 <= 0) {
            throw new Exception(prodMessage);
        }

        String n5 = newS5.substring(0, 0 + i1);
        newS5 = newS5.substring(i1 + 1);

        String licenceType;

        // The match ignores case, and the code is mapped to a one-letter type.
        if (n5.equalsIgnoreCase("RDP")) {
            licenceType = "S";
        } else if (n5.equalsIgnoreCase("CDU")) {
            licenceType = "D";
        } else if (n5.equalsIgnoreCase("SPH")) {
            licenceType = "T";
        } else {
            errorLog = errorLog + prodMessage + "\n\r";
            throw new Exception(prodMessage);
        }

        // Everything after the fifth '?' is taken as n6, so any further '?' makes the parse below
        // fail.
        String n6 = newS5;

        n6 = n6.replaceAll("ZERO", "0");
        n6 = n6.replaceAll("ONE", "1");
        n6 = n6.replaceAll("TWO", "2");
        n6 = n6.replaceAll("THREE", "3");
        n6 = n6.replaceAll("FOUR", "4");
        n6 = n6.replaceAll("FIVE", "5");
        n6 = n6.replaceAll("SIX", "6");
        n6 = n6.replaceAll("SEVEN", "7");
        n6 = n6.replaceAll("EIGHT", "8");
        n6 = n6.replaceAll("NINE", "9");

        try {
            Integer.parseInt(n6);
        } catch (Exception ex) {
            errorLog = errorLog + prodMessage + "\n\r";
            throw new Exception(prodMessage);
        }
        // The array order is name field, professional flag, server flag, n3, n4, type letter, n6.
        return new String[]{n1, Boolean.toString(isProfissional), Boolean.toString(isServer), n3, n4, licenceType, n6};
    }

    // Shifts every character one code point back
    private String shiftCharsBack(String s) {
        short shift;
        String newS = "";
        for (int i = 0; i < s.length(); i++) {
            shift = (short) s.toCharArray()[i];
            shift -= 1;
            newS = newS + (char) shift;
        }

        return newS;
    }

    // Decodes a message stored with shifted characters
    private String decodeBanner(String s) {
        String newS = "";
        short shift;
        // Together with shiftCharsBack, the first character drops by 5 in total and the second by
        // 3.
        int[] shifts = {4, 2, 3, 2, 1};
        s = shiftCharsBack(s);

        for (int i = 0; i < s.length(); i++) {
            shift = (short) s.toCharArray()[i];
            shift -= shifts[i % shifts.length];
            newS = newS + (char) shift;
        }

        return newS;
    }

    /**
     * Disposes the document
     */
    public void Dispose() {
        if (workbook != null) {
            workbook.Dispose();
        }

        if (ExcelTabs != null) {
            for (int i = 0; i < ExcelTabs.size(); i++) {
                ((ExcelSheet) ExcelTabs.elementAt(i)).Dispose();
            }
            ExcelTabs.clear();
        }

        // workbook is disposed but keeps its reference.
        ExcelTabs = null;
        options = null;
        VB = null;

        // This only asks the JVM to collect garbage; collection is not guaranteed.
        System.gc();
    }

    /**
     * Gets which is the last used column in a worksheet
     * @param worksheet
     * @return int
     */
    private int getLastUsedColumn(ExcelWorksheet worksheet) {
        ExcelTable table = worksheet.easy_getExcelTable();
        int col = 0;
        boolean columnFound = false;

        // The scan runs from the rightmost column and stops at the first one holding any cell. A
        // sheet with no cells also returns 0, the same as a sheet using only column 0.
        for (int c = table.ColumnCount() - 1; c >= 0 && !columnFound; c--) {
            for (int lin = 0; lin < table.RowCount(); lin++) {
                ExcelCell cell = table.easy_getCellAt(lin, c);

                if (cell != null) {
                    col = c;
                    columnFound = true;
                    break;
                }
            }
        }

        return col;
    }

    /**
     * Gets an exact clone of the current document
     * @return Excel document
     */
    public ExcelDocument Clone() {
        // The global BIFF counters are saved and restored around the constructor, so making the
        // copy leaves them as they were.
        int savedCounter = BiffConstants.globalCounter;
        int savedOffset = BiffConstants.globalOffset;

        ExcelDocument result = new ExcelDocument();

        BiffConstants.globalCounter = savedCounter;
        BiffConstants.globalOffset = savedOffset;

        result.easy_setOptions(easy_getOptions().Clone());
        result.setSummaryInformation(this.getSummaryInformation());
        result.setDocumentSummaryInformation(this.getDocumentSummaryInformation());
        result.setTheme(this.getTheme());

        if (workbook != null) {
            result.workbook = workbook.copy();
        }

        int n = this.SheetCount();
        for (int i = 0; i < n; i++) {
            ExcelSheet sheet = this.easy_getSheetAt(i);
            if (sheet instanceof ExcelWorksheet) {
                // Sheets that are neither worksheets nor chart sheets are not copied, which can
                // shift later sheet positions.
                result.easy_addWorksheet((ExcelWorksheet) sheet.Clone());
            } else if (sheet instanceof ExcelChartSheet) {
                result.easy_addChart((ExcelChartSheet) sheet.Clone());
            }
        }

        // This runs after all sheets are added, so the index refers to sheets that exist in the
        // copy.
        result.setCurrentSheet(this.getCurrentSheet());
        // VB is shared by reference, not copied.
        result.VB = this.VB;
        return result;
    }

}
