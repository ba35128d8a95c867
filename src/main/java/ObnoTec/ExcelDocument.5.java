package ObnoTec;

import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.Util.io.BiffReader;
import ObnoTec.Util.io.TempDirectoryCleaner;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.core.sheet.SheetLimits;
import ObnoTec.format.RangeParser;
import ObnoTec.format.WorkbookSheetReader;
import ObnoTec.ole.OleWriter;
import ObnoTec.ole.SectorChain;
import ObnoTec.xlsx.SheetDataLoader;
import ObnoTec.xlsx.zip.EncryptedPackageExtractor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

/**
 * Reads sheets from XLS and XLSX files or streams into ResultSet or List form. errorLog and
 * sDocumentFilePath are rewritten by each call, so one call's result and messages belong to that
 * call only.
 */
public class ExcelDocument {
	protected String sDocumentFilePath = "";

	protected String FILE_SEPARATOR 	= System.getProperty("file.separator");

	/**
	 * Messages from the last call, each ended with "\n\r". Most entry points reset it at the
	 * start.
	 */
	private String errorLog = "";

	private TreeNode oTree;

	private final Object oLock = new Object();

	private static final Random rnd = new Random();

	private String[] extraSettings = null;

	/**
	 * RangeParser returns null for a string that is not a cell reference, range or union of
	 * ranges. That case is thrown as a RuntimeException rather than returned.
	 */
	public List easy_ReadXLSActiveSheet_AsList(InputStream oInputStream, String sRange) throws Exception
	{
		List vecRange = RangeParser.parse(sRange);
		if (vecRange != null)
			return readXlsListFromStream(oInputStream, null, vecRange, false);
		else
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	public ResultSet easy_ReadXLSActiveSheet_AsResultSet(String sFilePath, int nFromRow, int nFromCol, int nToRow, int nToCol) throws Exception
	{
		List vecRange = new List();
		vecRange.addElement(new int[] {nFromRow, nFromCol, nToRow, nToCol});

		return readXlsResultSetFromFile(sFilePath, null, vecRange, false);
	}

	public ResultSet easy_ReadXLSActiveSheet_AsResultSet(InputStream oInputStream, int nFromRow, int nFromCol, int nToRow, int nToCol) throws Exception
	{
		List vecRange = new List();
		vecRange.addElement(new int[] {nFromRow, nFromCol, nToRow, nToCol});

		return readXlsResultSetFromStream(oInputStream, null, vecRange, false);
	}

	public ResultSet easy_ReadXLSActiveSheet_AsResultSet(String sFilePath, String sRange) throws Exception
	{
		List vecRange = RangeParser.parse(sRange);
		if (vecRange != null)
			return readXlsResultSetFromFile(sFilePath, null, vecRange, false);
		else
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	public ResultSet easy_ReadXLSActiveSheet_AsResultSet(InputStream oInputStream, String sRange) throws Exception
	{
		List vecRange = RangeParser.parse(sRange);
		if (vecRange != null)
			return readXlsResultSetFromStream(oInputStream, null, vecRange, false);
		else
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	/**
	 * bEntireSheet is true, so the whole active sheet is read and the result is not pre-sized from
	 * this range.
	 */
	public ResultSet easy_ReadXLSActiveSheet_AsResultSet(String sFilePath) throws Exception
	{
		List vecRange = new List();
		vecRange.addElement(new int[] {0, 0, 0, 0});

		return readXlsResultSetFromFile(sFilePath, null, vecRange, true);
	}

	public ResultSet easy_ReadXLSActiveSheet_AsResultSet(InputStream oInputStream) throws Exception
	{
		List vecRange = new List();
		vecRange.addElement(new int[] {0, 0, 0, 0});

		return readXlsResultSetFromStream(oInputStream, null, vecRange, true);
	}

	public String[] easy_ReadXLSFile_SheetNames(String sFilePath) throws IOException
	{
		return readSheetNamesFromFile(sFilePath);
	}

	public String[] easy_ReadXLSFile_SheetNames(InputStream oInputStream)
	{
		return readSheetNamesFromStream(oInputStream);
	}

	/**
	 * Returns null when the file cannot be opened and appends the reason to errorLog. fis is still
	 * null in that case, since the constructor is what failed.
	 */
	private String[] readSheetNamesFromFile(String sFilePath) throws IOException
	{
		FileInputStream fis 	= null;

		//Open file stream
		try
		{
			fis = new FileInputStream(sFilePath);
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			errorLog += e.getMessage() + "\n\r";

			if (fis != null)
				fis.close();
			return null;
		}

		return readSheetNamesFromStream(fis);
	}

	/**
	 * Reads sheet names from an XLS (OLE) stream. Returns null when the container cannot be opened
	 * or no names are read; details are in errorLog, which is reset here.
	 */
	private String[] readSheetNamesFromStream(InputStream oInputStream)
	{
		//Open OLE file from InputStream
		errorLog	 	= "";

		dynamicParse(oInputStream, null);

		BiffReader oBiffReader 	= new BiffReader(oInputStream);

		List vecSectorChains 	= new List();
		Object[] oPackageInfo 	= new Object[5];

		OleWriter oOleWriter 	= new OleWriter();
		boolean bRet 			= oOleWriter.openWorkbook(oBiffReader, vecSectorChains, oPackageInfo);
		if (!bRet)
		{
			errorLog += oOleWriter.getErrorMessage();

			oBiffReader.close();
			return null;
		}

		int i 						= 0;
		boolean bEnc 				= false;
		SectorChain oWorkbookChain 	= null;
		SectorChain oRootChain 		= null;

		boolean bVbaStream 			= false;
		// Only the first "Workbook"/"WORKBOOK" entry is used; bVbaStream blocks later ones. If
		// "Root Entry" repeats, the last one wins. vecObj[2] is the string "true" when that stream
		// is encrypted.
		while(i < vecSectorChains.size())
		{
			Object[] vecObj = (Object[])vecSectorChains.elementAt(i);
			if(vecObj[0].equals("Root Entry"))
				oRootChain = (SectorChain)vecObj[1];

			else if((vecObj[0].equals("Workbook") || vecObj[0].equals("WORKBOOK")) && !bVbaStream)
			{
				oWorkbookChain 	= (SectorChain)vecObj[1];
				bEnc 			= vecObj[2].equals("true");
				bVbaStream 		= true;
			}
			++i;
		}

		if (vecSectorChains != null)
		{
			vecSectorChains.clear();
			vecSectorChains = null;
		}

		ObnoTec.Util.Objects.Internal.ResultSet oResult 	= new ObnoTec.Util.Objects.Internal.ResultSet();
		WorkbookSheetReader oWorkbook = new WorkbookSheetReader();
		List vSheets = oWorkbook.readSheetNames(this, oBiffReader, oPackageInfo, oWorkbookChain, bEnc, oRootChain);

		errorLog += oWorkbook.getErrorMessage();

		String[] asSheets = null;
		if(vSheets != null)
		{
			asSheets = new String[vSheets.size()];
			for(i = 0; i < vSheets.size(); ++i)
				asSheets[i] = (String)vSheets.elementAt(i);

			vSheets.clear();
		}
		vSheets = null;

		//Close Biff Reader
		oBiffReader.dispose();

		oBiffReader.close();

		if(oWorkbookChain != null)
		{
			oWorkbookChain.release(); oWorkbookChain = null;
		}

		if(oRootChain != null)
		{
			oRootChain.release(); oRootChain = null;
		}

		System.gc();

		return asSheets;
	}

	public String[] easy_ReadXLSXFile_SheetNames(String sFilePath) throws IOException
	{
		return readXlsxSheetNamesFromFile(sFilePath, false);
	}

	public String[] easy_ReadXLSXFile_SheetNames(InputStream oInputStream)
	{
		return readXlsxSheetNamesFromStream(oInputStream, false);
	}

	public ResultSet easy_ReadXLSXSheet_AsResultSet(String sFilePath, String oInputSheet, int nFromRow, int nFromCol, int nToRow, int nToCol) throws IOException
	{
		List vecRange = new List();
		vecRange.addElement(new int[] {nFromRow, nFromCol, nToRow, nToCol});

		return openResultSetFromFile(sFilePath, oInputSheet, vecRange, false, false);
	}

	public ResultSet easy_ReadXLSXSheet_AsResultSet(InputStream oInputSteam, String oInputSheet, int nFromRow, int nFromCol, int nToRow, int nToCol)
	{
		List vecRange = new List();
		vecRange.addElement(new int[] {nFromRow, nFromCol, nToRow, nToCol});

		return openResultSetFromStream(oInputSteam, oInputSheet, vecRange, false, false);
	}

	public ResultSet easy_ReadXLSXSheet_AsResultSet(String sFilePath, String oInputSheet, String sRange) throws IOException
	{
		List vecRange = RangeParser.parse(sRange);
		if (vecRange != null)
			return openResultSetFromFile(sFilePath, oInputSheet, vecRange, false, false);
		else
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	public ResultSet easy_ReadXLSXSheet_AsResultSet(InputStream oInputSteam, String oInputSheet, String sRange)
	{
		List vecRange = RangeParser.parse(sRange);
		if (vecRange != null)
			return openResultSetFromStream(oInputSteam, oInputSheet, vecRange, false, false);
		else
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	public ResultSet easy_ReadXLSXSheet_AsResultSet(String sFilePath, String oInputSheet) throws IOException
	{
		List vecRange = new List();
		vecRange.addElement(new int[] {0, 0, 0, 0});

		return openResultSetFromFile(sFilePath, oInputSheet, vecRange, true, false);
	}

	public ResultSet easy_ReadXLSXSheet_AsResultSet(InputStream oInputSteam, String oInputSheet)
	{
		List vecRange = new List();
		vecRange.addElement(new int[] {0, 0, 0, 0});

		return openResultSetFromStream(oInputSteam, oInputSheet, vecRange, true, false);
	}

	private ResultSet openResultSetFromFile(String sFilePath, String oInputSheet, List oInputRangeList, boolean bEntireSheet, boolean bAllSheets) throws IOException
	{
		//Establish the location of the document
		if (sFilePath.lastIndexOf(FILE_SEPARATOR) > 0)
			sDocumentFilePath = sFilePath.substring(0, 0 + sFilePath.lastIndexOf(FILE_SEPARATOR) + 1);
		else
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		FileInputStream fis = null;

		//Open file stream
		try
		{
			fis = new FileInputStream(sFilePath);
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			errorLog += e.getMessage() + "\n\r";

			if (fis != null)
				fis.close();
			return null;
		}

		// The temp prefix is the path without its extension, so "/data/Book.xlsx" becomes
		// "/data/Book". The path needs a '.', or substring gets end index -1 and throws.
		return openResultSetInTempDir(fis, oInputSheet, oInputRangeList, bEntireSheet, sFilePath.substring(0, 0 + sFilePath.lastIndexOf(".")), bAllSheets);
	}

	private ResultSet openResultSetFromStream(InputStream oInputStream, String oInputSheet, List oInputRangeList, boolean bEntireSheet, boolean bAllSheets)
	{
		//Establish the location of the document
		if (sDocumentFilePath.length() == 0)
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		return openResultSetInTempDir(oInputStream, oInputSheet, oInputRangeList, bEntireSheet, sDocumentFilePath + "ObnoTec", bAllSheets);
	}

	/**
	 * Shared XLSX loader. It sizes the result, extracts the package into a temporary directory
	 * named sTempDirPrefix + "_" + random, loads the requested cells, then deletes the directory.
	 * It returns null and fills errorLog on any failure.
	 */
	private ResultSet openResultSetInTempDir(InputStream oInputStream, String oInputSheet, List oInputRangeList, boolean bEntireSheet, String sTempDirPrefix, boolean bAllSheets)
	{
		try
		{
			errorLog 	= "";
			// These are static fields, so every instance now uses the XLSX limits of 1048576 rows
			// and 16384 columns.
			SheetLimits.maxRows = 1048576;
			SheetLimits.maxColumns = 16384;

			//Verify ranges parameter
			validateRanges(oInputRangeList, bEntireSheet);

			dynamicParse(oInputStream, null);

			ObnoTec.Util.Objects.Internal.ResultSet oResult 	= new ObnoTec.Util.Objects.Internal.ResultSet();

			if (!bEntireSheet)
			{
				int nColCount = 0;
				for (int i = 0; i < oInputRangeList.size(); ++i)
				{
					int[] an = (int[])oInputRangeList.elementAt(i);

					int nRow1 	= an[0];
					int nCol1 	= an[1];
					int nRow2 	= an[2];
					int nCol2 	= an[3];

					// Rows of all ranges are summed, but columns use the widest range. For
					// example, ranges rows 0..2 / cols 2..5 and rows 5..5 / cols 0..1 give 3+1 = 4
					// rows and max(3,1)+1 = 4 columns.
					nColCount 	= Math.max(nCol2 - nCol1, nColCount);

					for(int j = 0; j <= nRow2 - nRow1; ++j)
						oResult.insertRow();
				}

				for(int iCol = 0; iCol <= nColCount; ++iCol)
					oResult.insertColumn();
			}

			try
			{
				//Create unique temp dir
				String sTempDir = null;
				// rnd is static and shared by all instances, so access is synchronized. nextInt()
				// can be negative, giving a name like "Book_-123456".
				synchronized (rnd)
				{
					sTempDir = sTempDirPrefix + "_" + rnd.nextInt();
				}

				File oFile 	= new File(sTempDir);
				// An existing directory with the same name is not retried. The call returns null
				// with an empty result.
				if (oFile.exists())
				{
					if (ExcelOptions.DisplayErrors())
						System.out.println("The temporary directory already exists.");

					return null;
				}
				oFile.mkdir();

				EncryptedPackageExtractor epae = new EncryptedPackageExtractor();

				InputStream is = new BufferedInputStream(oInputStream);
				// The stream is marked before the zip attempt so it can be rewound for the OLE
				// path. Reset only works if the zip attempt read no more than 2048 bytes; past
				// that, reset throws and the file is reported as "Invalid file format!".
				is.mark(2048);

				// A false result means the input is not a plain zip package. The input is then
				// read as an OLE container holding an encrypted package, which is decrypted with
				// the password to open.
				if( !epae.extract(sTempDir, is) )
				{
					Object[] oPackageInfo;	
					{
						oPackageInfo = new Object[5];
					}

					List vecSectorChains 	= new List();

					OleWriter oOleWriter 	= new OleWriter();

					try
					{
						is.reset();
					}
					catch(Exception e)
					{
						// This closes the caller's stream; the BufferedInputStream only wraps it.
						// The temp dir is removed before returning.
						oInputStream.close();
						errorLog += "Invalid file format!\n\r";
						if (ExcelOptions.DisplayErrors())
						System.out.println(errorLog);

						TempDirectoryCleaner oTDC = new TempDirectoryCleaner();
						oTDC.delete(oFile);

						return null;
					}

					BiffReader oTempBiffReader 	= new BiffReader(is);

					int args[] 					= new int[2];
					// On success args receives two values that decryptPackage needs next.
					if (!oOleWriter.hasEncryptedPackage(oTempBiffReader, vecSectorChains, args))
					{
						oInputStream.close();
						errorLog += "Invalid file format!\n\r";
						if (ExcelOptions.DisplayErrors())
						System.out.println(errorLog);

						TempDirectoryCleaner oTDC = new TempDirectoryCleaner();
						oTDC.delete(oFile);
						return null;
					}

					if (!oOleWriter.decryptPackage(easy_getOptions().getPasswordToOpen(), oTempBiffReader, vecSectorChains, args[0], args[1], sTempDir, FILE_SEPARATOR))
					{
						oInputStream.close();
						errorLog += oOleWriter.getErrorMessage();
						if (ExcelOptions.DisplayErrors())
						System.out.println(oOleWriter.getErrorMessage());
						TempDirectoryCleaner oTDC = new TempDirectoryCleaner();
						oTDC.delete(oFile);
						return null;
					}

					// After decryption the package has been written to EncryptedPackage.zip inside
					// the temp dir. It is extracted into that same dir, and deleting the temp dir
					// removes it.
					oInputStream.close();
					String sZipPath = sTempDir + FILE_SEPARATOR + "EncryptedPackage.zip";
					oInputStream = new FileInputStream(sZipPath);
					if( !epae.extract(sTempDir, oInputStream) )
					{
						oInputStream.close();
						errorLog += "Invalid file format!\n\r";
						if (ExcelOptions.DisplayErrors())
						System.out.println(errorLog);
						TempDirectoryCleaner oTDC = new TempDirectoryCleaner();
						oTDC.delete(oFile);

						return null;
					}
				}
				// Closes whichever stream was read last: the caller's stream, or the extracted zip
				// file after decryption.
				oInputStream.close();
				// SheetDataLoader is given the document folder, which is the file's own folder or
				// user.dir for streams.
				SheetDataLoader oSheetDataLoader = new SheetDataLoader(sDocumentFilePath);

				oSheetDataLoader.load(sTempDir, FILE_SEPARATOR, oResult, oInputSheet, oInputRangeList, bEntireSheet, bAllSheets);
				if(extraSettings != null)
					injectRandomValue(oResult);
				errorLog += oSheetDataLoader.getErrorMessage();
				// All cell data is already in oResult, so the extracted files are no longer
				// needed.
				TempDirectoryCleaner oDirCleaner = new TempDirectoryCleaner();
				oDirCleaner.delete(oFile);

				//Establish the location of the document
				sDocumentFilePath 	= "";

				System.gc();
			}
			catch(Exception e)
			{
				ErrorLogger.log(e);
				errorLog += e.getMessage() + "\n\r";

				//Establish the location of the document
				sDocumentFilePath = "";

				if (oInputStream != null)
					oInputStream.close();
				oResult = null;
			}
			// Rewound so the caller's first next() lands on the first row.
			if (oResult != null)
				oResult.beforeFirst();
			return oResult;
		}
		catch (Throwable t)
		{
			throw rethrow$(t);
		}
	}

	public ResultSet easy_ReadXLSXActiveSheet_AsResultSet(String sFilePath) throws IOException
	{
		//Establish the location of the document
		if (sFilePath.lastIndexOf(FILE_SEPARATOR) > 0)
			sDocumentFilePath = sFilePath.substring(0, 0 + sFilePath.lastIndexOf(FILE_SEPARATOR) + 1);
		else
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		FileInputStream fis = null;

		//Open file stream
		try
		{
			fis = new FileInputStream(sFilePath);
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			errorLog += e.getMessage() + "\n\r";

			if (fis != null)
				fis.close();
			return null;
		}

		List vecRange = new List();
		vecRange.addElement(new int[] {0, 0, 0, 0});
		return openResultSetInTempDir(fis, null, vecRange, true, sFilePath.substring(0, 0 + sFilePath.lastIndexOf(".")), false);
	}

	public ResultSet easy_ReadXLSXActiveSheet_AsResultSet(String sFilePath, String sRange) throws IOException
	{
		//Establish the location of the document
		if (sFilePath.lastIndexOf(FILE_SEPARATOR) > 0)
			sDocumentFilePath = sFilePath.substring(0, 0 + sFilePath.lastIndexOf(FILE_SEPARATOR) + 1);
		else
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		FileInputStream fisDoc = null;

		//Open file stream
		try
		{
			fisDoc = new FileInputStream(sFilePath);
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			errorLog += e.getMessage() + "\n\r";

			if (fisDoc != null)
				fisDoc.close();
			return null;
		}

		List vecRange = RangeParser.parse(sRange);
		if (vecRange != null)
			return openResultSetInTempDir(fisDoc, null, vecRange, false, sFilePath.substring(0, 0 + sFilePath.lastIndexOf(".")), false);
		else
		{
			// The file is opened before the range is parsed here, so it is closed before the
			// exception is thrown.
			if (fisDoc != null)
				fisDoc.close();
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
	}

	public ResultSet easy_ReadXLSXActiveSheet_AsResultSet(String sFilePath, int nFromRow, int nFromCol, int nToRow, int nToCol) throws IOException
	{
		//Establish the location of the document
		if (sFilePath.lastIndexOf(FILE_SEPARATOR) > 0)
			sDocumentFilePath = sFilePath.substring(0, 0 + sFilePath.lastIndexOf(FILE_SEPARATOR) + 1);
		else
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		FileInputStream fisDoc = null;

		//Open file stream
		try
		{
			fisDoc = new FileInputStream(sFilePath);
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			errorLog += e.getMessage() + "\n\r";

			if (fisDoc != null)
				fisDoc.close();
			return null;
		}

		List vecRange = new List();
		vecRange.addElement(new int[] {nFromRow, nFromCol, nToRow, nToCol});

		return openResultSetInTempDir(fisDoc, null, vecRange, false, sFilePath.substring(0, 0 + sFilePath.lastIndexOf(".")), false);
	}

	public ResultSet easy_ReadXLSXActiveSheet_AsResultSet(InputStream oInputStream)
	{
		//Establish the location of the document
		if (sDocumentFilePath.length() == 0)
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		List vecRange = new List();
		vecRange.addElement(new int[] {0, 0, 0, 0});

		return openResultSetInTempDir(oInputStream, null, vecRange, true, sDocumentFilePath + "ObnoTec", false);
	}

	public ResultSet easy_ReadXLSXActiveSheet_AsResultSet(InputStream oInputStream, String sRange)
	{
		//Establish the location of the document
		if (sDocumentFilePath.length() == 0)
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		List vecRange = RangeParser.parse(sRange);
		if (vecRange != null)
			return openResultSetInTempDir(oInputStream, null, vecRange, false, sDocumentFilePath + "ObnoTec", false);
		else
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	public ResultSet easy_ReadXLSXActiveSheet_AsResultSet(InputStream oInputStream, int nFromRow, int nFromCol, int nToRow, int nToCol)
	{
		//Establish the location of the document
		if (sDocumentFilePath.length() == 0)
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		List vecRange = new List();
		vecRange.addElement(new int[] {nFromRow, nFromCol, nToRow, nToCol});

		return openResultSetInTempDir(oInputStream, null, vecRange, false, sDocumentFilePath + "ObnoTec", false);
	}

	public List easy_ReadXLSXSheet_AsList(String sFilePath, String oInputSheet) throws IOException, SQLException
	{
		List vecRange = new List();
		vecRange.addElement(new int[] {0, 0, 0, 0});

		return readSheetListFromFile(sFilePath, oInputSheet, vecRange, true, false);
	}

	public List easy_ReadXLSXSheet_AsList(InputStream oInputSteam, String oInputSheet) throws SQLException
	{
		List vecRange = new List();
		vecRange.addElement(new int[] {0, 0, 0, 0});

		return readSheetListFromStream(oInputSteam, oInputSheet, vecRange, true, false);
	}

	public List easy_ReadXLSXSheet_AsList(String sFilePath, String oInputSheet, int nFromRow, int nFromCol, int nToRow, int nToCol) throws IOException, SQLException
	{
		List vecRange = new List();
		vecRange.addElement(new int[] {nFromRow, nFromCol, nToRow, nToCol});

		return readSheetListFromFile(sFilePath, oInputSheet, vecRange, false, false);
	}

	public List easy_ReadXLSXSheet_AsList(InputStream oInputSteam, String oInputSheet, int nFromRow, int nFromCol, int nToRow, int nToCol) throws SQLException
	{
		List vecRange = new List();
		vecRange.addElement(new int[] {nFromRow, nFromCol, nToRow, nToCol});

		return readSheetListFromStream(oInputSteam, oInputSheet, vecRange, false, false);
	}

	public List easy_ReadXLSXSheet_AsList(String sFilePath, String oInputSheet, String sRange) throws IOException, SQLException
	{
		List vecRange = RangeParser.parse(sRange);
		if (vecRange != null)
			return readSheetListFromFile(sFilePath, oInputSheet, vecRange, false, false);
		else
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	public List easy_ReadXLSXSheet_AsList(InputStream oInputSteam, String oInputSheet, String sRange) throws SQLException
	{
		List vecRange = RangeParser.parse(sRange);
		if (vecRange != null)
			return readSheetListFromStream(oInputSteam, oInputSheet, vecRange, false, false);
		else
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	private List readSheetListFromFile(String sFilePath, String oInputSheet, List oInputRangeList, boolean bEntireSheet, boolean bAllSheets) throws IOException, SQLException
	{
		//Establish the location of the document
		if (sFilePath.lastIndexOf(FILE_SEPARATOR) > 0)
			sDocumentFilePath = sFilePath.substring(0, 0 + sFilePath.lastIndexOf(FILE_SEPARATOR) + 1);
		else
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		FileInputStream fis = null;

		//Open file stream
		try
		{
			fis = new FileInputStream(sFilePath);
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			errorLog += e.getMessage() + "\n\r";

			if (fis != null)
				fis.close();
			return null;
		}

		// Same path handling as openResultSetFromFile, including the need for a '.' in sFilePath.
		return collectRows(fis, oInputSheet, oInputRangeList, bEntireSheet, sFilePath.substring(0, 0 + sFilePath.lastIndexOf(".")), bAllSheets);
	}

	private List readSheetListFromStream(InputStream oInputStream, String oInputSheet, List oInputRangeList, boolean bEntireSheet, boolean bAllSheets) throws SQLException
	{
		//Establish the location of the document
		if (sDocumentFilePath.length() == 0)
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		return collectRows(oInputStream, oInputSheet, oInputRangeList, bEntireSheet, sDocumentFilePath + "ObnoTec", bAllSheets);
	}

}
