package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Themes.ExcelTheme;
import ObnoTec.Util.List;
import ObnoTec.records.PasswordRecord;
import ObnoTec.records.ProtectRecord;
import ObnoTec.records.SupBookRecord;
import ObnoTec.records.TabIdRecord;
import ObnoTec.records.WindowProtectRecord;
import ObnoTec.records.WorkbookData;
import ObnoTec.core.util.BiffConstants;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

/**
 * Holds the sheet list, the workbook record list and the document-level settings. ExcelTabs and
 * the sheet records in the workbook record list are kept in the same order, so each add, insert or
 * remove below changes both together.
 */
public class ExcelDocument 
{    
    protected String FILE_SEPARATOR = System.getProperty("file.separator");
    private java.lang.String errorLog = "";    
    private License license;
    protected WorkbookData workbook;
    private ObnoTec.ExcelOptions options;    
    protected List lstCircularReferences;
    private SummaryInformation summaryInformation;
    private DocumentSummaryInformation documentSummaryInformation;
    protected TreeNode VB;
    private TreeNode parseTree;
    protected List ExcelTabs;
    private int currentSheet;
    private ExcelTheme theme;
    private ExternalLinks externalLinks;
    private boolean structureProtected;
    private boolean windowsProtected;
    /**
     * Used only through decodeText when a license file cannot be opened from a configured path.
     */
    private String encodedText = "Hxvugsw$okhhrvg%imog%osfcylsq\"nv$vgy#ev\"";
    
    /**
     * Writes a ResultSet into an OutputStream
     */
    public void easy_WriteXLSBFile_FromResultSet(final OutputStream stream, final java.sql.ResultSet rs, final ExcelAutoFormat autoFormat, final java.lang.String sheetName) throws java.sql.SQLException 
    {
        // Builds a temporary selected sheet, writes the whole document with it, then removes it.
        // Removing SheetCount() - 1 assumes the new sheet is still last, which holds because
        // easy_addWorksheet appends. A duplicate sheet name throws before anything is written.
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        easy_addWorksheet(sheet);
        sheet.easy_insertResultSet(rs, autoFormat, true);
        this.easy_WriteXLSBFile(stream);
        this.easy_removeSheet((this.SheetCount() - 1));
    }    
    
    /**
     * Writes a ResultSet into an OutputStream
     */
    public void easy_WriteXLSBFile_FromResultSet(final OutputStream stream, final java.sql.ResultSet rs, final java.lang.String remotePath, final ExcelAutoFormat autoFormat, final java.lang.String sheetName) throws java.sql.SQLException 
    {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        this.easy_addWorksheet(sheet);
        sheet.easy_insertResultSet(rs, remotePath, autoFormat, true);
        this.easy_WriteXLSBFile(stream);
        this.easy_removeSheet((this.SheetCount() - 1));
    }    
    
    /**
     * Writes a ResultSet into an OutputStream
     */
    public void easy_WriteXLSBFile_FromResultSet(final OutputStream stream, final java.sql.ResultSet rs, final int startRecord, final int numRecords, final ExcelAutoFormat autoFormat, final java.lang.String sheetName) throws java.sql.SQLException 
    {  	
        // Bounds are checked before the temporary sheet is created, so rejected bounds leave the
        // document unchanged.
        BiffConstants.checkBounds(startRecord, numRecords);
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        easy_addWorksheet(sheet);
        sheet.easy_insertResultSet(rs, startRecord, numRecords, autoFormat, true);
        easy_WriteXLSBFile(stream);
        easy_removeSheet((this.SheetCount() - 1));
    }    
    
    /**
     * Writes a ResultSet into an Excel document
     */
    public void easy_WriteXLSBFile_FromResultSet(final java.lang.String outputFile, final java.sql.ResultSet rs, final ExcelAutoFormat autoFormat, final java.lang.String sheetName) throws java.io.IOException, java.sql.SQLException 
    {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        this.easy_addWorksheet(sheet);
        sheet.easy_insertResultSet(rs, autoFormat, true);
        this.easy_WriteXLSBFile(outputFile);
        this.easy_removeSheet((this.SheetCount() - 1));
    }    
    
    /**
     * Writes a ResultSet into an Excel document
     */
    public void easy_WriteXLSBFile_FromResultSet(final java.lang.String outputFile, final java.sql.ResultSet rs, final java.lang.String remotePath, final ExcelAutoFormat autoFormat, final java.lang.String sheetName) throws java.io.IOException, java.sql.SQLException 
    {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        this.easy_addWorksheet(sheet);
        sheet.easy_insertResultSet(rs, remotePath, autoFormat, true);
        this.easy_WriteXLSBFile(outputFile);
        this.easy_removeSheet((this.SheetCount() - 1));
    }    
    
    /**
     * Writes a ResultSet into an Excel document
     */
    public void easy_WriteXLSBFile_FromResultSet(final java.lang.String outputFile, final java.sql.ResultSet rs, final int startRecord, final int numRecords, final ExcelAutoFormat autoFormat, final java.lang.String sheetName) throws java.io.IOException, java.sql.SQLException 
    { 	
        BiffConstants.checkBounds(startRecord, numRecords);
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        this.easy_addWorksheet(sheet);
        sheet.easy_insertResultSet(rs, startRecord, numRecords, autoFormat, true);
        this.easy_WriteXLSBFile(outputFile);
        this.easy_removeSheet((this.SheetCount() - 1));
    }    
    
    /**
     * Writes a List into an OutputStream
     * 
     */
    public void easy_WriteXLSBFile_FromList(final OutputStream stream, final List list, final ExcelAutoFormat autoFormat, final java.lang.String sheetName) 
    {  		
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        this.easy_addWorksheet(sheet);
        sheet.easy_insertList(list, autoFormat);
        this.easy_WriteXLSBFile(stream);
        this.easy_removeSheet((this.SheetCount() - 1));
    }    
    
    /**
     * Writes a List into an OutputStream
     * 
     */
    public void easy_WriteXLSBFile_FromList(final OutputStream stream, final List list, final java.lang.String remotePath, final ExcelAutoFormat autoFormat, final java.lang.String sheetName) 
    { 		
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        this.easy_addWorksheet(sheet);
        sheet.easy_insertList(list, remotePath, autoFormat);
        this.easy_WriteXLSBFile(stream);
        this.easy_removeSheet((this.SheetCount() - 1));
    }    
    
    /**
     * Writes a List into an OutputStream
     * 
     */
    public void easy_WriteXLSBFile_FromList(final OutputStream stream, final List list, final int startRecord, final int numRecords, final ExcelAutoFormat autoFormat, final java.lang.String sheetName) 
    {  	
        BiffConstants.checkBounds(startRecord, numRecords);	
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        easy_addWorksheet(sheet);
        sheet.easy_insertList(list, startRecord, numRecords, autoFormat);
        easy_WriteXLSBFile(stream);
        easy_removeSheet((this.SheetCount() - 1));
    }    
    
    /**
     * Writes a List into an Excel document
     * 
     */
    public void easy_WriteXLSBFile_FromList(final java.lang.String outputFile, final List list, final ExcelAutoFormat autoFormat, final java.lang.String sheetName) throws java.io.IOException 
    {	
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        easy_addWorksheet(sheet);
        sheet.easy_insertList(list, autoFormat);
        easy_WriteXLSBFile(outputFile);
        easy_removeSheet((this.SheetCount() - 1));
    }    
    
    /**
     * Writes a List into an Excel document
     * 
     */
    public void easy_WriteXLSBFile_FromList(final java.lang.String outputFile, final List list, final java.lang.String remotePath, final ExcelAutoFormat autoFormat, final java.lang.String sheetName) throws java.io.IOException 
    {	
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        this.easy_addWorksheet(sheet);
        sheet.easy_insertList(list, remotePath, autoFormat);
        this.easy_WriteXLSBFile(outputFile);
        this.easy_removeSheet((this.SheetCount() - 1));
    }    
    
    /**
     * Writes a List into an Excel document
     * 
     */
    public void easy_WriteXLSBFile_FromList(final java.lang.String outputFile, final List list, final int startRecord, final int numRecords, final ExcelAutoFormat autoFormat, final java.lang.String sheetName) throws java.io.IOException 
    {	
        BiffConstants.checkBounds(startRecord, numRecords);	
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        easy_addWorksheet(sheet);
        sheet.easy_insertList(list, startRecord, numRecords, autoFormat);	
        easy_WriteXLSBFile(outputFile);
        easy_removeSheet((this.SheetCount() - 1));
    }    
    
    /**
     * Always removes index 0 until the list is empty, so shrinking indices never skip a sheet.
     * Each sheet is disposed before its tab and record are removed.
     */
    private void resetDocument()
    {
        while (ExcelTabs.size() > 0)
        {
            easy_getSheetAt(0).Dispose();
            easy_removeSheet(0);
        }
        
        if (workbook != null)
            workbook.RestoreDefaults();
        
        // -1 marks that no sheet is current.
        setCurrentSheet(-1);
    }
    
    private void createWorkbook(boolean createDefaultSheet)
    {
        // Each call replaces any existing record list with a new WorkbookData.
        workbook = new WorkbookData();
        if (createDefaultSheet)
            workbook.PopulateSheet();
    }
    
    public void easy_addWorksheet(final ExcelWorksheet sheet) 
    {
        int i;
        
        // Creates the workbook on first use. The insert methods do not do this, so they need a
        // workbook to exist already.
        if (workbook == null)
            createWorkbook(true);
        // Names are compared case-insensitively, so "Data" and "data" clash. The message is
        // appended to errorLog before the exception is thrown.
        for (i = 0; i < ExcelTabs.size(); ++i)
            if (((ExcelSheet) ExcelTabs.elementAt(i)).getSheetName().toLowerCase().equals(sheet.getSheetName().toLowerCase()))
            {
                this.errorLog += "A sheet having this title already exists in this document!\n\r";
                throw new RuntimeException("A sheet having this title already exists in this document!");
            }

        ExcelTabs.addElement(sheet);

        TabIdRecord ampr = (TabIdRecord) workbook.biffList().getRecord(317);
        // The tab count and the SupBook sheet count are updated only when those records already
        // exist.
        if (ampr != null)
            ampr.addTab();
        // The sheet record is appended to the end of the record list, matching the sheet's place
        // at the end of ExcelTabs.
        workbook.biffList().addRecord(sheet.getBOUNDSHEET());

        SupBookRecord mmu = (SupBookRecord) workbook.biffList().getRecord(430);
        if (mmu != null)
            mmu.setSheetCount(ExcelTabs.size());
    }
    
    public void easy_addWorksheet(final String name) 
    {
        easy_addWorksheet(new ExcelWorksheet(name));
    }
    
    public void easy_addWorksheet(final String name, final boolean isSheetSelected) 
    {
        ExcelWorksheet sheet = new ExcelWorksheet(name);
        sheet.setSheetSelected(isSheetSelected);
        easy_addWorksheet(sheet);
    }
    
    public void easy_insertWorksheet(final int index, final ExcelWorksheet sheet) 
    {
        int i;
                
        for (i = 0; i < ExcelTabs.size(); ++i)
            if (((ExcelSheet) ExcelTabs.elementAt(i)).getSheetName().toLowerCase().equals(sheet.getSheetName().toLowerCase()))
            {
                this.errorLog += "A sheet having this title already exists in this document!\n\r";
                throw new RuntimeException("A sheet having this title already exists in this document!");
            }
  
        ExcelTabs.insertElementAt(sheet, index);
                
        TabIdRecord ampr = (TabIdRecord) workbook.biffList().getRecord(317);
        if (ampr != null)
            ampr.addTab();
        // The sheet record goes at index positions after the first record of type 133. For
        // example, index 2 with that record at position 40 puts it at 42. This keeps record order
        // the same as tab order.
        workbook.biffList().insertElementAt(sheet.getBOUNDSHEET(), workbook.biffList().indexOfRecord(133) + index);
        
        SupBookRecord mmu = (SupBookRecord) workbook.biffList().getRecord(430);
        if (mmu != null)
            mmu.setSheetCount(ExcelTabs.size());
    }
    
    public void easy_insertWorksheet(final int index, final String name) 
    {
        easy_insertWorksheet(index, new ExcelWorksheet(name));
    }
    
    public void easy_insertWorksheet(final int index, final String name, final boolean isSheetSelected) 
    {
        ExcelWorksheet sheet = new ExcelWorksheet(name);
        sheet.setSheetSelected(isSheetSelected);
        easy_insertWorksheet(index, sheet);
    }
    
    public void easy_removeSheet(final int index) 
    {
        // index must be valid for both ExcelTabs and the sheet records. The record removed is the
        // one at the same offset from the first record of type 133, as in the insert methods.
        ExcelTabs.removeElementAt(index);
        
        TabIdRecord ampr = (TabIdRecord) workbook.biffList().getRecord(317);
        if (ampr != null)
        	ampr.removeTab();
        workbook.biffList().removeElementAt(workbook.biffList().indexOfRecord(133) + index);
        
        SupBookRecord mmu = (SupBookRecord) workbook.biffList().getRecord(430);
        if (mmu != null)
            mmu.setSheetCount(ExcelTabs.size());
    }
    
    /**
     * Throws, and logs to errorLog, when no sheet has exactly this name.
     */
    public void easy_removeSheet(final String sheetName) 
    {
        int poz = easy_getSheetPosition(sheetName);
        if (poz == -1)
        { 
			this.errorLog += "A sheet having this title does not exists in this document!\n\r";
            throw new RuntimeException("A sheet having this title does not exists in this document!");
        }
        
        easy_removeSheet(poz);
    }
    
    public ExcelSheet easy_getSheetAt(final int index) 
    {
        return (ExcelSheet) ExcelTabs.elementAt(index);
    }
    
    public ExcelSheet easy_getSheet(final String sheetName) 
    {
        return (ExcelSheet) ExcelTabs.elementAt(easy_getSheetPosition(sheetName));
    }
    
    /**
     * Matches the exact name, case included, and returns -1 when no sheet matches.
     */
    public int easy_getSheetPosition(final java.lang.String sheetName) 
    {
        for (int i = 0; i < ExcelTabs.size(); ++i)
            if (easy_getSheetAt(i).getSheetName().equals(sheetName))
                return i;
        return -1;
    }
    
    public void easy_addChart(final ObnoTec.ExcelChartSheet chartSheet) 
    {
        int i;
        if (workbook == null)
            createWorkbook(true);
        for (i = 0; i < ExcelTabs.size(); ++i)
            if (((ExcelSheet) ExcelTabs.elementAt(i)).getSheetName().toLowerCase().equals(chartSheet.getSheetName().toLowerCase()))
            {
            	this.errorLog += "A sheet having this title already exists in this document!\n\r";
                throw new RuntimeException("A sheet having this title already exists in this document!");
            }
        ExcelTabs.addElement(chartSheet);

        TabIdRecord ampr = (TabIdRecord) workbook.biffList().getRecord(317);
        if (ampr != null)
            ampr.addTab();
        workbook.biffList().addRecord(chartSheet.getBOUNDSHEET());

        SupBookRecord mmu = (SupBookRecord) workbook.biffList().getRecord(430);
        // Unlike the worksheet methods, adding a chart creates the SupBook record when it is
        // missing, so its sheet count is always set here.
        if (mmu == null) 
        {
            mmu = new SupBookRecord(true);
            workbook.biffList().addRecord(mmu);
        }
        mmu.setSheetCount(ExcelTabs.size());
	}
    
    public void easy_addChart(final String name) 
    {
        easy_addChart(new ExcelChartSheet(name));
    }
    
    public void easy_addChart(final String name, final String dataRange, final int type) 
    {
        ExcelChartSheet chartSheet = new ExcelChartSheet(name);
        chartSheet.setDataRange(dataRange, type, this);
        easy_addChart(chartSheet);
    }
    
    public void easy_addChart(final String name, final boolean isSheetSelected) 
    {
        ExcelChartSheet chartSheet = new ExcelChartSheet(name);
        chartSheet.setSheetSelected(isSheetSelected);
        easy_addChart(chartSheet);
    }
    
    public void easy_addChart(final String name, final boolean isSheetSelected, final String dataRange, final int type) 
    {
        ExcelChartSheet chartSheet = new ExcelChartSheet(name);
        chartSheet.setDataRange(dataRange, type, this);
        chartSheet.setSheetSelected(isSheetSelected);
        easy_addChart(chartSheet);
    }
    
    public void easy_insertChart(final int index, final ObnoTec.ExcelChartSheet chartSheet) 
    {
        int i;        
        for (i = 0; i < ExcelTabs.size(); ++i)
            if (((ExcelSheet) ExcelTabs.elementAt(i)).getSheetName().toLowerCase().equals(chartSheet.getSheetName().toLowerCase()))
            {
            	this.errorLog += "A sheet having this title already exists in this document!\n\r";
            	throw new RuntimeException("A sheet having this title already exists in this document!");
            }
        ExcelTabs.insertElementAt(chartSheet, index);

        TabIdRecord ampr = (TabIdRecord) workbook.biffList().getRecord(317);
        if (ampr != null)
            ampr.addTab();
        workbook.biffList().insertElementAt(chartSheet.getBOUNDSHEET(), workbook.biffList().indexOfRecord(133) + index);

        SupBookRecord mmu = (SupBookRecord) workbook.biffList().getRecord(430);
        if (mmu != null)
            mmu.setSheetCount(ExcelTabs.size());
    }
    
    public void easy_insertChart(final int index, final String name) 
    {
        easy_insertChart(index, new ExcelChartSheet(name));
    }
    
    public void easy_insertChart(final int index, final String name, final String dataRange, final int type) 
    {
        ExcelChartSheet chartSheet = new ExcelChartSheet(name);
        chartSheet.setDataRange(dataRange, type, this);
        easy_insertChart(index, chartSheet);
    }
    
    public void easy_insertChart(final int index, final String name, final boolean isSheetSelected) 
    {
        ExcelChartSheet chartSheet = new ExcelChartSheet(name);
        chartSheet.setSheetSelected(isSheetSelected);
        easy_insertChart(index, chartSheet);
    }
    
    public void easy_insertChart(final int index, final String name, final boolean isSheetSelected, final String dataRange, final int type) 
    {
        ExcelChartSheet chartSheet = new ExcelChartSheet(name);
        chartSheet.setDataRange(dataRange, type, this);
        chartSheet.setSheetSelected(isSheetSelected);
        easy_insertChart(index, chartSheet);
    }
    
    /**
     * Clears the VB tree and removes records 211 and 442 from the workbook, then removes each
     * sheet's 442 record.
     */
    public void easy_removeVBMacros() 
    {
        int i;
        VB = null;
        workbook.biffList().removeElement(workbook.biffList().getRecord(211));
        workbook.biffList().removeElement(workbook.biffList().getRecord(442));
        for (i = 0; i < ExcelTabs.size(); i++)
        {
            ExcelSheet sheet = easy_getSheetAt(i);
            sheet.biffList().removeElement(sheet.biffList().getRecord(442));
        }
    }
    
    /**
     * Returns the index of the first selected sheet, or -1 when no sheet is selected.
     */
    public int getFirstSelectedSheet() 
    {
        int i;
        for (i = 0; i < ExcelTabs.size(); i++)
            if (easy_getSheetAt(i).IsSheetSelected())
                return i;
        return -1;
    }
    
    public int getCurrentSheet() 
    {
        return currentSheet;
    }
    
    public void setCurrentSheet(final int value) 
    {
        currentSheet = value;
    }
    
    /**
     * Missing protect, window-protect and password records are created, so the settings below
     * always have a record to land in.
     */
    public void setWorkbookProtection(final boolean isProtected, final boolean areWindowsProtected, final String password) 
    {
    	if (workbook == null)
    		createWorkbook(true);
 
        // Both flags are stored before the password length check. A password that is too long
        // therefore throws after these fields have already changed.
        structureProtected = isProtected;
        ProtectRecord wprot = (ProtectRecord) workbook.biffList().getRecord(18);
        if (wprot == null)
        {
            wprot = new ProtectRecord(true);
            workbook.biffList().addRecord(wprot);
        }
        wprot.setProtected(isProtected);

        windowsProtected = areWindowsProtected;
        WindowProtectRecord wnd = (WindowProtectRecord) workbook.biffList().getRecord(25);
        if (wnd == null)
        {
            wnd = new WindowProtectRecord(true);
            workbook.biffList().addRecord(wnd);
        }
        wnd.setProtected(areWindowsProtected);

        // With both protections off, the password argument is not used. The stored password is
        // cleared, and encryption is reset to type 0 only when the open password is empty or
        // equals the literal tested here.
        if (!isProtected && !areWindowsProtected)
        {
            PasswordRecord wpwd = (PasswordRecord) workbook.biffList().getRecord(19);
            if (wpwd != null)
            	wpwd.setPassword("");
            if (easy_getOptions().getPasswordToOpen().length() == 0 || easy_getOptions().getPasswordToOpen().equals("VelvetSweatshop"))
            	easy_getOptions().setEncryptionOptions(0, "");
        }
        else
        {
            // The password must not be null in this branch and may have at most 255 characters.
            if (password.length() > 255)
            {
				throw new RuntimeException("The workbook password cannot exceed 255 characters!");
            }        	
        	PasswordRecord wpwd = (PasswordRecord) workbook.biffList().getRecord(19);
            if (wpwd == null)
            {
                wpwd = new PasswordRecord(true);
                workbook.biffList().addRecord(wpwd);
            }
            wpwd.setPassword(password);
            // A non-empty password switches encryption to type 2 only when no encryption type (0)
            // has been chosen yet. An existing choice is kept.
            if (password.length() > 0 && easy_getOptions().getEncryptionType() == 0)
            	easy_getOptions().setEncryptionOptions(2, "");
        }
    }
    
    public void setWorkbookPassword(final String password)
    {
    	if (workbook == null)
    		createWorkbook(true);
    	
        // Unlike setWorkbookProtection, this sets only the password and leaves the protection
        // flags unchanged.
        if (password.length() > 255)
        {
        	throw new RuntimeException("The woorkbook password cannot exceed 255 characters!");
        }
        PasswordRecord wpwd = (PasswordRecord) workbook.biffList().getRecord(19);
        if (wpwd == null)
        {
            wpwd = new PasswordRecord(true);
            workbook.biffList().addRecord(wpwd);
        }
        wpwd.setPassword(password);
        if (password.length() > 0 && easy_getOptions().getEncryptionType() == 0)
        	easy_getOptions().setEncryptionOptions(2, "");
    }
    
    public boolean IsStructureProtected() 
    {    	
    	return structureProtected;
    }
    
    /**
     * Gets whether the document windows are protected
     * 
     * return true - the document window is protected
     *        false -the document window is not protected
     */
    public boolean IsWindowsProtected() 
    {
    	return windowsProtected;
    }
    
    public ExcelOptions easy_getOptions() 
    {
        return options;
    }
    
    public void easy_setOptions(final ObnoTec.ExcelOptions options) 
    {
        this.options = options;
    }
    
    public List getCircularReferences() 
    {    	
    	return lstCircularReferences;    	    	
    }
    
    /**
     * Used for document properties
     */
    public SummaryInformation getSummaryInformation()
    {
   		return summaryInformation; 
    }
    
    public void setSummaryInformation(SummaryInformation summaryInformation) 
    {
        this.summaryInformation = summaryInformation;
    }

    public DocumentSummaryInformation getDocumentSummaryInformation() 
    {
        return documentSummaryInformation;
    }
    
    public void setDocumentSummaryInformation(DocumentSummaryInformation documentSummaryInformation) 
    {
        this.documentSummaryInformation = documentSummaryInformation;
    }
    
    public ExternalLinks getExternalLinks()
    {
    	return externalLinks;
    }
    
    public ExcelTheme getTheme() 
    {
        return theme;
    }

    public void setTheme(ExcelTheme theme) 
    {
        this.theme = theme;
    }
    
    /**
     * Loads the theme from the given path
     */
    public void setTheme(String pathToTheme)
    {
        setTheme(new ExcelTheme(pathToTheme));
    }

	private void assignPair(Object obj1, Object obj2)
	{				
		checkLicense(obj1, obj2);						
	}
	
	/**
	 * The license is searched for in this order: the stream supplied by License, then the
	 * configured path plus file name, then the file name alone, then the same name in the
	 * directory that holds this class's code source, then a classpath resource at the root. The
	 * first stream that opens is returned, and null means none was found.
	 */
	private InputStream openLicenseStream() throws IOException, URISyntaxException
	{		
		License lic = this.getLicenseSetup();						
		InputStream ret = lic.getLicenseStream();
		if (ret != null)
			return ret;
		
		String filePath = lic.getLicenseFilePath();
		String fileName = lic.getLicenseFile();		
		// Without a configured file name, a default name is used.
		if (fileName == null) 
			   fileName = decodeText("qlghpxh2okh");
		// When a path is configured, no other location is tried. A failure appends a message with
		// the full path to errorLog and returns null.
		if (filePath != null && fileName != null)
		{			
			// The path is trimmed and given a trailing separator when it lacks one. For example,
			// "/opt/lic " with separator "/" becomes "/opt/lic/" followed by the file name.
			filePath = filePath.trim();
			if (filePath.endsWith(FILE_SEPARATOR) == false)
				filePath += FILE_SEPARATOR;					
			filePath += fileName;
			ret = openFile(filePath);
			if (ret != null)
				return ret;
			
			java.lang.String tempString = decodeText(encodedText) + filePath + (". ");
			this.errorLog += tempString;
			return null;
		}

		ret = openFile(fileName);
		if (ret != null)
			return ret;

		
		// getPath() decodes the code-source URI, so escaped characters such as spaces are restored
		// before the parent directory is taken.
		String securityDomain = this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath(); 
		String directory = new File(securityDomain).getParent();
		ret = openFile(directory + FILE_SEPARATOR + fileName);		
		if (ret != null)
			return ret;
		
		//Loading license from jar		
		ret = this.getClass().getResourceAsStream("/"+fileName);		
		if (ret != null)
			return ret;
	
		return null;
	}
}
