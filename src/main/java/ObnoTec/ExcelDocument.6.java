package ObnoTec;

import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.io.BiffReader;
import ObnoTec.Util.io.TempDirectoryCleaner;
import ObnoTec.core.biff.BiffConstants;
import ObnoTec.ole.OleWriter;
import ObnoTec.pivot.XmlSpreadsheetWriter;
import ObnoTec.pivot.SheetDataLoader;
import ObnoTec.pivot.packaging.EncryptedPackageExtractor;
import ObnoTec.format.RangeParser;
import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

/**
 * Reads XLSX and XLSB sheets as lists of string rows, ResultSets, XML or sheet-name arrays. Every
 * call on an instance reads and rewrites sDocumentFilePath and errorLog, so calls sharing one
 * instance affect each other's temp directory location and error text. Only the Random used for
 * temp directory names is taken under a lock.
 */
@SuppressWarnings("unchecked")
public class ExcelDocument
{
    /**
     * This is the directory, with a trailing separator, under which the next temp directory is
     * created. File-path readers set it from the input path, extraction paths reset it to "" after
     * use, and stream readers fall back to user.dir when it is empty. A file-path call that
     * returns before extraction leaves it set, and a later stream call on the same instance then
     * puts its temp directory there.
     */
    protected String sDocumentFilePath = "";
    protected String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * Messages are joined with "\n\r". The two ...ViaTemp methods clear it on entry. The file-path
     * wrappers append to it only when they return before reaching those methods, so their messages
     * survive until the next call.
     */
    private String errorLog = ""; // parser error
    private TreeNode rootNode;
    /**
     * Shared by all instances for temp directory suffixes; every draw from it happens inside
     * synchronized (random).
     */
    private static final Random random = new Random();
    private String[] extraSettings = null;

    /**
     * @description Reads XLS(X) files and see them as list of lists of strings.
     * @param inputStream
     *            - input Excel file as an input stream
     * @param sheetName
     *            - name of the sheet we process
     * @param ranges
     *            - list of cells' references
     * @param wholeSheet
     *            - read all content in the sheet
     * @param prefix
     *            - prefix of the temporary directory path
     * @param isXLSB
     *            - if the Excel file is a binary XLSX file
     * @return - list of lists of strings
     */
    private List collectRows(InputStream inputStream, String sheetName, List ranges, boolean wholeSheet, String prefix, boolean isXLSB)
            throws SQLException
    {
        // The columns are counted once, so every row list gets exactly cc entries. JDBC column
        // indexes start at 1, hence i + 1. Each cell is whatever text getString returns for it.
        ResultSet rs = this.openResultSetInTempDir(inputStream, sheetName, ranges, wholeSheet, prefix, isXLSB);
        int cc = rs.getMetaData().getColumnCount();
        List rows = new List();
        while (rs.next())
        {
            List row = new List(cc);
            for (int i = 0; i < cc; i++)
                row.addElement(rs.getString(i + 1));
            rows.addElement(row);
        }
        // The rows already hold the strings, so they stay usable after the ResultSet is closed.
        rs.close();
        rs = null;
        return rows;
    }

    /**
     * @description Reads content of the active sheet in XLSX file as list of
     *              lists of strings.
     * @param filePath - input XLSX file path
     * @return - list of lists of strings
     */
    public List easy_ReadXLSXActiveSheet_AsList(String filePath) throws IOException, SQLException
    {
        // wholeSheet is true here, so the single all-zero int[4] is not a range the caller chose.
        // The list is still given one entry.
        List ranges = new List();
        int[] range = new int[4];
        ranges.addElement(range);
        return this.readSheetListFromFile(filePath, null, ranges, true, false);
    }

    /**
     * @description Reads content of the active sheet in XLSX file as list of
     *              lists of strings.
     * @param filePath - input XLSX file path
     * @param startRow
     *            - start row of the range
     * @param startColumn
     *            - start column of the range
     * @param endRow
     *            - end row of the range
     * @param endColumn
     *            - end column of the range
     * @return - list of lists of strings with the specified range
     */
    public List easy_ReadXLSXActiveSheet_AsList(String filePath, int startRow, int startColumn, int endRow, int endColumn)
            throws IOException, SQLException
    {
        // The range layout is {startRow, startColumn, endRow, endColumn}, and every overload fills
        // it in this order. Values are passed on unchecked, including a start beyond its end.
        List ranges = new List();
        int[] range = new int[4];
        range[0] = startRow;
        range[1] = startColumn;
        range[2] = endRow;
        range[3] = endColumn;
        ranges.addElement(range);
        // null sheet name: all ActiveSheet overloads pass null. isXLSB false marks an XLSX source.
        return this.readSheetListFromFile(filePath, null, ranges, false, false);
    }

    /**
     * @description Reads content of the active sheet in XLSX file as list of
     *              lists of strings.
     * @param filePath - input XLSX file path 
     * @param sRange
     *            - input: one cell reference, or one range of cells, or union
     *            of ranges
     * @result - list of lists of strings with the specified range(s)
     */
    public List easy_ReadXLSXActiveSheet_AsList(String filePath, String sRange) throws IOException, SQLException
    {
        // Only a null result from parse is rejected here; an empty list would still be passed on.
        List ranges = RangeParser.parse(sRange);
        if (ranges != null)
            return this.readSheetListFromFile(filePath, null, ranges, false, false);
        else
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * @description Reads content of the active sheet in XLSX file as list of
     *              lists of strings.
     * @param inputStream - input XLSX file as an input stream
     * @return - list of lists of strings
     */
    public List easy_ReadXLSXActiveSheet_AsList(InputStream inputStream) throws SQLException
    {
        List ranges = new List();
        int[] range = new int[4];
        ranges.addElement(range);
        // The stream path puts the temp directory under sDocumentFilePath or the working
        // directory, not beside a source file.
        return this.readSheetListFromStream(inputStream, null, ranges, true, false);
    }

    /**
     * @description Reads content of the active sheet in XLSX file as list of
     *              lists of strings.
     * @param inputStream - input XLSX file as an input stream
     * @param startRow - start row of the range
     * @param startColumn - start column of the range
     * @param endRow - end row of the range
     * @param endColumn - end column of the range
     * @return - list of lists of strings with the specified range
     */
    public List easy_ReadXLSXActiveSheet_AsList(InputStream inputStream, int startRow, int startColumn, int endRow, int endColumn)
            throws SQLException
    {
        List ranges = new List();
        int[] range = new int[4];
        range[0] = startRow;
        range[1] = startColumn;
        range[2] = endRow;
        range[3] = endColumn;
        ranges.addElement(range);
        return this.readSheetListFromStream(inputStream, null, ranges, false, false);
    }

    /**
     * @description Reads content of the active sheet in XLSX file as list of
     *              lists of strings.
     * @param inputStream - input XLSX file as an input stream
     * @param sRange
     *            - input: one cell reference, or one range of cells, or union
     *            of ranges
     * @result - list of lists of strings with the specified range(s)
     */
    public List easy_ReadXLSXActiveSheet_AsList(InputStream inputStream, String sRange) throws SQLException
    {
        List ranges = RangeParser.parse(sRange);
        if (ranges != null)
            return this.readSheetListFromStream(inputStream, null, ranges, false, false);
        else
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * @description Reads a sheet in XLSX file as XML
     * @param outputXMLFile
     *            - the generated XML file
     * @param inputXLSXFile - input XLSX file path
     * @param sheetName
     *            - name of the sheet in the Excel file
     * @param startRow
     *            - start row of the range
     * @param startColumn
     *            - start column of the range
     * @param endRow
     *            - end row of the range
     * @param endColumn
     *            - end column of the range
     * @return - if the writing operation was successful
     */
    public boolean easy_ReadXLSXSheet_AsXML(String outputXMLFile, String inputXLSXFile, String sheetName, int startRow, int startColumn,
                                            int endRow, int endColumn) throws IOException
    {
        List ranges = new List();
        int[] range = new int[4];
        range[0] = startRow;
        range[1] = startColumn;
        range[2] = endRow;
        range[3] = endColumn;
        ranges.addElement(range);
        return this.writeSheetXmlFile(outputXMLFile, inputXLSXFile, sheetName, ranges, false, false);
    }

    /**
     * @description Reads content of a sheet in XLSX file as XML
     * @param outputXMLFile
     *            - the generated XML file
     * @param inputXLSXFile - input XLSX file path
     * @param sheetName - name of the sheet in the Excel file
     * @return - if the writing operation was successful
     */
    public boolean easy_ReadXLSXSheet_AsXML(String outputXMLFile, String inputXLSXFile, String sheetName) throws IOException
    {
        // writeSheetXmlViaTemp never reads ranges when wholeSheet is true, so this zero range
        // selects no cells.
        List ranges = new List();
        int[] range = new int[4];
        ranges.addElement(range);
        return this.writeSheetXmlFile(outputXMLFile, inputXLSXFile, sheetName, ranges, true, false);
    }

    /**
     * @description Reads a content of a sheet in XLSX file as XML
     * @param outputXMLFile
     *            - the generated XML file
     * @param inputXLSXFile - input XLSX file path
     * @param sheetName - name of the sheet in the Excel file
     * @param sRange
     *            - input: one cell reference, or one range of cells, or union
     *            of ranges
     * @return - if the writing operation was successful
     */
    public boolean easy_ReadXLSXSheet_AsXML(String outputXMLFile, String inputXLSXFile, String sheetName, String sRange) throws IOException
    {
        // Same rule as the other string-range overloads: a null parse result throws before any
        // file is opened.
        List ranges = RangeParser.parse(sRange);
        if (ranges != null)
        {
            return this.writeSheetXmlFile(outputXMLFile, inputXLSXFile, sheetName, ranges, false, false);
        }
        else
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * @description Reads a sheet in XLSX file as XML
     * @param os output stream where the converted XML file will be written
     * @param is input stream of the XLSX file
     * @param sheetName name of the sheet in the Excel file
     * @param startRow start row of the range
     * @param startColumn start column of the range
     * @param endRow end row of the range
     * @param endColumn end column of the range
     * @return if the writing operation was successful
     */
    public boolean easy_ReadXLSXSheet_AsXML(OutputStream os, InputStream is, String sheetName, int startRow, int startColumn,
                                            int endRow, int endColumn)
    {
        List ranges = new List();
        int[] range = new int[4];
        range[0] = startRow;
        range[1] = startColumn;
        range[2] = endRow;
        range[3] = endColumn;
        ranges.addElement(range);
        return this.writeSheetXmlToStream(os, is, sheetName, ranges, false, false);
    }

    /**
     * @description Reads content of a sheet in XLSX file as XML
     * @param os output stream where the converted XML file will be written
     * @param is input stream of the XLSX file
     * @param sheetName name of the sheet in the Excel file
     * @return if the writing operation was successful
     */
    public boolean easy_ReadXLSXSheet_AsXML(OutputStream os, InputStream is, String sheetName)
    {
        List ranges = new List();
        int[] range = new int[4];
        ranges.addElement(range);
        return this.writeSheetXmlToStream(os, is, sheetName, ranges, true, false);
    }

    /**
     * @description Reads a content of a sheet in XLSX file as XML
     * @param os output stream where the converted XML file will be written
     * @param is input stream of the XLSX file
     * @param sheetName name of the sheet in the Excel file
     * @param sRange input: one cell reference, or one range of cells, or union
     *            of ranges
     * @return - if the writing operation was successful
     */
    public boolean easy_ReadXLSXSheet_AsXML(OutputStream os, InputStream is, String sheetName, String sRange)
    {
        List ranges = RangeParser.parse(sRange);
        if (ranges != null)
        {
            return this.writeSheetXmlToStream(os, is, sheetName, ranges, false, false);
        }
        else
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * @description Reads a sheet in XLSX file as XML
     * @param outputXMLFile
     *            - the generated XML file
     * @param XLSXFile
     *            - input XLSX file path
     * @param startRow
     *            - start row of the range
     * @param startColumn
     *            - start column of the range
     * @param endRow - end row of the range
     * @param endColumn - end column of the range
     * @return - if the writing operation was successful
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(String outputXMLFile, String XLSXFile, int startRow, int startColumn, int endRow,
                                                  int endColumn)
            throws IOException
    {
        List ranges = new List();
        int[] range = new int[4];
        range[0] = startRow;
        range[1] = startColumn;
        range[2] = endRow;
        range[3] = endColumn;
        ranges.addElement(range);
        return this.writeSheetXmlFile(outputXMLFile, XLSXFile, null, ranges, false, false);
    }

    /**
     * @description Reads content of a sheet in XLSX file as XML
     * @param outputXMLFile
     *            - the generated XML file
     * @param XLSXFile - input XLSX file path
     * @return - if the writing operation was successful
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(String outputXMLFile, String XLSXFile) throws IOException
    {
        List ranges = new List();
        int[] range = new int[4];
        ranges.addElement(range);
        return this.writeSheetXmlFile(outputXMLFile, XLSXFile, null, ranges, true, false);
    }

    public boolean easy_ReadXLSXActiveSheet_AsXML(String outputXMLFile, String XLSXFile, String sRange) throws IOException
    {
        List ranges = RangeParser.parse(sRange);
        if (ranges != null)
            return this.writeSheetXmlFile(outputXMLFile, XLSXFile, null, ranges, false, false);
        else
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * @description Reads a sheet in XLSX file as XML
     * @param os output stream where the converted XML file will be written
     * @param XLSXFileInputStream input stream of the XLSX file
     * @param startRow start row of the range
     * @param startColumn start column of the range
     * @param endRow end row of the range
     * @param endColumn end column of the range
     * @return if the writing operation was successful
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(OutputStream os, InputStream XLSXFileInputStream, int startRow, int startColumn,
                                                  int endRow,
                                                  int endColumn)
    {
        List ranges = new List();
        int[] range = new int[4];
        range[0] = startRow;
        range[1] = startColumn;
        range[2] = endRow;
        range[3] = endColumn;
        ranges.addElement(range);
        return this.writeSheetXmlToStream(os, XLSXFileInputStream, null, ranges, false, false);
    }

    /**
     * @description Reads content of a sheet in XLSX file as XML
     * @param os - output stream where the converted XML file will be written
     * @param XLSXFileInputStream - input stream of the XLSX file
     * @return - if the writing operation was successful
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(OutputStream os, InputStream XLSXFileInputStream)
    {
        List ranges = new List();
        int[] range = new int[4];
        ranges.addElement(range);
        return this.writeSheetXmlToStream(os, XLSXFileInputStream, null, ranges, true, false);
    }

    /**
     * @description Reads a sheet in XLSX file to XML output stream.
     * @param os output stream where the converted XML file will be written
     * @param XLSXFileInputStream input stream of the XLSX file
     * @param sRange input: one cell reference, or one range of cells, or union
     *            of ranges
     * @return if the writing operation was successful
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(OutputStream os, InputStream XLSXFileInputStream, String sRange)
    {
        List ranges = RangeParser.parse(sRange);
        if (ranges != null)
        {
            return this.writeSheetXmlToStream(os, XLSXFileInputStream, null, ranges, false, false);
        }
        else
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * @description Reads contents of a sheet in binary format XLSX file
     * @param outputXMLFile
     *            - the generated XML file
     * @param XLSBFile - input binary XLSX file path
     * @param sheetName - name of the sheet in the Excel file
     * @param wholeSheet - the range is the whole sheet.
     * @param isXLSB - if the Excel file is a binary XLSX file
     */
    private boolean writeSheetXmlFile(String outputXMLFile, String XLSBFile, String sheetName, List ranges, boolean wholeSheet,
                                      boolean isXLSB) throws IOException
    {
        // Only a separator after index 0 counts. "/data/book.xlsb" gives "/data/", while
        // "book.xlsb" and "/book.xlsb" both fall back to user.dir plus a separator.
        if (XLSBFile.lastIndexOf(FILE_SEPARATOR) > 0)
            sDocumentFilePath = XLSBFile.substring(0, 0 + XLSBFile.lastIndexOf(FILE_SEPARATOR) + 1);
        else
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        FileOutputStream outputXMLStream = null;
        try
        {
            // Opening the output creates or truncates the file before the input is checked. A
            // missing input file therefore still leaves an empty output file behind.
            outputXMLStream = new FileOutputStream(outputXMLFile);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            errorLog = errorLog + e.getMessage() + "\n\r";
            if (outputXMLStream != null)
                outputXMLStream.close();
            return false;
        }

        InputStream xlsbStream = null;
        try
        {
            xlsbStream = new FileInputStream(XLSBFile);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            errorLog = errorLog + e.getMessage() + "\n\r";
            if (xlsbStream != null)
                xlsbStream.close();
            // Only the output stream can be open here; it is closed before returning false.
            if (outputXMLStream != null)
                outputXMLStream.close();
            return false;
        }

        // The temp directory prefix is the input path without its extension: "/data/book.xlsb"
        // becomes "/data/book", and the directory becomes "/data/book_<random int>". A dot in a
        // folder name counts too, so "/data.v2/book" gives "/data". The path must contain a '.',
        // since substring(0, -1) throws StringIndexOutOfBoundsException, and this line is outside
        // any try.
        String prefix = XLSBFile.substring(0, 0 + XLSBFile.lastIndexOf("."));

        // Both open streams are handed over. On the whole-sheet path the callee closes the input
        // stream.
        return writeSheetXmlViaTemp(outputXMLStream, xlsbStream, sheetName, ranges, wholeSheet, prefix, isXLSB);
    }

    /**
     * @description Reads contents (sheet(s)) in binary format XLSX file
     * @param outputXMLStream - the output-stream containing the generated XML file
     * @param xlsbStream - input binary XLSX file stream
     * @param sheetName - name of the sheet in the Excel file
     * @param wholeSheet - the range is the whole sheet.
     * @param isXLSB - if the Excel file is a binary XLSX file
     */
    private boolean writeSheetXmlToStream(OutputStream outputXMLStream, InputStream xlsbStream, String sheetName, List ranges,
                                          boolean wholeSheet, boolean isXLSB)
    {
        String prefix;
        // Stream sources have no path of their own. The prefix is sDocumentFilePath, or user.dir
        // plus a separator, followed by "ObnoTec"; for example "/app/" gives "/app/ObnoTec_<random
        // int>".
        if (sDocumentFilePath.length() == 0)
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        prefix = sDocumentFilePath;
        prefix += "ObnoTec";
        return writeSheetXmlViaTemp(outputXMLStream, xlsbStream, sheetName, ranges, wholeSheet, prefix, isXLSB);
    }

    private boolean writeSheetXmlViaTemp(OutputStream outputXMLStream, InputStream xlsbStream, String sheetName, List ranges,
                                         boolean wholeSheet, String prefixString, boolean isXLSB)
    {
        // Clearing here means errorLog afterwards describes only this call.
        errorLog = "";
        // The ranged path goes through a ResultSet and XmlSpreadsheetWriter and returns directly.
        // Only the whole-sheet path sets the BIFF sizes, unpacks to a temp directory and resets
        // sDocumentFilePath. ranges is never read on the whole-sheet path.
        if (!wholeSheet)
        {
            ResultSet resultSet = openResultSetInTempDir(xlsbStream, sheetName, ranges, wholeSheet, prefixString, isXLSB);
            // A null ResultSet is turned into false, and nothing is written to the output.
            if (resultSet == null)
                return false;

            XmlSpreadsheetWriter writer = new XmlSpreadsheetWriter(null);
            return writer.writeResultSet(outputXMLStream, resultSet);
        }
        else
        {
            // These are static fields, so the new values stay in effect for every later BIFF user
            // in the JVM, not only this call. They are set before the input is read: 1 << 20 =
            // 1048576 and 1 << 14 = 16384.
            BiffConstants.bufferSize = 1 << 20;
            BiffConstants.blockSize = 1 << 14;
            InputStream xlsbStreamTemp = xlsbStream;
            OutputStream outputXMLStreamTemp = outputXMLStream;
            String filename = "";
            // The outer try is there for the close() calls in the inner catch, which can throw
            // IOException. It turns those into a false result as well.
            try
            {
                try
                {
                    String prefixStringLocal;
                    // nextInt may be negative, so names such as "book_-1730" can occur.
                    synchronized (random)
                    {
                        prefixStringLocal = prefixString + "_" + random.nextInt();
                    }
                    File tempDirectoryFile = new File(prefixStringLocal);
                    // An existing directory is never reused or deleted. The call returns false
                    // before mkdir, so the cleaner only ever removes a directory this call
                    // created.
                    if (tempDirectoryFile.exists())
                    {
                        if (ExcelOptions.DisplayErrors())
                            System.out.println("The temporary directory already exists.");
                        return false;
                    }
                    tempDirectoryFile.mkdir();

                    EncryptedPackageExtractor encryptedPackageExtractor = new EncryptedPackageExtractor();
                    boolean isPackageDecrypted = false;
                    InputStream xlsbStreamTempAux;
                    // The mark lets the stream be rewound after the first extract attempt. If that
                    // attempt read past the 2048-byte mark limit, reset() can throw, and the file
                    // is then reported as an invalid format.
                    xlsbStreamTempAux = new BufferedInputStream(xlsbStreamTemp);
                    xlsbStreamTempAux.mark(2048);

                    // A true result means the package was unpacked straight into the temp
                    // directory, and the decryption branch is skipped.
                    isPackageDecrypted = encryptedPackageExtractor.extract(prefixStringLocal, xlsbStreamTempAux);

                    // not a plain package: try to decrypt it as an encrypted OLE container
                    if (!isPackageDecrypted)
                    {
                        Object[] decrypt = new Object[5];
                        List ervalues = new List();
                        OleWriter oleWriter = new OleWriter();
                        try
                        {
                            xlsbStreamTempAux.reset();
                        }
                        catch (Exception ex)
                        {
                            // Each failure exit in this branch does the same four things in order.
                            // It closes the caller's input, appends a message, prints it when
                            // DisplayErrors is on, and deletes the temp directory before returning
                            // false.
                            xlsbStreamTemp.close();
                            errorLog+= "Invalid file format!\n\r";
                            if (ExcelOptions.DisplayErrors())
                                System.out.println(errorLog);
                            (new TempDirectoryCleaner()).delete(tempDirectoryFile);
                            return false;
                        }
                        BiffReader bytes = new BiffReader(xlsbStreamTempAux);

                        int[] share = new int[2];
                        if (oleWriter.hasEncryptedPackage(bytes, ervalues, share) == false)
                        {
                            xlsbStreamTemp.close();
                            errorLog+= "Invalid file format!\n\r";
                            if (ExcelOptions.DisplayErrors())
                                System.out.println(errorLog);
                            (new TempDirectoryCleaner()).delete(tempDirectoryFile);
                            return false;
                        }
                        // The password comes from the password-to-open option. On failure the
                        // OleWriter message is appended without a trailing "\n\r", unlike the
                        // other messages.
                        if (oleWriter.decryptPackage(easy_getOptions().getPasswordToOpen(), bytes, ervalues, share[0], share[1], prefixStringLocal, FILE_SEPARATOR) == false)
                        {
                            xlsbStreamTemp.close();
                            errorLog+= oleWriter.getErrorMessage();
                            if (ExcelOptions.DisplayErrors())
                                System.out.println(oleWriter.getErrorMessage());
                            (new TempDirectoryCleaner()).delete(tempDirectoryFile);
                            return false;
                        }

                        //free memory
                        xlsbStreamTemp.close();

                        // The decrypted package is read back from EncryptedPackage.zip inside the
                        // temp directory. It is then unpacked into that same directory by the same
                        // extractor.
                        filename = prefixStringLocal + FILE_SEPARATOR + "EncryptedPackage.zip";
                        xlsbStreamTemp = new FileInputStream(filename);
                        if (encryptedPackageExtractor.extract(prefixStringLocal, xlsbStreamTemp) == false)
                        {
                            xlsbStreamTemp.close();
                            errorLog+= "Invalid file format!\n\r";
                            if (ExcelOptions.DisplayErrors())
                                System.out.println(errorLog);
                            (new TempDirectoryCleaner()).delete(tempDirectoryFile);
                            return false;
                        }
                    }
                    // On the plain path this closes the caller's own stream, and on the decrypted
                    // path it closes the EncryptedPackage.zip file. Callers passing an InputStream
                    // get it back closed in either case.
                    xlsbStreamTemp.close();

                    //get the sheet's data from the xlsb file
                    SheetDataLoader excelDataLoader = new SheetDataLoader(sDocumentFilePath);

                    // Loader errors are collected into errorLog, not thrown. The method still
                    // returns true after they are appended.
                    excelDataLoader.writeSheet(prefixStringLocal, FILE_SEPARATOR, outputXMLStreamTemp, sheetName, isXLSB, extraSettings);

                    errorLog += excelDataLoader.getErrors();

                    new TempDirectoryCleaner().delete(tempDirectoryFile);
                    // This reset keeps a later stream-based call from inheriting this file's
                    // directory.
                    sDocumentFilePath = "";

                    System.gc();
                }
                catch (Exception exc)
                {
                    // This closes whichever input stream is current, either the caller's stream or
                    // the decrypted package file.
                    ErrorLogger.log(exc);
                    errorLog += exc.getMessage() + "\n\r";
                    sDocumentFilePath = "";
                    if (xlsbStreamTemp != null)
                        xlsbStreamTemp.close();
                    return false;
                }
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
                errorLog += ex.getMessage() + "\n\r";
                if (ExcelOptions.DisplayErrors())
                    System.out.println("End writing with ERROR.");
                return false;
            }
        }
        System.gc();
        return true;
    }

    /**
     * @description Gets all the sheet names in binary format XLSX file
     * @param XLSBFile - the path of the binary XLSX file
     * @return - all the sheet names
     */
    public String[] easy_ReadXLSBFile_SheetNames(String XLSBFile) throws IOException
    {
        // XLSB entry points pass isXLSB true, while the XLSX overloads above pass false.
        return this.readSheetNamesFromFile(XLSBFile, true);
    }

    /**
     * @description Gets all the sheet names in binary format XLSX file
     * @param is - the input stream of the binary XLSX file
     * @return - all the sheet names
     */
    public String[] easy_ReadXLSBFile_SheetNames(InputStream is)
    {
        return this.readSheetNamesFromStream(is, true);
    }

    /**
     * Same directory and prefix rules as writeSheetXmlFile; the path must contain a '.'.
     */
    private String[] readSheetNamesFromFile(String XLSBFile, boolean isXLSB) throws IOException
    {
        if (XLSBFile.lastIndexOf(FILE_SEPARATOR) > 0)
            sDocumentFilePath = XLSBFile.substring(0, 0 + XLSBFile.lastIndexOf(FILE_SEPARATOR) + 1);
        else
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        InputStream xlsbStream = null;
        try
        {
            xlsbStream = new FileInputStream(XLSBFile);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            errorLog = errorLog + e.getMessage() + "\n\r";
            if (xlsbStream != null)
                xlsbStream.close();
            // null signals failure, with the cause appended to errorLog.
            return null;
        }
        String prefix = XLSBFile.substring(0, 0 + XLSBFile.lastIndexOf("."));

        return this.readSheetNamesViaTemp(xlsbStream, prefix, isXLSB);
    }

    private String[] readSheetNamesFromStream(InputStream xlsbStream, boolean isXLSB)
    {
        String prefix;
        if (sDocumentFilePath.length() == 0)
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        prefix = sDocumentFilePath;
        prefix += "ObnoTec";

        return this.readSheetNamesViaTemp(xlsbStream, prefix, isXLSB);
    }

    /**
     * @description Gets all the sheet names in binary format XLSX file
     * @param xlsbStream - input binary XLSX file stream
     * @param prefix - prefix of the temporary directory path
     * @param isXLSB - if the Excel file is a binary XLSX file
     * @return - all the sheet names
     */
    @SneakyThrows
    private String[] readSheetNamesViaTemp(InputStream xlsbStream, String prefix, boolean isXLSB)
    {
        // These are the same unpack steps as the whole-sheet path of writeSheetXmlViaTemp, without
        // the BIFF size settings. Every failure returns null instead of false.
        errorLog = "";
        try
        {
            String prefixStringLocal;
            synchronized (random)
            {
                prefixStringLocal = prefix + "_" + random.nextInt();
            }
            File tempDirectoryFile = new File(prefixStringLocal);
            if (tempDirectoryFile.exists())
            {
                if (ExcelOptions.DisplayErrors())
                    System.out.println("The temporary directory already exists.");
                // It returns before mkdir, so an existing directory with the same name is left
                // untouched.
                return null;
            }
            tempDirectoryFile.mkdir();

            EncryptedPackageExtractor encryptedPackageExtractor = new EncryptedPackageExtractor();
            boolean isPackageDecrypted = false;
            InputStream xlsbStreamTempAux;
            xlsbStreamTempAux = new BufferedInputStream(xlsbStream);
            xlsbStreamTempAux.mark(2048);

            isPackageDecrypted = encryptedPackageExtractor.extract(prefixStringLocal, xlsbStreamTempAux);

            // not a plain package: try to decrypt it as an encrypted OLE container
            if (!isPackageDecrypted)
            {
                Object[] decrypt = new Object[5];
                List ervalues = new List();
                OleWriter oleWriter = new OleWriter();
                try
                {
                    xlsbStreamTempAux.reset();
                }
                catch (Exception ex)
                {
                    xlsbStream.close();
                    errorLog+= "Invalid file format!\n\r";
                    if (ExcelOptions.DisplayErrors())
                        System.out.println(errorLog);
                    new TempDirectoryCleaner().delete(tempDirectoryFile);
                    return null;
                }
                BiffReader bytes = new BiffReader(xlsbStreamTempAux);

                int[] share = new int[2];
                if (oleWriter.hasEncryptedPackage(bytes, ervalues, share) == false)
                {
                    xlsbStream.close();
                    errorLog+= "Invalid file format!\n\r";
                    if (ExcelOptions.DisplayErrors())
                        System.out.println(errorLog);
                    new TempDirectoryCleaner().delete(tempDirectoryFile);
                    return null;
                }
                if (oleWriter.decryptPackage(easy_getOptions().getPasswordToOpen(), bytes, ervalues, share[0], share[1], prefixStringLocal, FILE_SEPARATOR) == false)
                {
                    xlsbStream.close();
                    errorLog+= oleWriter.getErrorMessage();
                    if (ExcelOptions.DisplayErrors())
                        System.out.println(oleWriter.getErrorMessage());
                    new TempDirectoryCleaner().delete(tempDirectoryFile);
                    return null;
                }

                //free memory
                xlsbStream.close();

                String filename = prefixStringLocal + FILE_SEPARATOR + "EncryptedPackage.zip";
                xlsbStream = new FileInputStream(filename);
                if (encryptedPackageExtractor.extract(prefixStringLocal, xlsbStream) == false)
                {
                    xlsbStream.close();
                    errorLog+= "Invalid file format!\n\r";
                    if (ExcelOptions.DisplayErrors())
                        System.out.println(errorLog);
                    new TempDirectoryCleaner().delete(tempDirectoryFile);
                    return null;
                }
            }
            xlsbStream.close();
            //get the sheet's name from the xlsb file
            SheetDataLoader excelDataLoader = new SheetDataLoader(sDocumentFilePath);
            // A null list from the loader yields a null result, but the temp directory is still
            // deleted. An empty list yields a zero-length array.
            List getWorkSheetsName = excelDataLoader.readSheetNames(prefixStringLocal, FILE_SEPARATOR, isXLSB);
            errorLog += excelDataLoader.getErrors();
            String[] sheets = null;
            if (getWorkSheetsName != null)
            {
                // The names are copied in list order, and the list is cleared once copied.
                sheets = new String[getWorkSheetsName.size()];
                for (int i = 0; i < getWorkSheetsName.size(); i++)
                    sheets[i] = (String) getWorkSheetsName.elementAt(i);
                getWorkSheetsName.clear();
            }

            new TempDirectoryCleaner().delete(tempDirectoryFile);
            // Reset for the same reason as in writeSheetXmlViaTemp, so the next stream-based call
            // falls back to user.dir.
            sDocumentFilePath = "";

            System.gc();
            return sheets;
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);
            errorLog += exc.getMessage() + "\n\r";
            sDocumentFilePath = "";
            if (xlsbStream != null)
                xlsbStream.close();
            return null;
        }
    }

    /**
     * @description Gets a sheet's content of binary format XLSX file as a
     *              resultSet
     * @param XLSBFile - input binary XLSX file path
     * @param sheetName - name of the sheet in the binary XLSX file
     * @param startRow - start row of the range
     * @param startColumn - start column of the range
     * @param endRow - end row of the range
     * @param endColumn - end column of the range
     * @return - the content of the specified range
     */
    public ResultSet easy_ReadXLSBSheet_AsResultSet(String XLSBFile, String sheetName, int startRow, int startColumn, int endRow,
                                                    int endColumn)
            throws IOException
    {
        List ranges = new List();
        int[] range = new int[4];
        range[0] = startRow;
        range[1] = startColumn;
        range[2] = endRow;
        range[3] = endColumn;
        ranges.addElement(range);
        // The ranged ResultSet readers pass wholeSheet false and isXLSB true.
        return this.openResultSetFromFile(XLSBFile, sheetName, ranges, false, true);
    }

    /**
     * @description Gets a sheet's content of binary format XLSX file as a
     *              resultSet
     * @param is - the input stream of the binary XLSX file
     * @param sheetName - name of the sheet in the binary XLSX file
     * @param startRow - start row of the range
     * @param startColumn - start column of the range
     * @param endRow - end row of the range
     * @param endColumn - end column of the range
     * @return - the content of the specified range
     */
    public ResultSet easy_ReadXLSBSheet_AsResultSet(InputStream is, String sheetName, int startRow, int startColumn, int endRow,
                                                    int endColumn)
    {
        List ranges = new List();
        int[] range = new int[4];
        range[0] = startRow;
        range[1] = startColumn;
        range[2] = endRow;
        range[3] = endColumn;
        ranges.addElement(range);
        return this.openResultSetFromStream(is, sheetName, ranges, false, true);
    }

    /**
     * @description Gets a sheet's content of binary format XLSX file as a
     *              resultSet
     * @param XLSBFile - input binary XLSX file path
     * @param sheetName - name of the sheet in the binary XLSX file
     * @param sRange
     *            - input: one cell reference, or one range of cells, or union
     *            of ranges
     * @return - the content of the specified range
     */
    public ResultSet easy_ReadXLSBSheet_AsResultSet(String XLSBFile, String sheetName, String sRange) throws IOException
    {
        List ranges = RangeParser.parse(sRange);
        if (ranges != null)
            return this.openResultSetFromFile(XLSBFile, sheetName, ranges, false, true);
        else
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * @description Gets a sheet's content of binary format XLSX file as a
     *              resultSet
     * @param is - the input stream of the binary XLSX file
     * @param sheetName - name of the sheet in the binary XLSX file
     * @param sRange - input: one cell reference, or one range of cells, or union
     *            of ranges
     * @return - the content of the specified range
     */
    public ResultSet easy_ReadXLSBSheet_AsResultSet(InputStream is, String sheetName, String sRange)
    {
        List ranges = RangeParser.parse(sRange);
        if (ranges != null)
            return this.openResultSetFromStream(is, sheetName, ranges, false, true);
        else
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * @description Gets a sheet's content of binary format XLSX file as a
     *              resultSet
     * @param XLSBFile - input binary XLSX file path
     * @param sheetName - name of the sheet in the binary XLSX file
     * @return - the content of the sheet
     */
    public ResultSet easy_ReadXLSBSheet_AsResultSet(String XLSBFile, String sheetName)
            throws IOException
    {
        List ranges = new List();
        int[] range = new int[4];
        ranges.addElement(range);
        // Whole-sheet overloads pass wholeSheet true together with a single zero range, as
        // elsewhere in this class.
        return this.openResultSetFromFile(XLSBFile, sheetName, ranges, true, true);
    }

    /**
     * @description Gets a sheet's content of binary format XLSX file as a
     *              resultSet
     * @param is - the input stream of the binary XLSX file
     * @param sheetName - name of the sheet in the binary XLSX file
     * @return - the content of the sheet
     */
    public ResultSet easy_ReadXLSBSheet_AsResultSet(InputStream is, String sheetName)
    {
        List ranges = new List();
        int[] range = new int[4];
        ranges.addElement(range);
        return this.openResultSetFromStream(is, sheetName, ranges, true, true);
    }

    /**
     * @description Gets a sheet's content of binary format XLSX file as a list of
     *              lists of strings
     * @param XLSBFile - input binary XLSX file path
     * @param sheetName - name of the sheet in the binary XLSX file
     * @return - list of lists of strings
     */
    public List easy_ReadXLSBSheet_AsList(String XLSBFile, String sheetName) throws IOException, SQLException
    {
        List ranges = new List();
        int[] range = new int[4];
        ranges.addElement(range);
        return this.readSheetListFromFile(XLSBFile, sheetName, ranges, true, true);
    }

    /**
     * @description Gets a sheet's content of binary format XLSX file as a list of
     *              lists of strings
     * @param is - the input stream of the binary XLSX file
     * @param sheetName - name of the sheet in the binary XLSX file
     * @return - list of lists of strings
     */
    public List easy_ReadXLSBSheet_AsList(InputStream is, String sheetName) throws SQLException
    {
        List ranges = new List();
        int[] range = new int[4];
        ranges.addElement(range);
        return this.readSheetListFromStream(is, sheetName, ranges, true, true);
    }

    /**
     * @description Gets a sheet's content of binary format XLSX file as a list of
     *              lists of strings
     * @param XLSBFile - input binary XLSX file path
     * @param sheetName - name of the sheet in the binary XLSX file
     * @param startRow - start row of the range
     * @param startColumn - start column of the range
     * @param endRow - end row of the range
     * @param endColumn - end column of the range
     * @return - list of lists of strings
     */
    public List easy_ReadXLSBSheet_AsList(String XLSBFile, String sheetName, int startRow, int startColumn, int endRow,
                                          int endColumn)
            throws IOException, SQLException
    {
        List ranges = new List();
        int[] range = new int[4];
        range[0] = startRow;
        range[1] = startColumn;
        range[2] = endRow;
        range[3] = endColumn;
        ranges.addElement(range);
        return this.readSheetListFromFile(XLSBFile, sheetName, ranges, false, true);
    }

    /**
     * @description Gets a sheet's content of binary format XLSX file as a list of
     *              lists of strings
     * @param is - the input stream of the binary XLSX file
     * @param sheetName - name of the sheet in the binary XLSX file
     * @param startRow - start row of the range
     * @param startColumn - start column of the range
     * @param endRow - end row of the range
     * @param endColumn - end column of the range
     * @return - list of lists of strings
     */
    public List easy_ReadXLSBSheet_AsList(InputStream is, String sheetName, int startRow, int startColumn, int endRow,
                                          int endColumn)
            throws SQLException
    {
        List ranges = new List();
        int[] range = new int[4];
        range[0] = startRow;
        range[1] = startColumn;
        range[2] = endRow;
        range[3] = endColumn;
        ranges.addElement(range);
        return this.readSheetListFromStream(is, sheetName, ranges, false, true);
    }

    /**
     * @description Gets a sheet's content of binary format XLSX file as a list of
     *              lists of strings
     * @param XLSBFile - input binary XLSX file path
     * @param sheetName - name of the sheet in the binary XLSX file
     * @param sRange
     *            - input: one cell reference, or one range of cells, or union
     *            of ranges
     * @return - list of lists of strings
     */
    public List easy_ReadXLSBSheet_AsList(String XLSBFile, String sheetName, String sRange)
            throws IOException, SQLException
    {
        List ranges = RangeParser.parse(sRange);
        if (ranges != null)
            return this.readSheetListFromFile(XLSBFile, sheetName, ranges, false, true);
        else
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * @description Gets a sheet's content of binary format XLSX file as a list of
     *              lists of strings
     * @param is - the input stream of the binary XLSX file
     * @param sheetName - name of the sheet in the binary XLSX file
     * @param sRange
     *            - input: one cell reference, or one range of cells, or union
     *            of ranges
     * @return - list of lists of strings
     */
    public List easy_ReadXLSBSheet_AsList(InputStream is, String sheetName, String sRange) throws SQLException
    {
        List ranges = RangeParser.parse(sRange);
        if (ranges != null)
            return this.readSheetListFromStream(is, sheetName, ranges, false, true);
        else
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

}
