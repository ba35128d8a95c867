package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.FileProperties.writer.PropertySetWriter;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.io.BiffWriter;
import ObnoTec.workbook.WorkbookData;
import ObnoTec.core.records.BiffConstants;
import ObnoTec.ole.CompoundHeader;
import ObnoTec.ole.DirectoryEntry;
import ObnoTec.ole.OleWriter;
import ObnoTec.ole.SectorChain;
import ObnoTec.format.CsvHandler;
import ObnoTec.format.HtmlLoader;
import ObnoTec.format.WorkbookSheetReader;
import ObnoTec.format.XmlSpreadsheetLoader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Writes the sheets of this document as HTML, TXT, XML Spreadsheet 2003 or XLS. Most failures are
 * recorded in errorLog with "\n\r" after each message rather than thrown.
 */
public class ExcelDocument { protected String sDocumentFilePath = "";
	protected String FILE_SEPARATOR = System.getProperty("file.separator");
	
	// messages collected while writing
	private String errorLog = "";
	private String secondaryMessages = "";
	
	// Workbook properties
	
	protected WorkbookData workbook;
	
	private SummaryInformation summaryInformation;
	private DocumentSummaryInformation documentSummaryInformation;
	
	protected TreeNode VB;
	private TreeNode treeNode;
	
	protected List ExcelTabs;
	
	private final Object lock = new Object();
	
	private static int counter = 0;
	
    // extra settings
    private String[] extraSettings = null;
	/**
	 * Writes worksheet data from the current ExcelDocument object in HTML format.
	 * @param outStream - the output stream where where the worksheet data will be written.
	 * @param sheetName - the name of the document's worksheet to be written.
	 * @throws Exception - if any error occured. An error message is set.
	 */
	public void easy_WriteHTMLFile(OutputStream outStream, String sheetName) 
			throws Exception
	{
		// Each write starts with an empty log, so errorLog reports only the latest call.
		errorLog = "";
		
		prepareOutput(null, outStream);
		
		int sheetIndex = -1;
		
		// test if the input sheet exists in this workbook
		if (this.ExcelTabs.size() == 0 || sheetName == null)
		{
			sDocumentFilePath = "";
			errorLog += "The specified sheet does not exist!\n\r";
			throw new Exception("The specified sheet does not exist!");
		}
		else
		{
			for (int idx = 0; idx < this.ExcelTabs.size(); idx++)
			{
				// The lookup ignores case and the first match wins. A null sheetName is rejected
				// beforehand because it would fail here.
				if (((ExcelSheet) this.ExcelTabs.elementAt(idx)).getSheetName().toLowerCase().equals(sheetName.toLowerCase()))
				{
					sheetIndex = idx;
					break;
				}
			}
			if (sheetIndex == -1)
			{
				sDocumentFilePath = "";
				errorLog += "The specified sheet does not exist!\n\r";
				throw new Exception("The specified sheet does not exist!");
			}
		}
		
		// Only an ExcelWorksheet is written; any other sheet type produces no output and no error.
		// Failures inside the try are logged and the stream is closed, but nothing is rethrown, so
		// the caller learns of them only from errorLog.
		try
		{			
			ExcelSheet sh = easy_getSheetAt(sheetIndex);			
			if (sh instanceof ExcelWorksheet)
			{
				HtmlLoader hl = new HtmlLoader();
				// The raw stream is wrapped with the platform default charset; the String overload
				// passes an explicit encoding instead.
				hl.write(new OutputStreamWriter(outStream), 
						this, sDocumentFilePath, FILE_SEPARATOR, (ExcelWorksheet) sh, extraSettings);
				errorLog += hl.getErrorLog();
				// The path is cleared after every write, so a later stream-based write does not
				// pass a stale file path to the HTML writer.
				sDocumentFilePath = "";
			}
		}
		catch(Exception e)
		{
			sDocumentFilePath = "";
			
			//to log error
        	ErrorLogger.log(e);
			
			errorLog += e.getMessage() + "\n\r";
			if (outStream != null)
				outStream.close();
		}
	}
	
	/**
	 * Writes worksheet data from the current ExcelDocument object in HTML format.
	 * @param outStream - the output stream where where the worksheet data will be written.
	 * @param sheetName - the name of the document's worksheet to be written.
	 * @throws Exception - if any error occured. An error message is set.
	 */
	public void easy_WriteHTMLFile(OutputStreamWriter outStream, String sheetName) 
			throws Exception
	{
		errorLog = "";
		
		prepareOutput(null, outStream);
		
		int sheetIndex = -1;
		
		// test if the input sheet exists in this workbook
		if (this.ExcelTabs.size() == 0 || sheetName == null)
		{
			sDocumentFilePath = "";
			errorLog += "The specified sheet does not exist!\n\r";
			throw new Exception("The specified sheet does not exist!");
		}
		else
		{
			for (int idx = 0; idx < this.ExcelTabs.size(); idx++)
			{
				// The lookup ignores case and the first match wins. A null sheetName is rejected
				// beforehand because it would fail here.
				if (((ExcelSheet) this.ExcelTabs.elementAt(idx)).getSheetName().toLowerCase().equals(sheetName.toLowerCase()))
				{
					sheetIndex = idx;
					break;
				}
			}
			if (sheetIndex == -1)
			{
				sDocumentFilePath = "";
				errorLog += "The specified sheet does not exist!\n\r";
				throw new Exception("The specified sheet does not exist!");
			}
		}
		
		// Only an ExcelWorksheet is written; any other sheet type produces no output and no error.
		// Failures inside the try are logged and the stream is closed, but nothing is rethrown, so
		// the caller learns of them only from errorLog.
		try
		{			
			ExcelSheet sh = easy_getSheetAt(sheetIndex);			
			if (sh instanceof ExcelWorksheet)
			{
				HtmlLoader hl = new HtmlLoader();
				hl.write(outStream, 
						this, sDocumentFilePath, FILE_SEPARATOR, (ExcelWorksheet) sh, extraSettings);
				errorLog += hl.getErrorLog();
				sDocumentFilePath = "";
			}
		}
		catch(Exception e)
		{
			sDocumentFilePath = "";
			
			//to log error
        	ErrorLogger.log(e);
			
			errorLog += e.getMessage() + "\n\r";
			if (outStream != null)
				outStream.close();
		}
	}
	
	/**
	 * Writes the data of an ExcelWorksheet instance in HTML format to a file
	 * @param strFilePath - the path where the worksheet data will be written
	 * @param encoding - the encoding of a HTML file
	 * @param sheetName - the name of the sheet which is to be written in HTML file
	 * @throws Exception - if any error occured. An error message is set.
	 */
	public void easy_WriteHTMLFile(String strFilePath, String encoding, String sheetName) 
			throws Exception
	{
		// we have a file path
		if (strFilePath.lastIndexOf(FILE_SEPARATOR) > 0)
			sDocumentFilePath = strFilePath;
		// relative path: resolve against the working directory
		else
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR + strFilePath;  
		sDocumentFilePath = strFilePath;
		easy_WriteHTMLFile(new OutputStreamWriter(new FileOutputStream(
				strFilePath), encoding), sheetName);
	}
	
	/**
	 * Writes the current ExcelWorksheet instance in TXT format.
	 * @param outStream - the output stream where where the worksheet data will be written
	 * @param sheetName - the name of the sheet which is to be written
	 * @param CRLF - a String representing the row delimiter
	 * @param Tab - a String representing the column delimiter
	 * @throws Exception - if any error occured. An error message is set.
	 */
	public void easy_WriteTXTFile(OutputStreamWriter outStream, String sheetName, String CRLF, String Tab) 
			throws Exception
	{
		errorLog = "";
		
		prepareOutput(null, outStream);
		
		// test if the input sheet exists in this workbook
		if (this.ExcelTabs.size() == 0 || sheetName == null)
		{
			errorLog += "The specified sheet does not exist!\n\r";
			throw new Exception("The specified sheet does not exist!");
		}
		else
		{
			int sheetIndex = -1;
			
			for (int idx = 0; idx < this.ExcelTabs.size(); idx++)
			{
				if (((ExcelSheet) this.ExcelTabs.elementAt(idx)).getSheetName().toLowerCase().equals(sheetName.toLowerCase()))
				{
					sheetIndex = idx;
					break;
				}
			}
			if (sheetIndex == -1)
			{
				errorLog += "The specified sheet does not exist!\n\r";
				throw new Exception("The specified sheet does not exist!");
			}
			
			// setup defaults
			if (CRLF == null)
				CRLF = "\r\n";
			if (Tab == null)
				Tab = "\t";
			
			// This is checked after the defaults are applied. A null row delimiter with Tab given
			// as "\r\n" is therefore rejected too.
			if (CRLF.equals(Tab))
			{
				errorLog += "The row delimiter can not be equal to the column delimiter!\n\r";
				throw new Exception("The row delimiter can not be equal to the column delimiter!");
			}
			
			CsvHandler handler = new CsvHandler();
			handler.write(outStream, this, sheetIndex, CRLF, Tab, extraSettings);
			
			errorLog += handler.getErrorLog();
		}
	}
	
	/**
	 * Writes the current ExcelWorksheet instance in TXT format.
	 * @param outStream - the output stream where where the worksheet data will be written.
	 * @param sheetName - the name of the sheet which is to be written.
	 * @param CRLF - a String representing the row delimiter
	 * @param Tab - a String representing the column delimiter
	 * @throws Exception - if any error occured. An error message is set.
	 */
	public void easy_WriteTXTFile(OutputStream outStream, String sheetName, String CRLF, String Tab) 
			throws Exception
	{
		errorLog = "";
		
		prepareOutput(null, outStream);
		
		// test if the input sheet exists in this workbook
		if (this.ExcelTabs.size() == 0 || sheetName == null)
		{
			errorLog += "The specified sheet does not exist!\n\r";
			throw new Exception("The specified sheet does not exist!");
		}
		else
		{
			int sheetIndex = -1;
			
			for (int idx = 0; idx < this.ExcelTabs.size(); idx++)
			{
				if (((ExcelSheet) this.ExcelTabs.elementAt(idx)).getSheetName().toLowerCase().equals(sheetName.toLowerCase()))
				{
					sheetIndex = idx;
					break;
				}
			}
			if (sheetIndex == -1)
			{
				errorLog += "The specified sheet does not exist!\n\r";
				throw new Exception("The specified sheet does not exist!");
			}
			
			// setup defaults
			if (CRLF == null)
				CRLF = "\r\n";
			if (Tab == null)
				Tab = "\t";
			
			// This is checked after the defaults are applied. A null row delimiter with Tab given
			// as "\r\n" is therefore rejected too.
			if (CRLF.equals(Tab))
			{
				errorLog += "The row delimiter can not be equal to the column delimiter!\n\r";
				throw new Exception("The row delimiter can not be equal to the column delimiter!");
			}
			
			CsvHandler handler = new CsvHandler();
			// The raw stream is wrapped with the platform default charset; only the String
			// overload applies an explicit encoding.
			handler.write(new OutputStreamWriter(outStream), this, sheetIndex, CRLF, Tab, extraSettings);
			
			errorLog += handler.getErrorLog();
		}
	}
	
	/**
	 * Writes the data of an ExcelWorksheet instance in TXT format to a file
	 * @param strFilePath - the path where the worksheet data will be written
	 * @param encoding - the encoding of the txt file
	 * @param sheetName - the name of the sheet which is to be written
	 * @param CRLF - a String representing the row delimiter
	 * @param Tab - a String representing the column delimiter
	 * @throws Exception - if any error occured. An error message is set.
	 */
	public void easy_WriteTXTFile(String strFilePath, String encoding, String sheetName, String CRLF, String Tab) 
			throws Exception
	{
		// Unlike the HTML file writer, this leaves sDocumentFilePath untouched.
		easy_WriteTXTFile(new OutputStreamWriter(new FileOutputStream(
				strFilePath), encoding), sheetName, CRLF, Tab);
	}
	
	/**
	 * Writes the current ExcelWorkook instance in XML format (Spreadsheet 2003 schema).
	 * @param str_XML_FilePath - the path of the file where the document data will be written.
	 */
	public void easy_WriteXMLFile(String str_XML_FilePath) 
			throws IOException
	{
		FileOutputStream outStream = null;
		try
		{
			outStream = new FileOutputStream(str_XML_FilePath);
		}
		catch(Exception e)
		{
			//to log error
        	ErrorLogger.log(e);
			
			// The log is appended to without being reset, so a failure to open the file is added
			// to messages from earlier calls.
			errorLog += e.getMessage() + "\n\r";
			if (outStream != null)
				outStream.close();
			return;
		}
		
		easy_WriteXMLFile(outStream);
	}
	
	/**
	 * Writes the current ExcelWorkook instance in XML format (Spreadsheet 2003 schema).
	 * @param outStream - the output stream where the document data will be written.
	 */
	public void easy_WriteXMLFile(OutputStream outStream) 
	{
		errorLog = "";

		prepareOutput(null, outStream);
		
		// The limits are static and shared by all documents; they are set to 65536 rows and 256
		// columns before writing.
		BiffConstants.maxRows = 0x10000;
		BiffConstants.maxColumns = 0x100;
		
		// test if all sheet names are unique within this document
		checkSheetNames();
		
		try
		{
			// if no workbook exists, create it
			if (workbook == null)
			{
				createWorkbook(true);
			}
			// if no tabs exist in this workbook, create one
			if (ExcelTabs.size() == 0)
			{
				ExcelWorksheet eWorksheet = new ExcelWorksheet();
				eWorksheet.setSheetName("Sheet1");
				eWorksheet.setSheetSelected(true);			
				easy_addWorksheet(eWorksheet);
			}
			
			XmlSpreadsheetLoader xmlWL = new XmlSpreadsheetLoader();
			xmlWL.write(outStream, this);
			
			errorLog += xmlWL.getErrorLog();
		}
		catch(Exception e)
		{
			//to log error
        	ErrorLogger.log(e);
			
			errorLog += e.getMessage() + "\n\r";
		}
		
		Runtime.getRuntime().gc();
		
		// This runs whether or not the write succeeded, because the catch above does not rethrow.
		finishOutput();
	}
		
	/**
	 * Writes the data of an ExcelWorksheet instance in XLS format to a file
	 * @param str_XLS_FilePath - the path where the worksheet data will be written
	 */
	public void easy_WriteXLSFile(String str_XLS_FilePath) 
			throws IOException
	{
		FileOutputStream outStream = null;
		try
		{
			outStream = new FileOutputStream(str_XLS_FilePath);
		}
		catch(Exception e)
		{
			//to log error
        	ErrorLogger.log(e);
			
			// The log is appended to without being reset, so a failure to open the file is added
			// to messages from earlier calls.
			errorLog += e.getMessage() + "\n\r";
			if (outStream != null)
				outStream.close();
			return;
		}
		
		easy_WriteXLSFile(outStream);
	}
	
	/**
	 *  Checks that the sheet names are unique.
	 * 	A duplicate sheet name is logged and a RuntimeException is thrown.
	 */
	private void checkSheetNames() 
	{
		// Every pair is compared once, so the cost grows with the square of the sheet count.
		String name = "";
		
		for (int idx1 = 0; idx1 < this.ExcelTabs.size() - 1; idx1++)
		{
			name = easy_getSheetAt(idx1).getSheetName();
			
			for (int idx2 = idx1 + 1; idx2 < this.ExcelTabs.size(); idx2++)
			{

				// The comparison is case-sensitive, while sheet lookup in the HTML and TXT writers
				// ignores case. Names that differ only in case pass this check. With zero or one
				// sheet, no comparison runs.
				if (name.equals(easy_getSheetAt(idx2).getSheetName()))
				{
					errorLog += "Duplicate sheet name:" + name + "\n\r";
					throw new RuntimeException("Duplicate sheet name:" + name);
				}
			}	
		}
	}
	
  /**
   * Writes the data of an ExcelWorksheet instance in XLS format to an outStream.
   * @param outStream - the output stream where the worksheet data will be written.
   */
  public void easy_WriteXLSFile(OutputStream outStream) 
      throws IOException
  {
    errorLog = "";

    prepareOutput(null, outStream);
    
    // These limits are static, so they apply to every document, not just this one. They are set to
    // 65536 rows and 256 columns before any record is built.
    BiffConstants.maxRows = 0x10000;
    BiffConstants.maxColumns = 0x100;
 
    try
    {
      // if no workbook exists, create it
      if (workbook == null)
      {
        createWorkbook(true);
      }
      // if no tabs exist in this workbook, create one
      if (ExcelTabs.size() == 0)
      {
        ExcelWorksheet eWorksheet = new ExcelWorksheet();
        eWorksheet.setSheetName("Sheet1");
        eWorksheet.setSheetSelected(true);      
        easy_addWorksheet(eWorksheet);
      }
      else
      {
    	  checkSheetNames();
      }
      
      // Prepares the workbook records and collects their lengths
      WorkbookSheetReader wb = new WorkbookSheetReader();
      List biffsLengthsList = new List();
      // prepare fills biffsLengthsList. The same list instance is read again by createStreams and
      // writeStorage, so it must reach both unchanged.
      wb.prepare(this, workbook, (VB != null), biffsLengthsList);
      
      // Sets the BOF record offsets; afterwards bofOffset holds the total data length
      long bofOffset = workbook.BIFFsLength();
      int sheetCount = ExcelTabs.size();
      for (int i = 0; i < sheetCount; i++)
      {
        ExcelSheet currentSheet = easy_getSheetAt(i);
        currentSheet.setOffsetBOF(bofOffset);
        bofOffset += currentSheet.BIFFsLength();
      }
      
      BiffWriter doc = new BiffWriter(outStream);
      
      CompoundHeader oleHeader =
      new CompoundHeader(true);

      long libraMaxSIDUsed = oleHeader.getMaxSectorId();
      int defDataSectorSize = oleHeader.getDefaultSectorSize();
      int xlsDataSectorSize = oleHeader.getSectorSize();
      
      // OLE Handler Section
      OleWriter oleHandler = new OleWriter();
      // 1. Create the OLE Storages/Streams Structure
      List streams = oleHandler.createStreams(bofOffset, libraMaxSIDUsed,
              defDataSectorSize, VB, biffsLengthsList);
      // 2. Create the sector chains
      Object[] satSsatChainsAndBBD = oleHandler.createChains(streams, oleHeader,
              VB);
      // 3. Write the header
      oleHandler.writeHeader(doc, satSsatChainsAndBBD);
      
      // Writes the summary property streams
      PropertySetWriter doubleChecker = new PropertySetWriter();
      
      for (int streamCount = 0; streamCount < streams.size(); streamCount++)
      {
        // Each stream entry is an Object[] with a DirectoryEntry at [0] and the payload at [1].
        // The payload's type picks the writer: a String names a known stream, a List holds
        // sub-storages or sub-streams, and a short[] is raw data. A null payload writes nothing.
        Object firstElem = ((Object[]) streams.elementAt(streamCount))[1];
        if (firstElem instanceof String)
        {
          if(firstElem.equals("Workbook stream"))
          {
            // When VB is non-null and the total data length is below libraMaxSIDUsed, no workbook
            // stream is written in this branch.
            if ((VB == null) || (bofOffset >= libraMaxSIDUsed))
            { 
              wb.writeWorkbookStream(this, workbook,
                VB, doc, xlsDataSectorSize,
                libraMaxSIDUsed, defDataSectorSize,                    
                bofOffset);          
            }
          }
          else if (firstElem.equals("SummaryInformation stream"))
          {
            doubleChecker.writeSummaryInformation(doc,summaryInformation,
                    xlsDataSectorSize, libraMaxSIDUsed);
          }
          else if (firstElem.equals("DocumentSummaryInformation stream"))
          {
            doubleChecker.writeDocumentSummaryInformation(doc,
                    documentSummaryInformation,
                    xlsDataSectorSize, libraMaxSIDUsed);
          }
        }
        // If the stream has sub-storages and/or sub-streams
        else if (firstElem instanceof List)
        {
          oleHandler.writeStorage(
            this, workbook, VB, doc,
            (List)firstElem,
            ((DirectoryEntry)((Object[]) streams.elementAt(streamCount))[0]).getStartSector(),
            xlsDataSectorSize, libraMaxSIDUsed,
            defDataSectorSize, bofOffset, null, 
            biffsLengthsList);
        }
        // If the stream is raw data held in a short[]
        else
        {
          if (firstElem != null) 
            oleHandler.writeRawStream(doc, (short[]) firstElem, xlsDataSectorSize, libraMaxSIDUsed);
        }
      } // end for which creates the entire olestream
      errorLog += wb.getErrorLog();
      // secondaryMessages is never reset by the write methods, so warnings accumulate across
      // calls.
      secondaryMessages += wb.getWarnings();
      
      // OLE Handler Section End
      oleHandler.writeMasterChain(doc, (SectorChain)satSsatChainsAndBBD[3], xlsDataSectorSize);
      oleHandler.writeSmallChain(doc, (SectorChain)satSsatChainsAndBBD[2], xlsDataSectorSize);
      oleHandler.writeSectorChain(doc, (SectorChain)satSsatChainsAndBBD[1], xlsDataSectorSize);
      oleHandler.writeDirectory(doc, streams, xlsDataSectorSize);
      errorLog += oleHandler.getErrorMessage();
      
      // The BiffWriter is flushed and closed only on success; on failure only outStream is closed.
      doc.flush();
      doc.close();
      Runtime.getRuntime().gc();
    }
    catch(Exception e)
    {
      //to log error
      ErrorLogger.log(e);
      
      errorLog += e.getMessage() + "\n\r";
      if (outStream != null)
        outStream.close();
    }
    // finishOutput runs after both success and a caught failure. It is skipped only if closing the
    // stream in the catch throws.
    finishOutput();
  }
  
  /**
   * Used for reading data from resultSet into an excel workbook(xls format) 
   * @param outStream
   * @param rs
   * @param autoFormatting 
   * @param sheetName
   * @throws IOException
   * @throws SQLException
   */
  public void easy_WriteXLSFile_FromResultSet(OutputStream outStream, ResultSet rs, 
      ExcelAutoFormat autoFormatting, String sheetName) 
      throws IOException, SQLException
  {
    ExcelWorksheet eWorksheet = new ExcelWorksheet();
    eWorksheet.setSheetName(sheetName);
    eWorksheet.setSheetSelected(true);
    
    // The sheet is added only for this write and is removed by position afterwards, so it must
    // still be the last sheet when the write returns.
    easy_addWorksheet(eWorksheet);
    
    eWorksheet.easy_insertResultSet(rs, autoFormatting, true);
    
    // A sheetName already used in the document fails the duplicate check inside the write. That
    // failure is only logged, and the sheet is still removed afterwards.
    easy_WriteXLSFile(outStream);
    
    easy_removeSheet(this.SheetCount() - 1);
  }
  
  /**
   * Used for reading data from resultSet into an excel workbook(xls format) 
   * @param outStream
   * @param rs
   * @param dateFormatPattern
   * @param autoFormatting
   * @param sheetName
   * @throws IOException
   * @throws SQLException
   */
  public void easy_WriteXLSFile_FromResultSet(OutputStream outStream, ResultSet rs,
      String dateFormatPattern, ExcelAutoFormat autoFormatting, String sheetName) 
      throws IOException, SQLException
  {
    ExcelWorksheet eWorksheet = new ExcelWorksheet();
    eWorksheet.setSheetName(sheetName);
    eWorksheet.setSheetSelected(true);
    
    easy_addWorksheet(eWorksheet);
    
    eWorksheet.easy_insertResultSet(rs, dateFormatPattern, autoFormatting, true);
    
    easy_WriteXLSFile(outStream);
    
    easy_removeSheet(this.SheetCount() - 1);
  }
  
  /**
   * Used for reading data from resultSet into an excel workbook(xls format) 
   * @param outStream
   * @param rs
   * @param rowStart
   * @param colStart
   * @param autoFormatting
   * @param sheetName
   * @throws IOException
   * @throws SQLException
   */
  public void easy_WriteXLSFile_FromResultSet(OutputStream outStream, ResultSet rs, int rowStart,
      int colStart, ExcelAutoFormat autoFormatting, String sheetName) 
      throws IOException, SQLException
  {
    // The start cell is validated before the sheet is added, so an invalid cell leaves the
    // document unchanged.
    BiffConstants.checkStartCell(rowStart, colStart);
    
    ExcelWorksheet eWorksheet = new ExcelWorksheet();
    eWorksheet.setSheetName(sheetName);
    eWorksheet.setSheetSelected(true);
    
    easy_addWorksheet(eWorksheet);
    
    eWorksheet.easy_insertResultSet(rs, rowStart, colStart, autoFormatting, true);
    
    easy_WriteXLSFile(outStream);
    
    easy_removeSheet(this.SheetCount() - 1);
  }
  
  /**
   * Used for reading data from resultSet into an excel workbook(xls format) 
   * @param strXLSFilePath
   * @param rs
   * @param autoFormatting
   * @param sheetName
   * @throws IOException
   * @throws SQLException
   */
  public void easy_WriteXLSFile_FromResultSet(String strXLSFilePath, ResultSet rs, 
      ExcelAutoFormat autoFormatting, String sheetName) 
      throws IOException, SQLException
  {
    ExcelWorksheet eWorksheet = new ExcelWorksheet();
    eWorksheet.setSheetName(sheetName);
    eWorksheet.setSheetSelected(true);
    
    easy_addWorksheet(eWorksheet);
    
    eWorksheet.easy_insertResultSet(rs, autoFormatting, true);
    
    easy_WriteXLSFile(strXLSFilePath);
    
    easy_removeSheet(this.SheetCount() - 1);
  }
  
  /**
   * Used for reading data from resultSet into an excel workbook(xls format) 
   * @param strXLSFilePath
   * @param rs
   * @param dateFormatPattern
   * @param autoFormatting
   * @param sheetName
   * @throws IOException
   * @throws SQLException
   */
  public void easy_WriteXLSFile_FromResultSet(String strXLSFilePath, ResultSet rs,
      String dateFormatPattern, ExcelAutoFormat autoFormatting, String sheetName) 
      throws IOException, SQLException
  {
    ExcelWorksheet eWorksheet = new ExcelWorksheet();
    eWorksheet.setSheetName(sheetName);
    eWorksheet.setSheetSelected(true);
    
    easy_addWorksheet(eWorksheet);
    
    eWorksheet.easy_insertResultSet(rs, dateFormatPattern, autoFormatting, true);
    
    easy_WriteXLSFile(strXLSFilePath);
    
    easy_removeSheet(this.SheetCount() - 1);
  }
  
  /**
   * Used for reading data from resultSet into an excel workbook(xls format) 
   * @param strXLSFilePath
   * @param rs
   * @param rowStart
   * @param colStart
   * @param autoFormatting
   * @param sheetName
   * @throws IOException
   * @throws SQLException
   */
  public void easy_WriteXLSFile_FromResultSet(String strXLSFilePath, ResultSet rs, int rowStart,
      int colStart, ExcelAutoFormat autoFormatting, String sheetName) 
      throws IOException, SQLException
  {
    // The start cell is validated before the sheet is added, so an invalid cell leaves the
    // document unchanged.
    BiffConstants.checkStartCell(rowStart, colStart);
    
    ExcelWorksheet eWorksheet = new ExcelWorksheet();
    eWorksheet.setSheetName(sheetName);
    eWorksheet.setSheetSelected(true);
    
    easy_addWorksheet(eWorksheet);
    
    eWorksheet.easy_insertResultSet(rs, rowStart, colStart, autoFormatting, true);
    
    easy_WriteXLSFile(strXLSFilePath);
    
    easy_removeSheet(this.SheetCount() - 1);
  }
  
  /**
   * Used for reading data from a vector into an excel workbook(xls format) 
   * @param outStream
   * @param vector
   * @param autoFormatting 
   * @param sheetName
   * @throws IOException
   */
  public void easy_WriteXLSFile_FromList(OutputStream outStream, List vector, ExcelAutoFormat autoFormatting, String sheetName)
          throws IOException
  {
    ExcelWorksheet eWorksheet = new ExcelWorksheet();
    eWorksheet.setSheetName(sheetName);
    eWorksheet.setSheetSelected(true);
    
    easy_addWorksheet(eWorksheet);
    
    eWorksheet.easy_insertList(vector, autoFormatting);
    
    easy_WriteXLSFile(outStream);
    
    easy_removeSheet(this.SheetCount() - 1);
  }
  
  /**
   * Used for reading data from a vector into an excel workbook(xls format) 
   * @param outStream
   * @param vector
   * @param customAutoFormat
   * @param autoFormatting 
   * @param sheetName
   * @throws IOException
   */
  public void easy_WriteXLSFile_FromList(OutputStream outStream, List vector, String customAutoFormat, 
              ExcelAutoFormat autoFormatting, String sheetName)
  throws IOException
  {
    ExcelWorksheet eWorksheet = new ExcelWorksheet();
    eWorksheet.setSheetName(sheetName);
    eWorksheet.setSheetSelected(true);
    
    easy_addWorksheet(eWorksheet);
    
    eWorksheet.easy_insertList(vector, customAutoFormat, autoFormatting);
    
    easy_WriteXLSFile(outStream);
    
    easy_removeSheet(this.SheetCount() - 1);
  }
  
  /**
   * Used for reading data from a vector into an excel workbook(xls format) 
   * @param outStream
   * @param vector
   * @param rowStart
   * @param colStart
   * @param autoFormatting 
   * @param sheetName
   * @throws IOException
   */
  public void easy_WriteXLSFile_FromList(OutputStream outStream, List vector, int rowStart,
          int colStart, ExcelAutoFormat autoFormatting, String sheetName)
  throws IOException
  {
    // The start cell is validated before the sheet is added, so an invalid cell leaves the
    // document unchanged.
    BiffConstants.checkStartCell(rowStart, colStart);
    
    ExcelWorksheet eWorksheet = new ExcelWorksheet();
    eWorksheet.setSheetName(sheetName);
    eWorksheet.setSheetSelected(true);
    
    easy_addWorksheet(eWorksheet);
    
    eWorksheet.easy_insertList(vector, rowStart, colStart, autoFormatting);
    
    easy_WriteXLSFile(outStream);
    
    easy_removeSheet(this.SheetCount() - 1);
  }
  
  /**
   * Used for reading data from a vector into an excel workbook(xls format) 
   * @param strXLSFilePath
   * @param vector
   * @param autoFormatting 
   * @param sheetName
   * @throws IOException
   */
  public void easy_WriteXLSFile_FromList(String strXLSFilePath, List vector, 
          ExcelAutoFormat autoFormatting, String sheetName)
  throws IOException
  {
    ExcelWorksheet eWorksheet = new ExcelWorksheet();
    eWorksheet.setSheetName(sheetName);
    eWorksheet.setSheetSelected(true);
    
    easy_addWorksheet(eWorksheet);
    
    eWorksheet.easy_insertList(vector, autoFormatting);
    
    easy_WriteXLSFile(strXLSFilePath);
    
    easy_removeSheet(this.SheetCount() - 1);
  }
  
  /**
   * Used for reading data from a vector into an excel workbook(xls format) 
   * @param strXLSFilePath
   * @param vector
   * @param customAutoFormat
   * @param autoFormatting 
   * @param sheetName
   * @throws IOException
   */
  public void easy_WriteXLSFile_FromList(String strXLSFilePath, List vector, String customAutoFormat, 
              ExcelAutoFormat autoFormatting, String sheetName)
  throws IOException
  {
    ExcelWorksheet eWorksheet = new ExcelWorksheet();
    eWorksheet.setSheetName(sheetName);
    eWorksheet.setSheetSelected(true);
    
    easy_addWorksheet(eWorksheet);
    
    eWorksheet.easy_insertList(vector, customAutoFormat, autoFormatting);
    
    easy_WriteXLSFile(strXLSFilePath);
    
    easy_removeSheet(this.SheetCount() - 1);
  }
  
  /**
   * Used for reading data from a vector into an excel workbook(xls format) 
   * @param strXLSFilePath
   * @param vector
   * @param rowStart
   * @param colStart
   * @param autoFormatting 
   * @param sheetName
   * @throws IOException
   */
  public void easy_WriteXLSFile_FromList(String strXLSFilePath, List vector, int rowStart, 
          int colStart, ExcelAutoFormat autoFormatting, String sheetName)
  throws IOException
  {
    // The start cell is validated before the sheet is added, so an invalid cell leaves the
    // document unchanged.
    BiffConstants.checkStartCell(rowStart, colStart);
    
    ExcelWorksheet eWorksheet = new ExcelWorksheet();
    eWorksheet.setSheetName(sheetName);
    eWorksheet.setSheetSelected(true);
    
    easy_addWorksheet(eWorksheet);
    
    eWorksheet.easy_insertList(vector, rowStart, colStart, autoFormatting);
    
    easy_WriteXLSFile(strXLSFilePath);
    
    easy_removeSheet(this.SheetCount() - 1);
  }
}
