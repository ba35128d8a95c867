package ObnoTec;

import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.Util.crypto.CryptoHelper;
import ObnoTec.Util.io.BinaryWriter;
import ObnoTec.Util.io.TempDirectoryCleaner;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.biff.SupBookRecord;
import ObnoTec.biff.TabIdRecord;
import ObnoTec.biff.WorkbookData;
import ObnoTec.core.shared.BiffConstants;
import ObnoTec.format.XLSParser;
import ObnoTec.ole.CompoundHeader;
import ObnoTec.ole.DirectoryEntry;
import ObnoTec.ole.SectorChain;
import ObnoTec.ole.crypto.CryptoKeyBlob;
import ObnoTec.pivot.DocumentPropertiesWriter;
import ObnoTec.pivot.PackageExtractor;
import ObnoTec.pivot.PartRegistry;
import ObnoTec.pivot.RangeParser;
import ObnoTec.pivot.SheetDataLoader;
import ObnoTec.pivot.zip.EncryptedPackageExtractor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;
import lombok.SneakyThrows;

/**
 * Holds the workbook globals, the sheet tabs and the options. It writes the whole document through
 * a temporary folder that is created and deleted on each call.
 */
public class ExcelDocument {

    //The path of the document file; while writing it also holds the temporary folder path.
    protected String sDocumentFilePath = "";

    /* Separator used for specifying paths to directories and files within a path. */
    protected String FILE_SEPARATOR = System.getProperty("file.separator");

    /** The workbook globals substream. */
    protected WorkbookData workbook;

    /** Excel options. */
    private ExcelOptions options;

    /** The summary information. */
    private SummaryInformation summaryInformation;

    /** The VB project tree, or null when there is none. */
    protected TreeNode VB;
    
    private TreeNode parseTree;

    /** Error messages. */
    private String errorLog = "";

    /** Secondary messages. */
    private String secondaryMessages = "";

    /* The sheet tabs of the workbook. */
    protected List ExcelTabs;

    private int currentSheet;

    // Source of the random suffix of temporary folder names.
    private static final Random r = new Random();

    /** Restores the workbook records and the records of every sheet to their defaults. */
    private void resetSheetDefaults() {
        // Defaults are restored on the workbook first. The records fetched below must be taken
        // from the restored list.
        workbook.RestoreDefaults();

        // TabId is used without a null check, so RestoreDefaults must leave record 317 in the
        // list. SupBook (430) may be absent.
        TabIdRecord tabID = (TabIdRecord) workbook.biffList().getRecord(317);

        SupBookRecord supBook = (SupBookRecord) workbook.biffList().getRecord(430);
        if (supBook != null) {
            supBook.setSheetCount(ExcelTabs.size());
        }

        // Each sheet adds one tab entry and one BOUNDSHEET record in sheet order, so the tab count
        // always equals the sheet count.
        for (int i = 0; i < ExcelTabs.size(); i++) {
            tabID.addTab();
            workbook.biffList().addRecord(easy_getSheetAt(i).getBOUNDSHEET());
            easy_getSheetAt(i).RestoreDefaults();
        }
    }

    /**
     * Writes the current spreadsheet in XLSX format. Creates a default worksheet if there is none.
     *
     * @param   sDocumentFilePath	path of the workbook or file to be written
     */
    public void easy_WriteXLSXFile(String sDocumentFilePath) throws IOException {
        FileOutputStream outputStream = null;
        try{
            // If the file cannot be opened, the message goes to errorLog and nothing is written.
            // No exception reaches the caller for that case.
            outputStream = new FileOutputStream(sDocumentFilePath);
        } catch (Exception any_exception) {
            ErrorLogger.log(any_exception);
            errorLog += any_exception.getMessage() + "\n\r";
            if(outputStream != null){
                outputStream.close();
            }
            return;
        }
        // The path is stored before delegating so that the temporary folder is created next to the
        // target file. The stream overload resets it to "" when done.
        this.sDocumentFilePath = sDocumentFilePath;
        easy_WriteXLSXFile(outputStream);
    }

    /**
     * Writes the current spreadsheet in XLSX format. Creates a default worksheet if there is none.
     *
     * @param	outputStream the output stream that will receive the content of the workbook or file.
     */
    @SneakyThrows
    public void easy_WriteXLSXFile(OutputStream outputStream) {
        // errorLog holds only this write's errors. secondaryMessages is appended to and never
        // cleared here.
        errorLog = "";
        initializeWrite(null, outputStream);

        // These limits are static fields of BiffConstants, so they stay in effect for any later
        // work in the same JVM.
        BiffConstants.maxRows = 1024 * 1024; //1048576
        BiffConstants.maxColumns = (1024 * 16); //16384

        File outputDirectory = null;
        try {
            //---- Creating the temporary directory.
            if (sDocumentFilePath.length() == 0) {

                // The stream overload alone has no target file, so the temporary folder is created
                // under the working directory, as user.dir + separator + "_" + a random number.
                sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
            }

            // r is static and shared by every document, so drawing the suffix is serialized across
            // concurrent writes.
            synchronized(r) {
                sDocumentFilePath += "_" + r.nextInt();
            }

            // For a file target the folder sits beside the file. A target of "out.xlsx" gives a
            // folder such as "out.xlsx_-123456".
            outputDirectory = new File(sDocumentFilePath);
            // An existing folder is never reused. The write stops here, and errorLog stays empty
            // for it.
            if (outputDirectory.exists()) {
                if (ExcelOptions.DisplayErrors()) {
                    System.out.println("The temporary directory already exists.");
                }
                return;
            } else {
                //The temporary directory did not exist.
                //Create the temporary directory.
                outputDirectory.mkdir();
            }

            // From here on sDocumentFilePath names the "ZipFolder" subfolder. Every part writer
            // below gets this path, while outputDirectory still points at the parent that is
            // deleted at the end.
            sDocumentFilePath += FILE_SEPARATOR + "ZipFolder";
            File Zip = new File(sDocumentFilePath);
            Zip.mkdir();
        } catch (Exception any_exception) {
            //---- Unknown error: put a message in errorLog.
            ErrorLogger.log(any_exception);
            errorLog += any_exception.getMessage() + "\n\r";
            if (outputStream != null) {
                outputStream.close();
            }
            return;
        }

        try {
            // A workbook with no sheets gets one selected "Sheet1". Duplicate names are checked
            // only when the caller supplied sheets.
            if (ExcelTabs.size() == 0) {

                //If we don't have any sheets create a default one.
                ExcelWorksheet excelSheet = new ExcelWorksheet();
                excelSheet.setSheetName("Sheet1");
                excelSheet.setSheetSelected(true);
                easy_addWorksheet(excelSheet);
            } else {
                this.checkDuplicateSheetNames();
            }

            //---- Get the first selected sheet.
            int firstSelectedSheet = getFirstSelectedSheet();
            // At least one sheet must be selected. When none is, the first sheet is selected.
            if (firstSelectedSheet == -1) {
                easy_getSheetAt(0).setSheetSelected(true);
                firstSelectedSheet = 0;
            }

            //---- Get the active sheet.
            int activeSheet = getCurrentSheet();
            if (activeSheet == -1) {
                activeSheet = firstSelectedSheet;
            }

            // The loader and the range parser both write into this one registry, so complete() may
            // run only after both have finished.
            PartRegistry parseState = new PartRegistry();
            DocumentPropertiesWriter propertiesWriter = new DocumentPropertiesWriter();
            propertiesWriter.write(sDocumentFilePath, FILE_SEPARATOR, this.getDocumentSummaryInformation(), false);

            ObnoTec.pivot.PackageExtractor packageExtractor = new ObnoTec.pivot.PackageExtractor();
            packageExtractor.extract(sDocumentFilePath, FILE_SEPARATOR, this);

            SheetDataLoader sheetDataReader = new SheetDataLoader();
            sheetDataReader.load(sDocumentFilePath, FILE_SEPARATOR, this, workbook, parseState, VB, false);
            errorLog += sheetDataReader.getErrors();
            secondaryMessages += sheetDataReader.getMessages();

            RangeParser rangeParser = new RangeParser();
            rangeParser.parse(sDocumentFilePath, FILE_SEPARATOR, parseState, VB != null, false);

            // This must run after the last part is written and before the folder is zipped.
            parseState.complete();
            
            // Any non-zero encryption type wraps the package in a compound file. With type 0 the
            // zipped package is copied straight to the output stream.
            if (easy_getOptions().getEncryptionType() != 0) {
                EncryptedPackageExtractor extractor = new EncryptedPackageExtractor();
                ByteArrayOutputStream byos = new ByteArrayOutputStream();
                extractor.extract(sDocumentFilePath, byos);
                byte[] ezFileContent = byos.toByteArray();
                long ezFileSize = ezFileContent.length;
                // Round the package length up to the next multiple of 16 and add 8 more bytes. For
                // 1000 bytes, 1000 % 16 = 8, so pad = 8 and the size is 1000 + 8 + 8 = 1016. For
                // 1024 bytes the remainder is 0, so pad 16 is turned back into 0 and the size is
                // 1024 + 8 = 1032.
                int pad = (int) (ezFileSize % 16);
                pad = 16 - pad;
                if (pad == 16) {
                    pad = 0;
                }
                ezFileSize += 8 + pad;
                
                easy_getOptions().getPasswordToOpen();
                BinaryWriter binaryWriter = new BinaryWriter(outputStream);
                CompoundHeader header = new CompoundHeader(true);
                long miniStreamCutoff = header.getMiniStreamCutoff();
                int miniSectorSize = header.getMiniSectorSize();
                int sectorSize = header.getSectorSize();
                ObnoTec.ole.OleWriter OLEwriter = new ObnoTec.ole.OleWriter();
                // Stream entries are sized from the padded length, not the raw package length, so
                // the size must be computed before this call.
                List streams = OLEwriter.createEntries(ezFileSize, miniStreamCutoff, miniSectorSize);

                // allocateSectors fixes where every stream and table goes before any byte is
                // written. That is why the header can go out first and the DIFAT, FAT, mini FAT
                // and directory last. Index 1 holds the mini FAT chain, 2 the FAT chain and 3 the
                // DIFAT chain.
                Object[] vars = OLEwriter.allocateSectors(streams, header, VB);

                OLEwriter.writeHeader(binaryWriter, vars);
                
                CryptoKeyBlob ckb = new CryptoKeyBlob(true);
                
                // Stream contents are written in the order the entries were created. Each content
                // is one of four kinds: the "EncryptedPackage stream" marker string, a List of
                // sub-streams, a short[] of raw data, or null, for which nothing is written.
                for (int i = 0; i < streams.size(); i++) {
                    Object content = ((Object[]) streams.elementAt(i))[1];

                    if (content instanceof String) {
                        if (content.equals("EncryptedPackage stream")) {
                            // The key is derived from the open password with SHA1, using the salt,
                            // flags and iteration count of the same key blob. writeStreams gets
                            // that blob too, so both draw on one key blob.
                            byte[] keyMaterial = CryptoHelper.deriveKey("SHA1", easy_getOptions().getPasswordToOpen(),
                                    ckb.getSalt(), ckb.getKeyFlags(), ckb.getIterationCount());
                            OLEwriter.writeEncryptedPackage(binaryWriter, sectorSize, miniStreamCutoff, miniSectorSize,
                                    ezFileContent, keyMaterial, ckb.getKeyFlags());
                        }
                    } else if (content instanceof List) {
                        OLEwriter.writeStreams(this, workbook, VB, binaryWriter, (List) content,
                                ((DirectoryEntry) ((Object[]) streams.elementAt(i))[0]).getName(), sectorSize,
                                miniStreamCutoff, miniSectorSize, ezFileSize, ckb, null);
                    } else {
                        if (content != null) {
                            OLEwriter.writeStreamData(binaryWriter, (short[]) content, sectorSize, miniStreamCutoff);
                        }
                    }
                }
                
                // The key blob is cleared only after every stream has been written, because the
                // package and the List streams both read from it.
                ckb.clear();
                // The tables go out in this order after all stream data: DIFAT, FAT, mini FAT,
                // then the directory.
                OLEwriter.writeDifat(binaryWriter, (SectorChain) vars[3], sectorSize);
                OLEwriter.writeFat(binaryWriter, (SectorChain) vars[2], sectorSize);
                OLEwriter.writeMiniFat(binaryWriter, (SectorChain) vars[1], sectorSize);
                OLEwriter.writeDirectory(binaryWriter, streams, sectorSize);
                errorLog += OLEwriter.getErrorMessage();
                binaryWriter.flush();
                binaryWriter.close();
                System.gc();
            }
            else {
                EncryptedPackageExtractor packExtractor = new EncryptedPackageExtractor();
                packExtractor.extract(sDocumentFilePath, outputStream);
            }
        } catch (Exception any_exception) {
            //---- Unknown error: put a message in errorLog.
            ErrorLogger.log(any_exception);
            errorLog += any_exception.getMessage() + "\n\r";
        } finally {
            // The stream is closed even on failure, and the caller's stream is closed as well.
            // With @SneakyThrows, an IOException from close escapes without a throws clause.
            if(outputStream != null)
                outputStream.close();
            //Delete Temporary Directory
            if (outputDirectory != null) {
                // Deleting the parent folder also removes ZipFolder. A failure is reported in
                // errorLog, but the write itself is kept.
                TempDirectoryCleaner cleaner = new TempDirectoryCleaner();
                if (!cleaner.delete(outputDirectory)) {
                    errorLog += "Error deleting temporary folder " + sDocumentFilePath + "! " + cleaner.getLastError() + ".";
                }
            }
            // The path is reset so that the next stream write does not build on this folder's
            // path.
            sDocumentFilePath = "";
            System.gc();
        }
    }

    /**
     * Writes all the ResultSet data to a new worksheet in XLSX format. The worksheet is added at the end of the spreadsheet
     * under the name given in the <i>nameSheet</i> variable, written and then removed again.
     *
     * @param  resultSet			ResultSet whose data will be inserted in the Worksheet
     * @param  autoFormat			formatting options for headers and data
     * @param  nameSheet			name of the resulting sheet
     */
    public void easy_WriteXLSXFile_FromResultSet(OutputStream outputStream, ResultSet resultSet,
            ExcelAutoFormat autoFormat, String nameSheet) throws SQLException {
        // The new sheet is added last and selected, then written and removed again by index
        // SheetCount() - 1. This relies on it still being the last sheet after the write. Because
        // a sheet now exists, the write never adds a default "Sheet1".
        ExcelWorksheet worksheet = new ExcelWorksheet();
        worksheet.setSheetName(nameSheet);
        worksheet.setSheetSelected(true);
        easy_addWorksheet(worksheet);
        worksheet.easy_insertResultSet(resultSet, autoFormat, true);

        easy_WriteXLSXFile(outputStream);
        // The temporary sheet is removed even when the write failed, because write errors go only
        // to errorLog.
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Writes the ResultSet data on a range of columns to a new worksheet in XLSX format. The <i>colRange</i> variable
     * represents the range of columns to be included in the new Worksheet.<br>
     * The worksheet is added at the end of the spreadsheet under the name given in the <i>nameSheet</i> variable, written
     * and then removed again.
     *
     * @param  resultSet			ResultSet whose data will be inserted in the Worksheet
     * @param  colRange			the range of columns to be included in the Worksheet
     * @param  autoformat			formatting options for headers and data
     * @param  nameSheet			name of the resulting sheet
     */
    public void easy_WriteXLSXFile_FromResultSet(OutputStream outputStream, ResultSet resultSet,
            String colRange, ExcelAutoFormat autoformat, String nameSheet) throws SQLException {
        ExcelWorksheet worksheet = new ExcelWorksheet();
        worksheet.setSheetName(nameSheet);
        worksheet.setSheetSelected(true);
        easy_addWorksheet(worksheet);
        worksheet.easy_insertResultSet(resultSet, colRange, autoformat, true);

        easy_WriteXLSXFile(outputStream);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Writes the ResultSet data on a range of columns to a new worksheet in XLSX format. The variables
     * <i>colRangeStart</i> and <i>colRangeEnd</i> represent the range of columns to be included in the new Worksheet.<br>
     * The worksheet is added at the end of the spreadsheet under the name given in the <i>nameSheet</i> variable, written
     * and then removed again.
     *
     * @param  resultSet			ResultSet whose data will be inserted in the data sheet
     * @param  colRangeStart		the start column position
     * @param  colRangeEnd			the end column position
     * @param  autoformat			formatting options for headers and data
     * @param  nameSheet			name of the resulting sheet
     */
    public void easy_WriteXLSXFile_FromResultSet(OutputStream outputStream, ResultSet resultSet,
            int colRangeStart, int colRangeEnd, ExcelAutoFormat autoformat, String nameSheet) throws SQLException {
        // The column range is checked before the sheet is added, so a bad range leaves the
        // document unchanged.
        BiffConstants.checkRange(colRangeStart, colRangeEnd);

        ExcelWorksheet worksheet = new ExcelWorksheet();
        worksheet.setSheetName(nameSheet);
        worksheet.setSheetSelected(true);
        easy_addWorksheet(worksheet);
        worksheet.easy_insertResultSet(resultSet, colRangeStart, colRangeEnd, autoformat, true);

        easy_WriteXLSXFile(outputStream);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Writes all the ResultSet data to a new worksheet in XLSX format. The worksheet is added at the end of the spreadsheet
     * under the name given in the <i>nameSheet</i> variable, written and then removed again.
     *
     * @param  sDocumentFilePath	path of the workbook or file to be written
     * @param  resultSet			ResultSet whose data will be inserted in the Worksheet
     * @param  autoFormat			formatting options for headers and data
     * @param  nameSheet			name of the resulting sheet
     */
    public void easy_WriteXLSXFile_FromResultSet(String sDocumentFilePath,
            ResultSet resultSet, ExcelAutoFormat autoFormat, String nameSheet) throws IOException, SQLException {
        ExcelWorksheet worksheet = new ExcelWorksheet();
        worksheet.setSheetName(nameSheet);
        worksheet.setSheetSelected(true);
        easy_addWorksheet(worksheet);
        worksheet.easy_insertResultSet(resultSet, autoFormat, true);

        easy_WriteXLSXFile(sDocumentFilePath);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Writes the ResultSet data on a range of columns to a new worksheet in XLSX format. The <i>colRange</i> variable
     * represents the range of columns from the ResultSet to be included in the new Worksheet.<br>
     * The worksheet is added at the end of the spreadsheet under the name given in the <i>nameSheet</i> variable, written
     * and then removed again.
     *
     * @param  sDocumentFilePath	path of the workbook or file to be written
     * @param  resultSet			ResultSet whose data will be inserted in the data sheet
     * @param  colRange			the range of columns to be included in the Worksheet
     * @param  autoFormat			formatting options for headers and data
     * @param  nameSheet			name of the resulting sheet
     */
    public void easy_WriteXLSXFile_FromResultSet(String sDocumentFilePath, ResultSet resultSet,
            String colRange, ExcelAutoFormat autoFormat, String nameSheet) throws IOException, SQLException {
        ExcelWorksheet worksheet = new ExcelWorksheet();
        worksheet.setSheetName(nameSheet);
        worksheet.setSheetSelected(true);
        easy_addWorksheet(worksheet);
        worksheet.easy_insertResultSet(resultSet, colRange, autoFormat, true);

        easy_WriteXLSXFile(sDocumentFilePath);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Writes the ResultSet data on a range of columns to a new worksheet in XLSX format. The variables
     * <i>colRangeStart</i> and <i>colRangeEnd</i> represent the range of columns to be included in the new Worksheet.<br>
     * The worksheet is added at the end of the spreadsheet under the name given in the <i>nameSheet</i> variable, written
     * and then removed again.
     *
     * @param  sDocumentFilePath	path of the workbook or file to be written
     * @param  resultSet			ResultSet whose data will be inserted in the data sheet
     * @param  colRangeStart		the start column position
     * @param  colRangeEnd			the end column position
     * @param	autoFormat			formatting options for headers and data
     * @param  nameSheet			name of the resulting sheet
     */
    public void easy_WriteXLSXFile_FromResultSet(String sDocumentFilePath, ResultSet resultSet,
            int colRangeStart, int colRangeEnd, ExcelAutoFormat autoFormat, String nameSheet) throws IOException, SQLException {
        BiffConstants.checkRange(colRangeStart, colRangeEnd);

        ExcelWorksheet worksheet = new ExcelWorksheet();
        worksheet.setSheetName(nameSheet);
        worksheet.setSheetSelected(true);
        easy_addWorksheet(worksheet);
        worksheet.easy_insertResultSet(resultSet, colRangeStart, colRangeEnd, autoFormat, true);

        easy_WriteXLSXFile(sDocumentFilePath);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Writes all the data of a List to a new worksheet in XLSX format. The worksheet is added at the end of the
     * spreadsheet under the name given in the <i>nameSheet</i> variable, written and then removed again.
     *
     * @param  list				list whose data will be inserted in the Worksheet
     * @param	autoFormat			formatting options for headers and data
     * @param  nameSheet			name of the resulting sheet
     */
    public void easy_WriteXLSXFile_FromList(OutputStream outputStream, List list,
            ExcelAutoFormat autoFormat, String nameSheet) {
        ExcelWorksheet worksheet = new ExcelWorksheet();
        worksheet.setSheetName(nameSheet);
        worksheet.setSheetSelected(true);
        easy_addWorksheet(worksheet);
        worksheet.easy_insertList(list, autoFormat);

        easy_WriteXLSXFile(outputStream);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Writes the List data on a range of columns to a new worksheet in XLSX format. The <i>colRange</i> variable
     * represents the range of columns from the List to be included in the new Worksheet.<br>
     * The worksheet is added at the end of the spreadsheet under the name given in the <i>nameSheet</i> variable, written
     * and then removed again.
     *
     * @param  list				list whose data will be inserted in the Worksheet
     * @param  colRange			range of columns
     * @param	autoFormat			formatting options for headers and data
     * @param  nameSheet			name of the resulting sheet
     */
    public void easy_WriteXLSXFile_FromList(OutputStream outputStream, List list, String colRange,
            ExcelAutoFormat autoFormat, String nameSheet) {
        ExcelWorksheet worksheet = new ExcelWorksheet();
        worksheet.setSheetName(nameSheet);
        worksheet.setSheetSelected(true);
        easy_addWorksheet(worksheet);
        worksheet.easy_insertList(list, colRange, autoFormat);

        easy_WriteXLSXFile(outputStream);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Writes the List data on a range of columns to a new worksheet in XLSX format. The variables <i>colRangeStart</i>
     * and <i>colRangeEnd</i> represent the range of columns from the List to be included in the new Worksheet.<br>
     * The worksheet is added at the end of the spreadsheet under the name given in the <i>nameSheet</i> variable, written
     * and then removed again.
     *
     * @param  list				list whose data will be inserted in the Worksheet
     * @param  colRangeStart		the start column position
     * @param  colRangeEnd			the end column position
     * @param	autoFormat			formatting options for headers and data
     * @param  nameSheet			name of the resulting sheet
     */
    public void easy_WriteXLSXFile_FromList(OutputStream outputStream, List list,
            int colRangeStart, int colRangeEnd, ExcelAutoFormat autoFormat, String nameSheet) {
        BiffConstants.checkRange(colRangeStart, colRangeEnd);

        ExcelWorksheet worksheet = new ExcelWorksheet();
        worksheet.setSheetName(nameSheet);
        worksheet.setSheetSelected(true);
        easy_addWorksheet(worksheet);
        worksheet.easy_insertList(list, colRangeStart, colRangeEnd, autoFormat);

        easy_WriteXLSXFile(outputStream);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Writes all the data of a List to a new worksheet in XLSX format. The worksheet is added at the end of the
     * spreadsheet under the name given in the <i>nameSheet</i> variable, written and then removed again.
     *
     * @param  sDocumentFilePath	path of the workbook or file to be written
     * @param  list				list whose data will be inserted in the Worksheet
     * @param	autoFormat			formatting options for headers and data
     * @param  nameSheet			name of the resulting sheet
     */
    public void easy_WriteXLSXFile_FromList(String sDocumentFilePath,
            List list, ExcelAutoFormat autoFormat, String nameSheet) throws IOException {
        ExcelWorksheet worksheet = new ExcelWorksheet();
        worksheet.setSheetName(nameSheet);
        worksheet.setSheetSelected(true);
        easy_addWorksheet(worksheet);
        worksheet.easy_insertList(list, autoFormat);

        easy_WriteXLSXFile(sDocumentFilePath);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Writes the List data on a range of columns to a new worksheet in XLSX format. The <i>colRange</i> variable
     * represents the range of columns from the List to be included in the new Worksheet.<br>
     * The worksheet is added at the end of the spreadsheet under the name given in the <i>nameSheet</i> variable, written
     * and then removed again.
     *
     * @param  sDocumentFilePath	path of the workbook or file to be written
     * @param  list				list whose data will be inserted in the Worksheet
     * @param  colRange			range of columns
     * @param	autoFormat			formatting options for headers and data
     * @param  nameSheet			name of the resulting sheet
     */
    public void easy_WriteXLSXFile_FromList(String sDocumentFilePath,
            List list, String colRange, ExcelAutoFormat autoFormat, String nameSheet) throws IOException {
        ExcelWorksheet worksheet = new ExcelWorksheet();
        worksheet.setSheetName(nameSheet);
        worksheet.setSheetSelected(true);
        easy_addWorksheet(worksheet);
        worksheet.easy_insertList(list, colRange, autoFormat);

        easy_WriteXLSXFile(sDocumentFilePath);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Writes the List data on a range of columns to a new worksheet in XLSX format. The variables <i>colRangeStart</i>
     * and <i>colRangeEnd</i> represent the range of columns from the List to be included in the new Worksheet.<br>
     * The worksheet is added at the end of the spreadsheet under the name given in the <i>nameSheet</i> variable, written
     * and then removed again.
     *
     * @param  sDocumentFilePath	path of the workbook or file to be written
     * @param  list				list whose data will be inserted in the Worksheet
     * @param  colRangeStart		the start column position
     * @param  colRangeEnd			the end column position
     * @param	autoFormat			formatting options for headers and data
     * @param  nameSheet			name of the resulting sheet
     */
    public void easy_WriteXLSXFile_FromList(String sDocumentFilePath, List list,
            int colRangeStart, int colRangeEnd, ExcelAutoFormat autoFormat, String nameSheet) throws IOException {
        BiffConstants.checkRange(colRangeStart, colRangeEnd);

        ExcelWorksheet worksheet = new ExcelWorksheet();
        worksheet.setSheetName(nameSheet);
        worksheet.setSheetSelected(true);
        easy_addWorksheet(worksheet);
        worksheet.easy_insertList(list, colRangeStart, colRangeEnd, autoFormat);

        easy_WriteXLSXFile(sDocumentFilePath);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Writes the current spreadsheet in XLSB format. Creates a default worksheet if there is none.
     *
     * @param   sDocumentFilePath	path of the workbook or file to be written
     */
    public void easy_WriteXLSBFile(String sDocumentFilePath) throws IOException {
        FileOutputStream outputStream = null;
        try{
            outputStream = new FileOutputStream(sDocumentFilePath);
        } catch (Exception any_exception) {
            ErrorLogger.log(any_exception);
            errorLog += any_exception.getMessage() + "\n\r";
            if(outputStream != null){
                outputStream.close();
            }
            return;
        }
        this.sDocumentFilePath = sDocumentFilePath;
        easy_WriteXLSBFile(outputStream);
    }

    /**
     * Writes the current spreadsheet in XLSB format. Creates a default worksheet if there is none.
     *
     * @param	outputStream the output stream that will receive the content of the workbook or file.
     */
    @SneakyThrows
    public void easy_WriteXLSBFile(OutputStream outputStream) {
        errorLog = "";
        initializeWrite(null, outputStream);

        BiffConstants.maxRows = 1024 * 1024; //1048576
        BiffConstants.maxColumns = (1024 * 16); //16384

        File outputDirectory = null;
        try {
            //---- Creating the temporary directory.
            if (sDocumentFilePath.length() == 0) {

                sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
            }

            synchronized(r) {
                sDocumentFilePath += "_" + r.nextInt();
            }

            outputDirectory = new File(sDocumentFilePath);
            if (outputDirectory.exists()) {
                if (ExcelOptions.DisplayErrors()) {
                    System.out.println("The temporary directory already exists.");
                }
                return;
            } else {
                //---- The temporary directory did not exist.
                //---- Create the temporary directory.
                outputDirectory.mkdir();
            }

            sDocumentFilePath += FILE_SEPARATOR + "ZipFolder";
            File Zip = new File(sDocumentFilePath);
            Zip.mkdir();
        } catch (Exception any_exception) {
            //---- Unknown error: put a message in errorLog.
            ErrorLogger.log(any_exception);
            errorLog += any_exception.getMessage() + "\n\r";
            if (outputStream != null) {
                outputStream.close();
            }
            return;
        }

        try {
            if (ExcelTabs.size() == 0) {

                //If we don't have any sheets create a default one.
                ExcelWorksheet excelSheet = new ExcelWorksheet();
                excelSheet.setSheetName("Sheet1");
                excelSheet.setSheetSelected(true);
                easy_addWorksheet(excelSheet);
            } else {
                this.checkDuplicateSheetNames();
            }

            //---- Get the first selected sheet.
            int firstSelectedSheet = getFirstSelectedSheet();
            if (firstSelectedSheet == -1) {
                easy_getSheetAt(0).setSheetSelected(true);
                firstSelectedSheet = 0;
            }

            //---- Get the active sheet.
            int activeSheet = getCurrentSheet();
            if (activeSheet == -1) {
                activeSheet = firstSelectedSheet;
            }

            // Only the XLSB path prepares the XLS parser before the parts are written. The true
            // arguments below select the XLSB variants of each writer.
            XLSParser parser = new XLSParser();
            parser.prepare(this);

            PartRegistry parseState = new PartRegistry();
            DocumentPropertiesWriter propertiesWriter = new DocumentPropertiesWriter();
            propertiesWriter.write(sDocumentFilePath, FILE_SEPARATOR, this.getDocumentSummaryInformation(), true);

            PackageExtractor packageExtractor = new PackageExtractor();
            packageExtractor.extract(sDocumentFilePath, FILE_SEPARATOR, this);

            SheetDataLoader sheetDataReader = new SheetDataLoader();
            sheetDataReader.load(sDocumentFilePath, FILE_SEPARATOR, this, workbook, parseState, VB, true);
            errorLog += sheetDataReader.getErrors();
            secondaryMessages += sheetDataReader.getMessages();

            RangeParser rangeParser = new RangeParser();
            rangeParser.parse(sDocumentFilePath, FILE_SEPARATOR, parseState, VB != null, true);

            parseState.complete();
            
            int encType = easy_getOptions().getEncryptionType();
            // Unlike the XLSX path, only types 1 and 2 encrypt here. Any other value falls through
            // to the unencrypted output.
            if(encType == 1 || encType == 2) {
                EncryptedPackageExtractor extractor = new EncryptedPackageExtractor();
                ByteArrayOutputStream byos = new ByteArrayOutputStream();
                extractor.extract(sDocumentFilePath, byos);
                byte[] ezFileContent = byos.toByteArray();
                long ezFileSize = ezFileContent.length;
                int pad = (int) (ezFileSize % 16);
                pad = 16 - pad;
                if (pad == 16) {
                    pad = 0;
                }
                ezFileSize += 8 + pad;
                
                easy_getOptions().getPasswordToOpen();
                BinaryWriter binaryWriter = new BinaryWriter(outputStream);
                CompoundHeader header = new CompoundHeader(true);
                long miniStreamCutoff = header.getMiniStreamCutoff();
                int miniSectorSize = header.getMiniSectorSize();
                int sectorSize = header.getSectorSize();
                ObnoTec.ole.OleWriter OLEwriter = new ObnoTec.ole.OleWriter();
                List streams = OLEwriter.createEntries(ezFileSize, miniStreamCutoff, miniSectorSize);

                Object[] vars = OLEwriter.allocateSectors(streams, header, VB);

                OLEwriter.writeHeader(binaryWriter, vars);
                
                CryptoKeyBlob ckb = new CryptoKeyBlob(true);
                
                for (int i = 0; i < streams.size(); i++) {
                    Object content = ((Object[]) streams.elementAt(i))[1];

                    if (content instanceof String) {
                        if (content.equals("EncryptedPackage stream")) {
                            byte[] keyMaterial = CryptoHelper.deriveKey("SHA1", easy_getOptions().getPasswordToOpen(),
                                    ckb.getSalt(), ckb.getKeyFlags(), ckb.getIterationCount());
                            OLEwriter.writeEncryptedPackage(binaryWriter, sectorSize, miniStreamCutoff, miniSectorSize,
                                    ezFileContent, keyMaterial, ckb.getKeyFlags());
                        }
                    } else if (content instanceof List) {
                        OLEwriter.writeStreams(this, workbook, VB, binaryWriter, (List) content,
                                ((DirectoryEntry) ((Object[]) streams.elementAt(i))[0]).getName(), sectorSize,
                                miniStreamCutoff, miniSectorSize, ezFileSize, ckb, null);
                    } else {
                        if (content != null) {
                            OLEwriter.writeStreamData(binaryWriter, (short[]) content, sectorSize, miniStreamCutoff);
                        }
                    }
                }
                
                ckb.clear();
                OLEwriter.writeDifat(binaryWriter, (SectorChain) vars[3], sectorSize);
                OLEwriter.writeFat(binaryWriter, (SectorChain) vars[2], sectorSize);
                OLEwriter.writeMiniFat(binaryWriter, (SectorChain) vars[1], sectorSize);
                OLEwriter.writeDirectory(binaryWriter, streams, sectorSize);
                errorLog += OLEwriter.getErrorMessage();
                binaryWriter.flush();
                binaryWriter.close();
                System.gc();
            }
            else {
                EncryptedPackageExtractor packExtractor = new EncryptedPackageExtractor();
                packExtractor.extract(sDocumentFilePath, outputStream);
            }
        } catch (Exception any_exception) {
            //---- Unknown error: put a message in errorLog.
            ErrorLogger.log(any_exception);
            errorLog += any_exception.getMessage() + "\n\r";
        } finally {
            if(outputStream != null)
                outputStream.close();
            //Delete Temporary Directory
            if (outputDirectory != null) {
                TempDirectoryCleaner cleaner = new TempDirectoryCleaner();
                // The result of the delete is ignored here, so a leftover temporary folder is not
                // reported.
                cleaner.delete(outputDirectory);
            }
            sDocumentFilePath = "";
            System.gc();
        }
    }
}
