package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Themes.ExcelTheme;
import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.Util.List;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.io.BiffReader;
import ObnoTec.Util.io.TempDirectoryCleaner;
import ObnoTec.Util.xml.XmlAttributeReader;
import ObnoTec.model.WorkbookData;
import ObnoTec.calc.core.BiffConstants;
import ObnoTec.ole.OleWriter;
import ObnoTec.ole.SectorChain;
import ObnoTec.pivot.SheetDataLoader;
import ObnoTec.pivot.archive.EncryptedPackageExtractor;
import ObnoTec.pivot.PackageExtractor;
import ObnoTec.format.WorkbookSheetReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class ExcelDocument
{
	private String encodedLabel = "Hxvugsw$okhhrvg%imog%osfcylsq\"nv$vgy#ev\"";
	private String productName = "ObnoTec Professional for JAVA";
	private String productVersion = "9.0.0";
	
	/** The default file separator for the current operating system.*/
	protected String FILE_SEPARATOR = System.getProperty("file.separator");
	
	/** The folder of the loaded document. */
	protected String sDocumentFilePath = "";
	
	//----------------------------------- Constructors --------------------------------------
	
	public ExcelDocument()
	{
		initialize();
	}
	
	/**
	 * Constructor. Create an Excel document with several worksheets.
	 * 
	 * @param numberOfWorksheets The number of ExcelWorksheets to add.
	 */
	public ExcelDocument(int numberOfWorksheets)
	{
		initialize();
		
		// Each sheet is named "Sheet" plus its 1-based position, so 3 gives Sheet1, Sheet2 and
		// Sheet3. Zero or a negative count adds no sheets.
		for (int i = 0; i < numberOfWorksheets; i++)
		{
			easy_addWorksheet(new ExcelWorksheet("Sheet" + (i + 1)));
		}
	}

	/**
	 * Constructor. Create an Excel document with several worksheets and chart sheets.
	 * 
	 * @param numberOfWorksheets The number of ExcelWorksheets to add.
	 * @param numberOfCharts The number of ExcelChartSheets to add.
	 */
	public ExcelDocument(int numberOfWorksheets, int numberOfCharts)
	{
		initialize();
		
		for (int i = 0; i < numberOfWorksheets; i++)
		{
			easy_addWorksheet(new ExcelWorksheet("Sheet" + (i + 1)));
		}
		
		// Chart sheets are added after all worksheets and numbered from 1 on their own, so (2, 2)
		// gives Sheet1, Sheet2, Chart1, Chart2.
		for (int i = 0; i < numberOfCharts; i++)
		{
			easy_addChart(new ExcelChartSheet("Chart" + (i + 1)));
		}
	}
	
	//----------------------------------- Other Functions -----------------------------------
	
	/**
	 * Initializes the document members. Called by every constructor.
	 */
	private void initialize()
	{
		//Worksheets and chart sheets
		ExcelTabs = new List();
		// the current sheet
		currentSheet = -1;
		//Contains general options
		options = new ExcelOptions();
		//It contains the circular references info
		lstCircularReferences = new List();
		summaryInformation = new SummaryInformation();
		documentSummaryInformation = new DocumentSummaryInformation();
		
		externalLinks = new ExternalLinks();
		
		flagR = false;
		flagS = false;
		
		//Default theme
		setTheme("Office Theme");
		
		//Maximum rows and columns
		BiffConstants.maxRows = 1048576;
		BiffConstants.maxColumns = 16384;
		
		license = new License();
	}

	//-------------------------------- Error Handling ---------------------------------------------
	
	/**
	 * Error messages.
	 */
	private String errorLog = "";
	/**
	 * Warning messages.
	 */
	private String secondaryMessages = "";
	
	/**
     * This method returns the errors encountered in loading or writing an Excel document.
     * @return The error message as a string.
     */
    public String easy_getError()
    {
    	return errorLog;
    }    
    
    /**
     * This method returns secondary warnings encountered in loading an Excel document.
     * @return The warning as a string.
     */
    public String easy_getWarnings()
    {
    	return secondaryMessages;
    }
    
	//--------------------------------------- License -----------------------------------------------
  
    /**
     * License information
     */
    private License license;
    
    /**
     * This method returns license information.
     * @return License
     */
    public License getLicenseSetup() {
    	return license;
    }
	//----------------------------------- Excel Document Objects-----------------------------
    
    /**
     * A root structure that contains data about the document.
     */
    protected WorkbookData workbook;
	
    /** Contains general options */
	private ExcelOptions options;
		
	/** 
	 * It contains the circular references info
	 */
	protected List lstCircularReferences;	

	private SummaryInformation summaryInformation;
	
	private DocumentSummaryInformation documentSummaryInformation;
	
	/** The tree that holds the VBA project. */
	protected TreeNode VB;
	
	private TreeNode parseTree;
	
	//Worksheets and chart sheets
	protected List ExcelTabs;
	
	/** Contains the index for the current sheet.*/
	private int currentSheet;
	
	/**Manage the theme of the object*/
	private ExcelTheme theme;
	
	private XmlAttributeReader elementReader = new XmlAttributeReader();

	/**
	 * One generator is shared by all instances, so loadXlsxPackage locks on it while drawing a
	 * temporary directory name.
	 */
	private static final Random random = new Random();
		
	private final Object lock = new Object();
	
	private static int counter = 0;

	
	private String[] extraSettings = null;
	
	/** Keep files with external links */
	private ExternalLinks externalLinks;
	
	private boolean flagR;
	
	private boolean flagS;
	
	private String vendorName = "Sample Vendor";
	
	private String encodedMessage = "^ry#cwh$uwsqmqi%d$gg{hprrju$okhhrvg%rj#Gfv}[NX#wrhyzeug3\rMw\"nv$iqwemgfjq$wq%xwh\"f#hhxjossgw#plejqwh\"tq$d\"uusgwhwmrp%drg\"xhvygw#iqxnusqojqx";
	
	/**
	 * Returns the number of sheets in the document.
	 * @return The number of worksheets and chart sheets.
	 */
	public int SheetCount()
	{
		// The count covers worksheets and chart sheets together.
		return ExcelTabs.size();
	}

	//----------------------------------- Load Workbook ---------------------------------------------
	
	/**
	 * Check if a file can be loaded by this API.
	 * 
	 * @param sFileName The absolute or relative path of the input file stream
	 * @return True, if a InputStream can be loaded with this API.
	 * @throws IOException 
	 */
	public boolean easy_IsExcel( String sFileName ) throws IOException
	{
		// A failed open appends to errorLog without clearing it. The stream overload clears
		// errorLog first.
		InputStream inputStream = null;
		try
		{
			inputStream = (InputStream) new FileInputStream( sFileName );			
		}
		catch ( Exception e )
		{
			ErrorLogger.log(e);
			
			errorLog += e.getMessage() + "\n\r";
			if (inputStream != null)
				inputStream.close();
			return false;
		}
		return easy_IsExcel( inputStream );
	}
	
	/**
	 * Check if a file can be loaded by this API.
	 * 
	 * @param inputStream The stream that contains the input file
	 * @return True, if a InputStream can be loaded with this API.
	 */
	public boolean easy_IsExcel( InputStream inputStream )
	{
		errorLog = "";
		
		assignPair(inputStream, null);
		
		BiffReader stream = new BiffReader(inputStream);
		OleWriter ole = new OleWriter();
		
		List files = new List();
		
		// openWorkbook fills this array. In the XLS loader, elements 2 and 3 are parsed as
		// integers and passed to the VBA, pivot cache and summary readers.
		Object[] veryInstance = new Object[5];
		
		if( !ole.openWorkbook(stream, files, veryInstance) )
		{
			errorLog += ole.getErrorMessage();
			return false;	
		}
		
		boolean foundWorkbook = false;
		SectorChain sc = null, scRoot = null;
		boolean bIsEncoded = false;
		
		for( int indx = 0; indx < files.size(); indx ++)
		{
			Object[] entry = (Object[])files.elementAt( indx );
			// Only the first "Workbook" or "WORKBOOK" entry is used; any later one is ignored. Its
			// third element holds the string "true" when the stream is encoded.
			if( entry[0].equals("Root Entry") )
			{
				scRoot = ( SectorChain )entry[1];
			}
			else if( entry[0].equals( "Workbook" ) || entry[0].equals( "WORKBOOK") )
				if( foundWorkbook == false )
				{
					sc = ( SectorChain )entry[1];
					bIsEncoded = entry[2].equals( "true" );
					foundWorkbook = true;
				}
		}
		
		//The workbook stream must start with the BIFF8 BOF record (0x0809)
		if( ByteConversion.getInteger( ole.readStreamSectors( stream, veryInstance, sc, bIsEncoded, scRoot, 2 ) ) != 2057 )
		{
			// Both outcomes release the entry list, both sector chains and the reader before
			// returning.
			if( files != null )
			{
				files.clear();
				files = null;
			}
			if( sc != null )
				sc.dispose();
			sc = null;
			if( scRoot != null )
				scRoot.dispose();
			scRoot = null;
			if( stream != null )
			{
				stream.clearBuffers();
				stream.closeStream();
			}
			return false;
		}
		else
		{
			if( files != null )
			{
				files.clear();
				files = null;
			}
			if( sc != null )
				sc.dispose();
			sc = null;
			if( scRoot != null )
				scRoot.dispose();
			scRoot = null;
			if( stream != null )
			{
				stream.clearBuffers();
				stream.closeStream();
			}
			return true;
		}
	}

	/**
	 * Loads a XLS file on a String specified by the user.
	 * 
	 * @param sFileName The String containing the full path to the file.
	 * @return True if the file was correctly loaded.
	 * @throws IOException 
	 */
	public boolean easy_LoadXLSFile( String sFileName ) throws IOException
	{
		// The folder keeps its trailing separator. A separator only at index 0 falls through to
		// the working directory, so "/book.xls" loads with user.dir as its folder.
		if( sFileName.lastIndexOf( FILE_SEPARATOR ) > 0 )
			sDocumentFilePath = sFileName.substring(0, 0 + sFileName.lastIndexOf( FILE_SEPARATOR ) + 1);
		else
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		InputStream inputStream = null;
		try
		{
			inputStream = (InputStream) new FileInputStream( sFileName );			
		}
		catch ( Exception e )
		{
			// The folder is cleared so a later stream load falls back to the working directory.
			sDocumentFilePath = "";
			ErrorLogger.log(e);
			
			errorLog += e.getMessage() + "\n\r";
			if (inputStream != null)
				inputStream.close();
			return false;
		}
		return easy_LoadXLSFile( inputStream );
	}

	/**
	 * Parse an Excel document.
	 * 
	 * @param inputStream The stream that contains the input file.
	 * @return True if the file was correctly loaded.
	 */
	public boolean easy_LoadXLSFile( InputStream inputStream )
	{
		errorLog = "";
		
		// It is empty when this overload is called directly or after an XLSX load has cleared it.
		if( sDocumentFilePath.length() == 0 )
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
		
		BiffReader stream = new BiffReader(inputStream);
		
		// XLS is limited to 65536 rows and 256 columns. Because the limits are static, this
		// affects every open document until the next load or constructor resets them.
		BiffConstants.maxRows = 65536;
		BiffConstants.maxColumns = 256;
		
		Object[] veryInstance = new Object[5];
		
		List files = new List();
		OleWriter ole = new OleWriter();
		
		if( !ole.openWorkbook(stream, files, veryInstance) )
		{
			errorLog += ole.getErrorMessage();
			stream.closeStream();
			return false;
		}
		
		boolean foundWorkbook = false;
		boolean bIsEncoded = false;
		
		SectorChain scWorkbook = null;
		SectorChain scRoot = null;
		//It is true if "_VBA_PROJECT_CUR" entry is found.
		boolean bFoundVba = false;
		
		//It is true if "_SX_DB_CUR" entry is found.
		boolean bSxDb = false;
		
		for( int indx = 0; indx < files.size(); indx ++)
		{
			Object[] entry = (Object[])files.elementAt( indx );
			if( entry[0].equals("Root Entry") )
			{
				scRoot = ( SectorChain )entry[1];
			}
			else if( ( entry[0].equals( "Workbook" ) || entry[0].equals( "WORKBOOK") ) && foundWorkbook == false )
			{
				scWorkbook = ( SectorChain )entry[1];
				bIsEncoded = entry[2].equals( "true" );
				foundWorkbook = true;
			}
			else if ( entry[0].equals("_VBA_PROJECT_CUR") )
			{
				bFoundVba = true;
			}
			else if ( entry[0].equals("_SX_DB_CUR") )
			{
				bSxDb = true;
			}
		}
		
		// The document is reset and a new workbook is created before reading, so nothing from an
		// earlier load survives.
		WorkbookSheetReader wsr = new WorkbookSheetReader();
		try
		{
			assignPair(inputStream, null);
			//Reset the document structures
			resetDocument();
			createWorkbook(false);
			
			boolean READ = wsr.readWorkbook(this, 
					workbook,
					ExcelTabs,
					stream,
					veryInstance,
					scWorkbook,
					bIsEncoded,
					scRoot,
					sDocumentFilePath, //File Path
					FILE_SEPARATOR); //Files separator
			
			// This runs before READ is checked, so it happens even when reading fails.
			injectRandomValues();
	
			if( !READ )
			{
				errorLog += wsr.getErrorMessage();
				errorLog += ole.getErrorMessage();
				return false;
			}
		}
		catch( Exception e )
		{
			ErrorLogger.log(e);
			
			stream.clearBuffers();
			stream.closeStream();
			
			errorLog += wsr.getErrorMessage();			
			errorLog += ole.getErrorMessage();	
			return false;
		}
		
		// Try to load the VBA project.
		try
		{
			if( bFoundVba )
			{
				VB = wsr.readVbaProject( stream,
						files,
						scRoot,
						Integer.parseInt( veryInstance[2].toString() ),
						Integer.parseInt( veryInstance[3].toString() ),
						ole);
			}
		}
		catch( Exception e )
		{
			ErrorLogger.log(e);
			
			errorLog += e.getMessage()+"\n\r";
		}
		
		// Try to load the parse tree
		try
		{
			if( bSxDb )
			{
				parseTree = wsr.readPivotCache( stream, 
						files, 
						scRoot, 
						Integer.parseInt( veryInstance[2].toString() ), 
						Integer.parseInt( veryInstance[3].toString() ), 
						ole);
			}
		}
		catch( Exception e )
		{
			ErrorLogger.log(e);
			
			errorLog += e.getMessage()+"\n\r";
		}

		// Try to load the summary and documentation information
		try
		{
			// If element 2 or 3 is not numeric, parseInt throws and the summary information is
			// skipped with a logged error.
			int numRows = Integer.parseInt( veryInstance[2].toString() );
			int numCols = Integer.parseInt( veryInstance[3].toString() );

			wsr.readSummaryInformation(	getSummaryInformation(), 
					getDocumentSummaryInformation(), 
					stream, 
					files, 
					scRoot, 
					numRows, 
					numCols, 
					ole );
		}
		catch( Exception e )
		{
			ErrorLogger.log(e);
			errorLog += e.getMessage()+"\n\r";
		}

		errorLog += ole.getErrorMessage();
		errorLog += wsr.getErrorMessage();
		
		if( files != null )
		{
			files.clear();
			files = null;
		}
		if( scRoot != null )
		{
			scRoot.clear();
			scRoot = null;
		}
		stream.clearBuffers();
		stream.closeStream();
		System.gc();
		return true;
	}

	/**
	 * Parse a XLSX document.
	 * 
	 * @param sFileName The String containing the full path to the file.
	 * @return True if the file was correctly loaded.
	 * @throws IOException 
	 */
	public boolean easy_LoadXLSXFile(String sFileName) throws IOException
	{
		if( sFileName.lastIndexOf( FILE_SEPARATOR ) > 0 )
			sDocumentFilePath = sFileName.substring(0, 0 + sFileName.lastIndexOf( FILE_SEPARATOR ) + 1);
		else
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
		InputStream inputStream = null;
		try
		{
			inputStream = (InputStream) new FileInputStream( sFileName );			
		}
		catch ( Exception e )
		{
			sDocumentFilePath = "";
			ErrorLogger.log(e);
			
			errorLog += e.getMessage() + "\n\r";
			if (inputStream != null)
				inputStream.close();
			return false;
		}
		// The temporary directory base is the path up to its last dot. For example,
		// "/data/book.xlsx" gives "/data/book", and the folder becomes "/data/book_" plus a random
		// int.
		return loadXlsxPackage(inputStream, sFileName.substring(0, 0 + sFileName.lastIndexOf( "." )));
	}

	/**
	 * Parse an XLSX Document.
	 * 
	 * @param inputStream The stream that contains the XLSX document.
	 */
	public boolean easy_LoadXLSXFile(InputStream inputStream)
	{
		if( sDocumentFilePath.length() == 0 )
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
		// Stream input has no file name, so the base is the document folder plus "ObnoTec".
		return loadXlsxPackage(inputStream, sDocumentFilePath + "ObnoTec");
	}

	/**
	 * Loads the XLSX document file.
	 * 
	 * @param inputStream The stream that contains the XLSX document.
	 */
	private boolean loadXlsxPackage( InputStream inputStream, String sFileName )
	{
		//Checked exceptions thrown while closing streams are rethrown unchecked
		try
		{
			errorLog = "";
			
			assignPair(inputStream, null);
			
			// XLSX allows 1048576 rows and 16384 columns.
			BiffConstants.maxRows = 1048576;
			BiffConstants.maxColumns = 16384;
			
			boolean ret = true;
			String fileName = null;
					
			try
			{
				// Create a temporary directory
				synchronized( random )
				{
					fileName = sFileName + "_" + random.nextInt();
				}
				
				File tempDir = new File( fileName );

				// Check if the temporary directory already exists.
				if( tempDir.exists() )
				{
					if(ExcelOptions.DisplayErrors())
						System.out.println( "The temporary directory already exists." );
					return false;
				}
				
				tempDir.mkdir();

				// Unpack the stream; if that fails, it is read as an encrypted compound file
				EncryptedPackageExtractor reader = new EncryptedPackageExtractor();
				InputStream bufferedStream = new BufferedInputStream(inputStream); 
				// The reset below works only if unpack read no more than 2048 bytes. Otherwise the
				// reset throws and the file is reported as invalid.
				bufferedStream.mark(2048);
				if(!reader.unpack( fileName, bufferedStream ))
				{

					Object[] veryIns = new Object[5];

					List files2 = new List();
					OleWriter loader = new OleWriter();

					try
					{
						bufferedStream.reset();
					}
					catch (Exception ee)
					{
						inputStream.close();
						errorLog += "Invalid file format!\n\r";
						if(ExcelOptions.DisplayErrors())
							System.out.println(errorLog);
						new TempDirectoryCleaner().deleteDirectory(tempDir);
						return false;
					}
					
					BiffReader stream = new BiffReader(bufferedStream);

					// hasEncryptedPackage fills both values, and they are passed on to
					// decryptPackage.
					int[] handleRef = new int[2];
					
					boolean readValue = loader.hasEncryptedPackage( stream, files2, handleRef );

					if( !readValue )
					{
						inputStream.close();
						errorLog += "Invalid file format!\n\r";
						if(ExcelOptions.DisplayErrors())
							System.out.println(errorLog);
						new TempDirectoryCleaner().deleteDirectory(tempDir);
						return false;
					}

					// Decrypt the package with the password to open
					readValue = loader.decryptPackage( easy_getOptions().getPasswordToOpen(), 
							stream, 
							files2, 
							handleRef[0], 
							handleRef[1], 
							fileName,
							FILE_SEPARATOR);
					if( !readValue )
					{
						inputStream.close();
						errorLog += loader.getErrorMessage();
						if(ExcelOptions.DisplayErrors())
							System.out.println( loader.getErrorMessage() );
						new TempDirectoryCleaner().deleteDirectory(tempDir);
						return false;
					}

					// The original stream is closed here because inputStream is then replaced by
					// the decrypted file.
					inputStream.close();

					String file = fileName + FILE_SEPARATOR + "EncryptedPackage.zip";
					
					inputStream = (InputStream) new FileInputStream(file);

					// Unpack the decrypted package
					if( !reader.unpack( fileName, inputStream ) )
					{
						inputStream.close();
						errorLog += "Invalid file format!\n\r";
						if(ExcelOptions.DisplayErrors())
							System.out.println(errorLog);
						new TempDirectoryCleaner().deleteDirectory(tempDir);
						return false;
					}
				}

				// This closes either the caller's stream or the decrypted file, whichever
				// inputStream holds at this point.
				inputStream.close();

				PackageExtractor extractor = new PackageExtractor();
				extractor.extract( fileName, FILE_SEPARATOR, this);
				
				SheetDataLoader sdl = new SheetDataLoader( sDocumentFilePath );
				
				// A workbook is created only if none exists yet.
				if (workbook == null)
					createWorkbook(true);
				
				Object[] refrernce = new Object[1];
				
				sdl.load( fileName, FILE_SEPARATOR, this, workbook, refrernce,false );
				
				errorLog += sdl.getErrorMessage();
				if( !ret )
				{
					new TempDirectoryCleaner().deleteDirectory( tempDir );
					return ret;
				}
				// sdl.load fills the single slot with the VBA tree.
				VB = (TreeNode)refrernce[0];
				
				injectRandomValues();
				
				//The temporary directory is deleted
				new TempDirectoryCleaner().deleteDirectory( tempDir );

				// Clearing the folder makes the next stream load fall back to the working
				// directory.
				sDocumentFilePath = "";

				System.gc();

				return ret;
			}
			catch( Exception e )
			{
				ErrorLogger.log(e);
				
				errorLog += e.getMessage()+"\n\r";
				sDocumentFilePath = "";

				if( inputStream != null )
					inputStream.close();
				return false;
			}
		}
		catch( Throwable thrown )
		{
			throw rethrow$(thrown);
		}
	}


	/**
	 * Loads a XLSB file on a String specified by the user.
	 * 
	 * @param sFileName The String containing the full path to the file.
	 * @return True if the file was correctly loaded.
	 * @throws IOException 
	 */
	public boolean easy_LoadXLSBFile( String sFileName ) throws IOException
	{
		if( sFileName.lastIndexOf( FILE_SEPARATOR ) > 0 )
			sDocumentFilePath = sFileName.substring(0, 0 + sFileName.lastIndexOf( FILE_SEPARATOR ) + 1);
		else
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
	
		InputStream inputStream = null;
		try
		{
			inputStream = (InputStream) new FileInputStream( sFileName );			
		}
		catch ( Exception e )
		{
			sDocumentFilePath = "";
			ErrorLogger.log(e);
			
			errorLog += e.getMessage() + "\n\r";
			if (inputStream != null)
				inputStream.close();
			return false;
		}
		
		return loadWorkbook(inputStream, sFileName.substring(0, 0 + sFileName.lastIndexOf( "." )));
	}

	/**
	 * Parse a XLSB document.
	 * 
	 * @param inputStream The stream that contains the input document
	 * @return True if the file was correctly loaded.
	 */
	public boolean easy_LoadXLSBFile( InputStream inputStream )
	{
		if( sDocumentFilePath.length() == 0 )
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
		return loadWorkbook(inputStream, sDocumentFilePath + "ObnoTec");
	}
}
