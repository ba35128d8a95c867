package ObnoTec;

import ObnoTec.Util.List;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.html.HtmlTokenizer;
import ObnoTec.Util.xml.XmlAttributeReader;
import ObnoTec.format.CsvHandler;
import ObnoTec.format.HtmlLoader;
import ObnoTec.format.RangeParser;
import ObnoTec.format.XmlSpreadsheetLoader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;

/**
 * The wrapper class around the workbook
 *
 */
public class ExcelDocument {

  
  /* ======= PRIVATE ===== */
  
  /* the accumulated error messages */
  private String errorLog = "";
  
  /* the license of the document */
  private License license;
  
  /**
   * Parses XML spreadsheet input into a DOM document
   */
  private XmlAttributeReader elementReader = new XmlAttributeReader();
  
  private static int counter = 0;

  /* ======== PROTECTED ======= */

  /**
   * The document file path
   */
  protected String sDocumentFilePath = "";

  /**
   * Specifies the operating system's directory separator
   */
  protected String FILE_SEPARATOR = System.getProperty("file.separator");
  /* ======== PUBLIC ========= */


  
  /* --------------------------------------------------------------------
   * Handle the easy_ReadXLSBActiveSheet_AsResultSet method              
   * --------------------------------------------------------------------               
   */
  
  /**
   * Constructs a new <b>ResultSet</b> object from the given Excel XLSB file. The entire <b>ACTIVE SHEET</b> will be parsed.
   *
   * @param DocumentFilePath The XLSB file path
   * @throws  IOException If an I/O error occurs
   * @return The new retrieved ResultSet or null in case of error
   * @see ResultSet
   */
   public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(String DocumentFilePath) throws IOException {
 	  ResultSet rs = null;
 	  FileInputStream fis = null;
 	  
 	  // Only the platform's own separator is searched for, and only an index above zero counts as
 	  // a directory. "/book.xlsb" (index 0) and "book.xlsb" (-1) both fall back to user.dir. The
 	  // kept prefix includes the trailing separator, so "/data/book.xlsb" yields "/data/".
 	  if (DocumentFilePath.lastIndexOf(FILE_SEPARATOR) > 0) {
         sDocumentFilePath = DocumentFilePath.substring(0, 
 			   DocumentFilePath.lastIndexOf(FILE_SEPARATOR) + 1);    
       } 
       else {
         sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
       }	
 	  
 	  // OPEN THE XLSB FILE
  	  try {
  	  	  fis = new FileInputStream(DocumentFilePath);
  		  
  	  } 
      catch (Exception e) {
      	// A file that cannot be opened is logged and recorded in errorLog, and the caller gets
      	// null rather than an exception.
      	ErrorLogger.log(e);
      	// Each errorLog entry ends with "\n\r", in that order.
      	errorLog += e.getMessage() + "\n\r";	
      	
      	if (fis != null)
      	  fis.close();
      	
      	return rs;
  	  }
  	  
  	  // OPENING SUCCEEDED			 
  	  List ranges = new List();
  	  // The all-zero range always goes with true as the fourth argument. Every overload that
  	  // passes a caller's range passes false there instead, so the two must change together.
  	  ranges.addElement(new int[]{0,0,0,0}); // Check for the entire sheet, user dont specify a range
  	  
  	  // The base name is the path cut at its last '.', wherever it falls, so "/data/book.xlsb"
  	  // gives "/data/book". A path with no '.' makes lastIndexOf return -1, and substring then
  	  // throws StringIndexOutOfBoundsException.
  	  rs = openResultSetInTempDir(fis, null, ranges, true, 
  			  DocumentFilePath.substring(0, DocumentFilePath.lastIndexOf(".")), true);
  	  
  	  return rs;
  	  
    }
  
  /**
   * Constructs a new <b>ResultSet</b> object from the given Excel XLSB file.<br>
   * Only the range from <b>activeSheet</b> specified by <i>range</i> parameter will be parsed.
   * The range must be a cell reference, range or union of ranges.
   *
   * @param DocumentFilePath The XLSB file path
   * @param range The range to be parsed
   * @throws  IOException If an I/O error occurs
   * @throws RuntimeException If the range parameter is not valid
   * @return The new retrieved ResultSet or null in case of error
   * @see ResultSet
   */
  public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(String DocumentFilePath, String range) throws IOException {
   	  List ranges = null;
   	  ResultSet rs = null;
   	  FileInputStream fis = null;
   	  
   	  if (DocumentFilePath.lastIndexOf(FILE_SEPARATOR) > 0) {
         sDocumentFilePath = DocumentFilePath.substring(0, 
   			DocumentFilePath.lastIndexOf(FILE_SEPARATOR) + 1);    
       } 
       else {
         sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
       }	
   	  
   	  // OPEN THE XLSB FILE
  	  try {
  	  	 fis = new FileInputStream(DocumentFilePath);
		 
  	  } 
      catch (Exception e) {
      	ErrorLogger.log(e);
      	errorLog += e.getMessage() + "\n\r";	
      	
      	if (fis != null)
      	  fis.close();
      	
      	return rs;
  	  }
  	  
  	  // OPENING SUCCEEDED
  	  ranges = RangeParser.parse(range);
  	  if (ranges != null) {
  	     rs = openResultSetInTempDir(fis, null, ranges, false, 
  	    		 DocumentFilePath.substring(0, DocumentFilePath.lastIndexOf(".")), true); 
  	  }
  	  else {
  		  // The file was opened above, so it is closed before the RuntimeException leaves. Without
  		  // this, an invalid range would keep the handle open.
  		  if (fis != null)
  		    fis.close();
  		  
  		  throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");

  	  } 
  	  
  	  return rs;
  	  
   }
  
  /**
   * Constructs a new <b>ResultSet</b> object from the given Excel XLSB file.<br>
   * Only the range from <b>activeSheet</b> specified by <i>firstRow, firstColumn</i><br>
   * to <i>lastRow, lastColumn</i> parameters will be parsed.
   *
   * @param DocumentFilePath The XLSB file path
   * @param firstRow the first row index
   * @param firstColumn the first column index
   * @param lastRow the last row index
   * @param lastColumn the last column index
   * @throws  IOException If an I/O error occurs
   * @return The new retrieved ResultSet or null in case of error
   * @see ResultSet
   */
  public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(String DocumentFilePath, 
		                                          int firstRow, int firstColumn, 
		                                          int lastRow, int lastColumn)  throws IOException {
      
      ResultSet rs = null;
	  List ranges = null;
	  FileInputStream fis = null;
	  
	  if (DocumentFilePath.lastIndexOf(FILE_SEPARATOR) > 0) {
          sDocumentFilePath = DocumentFilePath.substring(0, 
                 DocumentFilePath.lastIndexOf(FILE_SEPARATOR) + 1);    
        } 
        else {
   				sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
   		}
	  
	  // OPEN THE XLSB FILE
	  try {
	  	 fis = new FileInputStream(DocumentFilePath);
		  
	  } 
	  catch (Exception e) {
	  	ErrorLogger.log(e);
	  	errorLog += e.getMessage() + "\n\r";	
	  	
	  	if (fis != null)
	  	  fis.close();
	  	
	  	return rs;
	  }
	  
	   // OPENING SUCCEEDED
	   ranges = new List();
	   // The four ints go through unchecked, in the order firstRow, firstColumn, lastRow,
	   // lastColumn.
	   ranges.addElement(new int[]{firstRow, firstColumn, lastRow, lastColumn});
	
	   rs = openResultSetInTempDir(fis, null, ranges, false, 
		 	                 DocumentFilePath.substring(0, DocumentFilePath.lastIndexOf(".")), true);
	   return rs;
	  
   }
  
  /**
   * Constructs a new <b>ResultSet</b> object from the given Excel XLSB data stream of type <b>InputStream</b>.<br>
   * The entire <b>ACTIVE SHEET</b> will be parsed.
   *
   * @param stream The <b>InputStream</b> containing the spreadsheet data
   * @return The new retrieved ResultSet
   * @see ResultSet
   */
  public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(InputStream stream) {
  	
	  ResultSet rs = null;
	  List ranges = null;
	  
	  // A stream read has no path of its own. It reuses sDocumentFilePath as an earlier call on
	  // this instance left it, and falls back to user.dir only while that is empty. The value is
	  // then used as a name prefix, e.g. "/data/" + "ObnoTec".
	  if (sDocumentFilePath.length() == 0)
       sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
      
	  ranges = new List();
	  // Same pairing as the file overloads: the all-zero range with true, caller ranges with
	  // false.
	  ranges.addElement(new int[]{0,0,0,0}); // Check for the entire sheet, user dont specify a range
	  
	  rs = openResultSetInTempDir(stream, null, ranges, true, 
			  			    sDocumentFilePath + "ObnoTec", 
			  			    true);	  
	  
	  return rs;
  
  }
  
  
  /**
   * Constructs a new <b>ResultSet</b> object from the given Excel XLSB data stream of type <b>InputStream</b>.<br>
   * The specified <b>range</b> parameter will be parsed (<b>ACTIVE SHEET</b>).
   * The range must be a cell reference, range or union of ranges.
   *
   * @param stream The <b>InputStream</b> containing the spreadsheet data
   * @param range The range to be parsed
   * @return The new retrieved ResultSet
   * @throws RuntimeException If the range parameter is not valid
   * @see ResultSet
   */
   public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(InputStream stream, String range) {
   	  List ranges = null;
   	  ResultSet rs = null;
   	  
   	  if (sDocumentFilePath.length() == 0) {
         sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
      }	
   	
   	  ranges = RangeParser.parse(range);
  	  // An invalid range throws before the stream is handed on. The stream is left as the caller
  	  // passed it.
  	  if (ranges != null) {
  	     rs = openResultSetInTempDir(stream, null, ranges, false, 
  	    		                   sDocumentFilePath + "ObnoTec", 
  	    		                   true); 
  	  }
  	  else {
  		throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");

  	  } 
  	  
  	  return rs;
  	  
    }
  
  /**
   * Constructs a new <b>ResultSet</b> object from the given Excel XLSB data stream of type <b>InputStream</b>.<br>
   * Only the range specified by <i>firstRow, firstColumn</i><br>
   * to <i>lastRow, lastColumn</i> parameters will be parsed (<b>ACTIVE SHEET</b>).
   *
   * @param stream The <b>InputStream</b> containing the spreadsheet data
   * @param firstRow The first row to be parsed
   * @param firstColumn The first column to be parsed
   * @param lastRow The last row to be parsed
   * @param lastColumn The last column to be parsed
   * @return The new retrieved ResultSet
   * @see ResultSet
   */
   
   public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(InputStream stream, 
		                                           int firstRow, int firstColumn, 
		                                           int lastRow, int lastColumn) {
	       
	      ResultSet rs = null;
		  List ranges = null;
		  
		  if (sDocumentFilePath.length() == 0) {
	          sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
	      }	
		
		  ranges = new List();
		  // The ints go through unchecked, in the same order as the file overload.
		  ranges.addElement(new int[]{firstRow, firstColumn, lastRow, lastColumn});

		  rs = openResultSetInTempDir(stream, null, ranges, false, 
		        			    sDocumentFilePath + "ObnoTec", 
		        			    true); 
		  
		  return rs;
		  
	  }
  
  /* -----------------------------------------------------------------------------------------
   * Handle the easy_ReadXLSBActiveSheet_AsList methods                  
   * -----------------------------------------------------------------------------------------                
   */
  
  /**
   * Returns a <b>List</b> object representing the information contained in the given Excel XLSB file.<br>
   * The <b>ACTIVE SHEET</b> will be parsed.
   *
   * @param DocumentFilePath The XLSB file path
   * @throws IOException If an I/O error occurs
   * @throws SQLException If an SQL error occurs
   * @return The list containing the information from the XLSB file
   */
   public List easy_ReadXLSBActiveSheet_AsList(String DocumentFilePath) throws IOException, SQLException {
	   List ranges = null;
	   
	   ranges = new List();
	   ranges.addElement(new int[]{0,0,0,0}); // Check for the entire sheet, user dont specify a range
	   
	   // This overload opens nothing itself and leaves sDocumentFilePath unchanged, unlike the
	   // ResultSet file overloads.
	   return readSheetListFromFile(DocumentFilePath,
		  		   			  null,
		  		   			  ranges,
		  		   			  true,
		  		   			  true);
	   
   }
  
  /**
   * Returns a <b>List</b> object representing the information contained in the given Excel XLSB file.<br>
   * Only the range specified by <i>firstRow, firstColumn,<br>
   * lastRow, lastColumn<br></i> parameters will be parsed (<b>ACTIVE SHEET</b>).
   *
   * @param DocumentFilePath The XLSB file path
   * @param firstRow The first row to be parsed
   * @param firstColumn The first column to be parsed
   * @param lastRow The last row to be parsed
   * @param lastColumn The last column to be parsed
   * @throws IOException If an I/O error occurs
   * @throws SQLException If an SQL error occurs
   * @return The list containing the information from the XLSB file limited to the specified range parameters.
   */
  public List easy_ReadXLSBActiveSheet_AsList(String DocumentFilePath, 
	                                    int firstRow, int firstColumn, 
	                                    int lastRow, int lastColumn) throws IOException, SQLException {
	   
	   List ranges = null;
	   
	   ranges = new List();
	   ranges.addElement(new int[]{firstRow, firstColumn, lastRow, lastColumn});

	   return readSheetListFromFile(DocumentFilePath,
	   		   			  null,
	   		   			  ranges,
	   		   			  false,
	   		   			  true);
	   
  }
  
  /**
   * Returns a <b>List</b> object representing the information contained in the given Excel XLSB file.<br>
   * Only the range specified by <i>range</i> parameter will be parsed (<b>ACTIVE SHEET</b>).
   * The range must be a cell reference, range or union of ranges.
   *
   * @param DocumentFilePath The XLSB file path
   * @param range The limited range to be parsed
   * @throws IOException If an I/O error occurs
   * @throws SQLException If an SQL error occurs
   * @throws RuntimeException If the range parameter is not valid
   * @return The list containing the information from the XLSB file limited to the specified range parameter.
   */
   public List easy_ReadXLSBActiveSheet_AsList(String DocumentFilePath, 
	                                     String range) throws IOException, SQLException {
	   
  	   List ranges = null;
  	   
  	   // An unreadable range throws before the file is touched.
  	   ranges = RangeParser.parse(range);

		  if (ranges != null) {
		     return readSheetListFromFile(DocumentFilePath, 
		    		               null, 
		    		               ranges, 
		    		               false, 
		    		               true);
		  }
		  else
		    throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");

   }
  
  /**
   * Returns a <b>List</b> object representing the information contained in the given Excel XLSB data stream of type <b>InputStream</b>.<br>
   * The entire <b>ACTIVE SHEET</b> will be parsed.
   *
   * @param stream The XLSB data stream
   * @throws SQLException If an SQL error occurs
   * @return The list containing the information from the XLSB data
   */
   public List easy_ReadXLSBActiveSheet_AsList(InputStream stream) throws SQLException {
	   List ranges = null;
	   
	   ranges = new List();
	   ranges.addElement(new int[]{0,0,0,0}); // Check for the entire sheet, user dont specify a range
	   
	   return readSheetListFromStream(stream,
		  		   			  null,
		  		   			  ranges,
		  		   			  true,
		  		   			  true);
	   
   }
  
  /**
   * Returns a <b>List</b> object representing the information contained in the given Excel XLSB data stream of type <b>InputStream</b>.<br>
   * Only the range specified by <i>firstRow, firstColumn,<br>
   * lastRow, lastColumn<br></i> parameters will be parsed (<b>ACTIVE SHEET</b>).
   *
   * @param stream The XLSB data stream
   * @param firstRow The first row to be parsed
   * @param firstColumn The first column to be parsed
   * @param lastRow The last row to be parsed
   * @param lastColumn The last column to be parsed
   * @throws SQLException If an SQL error occurs
   * @return The list containing the information from the XLSB data limited to the specified range parameters
   */
   
   public List easy_ReadXLSBActiveSheet_AsList(InputStream stream,  
		                                 int firstRow, int firstColumn, 
		                                 int lastRow, int lastColumn) throws SQLException {
	   
	   List ranges = null;
	   
	   ranges = new List();
	   
	   ranges.addElement(new int[]{firstRow, firstColumn, lastRow, lastColumn});

	   return readSheetListFromStream(stream,
	   		   			  null,
	   		   			  ranges,
	   		   			  false,
	   		   			  true);
	   
 }
  
  /**
   * Returns a <b>List</b> object representing the information contained in the given Excel XLSB data stream of type <b>InputStream</b>.<br>
   * The specified <i>range</i> parameter will be parsed (<b>ACTIVE SHEET</b>).
   * The range must be a cell reference, range or union of ranges.
   *
   * @param stream The XLSB data stream
   * @param range The limited range to be parsed
   * @throws SQLException If an SQL error occurs
   * @throws RuntimeException If the range parameter is not valid
   * @return The list containing the information from the XLSB data limited to the specified range parameter.
   */
   public List easy_ReadXLSBActiveSheet_AsList(InputStream stream, 
	                                     String range) throws SQLException {
	   
  	   List ranges = null;
  	   // An unreadable range throws before the stream is handed on.
  	   ranges = RangeParser.parse(range);

		  if (ranges != null) {
		     return readSheetListFromStream(stream, 
		    		               null, 
		    		               ranges, 
		    		               false, 
		    		               true);
		  }
		  else
		    throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");

   }
  
  /* -----------------------------------------------------------------------------------------
   * Handle the easy_ReadXLSBSheet_AsXML methods                  
   * -----------------------------------------------------------------------------------------                
   */
  
  /**
   * Writes to the given XML file the information contained in the given sheet of the Excel XLSB file.<br>
   * The specified <i>firstRow, firstColumn, lastRow, lastColumn</i> parameters will be parsed.
   *
   * @param DocumentFilePath The Excel file
   * @param xmlFile The XML output file
   * @param sheetName The sheet to be parsed
   * @param firstRow The first row to be parsed
   * @param firstColumn The first column to be parsed
   * @param lastRow The last row to be parsed
   * @param lastColumn The last column to be parsed
   * @throws IOException If an I/O error occurs
   * @return true if the new XML document have been successfully created
   */
  public boolean easy_ReadXLSBSheet_AsXML(String DocumentFilePath, 
		                          String xmlFile, 
		                          String sheetName, 
		                          int firstRow, int firstColumn, 
		                          int lastRow, int lastColumn) throws IOException {
	  
	  List ranges = null;
	  
	  ranges = new List();
	  ranges.addElement(new int[]{firstRow, firstColumn, lastRow, lastColumn});

      
	  // The caller's sheet name goes in this position; the active-sheet overloads pass null here.
	  return writeSheetXmlFile(DocumentFilePath,
			                   xmlFile,
			                   sheetName,
			                   ranges,
			                   false,
			                   true);
  }
  
  /**
   * Writes to the given XML file the information contained in the given sheet of the Excel XLSB file.<br>
   * The entire sheet will be parsed.
   *
   * @param DocumentFilePath The Excel file
   * @param xmlFile The XML output file
   * @param sheetName The sheet to be parsed
   * @throws IOException If an I/O error occurs
   * @return true if the new XML document have been successfully created
   */
  public boolean easy_ReadXLSBSheet_AsXML(String DocumentFilePath, 
		                          String xmlFile, 
		                          String sheetName) throws IOException {
	  
	  List ranges = null;
	  
	  ranges = new List();
	  ranges.addElement(new int[]{0,0,0,0}); // Check for the entire sheet, user dont specify a range

      
	  return writeSheetXmlFile(DocumentFilePath,
			                   xmlFile,
			                   sheetName,
			                   ranges,
			                   true,
			                   true);

  }
  
  /**
   * Writes to the given XML file the information contained in the given sheet of the Excel XLSB file.<br>
   * The specified <i>range</i> parameter will be parsed.
   * The range must be a cell reference, range or union of ranges.
   *
   * @param DocumentFilePath The Excel file
   * @param xmlFile The XML output file
   * @param sheetName The sheet to be parsed
   * @param range The limited range to be parsed
   * @throws IOException If an I/O error occurs
   * @throws RuntimeException If the range parameter is not valid
   * @return true if the new XML document have been successfully created
   */
  public boolean easy_ReadXLSBSheet_AsXML(String DocumentFilePath, 
		                          String xmlFile, 
		                          String sheetName, 
		                          String range) throws IOException {
	  
	  List ranges = null;

		  
	  // An unreadable range throws before any file is opened.
	  ranges = RangeParser.parse(range);

	   if (ranges != null) {
		   
		  return writeSheetXmlFile(DocumentFilePath, 
		    		               xmlFile, 
		    		               sheetName, 
		    		               ranges, 
		    		               false, 
		    		               true);
	   }
	   else
		   throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");

  }
  
  /**
   * Writes to the given XML output stream the information contained in the given sheet of the Excel XLSB data stream.<br>
   * The specified <i>firstRow, firstColumn, lastRow, lastColumn</i> parameters will be parsed.
   *
   * @param outputStream The XML output stream
   * @param stream The Excel data stream
   * @param sheetName The sheet to be parsed
   * @param firstRow The first row to be parsed
   * @param firstColumn The first column to be parsed
   * @param lastRow The last row to be parsed
   * @param lastColumn The last column to be parsed
   * @return true if the new XML document have been successfully created
   */
  public boolean easy_ReadXLSBSheet_AsXML(OutputStream outputStream, 
		                          InputStream stream, 
		                          String sheetName, 
		                          int firstRow, int firstColumn, 
		                          int lastRow, int lastColumn) {
	  
	   List ranges = null;
	   
	   ranges = new List();
	   ranges.addElement(new int[]{firstRow, firstColumn, lastRow, lastColumn});

	       
	   return writeSheetXmlToStream(outputStream,
	                                stream,
	                                sheetName,
	                                ranges,
	                                false,
	                                true);

 }
  
  /**
   * Writes to the given XML output stream the information contained in the given sheet of the Excel XLSB data stream.<br>
   * The entire sheet will be parsed.
   *
   * @param outputStream The XML output stream
   * @param stream The Excel data stream
   * @param sheetName The sheet to be parsed
   * @return true if the new XML document have been successfully created.
   */
  public boolean easy_ReadXLSBSheet_AsXML(OutputStream outputStream, 
		                           InputStream stream, 
		                           String sheetName) {
	  
	   List ranges = null;
	   
	   ranges = new List();
	   ranges.addElement(new int[]{0,0,0,0}); // Check for the entire sheet, user dont specify a range

	       
	   return writeSheetXmlToStream(outputStream,
	                                stream,
	                                sheetName,
	                                ranges,
	                                true,
	                                true);

 }
  
  /**
   * Writes to the given XML output stream the information contained in the given sheet of the Excel XLSB data stream.<br>
   * The specified <i>range</i> parameter will be parsed.
   * The range must be a cell reference, range or union of ranges.
   *
   * @param outputStream The XML output stream
   * @param stream The Excel data stream
   * @param sheetName The sheet to be parsed
   * @param range The limited range to be parsed
   * @throws RuntimeException If the range parameter is not valid
   * @return true if the new XML document have been successfully created
   */
  public boolean easy_ReadXLSBSheet_AsXML(OutputStream outputStream, 
		                          InputStream stream, 
		                          String sheetName, 
		                          String range) {
	  
	  List ranges = null;

	  
	  // An unreadable range throws before either stream is used.
	  ranges = RangeParser.parse(range);

	   if (ranges != null) {
		     return writeSheetXmlToStream(outputStream, 
		    		                        stream, 
		    		                        sheetName, 
		    		                        ranges, 
		    		                        false, 
		    		                        true);
	  }
	  else
		    throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");

 }
  
  /**
   * Writes to the given XML file the information contained in the active sheet of the Excel XLSB file.<br>
   * The specified <i>firstRow, firstColumn, lastRow, lastColumn</i> parameters will be parsed.
   *
   * @param DocumentFilePath The Excel file
   * @param xmlFile The XML output file
   * @param firstRow The first row to be parsed
   * @param firstColumn The first column to be parsed
   * @param lastRow The last row to be parsed
   * @param lastColumn The last column to be parsed
   * @throws IOException If an I/O error occurs
   * @return true if the new XML document have been successfully created
   */
  public boolean easy_ReadXLSBActiveSheet_AsXML(String DocumentFilePath, 
		                                    String xmlFile,
		                                    int firstRow, int firstColumn, 
		                                    int lastRow, int lastColumn) throws IOException {
	  
	  List ranges = null;
	  
	  ranges = new List();
	  ranges.addElement(new int[]{firstRow, firstColumn, lastRow, lastColumn});

   
	  // null fills the sheet-name position; the named-sheet overloads pass the caller's name here.
	  return writeSheetXmlFile(DocumentFilePath,
			                   xmlFile,
			                   null,
			                   ranges,
			                   false,
			                   true);

  }
  
  /**
   * Writes to the given XML file the information contained in the active sheet of the Excel XLSB file.<br>
   * The entire sheet will be parsed.
   *
   * @param DocumentFilePath The Excel file
   * @param xmlFile The XML output file
   * @throws IOException If an I/O error occurs
   * @return true if the new XML document have been successfully created
   */
  public boolean easy_ReadXLSBActiveSheet_AsXML(String DocumentFilePath, 
		                           String xmlFile) throws IOException {
	  
	  List ranges = null;
	  
	  ranges = new List();
	  ranges.addElement(new int[]{0,0,0,0}); // Check for the entire sheet, user dont specify a range
      
	  return writeSheetXmlFile(DocumentFilePath,
			                   xmlFile,
			                   null,
			                   ranges,
			                   true,
			                   true);

 }
  
  /**
   * Writes to the given XML file the information contained in the active sheet of the Excel XLSB file.<br>
   * The specified <i>range</i> parameter will be parsed.
   * The range must be a cell reference, range or union of ranges.
   *
   * @param DocumentFilePath The Excel file
   * @param xmlFile The XML output file
   * @param range The limited range to be parsed
   * @throws IOException If an I/O error occurs
   * @throws RuntimeException If the range parameter is not valid
   * @return true if the new XML document have been successfully created
   */
 public boolean easy_ReadXLSBActiveSheet_AsXML(String DocumentFilePath, 
		                          String xmlFile, 
		                          String range) throws IOException {
	  
	  List ranges = null;

 	  ranges = RangeParser.parse(range);

 	   if (ranges != null) {
 	
 		  return writeSheetXmlFile(DocumentFilePath, 
 		    		               xmlFile, 
 		    		               null, 
 		    		               ranges, 
 		    		               false, 
 		    		               true);
 	   }
 	   else
 		   throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");

  }
  
 /**
  * Writes to the given XML output stream the information contained in the active sheet of the Excel XLSB data stream.<br>
  * The specified <i>firstRow, firstColumn, lastRow, lastColumn</i> parameters will be parsed.
  *
  * @param outputStream The XML output stream
  * @param stream The Excel data stream
  * @param firstRow The first row to be parsed
  * @param firstColumn The first column to be parsed
  * @param lastRow The last row to be parsed
  * @param lastColumn The last column to be parsed
  * @return true if the new XML document have been successfully created
  */
 public boolean easy_ReadXLSBActiveSheet_AsXML(OutputStream outputStream, 
		                          InputStream stream,  
		                          int firstRow, int firstColumn, 
		                          int lastRow, int lastColumn) {
	  
	   List ranges = null;
	  
	   ranges = new List();
	   ranges.addElement(new int[]{firstRow, firstColumn, lastRow, lastColumn});

	       
	   return writeSheetXmlToStream(outputStream,
	                                stream,
	                                null,
	                                ranges,
	                                false,
	                                true);
 }
  
  /**
   * Writes to the given XML output stream the information contained in the active sheet of the Excel XLSB data stream.<br>
   * The entire sheet will be parsed.
   *
   * @param outputStream The XML output stream
   * @param stream The Excel data stream
   * @return true if the new XML document have been successfully created.
   */
  public boolean easy_ReadXLSBActiveSheet_AsXML(OutputStream outputStream, 
		                           InputStream stream) {
	  
	   List ranges = null;
	   
	   ranges = new List();
	   ranges.addElement(new int[]{0,0,0,0}); // Check for the entire sheet, user dont specify a range

	       
	   return writeSheetXmlToStream(outputStream,
	                                stream,
	                                null,
	                                ranges,
	                                true,
	                                true);

 }
  
  /**
   * Writes to the given XML output stream the information contained in the active sheet of the Excel XLSB data stream.<br>
   * The specified <i>range</i> parameter will be parsed.
   * The range must be a cell reference, range or union of ranges.
   *
   * @param outputStream The XML output stream
   * @param stream The Excel data stream
   * @param range The limited range to be parsed
   * @throws RuntimeException If the range parameter is not valid
   * @return true if the new XML document have been successfully created
   */
  public boolean easy_ReadXLSBActiveSheet_AsXML(OutputStream outputStream, 
		                          InputStream stream,  
		                          String range) {
	  
	  List ranges = null;

	  
	  // An unreadable range throws before either stream is used.
	  ranges = RangeParser.parse(range);

	   if (ranges != null) {
		     return writeSheetXmlToStream(outputStream, 
		    		                        stream, 
		    		                        null, 
		    		                        ranges, 
		    		                        false, 
		    		                        true);
	  }
	  else
		    throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");

}

  /* =====================================================================
   * Handle the easy_LoadTXTFile methods
   * =====================================================================  
   */
  
  /**
   * Initialises the current <b>excel_Document</b> from the given text file (TXT, CSV).
   *
   * @param DocumentFilePath the text file path
   * @param rowDel the row delimiter
   * @param colDel the column delimiter
   * @throws Exception if an illegal operation is manifesting
   * @return true if the text was parsed successfully, otherwise false
   */
  public boolean easy_LoadTXTFile(String DocumentFilePath, String rowDel, String colDel) throws Exception {   
	   
 	  boolean bVal = false;
 	  FileInputStream fis = null;

 	  
 	  try {
 		  fis = new FileInputStream(DocumentFilePath);
		
 	  } 
 	  catch (Exception e) {
		  // On an open failure the message stays in errorLog and false is returned. On success the
		  // stream overload clears errorLog before parsing.
		  ErrorLogger.log(e);
		  errorLog += e.getMessage() + "\n\r";	
		
 	  }

       // EXCEPTION AT OPENING THE FILE
 	  if (fis == null) {
 		  if (fis != null)
		     fis.close();
 		  
		  return bVal;
 	  }
 	  
       // OPENING SUCCEEDED
 	  bVal = easy_LoadTXTFile(fis, rowDel, colDel);
 	  
 	  return bVal;
	
    }
  
  /**
   * Initialises the current <b>excel_Document</b> from the given text stream.
   *
   * @param inputStream The text stream
   * @param rowDel the row delimiter, "\r\n" if null
   * @param colDel the column delimiter, "\t" if null
   * @throws Exception if the row delimiter equals the column delimiter
   * @return true if the text was parsed successfully, otherwise false
   */
    public boolean easy_LoadTXTFile(InputStream inputStream, String rowDel, String colDel) throws Exception {
  	
	  	  boolean seq_ParseSucceeded = false;

	  	  // errorLog is cleared only at the start of a text load. Every other load and write
	  	  // appends to whatever is already there.
	  	  errorLog = "";
	  	  
	  	  // The document is cleared before the delimiters are checked, so a rejected delimiter
	  	  // pair still leaves it reset.
	  	  assignPair(inputStream, null);   
	  	  resetDocument();

	  	  // Defaults are applied before the equality check. Both null gives "\r\n" against "\t"
	  	  // and passes. rowDel "\t" with colDel null becomes "\t" against "\t" and throws.
	  	  if (rowDel == null)
	  		rowDel = "\r\n";
	  	  
	  	  if (colDel == null)
	  		 colDel = "\t";
	  	  
	  	  // ROW DELIMITER MUST FOLLOW THIS RULE 
	  	  if (rowDel.equals(colDel)) {
	  		 errorLog += "The row delimiter can not be equal to the column delimiter!\n\r";
		  
			 throw new Exception("The row delimiter can not be equal to the column delimiter!");
	  	  }
	  	  
	  	  CsvHandler sequentialReader = new CsvHandler();

	  	  // InputStreamReader without a charset uses the platform default. The reader and charSet
	  	  // overloads let the caller choose another.
	  	  seq_ParseSucceeded = sequentialReader.readTextIntoDocument(new InputStreamReader(inputStream), this, rowDel, colDel);

	  	  // This runs whether or not the parse succeeded, and before the handler's messages are
	  	  // added.
	  	  injectRandomValues();

	  	  errorLog += sequentialReader.getErrorLog();
	  	  // This is only a hint to the JVM; nothing here depends on a collection actually
	  	  // happening.
	  	  System.gc();
	  	  
	  	  return seq_ParseSucceeded;
  }

  /**
   * Initialises the current <b>excel_Document</b> from the given text stream.
   * This method can be used for creating a ExcelDocument from a buffered text.
   * eg: InputStreamReader in = new InputStreamReader(new FileInputStream(DocumentFilePath), charSet);
   *
   * @param in The InputStreamReader text stream
   * @param rowDel the row delimiter, "\r\n" if null
   * @param colDel the column delimiter, "\t" if null
   * @throws Exception if the row delimiter equals the column delimiter
   * @return true if the text was parsed successfully, otherwise false
   */
  public boolean easy_LoadTXTFile(InputStreamReader in, String rowDel, String colDel) throws Exception {
	
	  boolean seq_ParseSucceeded = false;

	  errorLog = "";
	  
	  // The reader is paired with the document before it is reset.
	  assignPair(in, null);   
	  resetDocument();
	 
	  // DEFAULT DELIMITERS
	  if (rowDel == null)
		 rowDel = "\r\n";
	  
	  if (colDel == null)
		 colDel = "\t";
	  
	  // ROW DELIMITER MUST FOLLOW THIS RULE  
	  if (rowDel.equals(colDel)) {
		 errorLog += "The row delimiter can not be equal to the column delimiter!\n\r";
		  
		 throw new Exception("The row delimiter can not be equal to the column delimiter!");
	  }

	  CsvHandler sequentialReader = new CsvHandler();

	  // The caller's reader decides the charset. The same default and equality rules apply as in
	  // the stream overload.
	  seq_ParseSucceeded = sequentialReader.readTextIntoDocument(in, this, rowDel, colDel);

	  // As in the stream overload, this runs regardless of the parse result.
	  injectRandomValues();

	  // The handler's messages follow any earlier entry made during this call.
	  errorLog += sequentialReader.getErrorLog();
	  System.gc();
	  
	  return seq_ParseSucceeded;
	  
	  
   }
  
  /**
   * Initialises the current <b>excel_Document</b> from the given text file read with the given charset.
   *
   * @param DocumentFilePath the text file path
   * @param charSet the charset used for reading the text file
   * @param rowDel the row delimiter
   * @param colDel the column delimiter
   * @throws Exception if an illegal operation is manifesting
   * @return true if the text was parsed successfully, otherwise false
   */
   public boolean easy_LoadTXTFile(String DocumentFilePath, String charSet, String rowDel, String colDel) throws Exception {
  	
  	  // Unlike the three-argument file overload, a missing file or unknown charset throws
  	  // FileNotFoundException or UnsupportedEncodingException here instead of returning false.
  	  InputStreamReader in = null;
  	  
  	  in = new InputStreamReader(new FileInputStream(DocumentFilePath), charSet);
 
	  return easy_LoadTXTFile(in, rowDel, colDel);	  
    }
  
  /* =====================================================================
   * Handle the easy_LoadCSVFile methods
   * =====================================================================  
   */
   

    /**
     * Initialises the current <b>excel_Document</b> from the given CSV file.
     *
     * @param DocumentFilePath the CSV file path
     * @throws Exception if an illegal operation is manifesting
     * @return true if the text was parsed successfully, otherwise false
     */
  public boolean easy_LoadCSVFile(String DocumentFilePath) throws Exception { 
	   
  	   // The delimiters are fixed: rows "\r\n", columns ",". Open failures follow the
  	   // three-argument text overload and return false.
  	   return easy_LoadTXTFile(DocumentFilePath, "\r\n", ",");
  	
     }
   
  /**
   * Initialises the current <b>excel_Document</b> from the given csv stream.
   *
   * @param inputStream The csv stream
   * @throws Exception if an illegal operation is manifesting
   * @return true if the text was parsed successfully, otherwise false
   */
  	public boolean easy_LoadCSVFile(InputStream inputStream) throws Exception {
		
  		 // These are the same fixed CSV delimiters. The stream goes to the text overload, which
  		 // clears the document and errorLog first.
  		 return easy_LoadTXTFile(inputStream, "\r\n", ",");
	
   }
  
  /**
   * Initialises the current <b>excel_Document</b> from the given csv stream.
   *
   * @param in The InputStreamReader text stream
   * @throws Exception if an illegal operation is manifesting
   * @return true if the text was parsed successfully, otherwise false
   */
    public boolean easy_LoadCSVFile(InputStreamReader in) throws Exception {
	
  	    // These are the same fixed CSV delimiters; the reader decides the charset.
  	    return easy_LoadTXTFile(in, "\r\n", ",");
	  
    }
    
    /**
   * Initialises the current <b>excel_Document</b> from the given CSV file read with the given charset.
   *
   * @param DocumentFilePath the CSV file path
   * @param charSet the charset used for reading the text file
   * @throws Exception if an illegal operation is manifesting
   * @return true if the text was parsed successfully, otherwise false
   */
    public boolean easy_LoadCSVFile(String DocumentFilePath, String charSet) throws Exception {
	
  	  // A missing file or unknown charset throws here rather than returning false.
  	  return easy_LoadTXTFile(
  	  new InputStreamReader(new FileInputStream(DocumentFilePath), charSet), "\r\n", ",");
	  
    }


  /**
   * Initialises the current <b>excel_Document</b> from the given HTML file.<br>
   * The used file separator will be the operating system's.
   *
   * @param DocumentFilePath the HTML file path
   * @throws IOException If an I/O error occurs
   * @return true if the operation executed successfully, otherwise false
   */
      public boolean easy_LoadHTMLFile(String DocumentFilePath) throws IOException {

      if (DocumentFilePath.lastIndexOf(FILE_SEPARATOR) > 0) {
         sDocumentFilePath = DocumentFilePath;    
      } 
      else {
         sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR + DocumentFilePath;
      }

      // SAVE THE HTML FILE PATH
      sDocumentFilePath = DocumentFilePath;
      
 	  // CONVERT THE HTML FILE TO CELLS
 	  FileInputStream fis = null;
 	  
 	  try {
 		  fis = new FileInputStream(DocumentFilePath);
 	  }
 	  catch (Exception e) {
 		 sDocumentFilePath = "";	
 		 ErrorLogger.log(e);
         errorLog += e.getMessage() + "\n\r";	
     
 	  }
   	  // EXCEPTION AT OPENING THE FILE
 	  if (fis == null) {
 		  if (fis != null)
		     fis.close();
 		  
		  return false;
 	  }
 	  
    // OPENING SUCCEEDED
 	  boolean bVal = easy_LoadHTMLFile(fis);
      
      return bVal;
  
   }
  
    /**
     * Initialises the current <b>excel_Document</b> from the given HTML stream.
     *
     * @param inputStream The HTML stream
     * @throws IOException If an I/O error occurs
     * @return true if the operation executed successfully, otherwise false
     */
    public boolean easy_LoadHTMLFile(InputStream inputStream) throws IOException {

 	   // Coming from the file overload, sDocumentFilePath holds that file's path. A direct stream
 	   // call sees whatever an earlier call left, which may be empty.
 	   assignPair(inputStream, null);   
	   resetDocument();
 	 
 	  // CONVERT THE HTML FILE TO CELLS
 	  HtmlTokenizer htmlLexer = null;
 	  HtmlLoader htmlLoader = null;
 	  InputStreamReader in = null;
 	  
 	  in = new InputStreamReader(inputStream);
	  
 	  try {
 		   // The whole input is tokenized first; the loader then walks the finished tokens.
 		   htmlLexer = new HtmlTokenizer(in);
		   htmlLexer.tokenize();
		  
		   htmlLoader = new HtmlLoader();
		   // The loader receives sDocumentFilePath and the separator. Any path it needs must be
		   // set before this call; it is cleared only afterwards.
		   htmlLoader.load(htmlLexer, this, 
			          sDocumentFilePath, FILE_SEPARATOR);
		  
		   injectRandomValues();
		  
 	  }
 	  catch(Exception e) {
 		 // sDocumentFilePath is cleared on failure and again after success, so a path set for one
 		 // HTML load never reaches the next call.
 		 sDocumentFilePath = "";		  
 		 ErrorLogger.log(e);
 		 errorLog += e.getMessage() + "\n\r";	
   		  
		 // Closing the InputStreamReader also closes the InputStream it wraps. This overload
		 // therefore closes the caller's stream on both the failure and the success path.
		 in.close();
		   
 		 return false;
 		  
 	  }
		  
      // RESET THE FILE PATH
      sDocumentFilePath = "";
      
   	  in.close();
         
   	  // Both paths close the caller's stream through the reader.
   	  return true;     
  
   }
    
    /**
     * Initialises the current <b>excel_Document</b> from the given HTML reader.
     *
     * @param in The InputStreamReader text stream
     * @throws IOException If an I/O error occurs
     * @return true if the operation executed successfully, otherwise false
     */
    public boolean easy_LoadHTMLFile(InputStreamReader in) throws IOException {

	  assignPair(in, null);   
	   
	  resetDocument();

	  // CONVERT THE HTML FILE TO CELLS
	  HtmlTokenizer htmlLexer = null;
	  HtmlLoader htmlLoader = null;
	  
	  try {
		   htmlLexer = new HtmlTokenizer(in);
		   htmlLexer.tokenize();
		  
		   htmlLoader = new HtmlLoader();
		   htmlLoader.load(htmlLexer, this, 
			          sDocumentFilePath, FILE_SEPARATOR);
		  
		   injectRandomValues();
		  
	  }
	  catch(Exception e) {
		 sDocumentFilePath = "";	
		 
		 ErrorLogger.log(e);
		 errorLog += e.getMessage() + "\n\r";	
		  
	     in.close();
		
	     return false;
		  
	  }
	
      // RESET THE FILE PATH
      sDocumentFilePath = "";
      // Here the reader is closed only on failure. On success it goes back to the caller still
      // open.
      return true;
  
   }
    
    /**
     * Initialises the current <b>excel_Document</b> from the given HTML file read with the given charset.
     *
     * @param DocumentFilePath the HTML file path
     * @param charSet the charset used for reading the file
     * @throws IOException If an I/O error occurs
     * @return true if the operation executed successfully, otherwise false
     */
     public boolean easy_LoadHTMLFile(String DocumentFilePath, String charSet) throws IOException {
	  
      if (DocumentFilePath.lastIndexOf(FILE_SEPARATOR) > 0) {
         sDocumentFilePath = DocumentFilePath;    
      } 
      else {
         sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR + DocumentFilePath;
      }

	  // SAVE THE HTML FILE PATH
	  sDocumentFilePath = DocumentFilePath;
      
      // CONVERT THE HTML FILE TO CELLS

      InputStreamReader in = new InputStreamReader(new FileInputStream(sDocumentFilePath), charSet);
      
      // sDocumentFilePath now holds the path as given, and the reader overload clears it when
      // done. Here a missing file or unknown charset throws FileNotFoundException or
      // UnsupportedEncodingException instead of returning false.
      return easy_LoadHTMLFile(in);
      
  
   }
 

  /* =====================================================================
   * Handle the easy_LoadXMLSpreadsheetFile methods
   * =====================================================================  
   */
  
  /**
   * Initialises the current excel_Document from the given XML Spreadsheet file.<br>
   * The used file separator will be the operating system's.
   *
   * @param filePath The XML Spreadsheet file path
   * @throws IOException If an I/O error occurs
   * @return true if the operation executed successfully, otherwise false
   */
  public boolean easy_LoadXMLSpreadsheetFile(String filePath) throws IOException {
	  
 	   // The document is reset before the file is opened, so a missing file still leaves it
 	   // cleared.
 	   resetDocument();
	  
       // The directory is kept with its trailing separator. After a successful load it stays in
       // sDocumentFilePath, so later stream reads on this instance use it as their directory.
       if (filePath.lastIndexOf(FILE_SEPARATOR) > 0) {
          sDocumentFilePath = filePath.substring(0, 
 			     filePath.lastIndexOf(FILE_SEPARATOR) + 1);    
       } 
       else {
          sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
       }
       
 	  // OPEN THE XML SPREADSHEET FILE 	  
 	  FileInputStream fis = null;
 	  
 	  try {
 		  fis = new FileInputStream(filePath);

 	  }
 	  catch (Exception e) {
 		 // On an open failure the directory is cleared again and false is returned.
 		 sDocumentFilePath = "";	
 		 ErrorLogger.log(e);
         errorLog += e.getMessage() + "\n\r";	
     
 	  }
 	  
   	  // EXCEPTION AT OPENING THE FILE
 	  if (fis == null) {
 		  if (fis != null)
		     fis.close();
 		  
		  return false;
 	  }
 	  
 	  // OPENING SUCCEEDED
	  boolean bVal = easy_LoadXMLSpreadsheetFile(fis);	  
	  	  
      return bVal;
  }
  
  /**
   * Initialises the current <b>excel_Document</b> from the given XML Spreadsheet stream.
   *
   * @param inputStream The XML Spreadsheet input stream
   * @return true if the operation executed successfully, otherwise false
   */
  public boolean easy_LoadXMLSpreadsheetFile(InputStream inputStream) {

   	resetDocument();
  
  	// The stream is paired with the document before the reset that follows.
  	assignPair(inputStream, null);   
  	resetDocument();
  
  	Document DOMDoc = null;
  	try {
  		 // The DOM is read in full and the stream is closed before any workbook is built. A
  		 // successful load therefore always closes the caller's stream.
  		 DOMDoc = elementReader.readDocument(inputStream);
  		 inputStream.close();
  		 inputStream = null;

  		 System.gc();
            
  	} 	
  	catch (Exception e) {
		ErrorLogger.log(e);
		// Every read failure is reported as "Invalid file format!", not with the exception's own
		// message.
		errorLog += "Invalid file format!\n\r";
		  
		return false;

  	}

  	// PARSING THE XML DOCUMENT
  	XmlSpreadsheetLoader ssLoader = null;
  	// This is reached only once the DOM is built. A parse failure returns before a workbook is
  	// created.
  	createWorkbook(true);
  
  	try {
  		 ssLoader = new XmlSpreadsheetLoader();
  		 // The loader's own messages are appended after injectRandomValues has run.
  		 ssLoader.load(DOMDoc, this);
  		 injectRandomValues();
  		 errorLog += ssLoader.getErrorLog();
  		 DOMDoc = null;
  		 System.gc();

  		 return true;
            
  	}
  	catch (Exception e) {
		ErrorLogger.log(e);
		errorLog += e.getMessage() + "\n\r";
		return false;

  	}    
  
   }
  
  /**
   * Converts the current active ExcelDocument object into a CSV text and writes the resulting output 
   * data to the given file.
   *
   * @param DocumentFilePath The location of the file where the output data will be written
   * @param sheetName The only one sheet to be written
   * @throws Exception If an error occurs during writing process
   */
  public void easy_WriteCSVFile(String DocumentFilePath, 
		                        String sheetName) throws Exception {
  	  // This writes with rows "\r\n" and columns ","; the TXT overload handles open failures.
  	  easy_WriteTXTFile(DocumentFilePath, sheetName, "\r\n", ",");
  	
   }
  
  /**
   * Converts the current active ExcelDocument object into a CSV text and writes the resulting output data to the given output writer.
   * @param out The writer where the output data will be written.
   * @param sheetName The only one sheet to be written
   * @throws Exception If an error occurs during writing process
   */
  public void easy_WriteCSVFile(OutputStreamWriter out, 
		                        String sheetName) throws Exception {
	   
	  easy_WriteTXTFile(out, sheetName, "\r\n", ",");  
	  
  }
  
  /**
   * Converts the current active ExcelDocument object into a CSV text and writes the resulting output data to the given stream.
   *
   * @param dataOutput The stream where the output data will be written.
   * @param sheetName The only one sheet to be written
   * @throws Exception If an error occurs during writing process
   */
  public void easy_WriteCSVFile(OutputStream dataOutput, 
		                  String sheetName) throws Exception {
	  
	  easy_WriteTXTFile(dataOutput, sheetName, "\r\n", ",");
	  
  }
  
  /**
   * Converts the current active ExcelDocument object into a CSV text and writes the resulting output data to the given file.
   *
   * @param DocumentFilePath The location of the file where the output data will be written.
   * @param charSet The output charset used for writing the text cell contents
   * @param sheetName The only one sheet to be written
   * @throws Exception If an error occurs during writing process
   */
   public void easy_WriteCSVFile(String DocumentFilePath, 
		                   String charSet, 
		                   String sheetName) throws Exception {
  	 
   	  // The FileOutputStream is created before the writer. The target file is created or truncated
   	  // even when charSet is unknown and the writer constructor throws. Here a failed open also
   	  // throws instead of being logged.
   	  easy_WriteTXTFile(new OutputStreamWriter(new FileOutputStream(DocumentFilePath), charSet), 
   			            sheetName, 
   			            "\r\n", 
   			            ",");
  	  
   }

   
  /* =====================================================================
   * Handle the easy_WriteTXTFile methods                        
   * =====================================================================  
   * 
   */

  /**
   * Converts the current active ExcelDocument object into a TXT text and writes the resulting output data to the given file.
   *
   * @param DocumentFilePath The location of the file where the output data will be written.
   * @param sheetName The only one sheet to be written
   * @param rowSep the row separator
   * @param colSep the column separator
   * @throws Exception If an error occurs during writing process
   */
  public void easy_WriteTXTFile(String DocumentFilePath, 
		                  String sheetName, 
		                  String rowSep, String colSep) throws Exception {
  	
	  FileOutputStream fos = null;
	  
	  try {
		  fos = new FileOutputStream(DocumentFilePath);
		  	  
	  } 
      catch (Exception e) {
		  // An output file that cannot be opened is logged and the method returns without writing
		  // or throwing.
		  ErrorLogger.log(e);
		  errorLog += e.getMessage() + "\n\r";	
		  
	  	  if (fos != null)
	  		fos.close();
	  	  
	  	  return;
      }
	  
	  // The writer uses the platform default charset. The CSV overload with charSet chooses
	  // another.
	  easy_WriteTXTFile(new OutputStreamWriter(fos), sheetName, rowSep, colSep);
	
   }

    /**
     * Converts the current active ExcelDocument object into a HTML text and writes the resulting output data to the given file.
     *
     * @param DocumentFilePath The location of the file where the output data will be written.
     * @param sheetName The only one sheet to be written
     * @exception Exception If an error occurs during writing process
     */
     public void easy_WriteHTMLFile(String DocumentFilePath, 
		                          String sheetName) throws Exception {
      	
         if (DocumentFilePath.lastIndexOf(FILE_SEPARATOR) > 0) {
            sDocumentFilePath = DocumentFilePath;    
         } 
         else {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR + DocumentFilePath;
         }

     	// SAVE THE HTML FILE PATH
         sDocumentFilePath = DocumentFilePath;
         
    	  // OPEN THE HTML OUTPUT FILE
    	  FileOutputStream fos = null;
    	  
    	  try {
    		  // The output path stays in sDocumentFilePath after this call. Only an open failure
    		  // clears it.
    		  fos = new FileOutputStream(sDocumentFilePath);
    	  }
    	  catch (Exception e) {
    		 // On failure the path is cleared and nothing is written or thrown.
    		 sDocumentFilePath = "";	
    		 ErrorLogger.log(e);
            errorLog += e.getMessage() + "\n\r";	
           
            if (fos != null) {
        	   fos.close();
    		  
            }
            
            return;
    	  }

            // The writer uses the platform default charset.
            easy_WriteHTMLFile(new OutputStreamWriter(fos), sheetName);
         
         }


}
