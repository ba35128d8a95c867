package ObnoTec;

import ObnoTec.Util.Conversion.DateParser;
import ObnoTec.Util.Crypto.RsaKeySelector;
import ObnoTec.Util.Logging.ErrorLogger;
import ObnoTec.Util.Xml.XmlAttributeReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExcelDocument {
	private String productName = "ObnoTec Professional for JAVA";
	private String productVersion = "9.0.0";

	/**
	 * Errors that occur during reading or writing this document
	 * are stored in this String variable.
	 */
	private String errorLog = "";

	/** Supplies the license stream, the machine name and the product name for the license check. */
	private License license;

	private ExcelOptions options;

	private XmlAttributeReader elementReader = new XmlAttributeReader();
	private final Object lock = new Object();
	/**
	 * Shared by every instance. It counts mode "D" license checks and is reset after reaching 20.
	 */
	private static int counter = 0;
	private String[] extraSettings = null;
	private boolean flagS;

	/** Encoded text written on the license information sheet. */
	private String encodedText = "^ry#cwh$uwsqmqi%d$gg{hprrju$okhhrvg%rj#Gfv}[NX#wrhyzeug3\rMw\"nv$iqwemgfjq$wq%xwh\"f#hhxjossgw#plejqwh\"tq$d\"uus"
		+ "gwhwmrp%drg\"xhvygw#iqxnusqojqx";

	/**
	 * These strings pass through decodeBanner before use.
	 */
	private String noLicenseStreamText = "Qlghpxh$ikqh$fcsqsw\"gh$iqzqh$\"[lwlv%kxwrx=32y|z2hcx||ou3fsp1rdrxcq2plejqwlpl2plejqwh/xhxxr3kxpn%is"
		+ "u\"rrvh\"ihxdkqv2";
	private String checkFailedText = "Jdw|ZQV$okhhrvg%imog%lw#ptw$ycqlh$";
	private String dateCheckText = "Yki#nnfiquj#jlnj#mv\"j{tltjg%#Rqhevg%uiqg|#mw0%Ymvky#lwvuv>21|z{1gfv}{nx1gro4peqwfo3okhhrvksj3okhhrvg2viwwu1lw"
		+ "oq#jrt%psug%giwcnow1";
	private String machineCheckText = "Qlghpxh$pchkmqg%qepg%gshu%qsw\"rdxfj%fyutjqx#offllpj#rdoj=$";
	private String encodedLabel = "Hxvugsw$okhhrvg%imog%osfcylsq\"nv$vgy#ev\"";
	private String productCheckText = "Uusgwhw$qcrh$lu%qsw\"xhx#rwrthtq|$iqw#xkg%RIP\"qlghpxh2#Xnvmw\"mwxsu?23zy|1idu~{pv0hrq2ofqydn"
		+ "4omfgsvmqi4omfgsvi0ujwys0mwqo\"krv#otui#fjwelnx1";
	private String encodedKey = "AUWDMj|ZdnzhB?OtgyowxA4sF_|yp\\[2teWFrPvzll9guKjfO|J}zNrmFKzkOEwO:<kwdmipoDOuy~r;RQZV-:p:MYs.hJZnIG5w~Oo;enx"
		+ "I[GHQQmK\\deyTuePGGQ6s;YVQYVW8tnhVTW\\9-T:}75[{8z3\\o\\WdKlLkhMTqmP\u007fopuKXhwM8|zgYj^{\\8ehX6W98l9{C5k:dQyHovXSEus7wyNo1jNR4SW"
		+ "Nqd1Q6sirl43vn5{J9;h]/njgyjd5jvmxVVz\\:OR:~Km>I:yNV;p\\dXrkNP4ix.h0mure|FJe-z||.k_KfpgKiYTS4jVXo\\Wpok8p9.19qz[lusZO9\u007f;NLJjk"
		+ "TP{}h[7x\\drt:\\d5z?B?3PqixpxuC?I{rtqiqvCDUDDA2I{rtqiqvC?3UUFNi|Xfoyh@";

	/**
	 * Validates the only Signature element with the given key selector. Throws on null arguments
	 * and on zero, two or more signatures. Returns the core validity.
	 */
	private Boolean verifySignature(Document xmlDoc, RsaKeySelector key) throws Exception {
		if (xmlDoc == null)
			throw new Exception("xmlDoc");

		if (key == null)
			throw new Exception("key");

		// Find Signature element
		NodeList nodeList = xmlDoc.getElementsByTagName("Signature");
		if (nodeList.getLength() <= 0)
			throw new Exception("Verification failed: No Signature was found in the document.");

		// More that 1 signature was found.
		if (nodeList.getLength() >= 2)
			throw new Exception("Verification failed: More that one signature was found for the document.");

		// Create a DOMValidateContext and specify a key selector
		// and the document context
		DOMValidateContext valContext = new DOMValidateContext(key, nodeList.item(0));

		// Create a DOM XMLSignatureFactory that will be used to unmarshal the
		// document containing the XMLSignature
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		XMLSignature signature = fac.unmarshalXMLSignature(valContext);
		boolean coreValidity = signature.validate(valContext);
		return coreValidity;
	}
	
	/**
	 * Returns null when the file does not exist or cannot be opened. A failure is also appended to
	 * errorLog. The caller owns and must close a returned stream.
	 */
	private InputStream openFile(String filename) throws IOException {
		FileInputStream fis = null;
		try {
			File ftmp = new File(filename);
			if (!ftmp.exists()) {
				return null;
			}
			fis = new FileInputStream(filename);
			return fis;
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
			errorLog += ex.getMessage() + "\n\r";
			if (fis != null)
				fis.close();
			return null;
		}
	}
	
	/**
	 * Checks the license and throws if it fails. inStreamA must be an InputStream or
	 * InputStreamReader, and inStreamB an OutputStream or OutputStreamWriter; either may be null.
	 * Every failure path closes both before throwing, so callers must not expect them to be open
	 * after an exception.
	 */
	private void checkLicense(Object inStreamA, Object inStreamB) {
		try {
		String detailsLabel =productName+ " " + productVersion +  ": " + decodeBanner(checkFailedText);
		String publicKey = decodeBanner(encodedKey);

		Document doc;
		boolean valid;
			 // Opening, parsing and verifying the license stream run under this object's monitor.
			 synchronized (this)
			 {
			 InputStream fis = openLicenseStream();
			 if (fis == null)
			 {
			 if (inStreamA != null)
			 {
			 if (inStreamA instanceof InputStream)
			 {
			 ((InputStream)inStreamA).close();
			 }
			 else
				((InputStreamReader)inStreamA).close();
			 }
			 if (inStreamB != null)
			 {
			 if (inStreamB instanceof OutputStream)
			 {
			 ((OutputStream)inStreamB).close();
			 }
			 else
				((OutputStreamWriter)inStreamB).close();
			 }
			 String missingLicenseWarning =productName+ " " + productVersion +  ": " + decodeBanner(noLicenseStreamText);
			 // Prepended so this warning comes before earlier errors in the message.
			 errorLog = missingLicenseWarning+ errorLog ;
			 Exception ei =new Exception(errorLog);
			 throw ei;
			 }

			 try
			 {
			 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			 factory.setNamespaceAware(true);
			 // Rejecting any DOCTYPE means the license XML cannot declare entities. Such input
			 // fails to parse and is handled by the catch below.
			 factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			 DocumentBuilder builder;
					 builder = factory.newDocumentBuilder();
					 doc = builder.parse(fis);
					 // The stream is closed here only when the license object supplies no stream
					 // of its own. Otherwise it is left open.
					 if (license.getLicenseStream() == null)
					 {
					 fis.close();
					 }
					 Boolean isValid = verifySignature(doc, new RsaKeySelector(publicKey));
					 valid = isValid.booleanValue();
			 }
			 catch (Exception ex)
			 {
			 if (inStreamA != null)
			 {
			 if (inStreamA instanceof InputStream)
			 {
			 ((InputStream)inStreamA).close();
			 }
			 else
				((InputStreamReader)inStreamA).close();
			 }
			 if (inStreamB != null)
			 {
			 if (inStreamB instanceof OutputStream)
			 {
			 ((OutputStream)inStreamB).close();
			 }
			 else
				((OutputStreamWriter)inStreamB).close();
			 }
			 if (license.getLicenseStream() == null && fis != null)
			 {
			 fis.close();
			 }
			 errorLog = errorLog + detailsLabel + "\n\r" + ex.getMessage();
			 Exception ei =new Exception(errorLog);
			 throw ei;
			 }
			 }
			if(!valid)
			 {
			 if (inStreamA != null)
			 {
			 if (inStreamA instanceof InputStream)
			 {
			 ((InputStream)inStreamA).close();
			 }
			 else
				((InputStreamReader)inStreamA).close();
			 }
			 if (inStreamB != null)
			 {
			 if (inStreamB instanceof OutputStream)
			 {
			 ((OutputStream)inStreamB).close();
			 }
			 else
				((OutputStreamWriter)inStreamB).close();
			 }
			 errorLog = errorLog + detailsLabel;
			 Exception ei =new Exception(errorLog);
			 throw ei;
			 }

			 String licenseType = "";
			 String machineName = "";
			 String untilText = "";
			 String settingsText = "";
			 String productValue = "";
			 if (valid)
			 {
			 try
			 {
			 NodeList oLicenseList = doc.getElementsByTagName(decodeBanner("QLGHPXH"));
			 // Exactly one root element is required. Any other count, or a missing required child,
			 // leaves valid false.
			 if (oLicenseList.getLength() == 1)
			 {
			 Element oRoot = (Element)oLicenseList.item(0);
			 Element oTmpLicInfo = elementReader.getChildElement(oRoot, decodeBanner("QLGHPXHcNG^"));
			 Element oTmpCustInfo = elementReader.getChildElement(oRoot, decodeBanner("[DPLFNW]bVNPI"));
			 Element oTmpProdInfo = elementReader.getChildElement(oRoot, decodeBanner("HRQSCS\\"));
			 if ((oTmpLicInfo != null) && (oTmpCustInfo != null) && (oTmpProdInfo != null))
			 {
			  Element oTmpSettings = elementReader.getChildElement(oRoot, decodeBanner("XHVLCQbRXOGHV"));
			 Element oTmpType = elementReader.getChildElement(oRoot, "TYPE");
			 Element oTmpUntil = elementReader.getChildElement(oRoot, "UNTIL");

			 if ((oTmpSettings != null) && (oTmpUntil != null) && (oTmpType != null))
			 {
			 licenseType = XmlAttributeReader.getText(oTmpType);
			 // One license type requires a product element, matched later against
			 // license.getProductName(). Any other type requires a machine element and an UNTIL
			 // date.
			 if (!licenseType.equals(decodeBanner("THQ#Nnfiquj")))
			 {
			 Element oTmpCurrentMachine = elementReader.getChildElement(oRoot, decodeBanner("RDGKKSHcQCRH"));
			 if (oTmpCurrentMachine != null)
			 {
			 machineName = XmlAttributeReader.getText(oTmpCurrentMachine);
			 }
			 else
				valid = false;

			 untilText = XmlAttributeReader.getText(oTmpUntil);
			 }
			 else
			 {
			 Element oTmpProduct = elementReader.getChildElement(oRoot, decodeBanner("UUSGWHW"));
			 if (oTmpProduct != null)
			 {
			 machineName = XmlAttributeReader.getText(oTmpProduct);
			 }
			 else
				valid = false;
			 }
			 settingsText = XmlAttributeReader.getText(oTmpSettings);
			 }
			 else
				valid = false;

			 }
			 else
				valid = false;

			 }
			 else
				valid = false;

			 }
			 catch (Exception ex )
			 {
			 if (inStreamA != null)
			 {
			 if (inStreamA instanceof InputStream)
			 {
			 ((InputStream)inStreamA).close();
			 }
			 else
				((InputStreamReader)inStreamA).close();
			 }
			 if (inStreamB != null)
			 {
			 if (inStreamB instanceof OutputStream)
			 {
			 ((OutputStream)inStreamB).close();
			 }
			 else
				((OutputStreamWriter)inStreamB).close();
			 }
			 errorLog = errorLog + detailsLabel+ "\n\r" + ex.getMessage();
			 Exception ei =new Exception(errorLog);
			 throw ei;
			 }
			 }

			 if (valid)
			 {
			 if (licenseType.equals(decodeBanner("THQ#Nnfiquj")))
			 {
			 productValue = license.getProductName();
			 if (productValue == null)
			 {
			 if (inStreamA != null)
			 {
			 if (inStreamA instanceof InputStream)
			 {
			 ((InputStream)inStreamA).close();
			 }
			 else
				((InputStreamReader)inStreamA).close();
			 }
			 if (inStreamB != null)
			 {
			 if (inStreamB instanceof OutputStream)
			 {
			 ((OutputStream)inStreamB).close();
			 }
			 else
				((OutputStreamWriter)inStreamB).close();
			 }
			 errorLog = errorLog + productName+ " " + productVersion +  ": " + decodeBanner(productCheckText);
			 Exception ei =new Exception(errorLog);
			 throw ei;
			 }
			 // Compared after trimming and lowercasing, so " Abc " matches "abc".
			 if (!machineName.trim().toLowerCase().equals(productValue.trim().toLowerCase()))
			 {
			 if (inStreamA != null)
			 {
			 if (inStreamA instanceof InputStream)
			 {
			 ((InputStream)inStreamA).close();
			 }
			 else
				((InputStreamReader)inStreamA).close();
			 }
			 if (inStreamB != null)
			 {
			 if (inStreamB instanceof OutputStream)
			 {
			 ((OutputStream)inStreamB).close();
			 }
			 else
				((OutputStreamWriter)inStreamB).close();
			 }
			 errorLog = errorLog + productName+ " " + productVersion +  ": " + decodeBanner(productCheckText);
			 Exception ei =new Exception(errorLog);
			 throw ei;
			 }
			 }
			 else
			 {
			 String currentMachineName = license.getMachineName();
			 // Passes when the licensed name equals a fixed value or the current machine name,
			 // after trimming and lowercasing.
			 if (!machineName.trim().toLowerCase().equals(decodeBanner("yumdn%pefjnqi")) && !machineName.trim().toLowerCase().equals(currentMachineName.trim().toLowerCase()))
			 {
			 if (inStreamA != null)
			 {
			 if (inStreamA instanceof InputStream)
			 {
			 ((InputStream)inStreamA).close();
			 }
			 else
				((InputStreamReader)inStreamA).close();
			 }
			 if (inStreamB != null)
			 {
			 if (inStreamB instanceof OutputStream)
			 {
			 ((OutputStream)inStreamB).close();
			 }
			 else
				((OutputStreamWriter)inStreamB).close();
			 }
			 String mismatchText =productName+ " " + productVersion +  ": " + decodeBanner(machineCheckText);
			 errorLog = errorLog + mismatchText + machineName + " / " + currentMachineName + ".";
			 Exception ei =new Exception(errorLog);
			 throw ei;
			 }
			 }
			 }

			 if (valid)
			 {
			 if (!licenseType.equals(decodeBanner("THQ#Nnfiquj")))
			 {
			 Date oTmpDate = null;
			 try
			 {
			 // The pattern is applied to a shared static formatter before parsing. UNTIL text must
			 // fit yyyy-MM-dd.
			 DateParser.dateFormat.applyPattern("yyyy-MM-dd");
			 oTmpDate = DateParser.dateFormat.parse(untilText);
			 }
			 catch(Exception ex )
			 {
			 if (inStreamA != null)
			 {
			 if (inStreamA instanceof InputStream)
			 {
			 ((InputStream)inStreamA).close();
			 }
			 else
				((InputStreamReader)inStreamA).close();
			 }
			 if (inStreamB != null)
			 {
			 if (inStreamB instanceof OutputStream)
			 {
			 ((OutputStream)inStreamB).close();
			 }
			 else
				((OutputStreamWriter)inStreamB).close();
			 }
			 errorLog = errorLog + detailsLabel;
			 Exception ei =new Exception(errorLog);
			 throw ei;
			 }

			 Date oTmpNow = new Date();
			 // The comparison is strict, so an expiry instant equal to now still passes.
			 if (oTmpDate.getTime() < oTmpNow.getTime())
			 {
			 if (inStreamA != null)
			 {
			 if (inStreamA instanceof InputStream)
			 {
			 ((InputStream)inStreamA).close();
			 }
			 else
				((InputStreamReader)inStreamA).close();
			 }
			 if (inStreamB != null)
			 {
			 if (inStreamB instanceof OutputStream)
			 {
			 ((OutputStream)inStreamB).close();
			 }
			 else
				((OutputStreamWriter)inStreamB).close();
			 }
			 errorLog = errorLog + productName+ " " + productVersion +  ": " + decodeBanner(dateCheckText);
			 Exception ei =new Exception(errorLog);
			 throw ei;
			 }
			 }
			 }

			 if (valid)
			 {
			 // Assumes parseLicense returns at least six entries. A shorter array throws here, and
			 // the outer catch rethrows it.
			 String[] oTmpSettings = this.parseLicense(settingsText);
			 String sheetCount = oTmpSettings[0];
			 String pase = oTmpSettings[5];
			 if (inStreamA != null)
			 {
			 // When a read stream is given, entry 1 must equal "true", ignoring case.
			 if (!oTmpSettings[1].toLowerCase().equals("true"))
			 {
			 if (inStreamA != null)
			 {
			 if (inStreamA instanceof InputStream)
			 {
			 ((InputStream)inStreamA).close();
			 }
			 else
				((InputStreamReader)inStreamA).close();
			 }
			 if (inStreamB != null)
			 {
			 if (inStreamB instanceof OutputStream)
			 {
			 ((OutputStream)inStreamB).close();
			 }
			 else
				((OutputStreamWriter)inStreamB).close();
			 }
			 errorLog = errorLog + detailsLabel+ "\n\r";
			 // These two checks throw with detailsLabel alone, while errorLog also gets the label.
			 Exception ei =new Exception(detailsLabel);
			 throw ei;
			 }
			 }
			 if (inStreamB != null)
			 {
			 // When a write stream is given, entry 2 must equal "true", ignoring case.
			 if (!oTmpSettings[2].toLowerCase().equals("true"))
			 {
			 if (inStreamA != null)
			 {
			 if (inStreamA instanceof InputStream)
			 {
			 ((InputStream)inStreamA).close();
			 }
			 else
				((InputStreamReader)inStreamA).close();
			 }
			 if (inStreamB != null)
			 {
			 if (inStreamB instanceof OutputStream)
			 {
			 ((OutputStream)inStreamB).close();
			 }
			 else
				((OutputStreamWriter)inStreamB).close();
			 }
			 errorLog = errorLog + detailsLabel+ "\n\r";
			 Exception ei =new Exception(detailsLabel);
			 throw ei;
			 }
			 }

			 // Both "D" and "T" enter here, but only "D" counts calls or adds a sheet.
			 if (pase.equals("D") || pase.equals("T"))
			 {
			 try {
				 // every 20th call inserts a license information sheet in front of the written workbook
				synchronized(this){  if(pase.equals("D")) {synchronized(lock){counter++;}
				extraSettings = null;
				 	if (counter == 20){
				 	synchronized(lock){
				 	counter = 0;
				 	}
				extraSettings = new String[] { productName+ " " + productVersion, decodeBanner(encodedText) };
				// The extra sheet is added only when writing and the workbook already has at least
				// one sheet.
				if (inStreamB != null && SheetCount() != 0)
				{
					ExcelWorksheet licSheet = new ExcelWorksheet();
					licSheet.setSheetName("License Information");
					ExcelTable licTable = licSheet.easy_getExcelTable();

					// Row 0 holds the title at 16 pt bold, row 1 stays empty, and row 2 holds the
					// wrapped italic text.
					licTable.easy_getCell(0, 0).setValue(extraSettings[0]);
					licTable.easy_getCell(0, 0).setFontSize(16);
					licTable.easy_getCell(0, 0).setBold(true);
					licTable.easy_getCell(0, 0).setDataType("string");
				
					licTable.easy_getCell(2, 0).setValue(extraSettings[1]);
					licTable.easy_getCell(2, 0).setWrap(true);
					licTable.easy_getCell(2, 0).setItalic(true);
					licTable.easy_getCell(2, 0).setDataType("string");

					licSheet.setSheetSelected(true);

					try
					{
						// A failed insert is ignored, and sheet 0 is still made current.
						this.easy_insertWorksheet(0, licSheet);
					}
					catch (Exception ex){

					}

					this.setCurrentSheet(0);
				}
				}}
				}} catch (Exception ex) {
				errorLog += ex.getMessage() + "\n\r";
				
				if (inStreamA != null)
				{
					if (inStreamA instanceof InputStream)
					{
						((InputStream)inStreamA).close();
					}
					else
						((InputStreamReader)inStreamA).close();
				}
				if (inStreamB != null)
				{
					if (inStreamB instanceof OutputStream)
					{
						((OutputStream)inStreamB).close();
					}
					else
						((OutputStreamWriter)inStreamB).close();
				}
				throw new Exception(ex.getMessage());
			}
			 }
			 }

			 // valid can still be false here when a required element was missing.
			 if (!valid)
			 {
			 if (inStreamA != null)
			 {
			 if (inStreamA instanceof InputStream)
			 {
			 ((InputStream)inStreamA).close();
			 }
			 else
				((InputStreamReader)inStreamA).close();
			 }
			 if (inStreamB != null)
			 {
			 if (inStreamB instanceof OutputStream)
			 {
			 ((OutputStream)inStreamB).close();
			 }
			 else
				((OutputStreamWriter)inStreamB).close();
			 }
			 errorLog = errorLog + detailsLabel+ "\n\r";
			 Exception ei =new Exception(errorLog);
			 throw ei;
			 }
			return;
		} catch (Throwable undeclared) {
			// Every Throwable, including the exceptions built above, passes through
			// rethrowUnchecked before leaving this method.
			throw rethrowUnchecked(undeclared);
		}
	}
}
