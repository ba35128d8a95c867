package ObnoTec;

import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.Util.log.ErrorLogger;
import ObnoTec.model.WorkbookData;
import ObnoTec.xls.biff.BiffConstants;
import ObnoTec.ole.SectorChain;
import ObnoTec.pivot.XmlSpreadsheetWriter;
import ObnoTec.pivot.SheetDataLoader;
import ObnoTec.format.RangeParser;
import ObnoTec.pivot.PackageExtractor;
import ObnoTec.format.WorkbookSheetReader;
import ObnoTec.pivot.archive.EncryptedPackageExtractor;
import ObnoTec.Util.io.BiffReader;
import ObnoTec.Util.io.TempDirectoryCleaner;
import ObnoTec.ole.OleWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.Random;

public class ExcelDocument {
    protected String sDocumentFilePath = "";
    /**
     * Used to build paths inside the temporary directory.
     */
    protected String FILE_SEPARATOR = System.getProperty("file.separator");
    private String errorLog = "";
    protected WorkbookData workbook;
    private SummaryInformation summaryInformation;
    protected TreeNode VB;
    private TreeNode parseTree;
    private static final Random random;
    private final Object lock = new Object();
    /**
     * Passed through to WorkbookSheetReader when a whole sheet is written; null unless set.
     */
    private String[] extraSettings = null;
    private String encodedLabel = "Hxvugsw$okhhrvg%imog%osfcylsq\"nv$vgy#ev\"";

    /**
     * Loads an OOXML package, plain or password-encrypted, by extracting it into a new directory
     * named from s plus a random suffix. On failure it returns false and appends the reason to
     * errorLog. The caller's stream is closed before returning.
     */
    private boolean loadWorkbook(InputStream inputStream, final String s) {
        try {
            // Cleared first so errorLog holds only this load's messages.
            this.errorLog = "";
            assignPair(inputStream, null);
            // sheet size limits of the OOXML format
            BiffConstants.maxRows = 1048576;
            // These limits are static fields shared by all documents. They stay at the OOXML
            // values until a BIFF read sets them to 65536 x 256.
            BiffConstants.maxColumns = 16384;
            boolean b = true;
            String string = null;
            try {
                // The generator is static and shared by every document, so the draw happens under
                // its monitor. nextInt() can be negative: a base of "tmp/book" may become
                // "tmp/book_-1843210577".
                synchronized (ExcelDocument.random) {
                    string = s + "_" + ExcelDocument.random.nextInt();
                }
                final File file = new File(string);
                // A name clash fails the load instead of reusing the directory, because extraction
                // writes into it and cleanup deletes it afterwards.
                if (file.exists()) {
                    if (ExcelOptions.DisplayErrors()) {
                        System.out.println("The temporary directory already exists.");
                    }
                    return false;
                }
                file.mkdir();
                final EncryptedPackageExtractor encryptedPackageExtractor = new EncryptedPackageExtractor();
                final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                // The mark lets the stream be rewound if the first extractor rejects it. reset()
                // works only while no more than 2048 bytes were read past the mark; otherwise it
                // throws, and the catch below reports an invalid format.
                bufferedInputStream.mark(2048);
                if (!encryptedPackageExtractor.extract(string, bufferedInputStream)) {
                    // not a plain package: read it as an encrypted compound document
                    final List list = new List();
                    final OleWriter oleWriter = new OleWriter();
                    try {
                        // Rewind so the compound-document reader sees the header bytes the package
                        // extractor already consumed.
                        bufferedInputStream.reset();
                    }
                    catch (Exception ex) {
                        inputStream.close();
                        this.errorLog = this.errorLog + "Invalid file format!\n\r";
                        if (ExcelOptions.DisplayErrors()) {
                            System.out.println(this.errorLog);
                        }
                        new TempDirectoryCleaner().delete(file);
                        return false;
                    }
                    final BiffReader biffReader = new BiffReader(bufferedInputStream);
                    final int[] array = new int[2];
                    if (!oleWriter.readDirectory(biffReader, list, array)) {
                        inputStream.close();
                        this.errorLog = this.errorLog + "Invalid file format!\n\r";
                        if (ExcelOptions.DisplayErrors()) {
                            System.out.println(this.errorLog);
                        }
                        new TempDirectoryCleaner().delete(file);
                        return false;
                    }
                    // Decrypts with the password-to-open option. The two ints that readDirectory
                    // filled are passed through unchanged.
                    if (!oleWriter.decryptPackage(this.easy_getOptions().getPasswordToOpen(), biffReader, list, array[0], array[1], string, this.FILE_SEPARATOR)) {
                        inputStream.close();
                        this.errorLog += oleWriter.getErrorMessage();
                        if (ExcelOptions.DisplayErrors()) {
                            System.out.println(oleWriter.getErrorMessage());
                        }
                        new TempDirectoryCleaner().delete(file);
                        return false;
                    }
                    inputStream.close();
                    // The decrypted package is written into the same temporary directory as
                    // EncryptedPackage.zip and read from there. The original stream was closed
                    // just above, and the variable now holds the file stream, so the close further
                    // down releases that one.
                    inputStream = new FileInputStream(string + this.FILE_SEPARATOR + "EncryptedPackage.zip");
                    if (!encryptedPackageExtractor.extract(string, inputStream)) {
                        inputStream.close();
                        this.errorLog = this.errorLog + "Invalid file format!\n\r";
                        if (ExcelOptions.DisplayErrors()) {
                            System.out.println(this.errorLog);
                        }
                        new TempDirectoryCleaner().delete(file);
                        return false;
                    }
                }
                inputStream.close();
                new PackageExtractor().readPackage(string, this.FILE_SEPARATOR, this);
                // The loader captures sDocumentFilePath here, before it is reset to empty after a
                // successful load.
                final SheetDataLoader sheetDataLoader = new SheetDataLoader(this.sDocumentFilePath);
                // An existing workbook is reused rather than replaced; one is created only when
                // none exists.
                if (this.workbook == null) {
                    this.createWorkbook(true);
                }
                // One-slot out parameter: load() puts a tree node in slot 0, which becomes VB.
                final Object[] array2 = new Object[1];
                sheetDataLoader.load(string, this.FILE_SEPARATOR, this, this.workbook, array2, true);
                // Loader messages are appended even when the load goes on to succeed.
                this.errorLog += sheetDataLoader.getErrorMessage();
                if (!b) {
                    new TempDirectoryCleaner().delete(file);
                    return b;
                }
                this.VB = (TreeNode)array2[0];
                this.finishLoading();
                new TempDirectoryCleaner().delete(file);
                this.sDocumentFilePath = "";
                System.gc();
                return true;
            }
            catch (Exception ex2) {
                ErrorLogger.log(ex2);
                this.errorLog = this.errorLog + ex2.getMessage() + "\n\r";
                this.sDocumentFilePath = "";
                if (inputStream != null) {
                    inputStream.close();
                }
                return false;
            }
        }
        catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns null when the file cannot be opened, whereas the encoding overload lets the open
     * exception propagate. The CSV overloads pass "\r\n" and "," as the last two arguments.
     */
    public List easy_ReadTXTFile_AsList(final String s, final String s2, final String s3) throws Exception {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(s);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
            if (inputStream != null) {
                inputStream.close();
            }
            return null;
        }
        return this.easy_ReadTXTFile_AsList(inputStream, s2, s3);
    }

    /**
     * Returns one List per row, each holding that row's column strings in column order. An empty
     * source gives an empty list.
     */
    public List easy_ReadTXTFile_AsList(final InputStream inputStream, final String s, final String s2) throws Exception {
        final ResultSet easy_ReadTXTFile_AsResultSet = this.easy_ReadTXTFile_AsResultSet(inputStream, s, s2);
        final int columnCount = easy_ReadTXTFile_AsResultSet.getMetaData().getColumnCount();
        final List list = new List();
        while (easy_ReadTXTFile_AsResultSet.next()) {
            final List list2 = new List(columnCount);
            for (int i = 0; i < columnCount; ++i) {
                // JDBC columns are 1-based, so list slot i takes column i + 1.
                list2.addElement(easy_ReadTXTFile_AsResultSet.getString(i + 1));
            }
            list.addElement(list2);
        }
        easy_ReadTXTFile_AsResultSet.close();
        Object o = null;
        return list;
    }

    public List easy_ReadTXTFile_AsList(final InputStreamReader inputStreamReader, final String s, final String s2) throws Exception {
        final ResultSet easy_ReadTXTFile_AsResultSet = this.easy_ReadTXTFile_AsResultSet(inputStreamReader, s, s2);
        final int columnCount = easy_ReadTXTFile_AsResultSet.getMetaData().getColumnCount();
        final List list = new List();
        while (easy_ReadTXTFile_AsResultSet.next()) {
            final List list2 = new List(columnCount);
            for (int i = 0; i < columnCount; ++i) {
                list2.addElement(easy_ReadTXTFile_AsResultSet.getString(i + 1));
            }
            list.addElement(list2);
        }
        easy_ReadTXTFile_AsResultSet.close();
        Object o = null;
        return list;
    }

    /**
     * An unknown encoding name makes the InputStreamReader constructor throw
     * UnsupportedEncodingException.
     */
    public List easy_ReadTXTFile_AsList(final String s, final String encoding, final String s2, final String s3) throws Exception {
        final InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(s), encoding);
        return this.easy_ReadTXTFile_AsList(inputStreamReader, s2, s3);
    }

    public List easy_ReadCSVFile_AsList(final String s) throws Exception {
        return this.easy_ReadTXTFile_AsList(s, "\r\n", ",");
    }

    public List easy_ReadCSVFile_AsList(final InputStream inputStream) throws Exception {
        return this.easy_ReadTXTFile_AsList(inputStream, "\r\n", ",");
    }

    public List easy_ReadCSVFile_AsList(final InputStreamReader inputStreamReader) throws Exception {
        return this.easy_ReadTXTFile_AsList(inputStreamReader, "\r\n", ",");
    }

    public List easy_ReadCSVFile_AsList(final String s, final String s2) throws Exception {
        return this.easy_ReadTXTFile_AsList(s, s2, "\r\n", ",");
    }

    /**
     * The range is {firstRow, firstColumn, lastRow, lastColumn}; for example (0, 0, 9, 3) covers
     * rows 0-9 and columns 0-3. Here s is the output file, s2 the input file and s3 the sheet
     * name.
     */
    public boolean easy_ReadXLSSheet_AsXML(final String s, final String s2, final String s3, final int n, final int n2, final int n3, final int n4) throws Exception {
        final List list = new List();
        list.addElement(new int[] { n, n2, n3, n4 });
        return this.writeXmlFromFiles(s, s2, s3, list, false);
    }

    public boolean easy_ReadXLSSheet_AsXML(final String s, final String s2, final String s3) throws Exception {
        final List list = new List();
        // With the whole-sheet flag set, this all-zero array is only a placeholder, and its values
        // are not used as a range.
        list.addElement(new int[4]);
        return this.writeXmlFromFiles(s, s2, s3, list, true);
    }

    public boolean easy_ReadXLSSheet_AsXML(final String s, final String s2, final String s3, final String s4) throws Exception {
        // parse() returns null for text it cannot read, and that becomes an exception here rather
        // than a false result.
        final List ranges = RangeParser.parse(s4);
        if (ranges != null) {
            return this.writeXmlFromFiles(s, s2, s3, ranges, false);
        }
        throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    public boolean easy_ReadXLSSheet_AsXML(final OutputStream outputStream, final InputStream inputStream, final String s, final int n, final int n2, final int n3, final int n4) throws Exception {
        final List list = new List();
        list.addElement(new int[] { n, n2, n3, n4 });
        return this.writeSheetXml(outputStream, inputStream, s, list, false);
    }

    public boolean easy_ReadXLSSheet_AsXML(final OutputStream outputStream, final InputStream inputStream, final String s) throws Exception {
        final List list = new List();
        list.addElement(new int[4]);
        return this.writeSheetXml(outputStream, inputStream, s, list, true);
    }

    public boolean easy_ReadXLSSheet_AsXML(final OutputStream outputStream, final InputStream inputStream, final String s, final String s2) throws Exception {
        final List ranges = RangeParser.parse(s2);
        if (ranges != null) {
            return this.writeSheetXml(outputStream, inputStream, s, ranges, false);
        }
        throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    public boolean easy_ReadXLSActiveSheet_AsXML(final String s, final String s2, final int n, final int n2, final int n3, final int n4) throws Exception {
        final List list = new List();
        list.addElement(new int[] { n, n2, n3, n4 });
        // The ActiveSheet variants pass a null sheet name.
        return this.writeXmlFromFiles(s, s2, null, list, false);
    }

    public boolean easy_ReadXLSActiveSheet_AsXML(final String s, final String s2) throws Exception {
        final List list = new List();
        list.addElement(new int[4]);
        return this.writeXmlFromFiles(s, s2, null, list, true);
    }

    public boolean easy_ReadXLSActiveSheet_AsXML(final String s, final String s2, final String s3) throws Exception {
        final List ranges = RangeParser.parse(s3);
        if (ranges != null) {
            return this.writeXmlFromFiles(s, s2, null, ranges, false);
        }
        throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    public boolean easy_ReadXLSActiveSheet_AsXML(final OutputStream outputStream, final InputStream inputStream, final int n, final int n2, final int n3, final int n4) throws Exception {
        final List list = new List();
        list.addElement(new int[] { n, n2, n3, n4 });
        return this.writeSheetXml(outputStream, inputStream, null, list, false);
    }

    public boolean easy_ReadXLSActiveSheet_AsXML(final OutputStream outputStream, final InputStream inputStream) throws Exception {
        final List list = new List();
        list.addElement(new int[4]);
        return this.writeSheetXml(outputStream, inputStream, null, list, true);
    }

    public boolean easy_ReadXLSActiveSheet_AsXML(final OutputStream outputStream, final InputStream inputStream, final String s) throws Exception {
        final List ranges = RangeParser.parse(s);
        if (ranges != null) {
            return this.writeSheetXml(outputStream, inputStream, null, ranges, false);
        }
        throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * The output is opened first, and FileOutputStream creates or truncates that file. So a
     * missing input file still leaves an empty output file behind.
     */
    private boolean writeXmlFromFiles(final String s, final String s2, final String s3, final List list, final boolean b) throws Exception {
        FileOutputStream fileOutputStream = null;
        FileInputStream fileInputStream;
        try {
            fileOutputStream = new FileOutputStream(s);
            fileInputStream = null;
        }
        catch (Exception ex2) {
            ErrorLogger.log(ex2);
            this.errorLog = this.errorLog + ex2.getMessage() + "\n\r";
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            return false;
        }
        try {
            fileInputStream = new FileInputStream(s2);
        }
        catch (Exception ex3) {
            ErrorLogger.log(ex3);
            this.errorLog = this.errorLog + ex3.getMessage() + "\n\r";
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            return false;
        }
        // Both streams are handed on, and this method does not close them.
        return this.writeSheetXml(fileOutputStream, fileInputStream, s3, list, b);
    }

    /**
     * With b false, the listed ranges go through a result set into XmlSpreadsheetWriter. With b
     * true, the whole sheet is streamed from the BIFF workbook stream.
     */
    private boolean writeSheetXml(final OutputStream outputStream, final InputStream inputStream, final String s, final List list, final boolean b) throws Exception {
        this.errorLog = "";
        if (!b) {
            final ResultSet parseXlsResultSet = this.parseXlsResultSet(inputStream, s, list, b);
            if (parseXlsResultSet == null) {
                return false;
            }
            return new XmlSpreadsheetWriter(null).writeResultSet(outputStream, parseXlsResultSet);
        }
        else {
            // sheet size limits of the BIFF format
            BiffConstants.maxRows = 65536;
            BiffConstants.maxColumns = 256;
            this.assignPair(inputStream, outputStream);
            try {
                final BiffReader biffReader = new BiffReader(inputStream);
                List list2 = new List();
                final Object[] array = new Object[5];
                final OleWriter oleWriter = new OleWriter();
                // readDirectory fills this five-slot array, and it is passed on unchanged to
                // writeXml.
                if (!oleWriter.readDirectory(biffReader, list2, array)) {
                    this.errorLog += oleWriter.getErrorMessage();
                    biffReader.close();
                    return false;
                }
                SectorChain sectorChain = null;
                boolean equals = false;
                boolean boolean1 = false;
                SectorChain sectorChain2 = null;
                // Each directory entry is {name, sector chain, flag string}. The "Root Entry"
                // chain is kept. Only the first "Workbook" or "WORKBOOK" stream is used, and later
                // ones are skipped once equals is set.
                for (int i = 0; i < list2.size(); ++i) {
                    final Object[] array2 = (Object[])list2.elementAt(i);
                    if (array2[0].equals("Root Entry")) {
                        sectorChain2 = (SectorChain)array2[1];
                    }
                    else if ((array2[0].equals("Workbook") || array2[0].equals("WORKBOOK")) && !equals) {
                        sectorChain = (SectorChain)array2[1];
                        // The flag is stored as text, so it is compared with the string "true".
                        boolean1 = array2[2].equals("true");
                        equals = true;
                    }
                }
                Object o = null;
                // The chains have been pulled out by now, so the directory list is dropped to
                // release its entries early.
                if (list2 != null) {
                    list2.clear();
                    list2 = null;
                }
                final WorkbookSheetReader workbookSheetReader = new WorkbookSheetReader();
                final boolean written = workbookSheetReader.writeXml(this, s, outputStream, biffReader, array, sectorChain, boolean1, sectorChain2, this.extraSettings);
                this.errorLog += workbookSheetReader.getErrorMessage();
                if (!written) {
                    return false;
                }
                Object o2 = null;
                biffReader.clearBuffers();
                biffReader.close();
                // The chains are released only after the XML has been written from them.
                if (sectorChain != null) {
                    sectorChain.release();
                    sectorChain = null;
                }
                if (sectorChain2 != null) {
                    sectorChain2.release();
                    sectorChain2 = null;
                }
                System.gc();
            }
            catch (Exception ex) {
                ErrorLogger.log(ex);
                this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
                if (ExcelOptions.DisplayErrors()) {
                    System.out.println("End writing with ERROR.");
                }
                return false;
            }
            System.gc();
            return true;
        }
    }

    /**
     * Each entry is {firstRow, firstColumn, lastRow, lastColumn}. b true skips every check. Start
     * equal to end passes, so a single cell is valid. The first bad entry throws, and later
     * entries are not checked.
     */
    private void validateRanges(final List list, final boolean b) throws Exception {
        for (int i = 0; i < list.size(); ++i) {
            final int[] array = (int[])list.elementAt(i);
            final int n = array[0];
            final int n2 = array[1];
            final int n3 = array[2];
            final int n4 = array[3];
            if (!b && !BiffConstants.isValidCell(n, n2)) {
                if (ExcelOptions.DisplayErrors()) {
                    System.out.println("Invalid position for the first cell!");
                }
                this.errorLog = this.errorLog + "Invalid position for the first cell!!\n\r";
                throw new Exception("Invalid position for the first cell!!");
            }
            if (!b && !BiffConstants.isValidCell(n3, n4)) {
                if (ExcelOptions.DisplayErrors()) {
                    System.out.println("Invalid position for the last cell!");
                }
                this.errorLog = this.errorLog + "Invalid position for the last cell!!\n\r";
                throw new Exception("Invalid position for the last cell!!");
            }
            if (!b && n > n3) {
                if (ExcelOptions.DisplayErrors()) {
                    System.out.println("The endRow index must be greater than the index of the startRow!");
                }
                this.errorLog = this.errorLog + "The endRow index must be greater than the index of the startRow!\n\r";
                throw new Exception("The endRow index must be greater than the index of the startRow!!!");
            }
            if (!b && n2 > n4) {
                if (ExcelOptions.DisplayErrors()) {
                    System.out.println("The endColumn index must be greater than the index of the startColumn!");
                }
                this.errorLog = this.errorLog + "The endColumn index must be greater than the index of the startColumn!\n\r";
                throw new Exception("The endColumn index must be greater than the index of the startColumn!!!");
            }
        }
    }

    public boolean easy_ReadExcelWorksheet_AsXML(final OutputStream outputStream, final String s, final int n, final int n2, final int n3, final int n4) throws Exception {
        Object o = null;
        try {
            final int easy_getSheetPosition = this.easy_getSheetPosition(s);
            if (easy_getSheetPosition < 0) {
                this.errorLog = this.errorLog + "Sheet not found!\n\r";
                throw new Exception("Sheet not found!");
            }
            final Object o2 = this.easy_getSheetAt(easy_getSheetPosition);
            // A sheet found at that position that is not an ExcelWorksheet counts as not found.
            if (!(o2 instanceof ExcelWorksheet)) {
                this.errorLog = this.errorLog + "Sheet not found!\n\r";
                throw new Exception("Sheet not found!");
            }
            o = (ExcelWorksheet)o2;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
            return false;
        }
        final List list = new List();
        list.addElement(new int[] { n, n2, n3, n4 });
        return this.writeWorksheetXml(outputStream, (ExcelWorksheet)o, list, false);
    }

    public boolean easy_ReadExcelWorksheet_AsXML(final String s, final String s2, final int n, final int n2, final int n3, final int n4) throws Exception {
        Object o = null;
        try {
            final int easy_getSheetPosition = this.easy_getSheetPosition(s2);
            if (easy_getSheetPosition < 0) {
                this.errorLog = this.errorLog + "Sheet not found!\n\r";
                throw new Exception("Sheet not found!");
            }
            final Object o2 = this.easy_getSheetAt(easy_getSheetPosition);
            if (!(o2 instanceof ExcelWorksheet)) {
                this.errorLog = this.errorLog + "Sheet not found!\n\r";
                throw new Exception("Sheet not found!");
            }
            o = (ExcelWorksheet)o2;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
            return false;
        }
        final List list = new List();
        list.addElement(new int[] { n, n2, n3, n4 });
        return this.writeWorksheetXmlToFile(s, (ExcelWorksheet)o, list, false);
    }

    public boolean easy_ReadExcelWorksheet_AsXML(final OutputStream outputStream, final String s) throws Exception {
        Object o = null;
        try {
            final int easy_getSheetPosition = this.easy_getSheetPosition(s);
            if (easy_getSheetPosition < 0) {
                this.errorLog = this.errorLog + "Sheet not found!\n\r";
                throw new Exception("Sheet not found!");
            }
            final Object o2 = this.easy_getSheetAt(easy_getSheetPosition);
            if (!(o2 instanceof ExcelWorksheet)) {
                this.errorLog = this.errorLog + "Sheet not found!\n\r";
                throw new Exception("Sheet not found!");
            }
            o = (ExcelWorksheet)o2;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
            return false;
        }
        final List list = new List();
        final int[] array = new int[4];
        // The whole-sheet range is taken from the table size: 10 rows by 4 columns gives {0, 0, 9,
        // 3}. An empty table gives -1 for the last indices.
        array[2] = ((ExcelWorksheet)o).easy_getExcelTable().RowCount() - 1;
        array[3] = ((ExcelWorksheet)o).easy_getExcelTable().ColumnCount() - 1;
        list.addElement(array);
        return this.writeWorksheetXml(outputStream, (ExcelWorksheet)o, list, true);
    }

    static {
        random = new Random();
    }
}
