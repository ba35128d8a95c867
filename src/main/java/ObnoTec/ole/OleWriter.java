package ObnoTec.ole;

import ObnoTec.ExcelDocument;
import ObnoTec.ExcelOptions;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.Util.Conversion.StringConversion;
import ObnoTec.Util.List;
import ObnoTec.Util.Crypto.CryptoHelper;
import ObnoTec.Util.io.BiffReader;
import ObnoTec.Util.io.BiffWriter;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.xml.XmlAttributeReader;
import ObnoTec.biff.WorkbookData;
import ObnoTec.biff.pivot.PivotTableBiff;
import ObnoTec.crypto.CryptoKeyBlob;
import ObnoTec.ole.crypto.DataSpaceMapStream;
import ObnoTec.ole.crypto.PrimaryStream;
import ObnoTec.ole.crypto.StrongEncryptionStream;
import ObnoTec.ole.crypto.VersionStream;
import ObnoTec.format.WorkbookSheetReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OleWriter
{
  private String errorMessage = "";

  public String getErrorMessage()
  {
    return this.errorMessage;
  }

  public short[] readStreamSectors(BiffReader reader, Object[] state, SectorChain chain, boolean inMiniStream, SectorChain rootChain, int length) {
    short[] result = new short[length];
    short[] buffer = (short[])state[0];
    int position = Integer.parseInt(state[1].toString());
    int sectorSize = Integer.parseInt(state[2].toString());
    int count = 0;

    if (!inMiniStream) {
      if (position + length >= sectorSize) {
        while (count < length) {
          for (int m = position; m < sectorSize; m++) {
            if (count == length) {
              state[0] = buffer;
              state[1] = StringConversion.valueOf(m);

              return result;
            }

            result[(count++)] = buffer[m];
          }

          if (chain.size() != 0) {
            chain.removeElementAt(0);
          }
          if (chain.size() == 0) {
            break;
          }

          long sector = chain.getEntry(0L);

          reader.skip(SectorChain.getOffset(sector, sectorSize) - reader.getPosition());
          reader.read(buffer);
          position = 0;
        }
      } else {
        result = copyRange(position, length, buffer);
        position += length;
      }
    }
    else {
      int miniSectorSize = Integer.parseInt(state[3].toString());

      if (position % miniSectorSize + length < miniSectorSize) {
        result = copyRange(position, length, buffer);
        position += length;
      } else {
        while (count < length) {
          for (int m = position; m < (position / miniSectorSize + 1) * miniSectorSize; m++) {
            if (count == length) {
              state[0] = buffer;
              state[1] = StringConversion.valueOf(m);

              return result;
            }

            result[(count++)] = buffer[m];
          }

          chain.removeElementAt(0);
          if (chain.size() == 0) {
            break;
          }
          long miniSector = chain.getEntry(0L);
          long sector = rootChain.getEntry(miniSector * miniSectorSize / sectorSize);

          position = (int)(miniSector * miniSectorSize % sectorSize);

          reader.skip(SectorChain.getOffset(sector, sectorSize) - reader.getPosition());
          reader.read(buffer);
        }

      }

    }

    state[0] = buffer;
    state[1] = StringConversion.valueOf(position);

    buffer = null;return result;
  }

  private short[] copyRange(int offset, int length, short[] source)
  {
    try {
      short[] copy = new short[length];
      int i = 0; for (int j = offset; i < length; j++) {
        copy[i] = source[j];

        i++;
      }

      return copy;
    }
    catch (Exception e) {
    }
    return null;
  }

  public boolean openWorkbook(BiffReader reader, List entries, Object[] state)
  {
    try
    {
      int[] sizes = new int[2];

      if (!readHeaderAndDirectory(reader, entries, sizes)) {
        return false;
      }

      int found = 0;
      Object[] workbookEntry = null;
      Object[] rootEntry = null;
      boolean book = false;
      for (int j = 0; j < entries.size(); j++) {
        Object[] entry = (Object[])entries.elementAt(j);
        if (((entry[0].equals("Workbook")) || (entry[0].equals("WORKBOOK"))) && (found == 0)) {
          workbookEntry = entry;
          found = 1;
        } else if (entry[0].equals("Book")) {
          book = true;
        }
        if (entry[0].equals("Root Entry")) {
          rootEntry = entry;
        }
      }

      // a "Book" stream beside a "Workbook" stream is the dual 97 & 5.0/95 layout, read as 97
      if (workbookEntry == null && book) {
        this.errorMessage = "MS Excel 5.0/95 workbook. Version not supported";

        return false;
      }
      if (workbookEntry == null) {
        this.errorMessage += "Invalid file format! Workbook not found; the file is not a valid MS Excel 97-2003 document.\n\r";

        return false;
      }

      int sectorSize = sizes[0];
      int miniSectorSize = sizes[1];

      short[] buffer = new short[sectorSize];

      long position = 0L;
      long sector;
      if (workbookEntry[2].equals("false")) {
        sector = ((SectorChain)workbookEntry[1]).getEntry(0L);
      }
      else
      {
        long miniSector = ((SectorChain)workbookEntry[1]).getEntry(0L);

        long rootIndex = miniSector * miniSectorSize / sectorSize;

        sector = ((SectorChain)rootEntry[1]).getEntry(rootIndex);

        position = miniSector * miniSectorSize % sectorSize;
      }

      reader.skip(SectorChain.getOffset(sector, sectorSize) - reader.getPosition());
      reader.read(buffer);

      state[0] = buffer;
      state[1] = StringConversion.valueOf(position);
      state[2] = StringConversion.valueOf(sectorSize);
      state[3] = StringConversion.valueOf(miniSectorSize);

      state[4] = "0";
    } catch (Exception e) {
      ErrorLogger.log(e);

      this.errorMessage += e.getMessage() + "\n\r";

      return false;
    }

    return true;
  }

  public short[] readStreamData(BiffReader reader, Object[] entry, SectorChain rootChain, int sectorSize, int miniSectorSize)
  {
    short[] buffer = null;
    int streamSize = Integer.parseInt(entry[6].toString());
    if (streamSize > 0) {
      buffer = new short[sectorSize];
      long position = 0L;
      SectorChain chain = (SectorChain)entry[1];
      boolean inMiniStream = entry[2].equals("true");
      long chainCapacity = (long)chain.size() * (inMiniStream ? miniSectorSize : sectorSize);
      if (streamSize > chainCapacity) {
        throw new IllegalArgumentException("Invalid file format! Stream size exceeds its sector chain.");
      }
      long sector;
      if (!inMiniStream) {
        sector = chain.getEntry(0L);
      }
      else {
        long miniSector = chain.getEntry(0L);
        long rootIndex = miniSector * miniSectorSize / sectorSize;

        sector = rootChain.getEntry(rootIndex);

        position = miniSector * miniSectorSize % sectorSize;
      }

      reader.skip(SectorChain.getOffset(sector, sectorSize) - reader.getPosition());
      reader.read(buffer);

      Object[] state = new Object[5];
      state[0] = buffer;
      state[1] = StringConversion.valueOf(position);
      state[2] = StringConversion.valueOf(sectorSize);
      state[3] = StringConversion.valueOf(miniSectorSize);
      return readStreamSectors(reader, state, chain, inMiniStream, rootChain, streamSize);
    }

    return null;
  }

  public TreeNode addEntryNode(BiffReader reader, Object[] entry, TreeNode parent, List entries, SectorChain rootChain, int sectorSize, int miniSectorSize)
  {
    return addEntryNode(reader, entry, parent, entries, rootChain, sectorSize, miniSectorSize, new HashSet<Object>());
  }

  private TreeNode addEntryNode(BiffReader reader, Object[] entry, TreeNode parent, List entries, SectorChain rootChain, int sectorSize, int miniSectorSize, Set<Object> visited)
  {
    if (!visited.add(entry)) {
      return null;
    }
    DirectoryEntry directoryEntry = null;
    TreeNode node = null;

    directoryEntry = new DirectoryEntry(true);

    directoryEntry.setName(entry[0].toString() + '\000');
    short type = Short.parseShort(entry[7].toString());
    directoryEntry.setType(type);
    short[] data = readStreamData(reader, entry, rootChain, sectorSize, miniSectorSize);
    if (data == null)
      directoryEntry.setSize(0L);
    else {
      directoryEntry.setSize(data.length);
    }
    int leftIndex = Integer.parseInt(entry[4].toString());
    if (leftIndex != -1) {
      addEntryNode(reader, (Object[])entries.elementAt(leftIndex), parent, entries, rootChain, sectorSize, miniSectorSize, visited);
    }

    node = new TreeNode(new Object[] { directoryEntry, data, "" });

    parent.add(node);

    int childIndex = Integer.parseInt(entry[3].toString());
    if ((type == 1) && (childIndex != -1)) {
      addEntryNode(reader, (Object[])entries.elementAt(childIndex), node, entries, rootChain, sectorSize, miniSectorSize, visited);
    }

    int rightIndex = Integer.parseInt(entry[5].toString());
    if (rightIndex != -1) {
      addEntryNode(reader, (Object[])entries.elementAt(rightIndex), parent, entries, rootChain, sectorSize, miniSectorSize, visited);
    }

    return node;
  }

  private boolean readHeaderAndDirectory(BiffReader reader, List entries, int[] sizes)
  {
    CompoundHeader header = null;
    DirectoryEntry directoryEntry = null;
    try {
      header = new CompoundHeader(false);

      short[] buffer = new short[512];

      reader.read(buffer);
      header.parse(buffer);

      // compound file signature D0 CF 11 E0 A1 B1 1A E1
      if ((buffer[0] != 208) || (buffer[1] != 207) || (buffer[2] != 17) || (buffer[3] != 224) || (buffer[4] != 161) || (buffer[5] != 177) || (buffer[6] != 26) || (buffer[7] != 225))
      {
        this.errorMessage += "Invalid file format!\n\r";
        if (ExcelOptions.DisplayErrors()) {
          System.out.println(getErrorMessage());
        }

        if (header != null) {
          header.dispose();
          header = null;
        }
        return false;
      }

      int sectorSize = header.getSectorSize();
      int miniSectorSize = header.getMiniSectorSize();
      long fatSectorCount = header.getFatSectorCount();
      long directoryStart = header.getDirectoryStart();
      long miniStreamCutoff = header.getMiniStreamCutoff();
      long difatStart = header.getDifatStart();

      SectorChain fatSectors = new SectorChain();
      fatSectors.addSectorIds(copyRange(76, 436, buffer));

      buffer = new short[sectorSize];

      long difatSector = 0L;
      if (difatStart != -2L) {
        difatSector = difatStart;
        Set<Long> difatVisited = new HashSet<Long>();
        while ((fatSectors.size() < fatSectorCount) && (difatSector >= 0L) && difatVisited.add(difatSector)) {
          reader.skip(SectorChain.getOffset(difatSector, sectorSize) - reader.getPosition());
          reader.read(buffer);
          fatSectors.addSectorIds(buffer);
          // the last id of a DIFAT sector points to the next DIFAT sector
          difatSector = Integer.parseInt(fatSectors.elementAt(fatSectors.size() - 1).toString());
          fatSectors.removeElementAt(fatSectors.size() - 1);
        }
      }
      SectorChain fat = new SectorChain();
      long sector = -1L;
      buffer = new short[sectorSize];
      int count = fatSectors.size();
      for (int m = 0; m < count; m++) {
        long fatSector = fatSectors.getEntry(m);
        // -1 free, -3 FAT sector, -4 DIFAT sector
        if ((fatSector != -1L) && (fatSector != -3L) && (fatSector != -4L))
        {
          reader.skip(SectorChain.getOffset(fatSector, sectorSize) - reader.getPosition());
          reader.read(buffer);
          fat.addSectorIds(buffer);
        }
      }

      buffer = null;
      if (fatSectors != null) {
        fatSectors.clear();
        fatSectors = null;
      }
      SectorChain miniFat = new SectorChain();
      SectorChain directoryChain = fat.followChain(directoryStart);
      buffer = new short[128];
      for (int m = 0; m < directoryChain.size(); m++) {
        sector = directoryChain.getEntry(m);
        for (int n = 0; n < sectorSize / 128; n++) {
          reader.skip(SectorChain.getOffset(sector, sectorSize) + n * 128 - reader.getPosition());
          short[] entryBytes = new short[128];
          reader.read(entryBytes);
          directoryEntry = new DirectoryEntry(entryBytes);

          if ((!directoryEntry.getName().equals("Root Entry")) && (directoryEntry.getType() != 5))
          {
            if (!directoryEntry.getName().equals(""))
            {
              SectorChain streamChain = null;
              if (directoryEntry.getSize() > 0L) {
                if (directoryEntry.getSize() >= miniStreamCutoff)
                  streamChain = fat.followChain(directoryEntry.getStartSector());
                else {
                  streamChain = miniFat.followChain(directoryEntry.getStartSector());
                }
              }

              Object[] entry = null;
              if (directoryEntry.getSize() >= miniStreamCutoff)
                entry = new Object[] { directoryEntry.getName(), streamChain, "false", StringConversion.valueOf(directoryEntry.getChildId()), StringConversion.valueOf(directoryEntry.getLeftSiblingId()), StringConversion.valueOf(directoryEntry.getRightSiblingId()), StringConversion.valueOf(directoryEntry.getSize()), StringConversion.valueOf(directoryEntry.getType()) };
              else {
                entry = new Object[] { directoryEntry.getName(), streamChain, "true", StringConversion.valueOf(directoryEntry.getChildId()), StringConversion.valueOf(directoryEntry.getLeftSiblingId()), StringConversion.valueOf(directoryEntry.getRightSiblingId()), StringConversion.valueOf(directoryEntry.getSize()), StringConversion.valueOf(directoryEntry.getType()) };
              }

              entries.addElement(entry);
            } else {
              // an unused slot keeps its place, so list indexes stay equal to directory ids
              entries.addElement(new Object[] { "", null, "false", "-1", "-1", "-1", "0", "0" });
            }
          } else {
            long miniFatStart = header.getMiniFatStart();
            if (miniFatStart != -2L) {
              SectorChain miniFatChain = fat.followChain(miniFatStart);
              short[] miniFatBuffer = new short[sectorSize];
              for (int i = 0; i < miniFatChain.size(); i++) {
                long miniFatSector = miniFatChain.getEntry(i);
                if ((miniFatSector == -1L) || (miniFatSector == -3L) || (miniFatSector == -4L)) continue;
                reader.skip(SectorChain.getOffset(miniFatSector, sectorSize) - reader.getPosition());
                reader.read(miniFatBuffer);
                miniFat.addSectorIds(miniFatBuffer);
              }

              miniFatBuffer = null;
              if (miniFatChain != null) {
                miniFatChain.clear();
                miniFatChain = null;
              }
            }
            SectorChain rootChain = null;
            if (directoryEntry.getStartSector() != -2)
              rootChain = fat.followChain(directoryEntry.getStartSector());

            entries.addElement(new Object[] { "Root Entry", rootChain, "false", StringConversion.valueOf(directoryEntry.getChildId()), StringConversion.valueOf(directoryEntry.getLeftSiblingId()), StringConversion.valueOf(directoryEntry.getRightSiblingId()), StringConversion.valueOf(directoryEntry.getSize()), StringConversion.valueOf(directoryEntry.getType()) });
          }
        }

      }

      sizes[0] = sectorSize;
      sizes[1] = miniSectorSize;
      if (fat != null) {
        fat.clear();
        fat = null;
      }
      if (miniFat != null) {
        miniFat.clear();
        miniFat = null;
      }
      if (directoryChain != null) {
        directoryChain.clear();
        directoryChain = null;
      }
      if (directoryEntry != null) {
        directoryEntry.dispose();
        directoryEntry = null;
      }
    } catch (Exception e) {
      ErrorLogger.log(e);

      this.errorMessage = (this.errorMessage + e.getMessage() + "\n\r");

      return false;
    }

    return true;
  }

  public boolean hasEncryptedPackage(BiffReader reader, List entries, int[] sizes) {
    try {
      if (readHeaderAndDirectory(reader, entries, sizes)) {
        for (int i = 0; i < entries.size(); i++) {
          Object[] entry = (Object[])entries.elementAt(i);
          if (entry[0].equals("EncryptedPackage"))
          {
            return true;
          }
        }

        return false;
      }

      return false;
    } catch (Exception e) {
      ErrorLogger.log(e);

      this.errorMessage = (this.errorMessage + e.getMessage() + "\n\r");

      return false;
    }
  }

  public boolean decryptPackage(String password, BiffReader reader, List entries, int sectorSize, int miniSectorSize, String outputPath, String outputName) {
    SectorChain rootChain = null;
    Object[] infoEntry = null;
    Object[] packageEntry = null;
    boolean packageFound = false;
    boolean infoFound = false;
    short[] data = null;
    byte[] saltBytes = null;
    long keyBits = 128L;
    String hashAlgorithm = "SHA1";
    int spinCount = 50000;
    String encryptedKeyValue = null;
    String verifierHashInput = "";
    String verifierHashValue = "";
    short[] salt = null;
    short[] keyDataSalt = null;

    String xmlDescriptor = null;
    Cipher cipher = null;
    int keyEncryptorBlockSize = 16;
    int keyDataBlockSize = 16;
    try
    {
      for (int n = 0; n < entries.size(); n++) {
        Object[] entry = (Object[])entries.elementAt(n);
        if (entry[0].equals("Root Entry")) {
          rootChain = (SectorChain)entry[1]; continue;
        }
        if ((entry[0].equals("EncryptionInfo")) && (!infoFound)) {
          infoEntry = entry;
          infoFound = true; continue;
        }
        if ((!entry[0].equals("EncryptedPackage")) || (packageFound)) continue;
        packageEntry = entry;
        packageFound = true;
      }

      CryptoKeyBlob info = new CryptoKeyBlob(false);
      info.setData(readStreamData(reader, infoEntry, rootChain, sectorSize, miniSectorSize));

      if (((info.getVersion() == 2) || (info.getVersion() == 3) || (info.getVersion() == 4)) && (info.getMinorVersion() == 2))
      {
        salt = info.getSalt();
        keyBits = info.getKeySize();
      }
      else if (((info.getVersion() != 3) && (info.getVersion() != 4)) || (info.getMinorVersion() != 3))
      {
        if ((info.getVersion() == 4) && (info.getMinorVersion() == 4))
        {
          // agile encryption: the parameters are described in XML
          xmlDescriptor = info.getText();
          try {
            XmlAttributeReader xmlReader = new XmlAttributeReader();
            Document document = XmlAttributeReader.parse(xmlDescriptor);

            NodeList keyEncryptors = document.getElementsByTagName("keyEncryptors");
            if (keyEncryptors.getLength() > 0) {
              NodeList childNodes = ((Element)keyEncryptors.item(0)).getChildNodes();
              int childCount = childNodes.getLength();
              for (int i = 0; i < childCount; i++) {
                if (!(childNodes.item(i) instanceof Element)) continue;
                Element keyEncryptor = (Element)childNodes.item(i);
                if (keyEncryptor.getNodeName().equals("keyEncryptor"))
                {
                  Element encryptedKey = xmlReader.getChildElement(keyEncryptor, "p:encryptedKey");

                  String saltValue = xmlReader.getAttribute(encryptedKey, "saltValue");
                  byte[] decodedSalt = Base64.getDecoder().decode(saltValue);
                  salt = new short[decodedSalt.length];
                  for (int j = 0; j < decodedSalt.length; j++) {
                    salt[j] = decodedSalt[j];
                  }
                  saltBytes = decodedSalt;

                  if (xmlReader.hasAttribute(encryptedKey, "hashAlgorithm"))
                    hashAlgorithm = xmlReader.getAttribute(encryptedKey, "hashAlgorithm");
                  if (xmlReader.hasAttribute(encryptedKey, "encryptedVerifierHashInput"))
                    verifierHashInput = xmlReader.getAttribute(encryptedKey, "encryptedVerifierHashInput");
                  if (xmlReader.hasAttribute(encryptedKey, "encryptedVerifierHashValue"))
                    verifierHashValue = xmlReader.getAttribute(encryptedKey, "encryptedVerifierHashValue");
                  if (xmlReader.hasAttribute(encryptedKey, "keyBits"))
                    keyBits = Integer.parseInt(xmlReader.getAttribute(encryptedKey, "keyBits"));
                  if (xmlReader.hasAttribute(encryptedKey, "spinCount"))
                    spinCount = Integer.parseInt(xmlReader.getAttribute(encryptedKey, "spinCount"));
                  if (xmlReader.hasAttribute(encryptedKey, "encryptedKeyValue"))
                    encryptedKeyValue = xmlReader.getAttribute(encryptedKey, "encryptedKeyValue");
                  if (xmlReader.hasAttribute(encryptedKey, "blockSize"))
                    keyEncryptorBlockSize = Integer.parseInt(xmlReader.getAttribute(encryptedKey, "blockSize"));
                  i = childCount;
                }
              }
            }
            NodeList keyDataList = document.getElementsByTagName("keyData");
            if (keyDataList.getLength() > 0) {
              Element keyData = (Element)keyDataList.item(0);

              if (xmlReader.hasAttribute(keyData, "saltValue")) {
                String saltValue = xmlReader.getAttribute(keyData, "saltValue");
                byte[] decodedSalt = Base64.getDecoder().decode(saltValue);
                keyDataSalt = new short[decodedSalt.length];
                for (int i = 0; i < decodedSalt.length; i++) {
                  keyDataSalt[i] = decodedSalt[i];
                }

              }

              if (xmlReader.hasAttribute(keyData, "blockSize"))
                keyDataBlockSize = Integer.parseInt(xmlReader.getAttribute(keyData, "blockSize"));
            }
          } catch (Exception e) {
            ErrorLogger.log(e);

            return false;
          }
        } else {
          salt = info.getSalt();
          keyBits = info.getKeySize();
        }
      }
      else {
        salt = info.getSalt();
        keyBits = info.getKeySize();
      }

      short[] key = null;
      byte[] keyBytes = null;
      // standard encryption has no XML descriptor; agile files may use SHA-1 too
      if (xmlDescriptor == null) {
        key = CryptoHelper.deriveKey(hashAlgorithm, password, salt, keyBits, info.getAlgorithmId());

        if (!CryptoHelper.verifyHmac(key, info.getHash(), info.getVerifier(), info.getKeySize()))
        {
          this.errorMessage = "The password supplied for opening the document is not corect!";

          return false;
        }
      } else {
        cipher = Cipher.getInstance("AES/CBC/NoPadding");
        if (!CryptoHelper.verifyAesBlocks(cipher, hashAlgorithm, password, salt, keyBits, spinCount, verifierHashInput, verifierHashValue))
        {
          this.errorMessage = "The password supplied for opening the document is not corect!";

          return false;
        }
        // the block key of the encrypted key value (MS-OFFCRYPTO 2.3.4.13)
        byte[] keyValueBlock = { (byte)0x14, (byte)0x6e, (byte)0x0b, (byte)0xe7, (byte)0xab, (byte)0xac, (byte)0xd0, (byte)0xd6 };
        keyBytes = CryptoHelper.deriveKeyBytes(hashAlgorithm, password, salt, keyValueBlock, keyBits, spinCount);
      }

      if ((key == null) && (keyBytes == null)) {
        return false;
      }

      data = readStreamData(reader, packageEntry, rootChain, sectorSize, miniSectorSize);

      // the first 8 bytes hold the unencrypted package size
      int packageSize = (int)ByteConversion.getLong(new short[] { data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7] });

      if (xmlDescriptor != null) {
        byte[] secretKey = CryptoHelper.aesDecrypt(cipher, keyBytes, saltBytes, Base64.getDecoder().decode(encryptedKeyValue));
        byte[] encrypted = new byte[data.length - 8];
        for (int i = 8; i < data.length; i++) {
          encrypted[(i - 8)] = ((byte)data[i]);
        }
        int length = encrypted.length;
        // the package is decrypted in segments of 4096 bytes
        for (int segment = 0; segment * 4096 < length; segment++) {
          int segmentLength = 4096;
          if ((segment + 1) * 4096 > length) {
            segmentLength = length - segment * 4096;
          }
          byte[] segmentData = new byte[segmentLength];
          System.arraycopy(encrypted, segment * 4096, segmentData, 0, segmentLength);
          short[] ivHash = CryptoHelper.hashWithIteration(hashAlgorithm, keyDataSalt, segment);

          byte[] iv = new byte[keyDataBlockSize];
          for (int i = 0; i < keyDataBlockSize; i++) {
            iv[i] = ((byte)ivHash[i]);
          }
          if (ivHash.length < keyDataBlockSize)
          {
            for (int i = ivHash.length; i < keyDataBlockSize; i++) {
              iv[i] = 54;
            }
          }

          byte[] decrypted = CryptoHelper.aesDecrypt(cipher, secretKey, iv, segmentData);

          System.arraycopy(decrypted, 0, encrypted, segment * 4096, segmentLength);
        }
        for (int i = 0; i < encrypted.length; i++)
          data[i] = encrypted[i];
      }
      else
      {
        data = CryptoHelper.ecbDecryptRange(data, 8, data.length - 8, key, keyBits);
      }

      short[] result = data;
      if (data.length > packageSize) {
        result = new short[packageSize];
        for (int i = 0; i < result.length; i++) {
          result[i] = data[i];
        }
      }
      BiffWriter writer = new BiffWriter(outputPath + outputName + "EncryptedPackage.zip");

      writer.write(result);
      writer.flush();
      writer.close();
      return true;
    }
    catch (Exception e) {
      ErrorLogger.log(e);

      this.errorMessage = (this.errorMessage + e.getMessage() + "\n\r");

      return false;
    }
  }

  public boolean readCompoundFile(BiffReader reader, List entries, int[] sizes)
  {
    try
    {
      if (readHeaderAndDirectory(reader, entries, sizes)) {
        return true;
      }
      return false;
    }
    catch (Exception e) {
      ErrorLogger.log(e);

      this.errorMessage = (this.errorMessage + e.getMessage() + "\n\r");

      return false;
    }
  }

  public void writeEncryptedPayload(BiffWriter writer, int sectorSize, long streamCutoff, int miniSectorSize, byte[] data, short[] key, long keyBits)
  {
    try
    {
      int padding;
      long length = data.length;

      writer.write(ByteConversion.getBytes(length, 8));

      int blockPadding = 16 - (int)(length % 16L);
      if (blockPadding == 16) {
        blockPadding = 0;
      }

      short[] buffer = new short[(int)(length + blockPadding)];
      for (int j = 0; j < length; j++) {
        buffer[j] = ((short)(data[j] & 0xFF));
      }

      writer.write(CryptoHelper.ecbEncryptRange(buffer, 0, (int)length - 8, key, keyBits));

      writer.flush();

      long written = length + (8 + blockPadding);
      // the package is always a FAT stream (allocateSectors): a small one is padded to the cutoff
      if (written < streamCutoff)
        padding = (int)(streamCutoff - written);
      else {
        padding = sectorSize - (int)(written % sectorSize);
        if (padding == sectorSize)
          padding = 0;
      }
      writer.write(new short[padding]);
      writer.flush();
    } catch (Exception e) {
      ErrorLogger.log(e);
      this.errorMessage += e.getMessage() + "\n\r";
    }
  }

  private void writeEncryptionInfo(BiffWriter writer, int miniSectorSize, String password, CryptoKeyBlob info)
    throws IOException
  {
    info.randomizeSalt();
    info.randomizeHash();

    info.computeVerifier(password);

    short[] data = info.getData();
    long length = data.length;
    writer.write(data);

    writer.flush();

    int padding = miniSectorSize - (int)(length % miniSectorSize);
    if (padding == miniSectorSize) {
      padding = 0;
    }
    writer.write(new short[padding]);
    writer.flush();
  }

  private void writeVersionStream(BiffWriter writer, int miniSectorSize)
    throws IOException
  {
    VersionStream versionStream = new VersionStream(true);
    short[] data = versionStream.toBytes();
    long length = data.length;
    writer.write(data);
    writer.flush();
    versionStream.dispose();

    int padding = miniSectorSize - (int)(length % miniSectorSize);
    if (padding == miniSectorSize) {
      padding = 0;
    }

    writer.write(new short[padding]);

    writer.flush();
  }

  private void writeDataSpaceMapStream(BiffWriter writer, int miniSectorSize)
    throws IOException
  {
    DataSpaceMapStream dataSpaceMapStream = new DataSpaceMapStream(true);

    short[] data = dataSpaceMapStream.toBytes();

    long length = data.length;

    writer.write(data);
    writer.flush();
    dataSpaceMapStream.dispose();

    int padding = miniSectorSize - (int)(length % miniSectorSize);
    if (padding == miniSectorSize) {
      padding = 0;
    }
    writer.write(new short[padding]);
    writer.flush();
  }

  private void writeStrongEncryptionStream(BiffWriter writer, int miniSectorSize)
    throws IOException
  {
    StrongEncryptionStream strongEncryptionStream = new StrongEncryptionStream(true);
    short[] data = strongEncryptionStream.toBytes();
    long length = data.length;
    writer.write(data);
    writer.flush();
    strongEncryptionStream.dispose();

    int padding = miniSectorSize - (int)(length % miniSectorSize);
    if (padding == miniSectorSize) {
      padding = 0;
    }
    writer.write(new short[padding]);
    writer.flush();
  }

  private void writePrimaryStream(BiffWriter writer, int miniSectorSize)
    throws IOException
  {
    PrimaryStream primaryStream = new PrimaryStream(true);

    short[] data = primaryStream.toBytes();

    long length = data.length;

    writer.write(data);
    writer.flush();
    primaryStream.dispose();

    int padding = miniSectorSize - (int)(length % miniSectorSize);
    if (padding == miniSectorSize) {
      padding = 0;
    }
    writer.write(new short[padding]);
    writer.flush();
  }

  public List buildPivotDirectory(long workbookSize, long streamCutoff, int miniSectorSize, TreeNode vbaStorage, List pivotTables)
  {
    int id = 0;

    DirectoryEntry rootEntry = new DirectoryEntry(true);
    rootEntry.setType((short)5);
    rootEntry.setName("Root Entry");
    rootEntry.setSize(0L);
    rootEntry.setColor(1);
    short[] classId = new short[16];
    classId[0] = 32;
    classId[1] = 8;
    classId[2] = 2;
    classId[8] = 192;
    classId[15] = 70;
    rootEntry.setClassId(classId);
    List miniStreams = new List();
    TreeNode rootNode = new TreeNode(new Object[] { rootEntry, miniStreams, StringConversion.valueOf(id) });
    id++;
    int pivotCount = pivotTables.size();

    if ((vbaStorage != null) || (pivotCount != 0)) {
      DirectoryEntry compObjEntry = new DirectoryEntry(true);
      compObjEntry.setType((short)2);
      compObjEntry.setName("\u0001CompObj");
      compObjEntry.setSize(102L);
      compObjEntry.setColor(0);
      rootNode.add(new TreeNode(new Object[] { compObjEntry, "CompObj stream", StringConversion.valueOf(id) }));

      id++;
    }

    DirectoryEntry workbookEntry = new DirectoryEntry(true);
    workbookEntry.setType((short)2);
    workbookEntry.setName("Workbook");
    workbookEntry.setSize(workbookSize);

    rootNode.add(new TreeNode(new Object[] { workbookEntry, "Workbook stream", StringConversion.valueOf(id) }));

    id++;

    if (vbaStorage != null) {
      rootNode.add(vbaStorage);
      id = assignDirectoryIds(vbaStorage, id);
    }

    if (pivotCount != 0) {
      DirectoryEntry storageEntry = new DirectoryEntry(true);
      storageEntry.setType((short)1);
      storageEntry.setName("_SX_DB_CUR");
      storageEntry.setSize(0L);
      TreeNode storageNode = new TreeNode(new Object[] { storageEntry, null, "?" });
      rootNode.add(storageNode);

      for (int k = 0; k < pivotCount; k++)
      {
        DirectoryEntry pivotEntry = new DirectoryEntry(true);

        // pivot streams are named by their stream ids in four hexadecimal digits: 0001, ..., 000A, ...
        String name = Integer.toHexString(k + 1).toUpperCase();
        int missingDigits = 4 - name.length();
        for (int n = 0; n < missingDigits; n++) {
          name = "0" + name;
        }
        pivotEntry.setName(name + '\000');
        pivotEntry.setType((short)2);
        pivotEntry.setSize(((PivotTableBiff)pivotTables.elementAt(k)).BIFFsLength());

        storageNode.add(new TreeNode(new Object[] { pivotEntry, "Pivot Table stream", "?" }));
      }

      id = assignDirectoryIds(storageNode, id);
    }

    DirectoryEntry summaryEntry = new DirectoryEntry(true);
    summaryEntry.setType((short)2);
    summaryEntry.setName("\u0005SummaryInformation");
    summaryEntry.setSize(4096L);

    rootNode.add(new TreeNode(new Object[] { summaryEntry, "SummaryInformation stream", StringConversion.valueOf(id) }));

    id++;

    DirectoryEntry documentSummaryEntry = new DirectoryEntry(true);
    documentSummaryEntry.setType((short)2);
    documentSummaryEntry.setName("\u0005DocumentSummaryInformation");
    documentSummaryEntry.setSize(4096L);

    rootNode.add(new TreeNode(new Object[] { documentSummaryEntry, "DocumentSummaryInformation stream", StringConversion.valueOf(id) }));

    List entries = new List();
    collectStreams(entries, rootNode, rootNode, vbaStorage, streamCutoff, miniSectorSize);

    return entries;
  }

  private int assignDirectoryIds(TreeNode node, int id)
  {
    Object[] userObject = (Object[])node.getUserObject();

    userObject[2] = StringConversion.valueOf(id);
    id++;

    for (int i = 0; i < node.getChildCount(); i++) {
      id = assignDirectoryIds((TreeNode)node.getChildAt(i), id);
    }
    return id;
  }

  // small streams go into the mini stream owned by the root entry; the Workbook stream only beside a VBA project, the encrypted package never
  private static boolean isMiniStream(DirectoryEntry directoryEntry, long streamCutoff, TreeNode vbaStorage)
  {
    long size = directoryEntry.getSize();
    return (size != 0L) && (size < streamCutoff) && (directoryEntry.getType() != 5) && ((!directoryEntry.getName().equals("Workbook")) || (vbaStorage != null)) && (!directoryEntry.getName().equals("EncryptedPackage"));
  }

  private void collectStreams(List entries, TreeNode node, TreeNode rootNode, TreeNode vbaStorage, long streamCutoff, int miniSectorSize)
  {
    Object[] userObject = (Object[])node.getUserObject();
    DirectoryEntry directoryEntry = (DirectoryEntry)userObject[0];
    entries.addElement(userObject);
    if (isMiniStream(directoryEntry, streamCutoff, vbaStorage))
    {
      Object[] rootObject = (Object[])rootNode.getUserObject();

      ((List)rootObject[1]).addElement(userObject[1]);

      int sectors = 0;
      long size = ((DirectoryEntry)userObject[0]).getSize();

      if (size % miniSectorSize == 0L)
        sectors = (int)size / miniSectorSize;
      else {
        sectors = (int)(size / miniSectorSize) + 1;
      }
      DirectoryEntry rootEntry = (DirectoryEntry)rootObject[0];

      rootEntry.setSize(rootEntry.getSize() + sectors * miniSectorSize);
    }

    int childCount = node.getChildCount();
    if (childCount > 0)
    {
      // siblings are linked in the order of the format: shorter names first, then by upper case name
      TreeNode[] children = new TreeNode[childCount];
      for (int k = 0; k < childCount; k++) {
        children[k] = (TreeNode)node.getChildAt(k);
      }
      Arrays.sort(children, Comparator.comparing((TreeNode child) -> ((DirectoryEntry)((Object[])child.getUserObject())[0]).getName(),
        Comparator.comparingInt(String::length).thenComparing(name -> name.toUpperCase())));
      int middle = childCount / 2;

      directoryEntry.setChildId(Long.parseLong(((Object[])children[middle].getUserObject())[2].toString()));

      DirectoryEntry middleEntry = (DirectoryEntry)((Object[])children[middle].getUserObject())[0];
      middleEntry.setColor(0);
      if (middle - 1 >= 0) {
        middleEntry.setLeftSiblingId(Long.parseLong(((Object[])children[middle - 1].getUserObject())[2].toString()));
      }
      if (middle + 1 < childCount) {
        middleEntry.setRightSiblingId(Long.parseLong(((Object[])children[middle + 1].getUserObject())[2].toString()));
      }
      for (int m = 1; m < middle; m++) {
        DirectoryEntry leftEntry = (DirectoryEntry)((Object[])children[m].getUserObject())[0];
        leftEntry.setColor(0);
        leftEntry.setLeftSiblingId(Long.parseLong(((Object[])children[m - 1].getUserObject())[2].toString()));
      }
      for (int m = middle + 1; m < childCount - 1; m++) {
        DirectoryEntry rightEntry = (DirectoryEntry)((Object[])children[m].getUserObject())[0];
        rightEntry.setColor(0);
        rightEntry.setRightSiblingId(Long.parseLong(((Object[])children[m + 1].getUserObject())[2].toString()));
      }
    }

    for (int n = 0; n < childCount; n++)
      collectStreams(entries, (TreeNode)node.getChildAt(n), rootNode, vbaStorage, streamCutoff, miniSectorSize);
  }

  public List buildEncryptedDirectory(long packageSize, long streamCutoff, int miniSectorSize)
  {
    int id = 0;

    DirectoryEntry rootEntry = new DirectoryEntry(true);
    rootEntry.setType((short)5);
    rootEntry.setName("Root Entry");
    rootEntry.setSize(0L);
    rootEntry.setColor(0);

    List miniStreams = new List();
    TreeNode rootNode = new TreeNode(new Object[] { rootEntry, miniStreams, StringConversion.valueOf(id) });
    id++;

    DirectoryEntry dataSpacesEntry = new DirectoryEntry(true);
    dataSpacesEntry.setType((short)1);
    dataSpacesEntry.setName("\u0006DataSpaces");
    dataSpacesEntry.setSize(0L);
    TreeNode dataSpacesNode = new TreeNode(new Object[] { dataSpacesEntry, "DataSpaces stream", StringConversion.valueOf(id) });

    rootNode.add(dataSpacesNode);

    DirectoryEntry versionEntry = new DirectoryEntry(true);
    versionEntry.setType((short)2);
    versionEntry.setName("Version");
    versionEntry.setSize(76L);

    dataSpacesNode.add(new TreeNode(new Object[] { versionEntry, "Version stream", StringConversion.valueOf(id) }));

    DirectoryEntry dataSpaceMapEntry = new DirectoryEntry(true);
    dataSpaceMapEntry.setType((short)2);
    dataSpaceMapEntry.setName("DataSpaceMap");
    dataSpaceMapEntry.setSize(112L);

    dataSpacesNode.add(new TreeNode(new Object[] { dataSpaceMapEntry, "DataSpaceMap stream", StringConversion.valueOf(id) }));

    DirectoryEntry dataSpaceInfoEntry = new DirectoryEntry(true);
    dataSpaceInfoEntry.setType((short)1);
    dataSpaceInfoEntry.setName("DataSpaceInfo");
    dataSpaceInfoEntry.setSize(0L);
    TreeNode dataSpaceInfoNode = new TreeNode(new Object[] { dataSpaceInfoEntry, "DataSpaceInfo stream", StringConversion.valueOf(id) });

    dataSpacesNode.add(dataSpaceInfoNode);

    DirectoryEntry strongEncryptionEntry = new DirectoryEntry(true);
    strongEncryptionEntry.setType((short)2);
    strongEncryptionEntry.setName("StrongEncryptionDataSpace");
    strongEncryptionEntry.setSize(64L);

    dataSpaceInfoNode.add(new TreeNode(new Object[] { strongEncryptionEntry, "StrongEncryptionDataSpace stream", StringConversion.valueOf(id) }));

    DirectoryEntry transformInfoEntry = new DirectoryEntry(true);
    transformInfoEntry.setType((short)1);
    transformInfoEntry.setName("TransformInfo");
    transformInfoEntry.setSize(0L);
    TreeNode transformInfoNode = new TreeNode(new Object[] { transformInfoEntry, "TransformInfo stream", StringConversion.valueOf(id) });

    dataSpacesNode.add(transformInfoNode);

    DirectoryEntry transformEntry = new DirectoryEntry(true);
    transformEntry.setType((short)1);
    transformEntry.setName("StrongEncryptionTransform");
    transformEntry.setSize(0L);
    TreeNode transformNode = new TreeNode(new Object[] { transformEntry, "StrongEncryptionTransform stream", StringConversion.valueOf(id) });

    transformInfoNode.add(transformNode);

    DirectoryEntry primaryEntry = new DirectoryEntry(true);
    primaryEntry.setType((short)2);
    primaryEntry.setName("\u0006Primary");
    primaryEntry.setSize(208L);

    transformNode.add(new TreeNode(new Object[] { primaryEntry, "Primary stream", StringConversion.valueOf(id) }));

    id = assignDirectoryIds(dataSpacesNode, id);

    DirectoryEntry encryptionInfoEntry = new DirectoryEntry(true);
    encryptionInfoEntry.setType((short)2);
    encryptionInfoEntry.setName("EncryptionInfo");
    encryptionInfoEntry.setSize(248L);

    rootNode.add(new TreeNode(new Object[] { encryptionInfoEntry, "EncryptionInfo stream", StringConversion.valueOf(id) }));

    id++;

    DirectoryEntry packageEntry = new DirectoryEntry(true);
    packageEntry.setType((short)2);
    packageEntry.setName("EncryptedPackage");
    packageEntry.setSize(packageSize);

    rootNode.add(new TreeNode(new Object[] { packageEntry, "EncryptedPackage stream", StringConversion.valueOf(id) }));

    List entries = new List();
    collectStreams(entries, rootNode, rootNode, null, streamCutoff, miniSectorSize);

    return entries;
  }

  public List buildWorkbookDirectory(long streamCutoff, int miniSectorSize, TreeNode sourceNode)
  {
    int id = 0;

    DirectoryEntry rootEntry = new DirectoryEntry(true);
    rootEntry.setType((short)5);
    rootEntry.setName("Root Entry");
    rootEntry.setSize(0L);
    rootEntry.setColor(1);
    List miniStreams = new List();
    TreeNode rootNode = new TreeNode(new Object[] { rootEntry, miniStreams, StringConversion.valueOf(id) });
    id++;

    // the children are attached to the new root while the directory is laid out, then given back
    int childCount = sourceNode.getChildCount();
    for (int k = 0; k < childCount; k++) {
      TreeNode child = (TreeNode)sourceNode.getChildAt(0);
      rootNode.add(child);
      id = assignDirectoryIds(child, id);
    }

    List entries = new List();
    collectStreams(entries, rootNode, rootNode, null, streamCutoff, miniSectorSize);

    for (int k = 0; k < childCount; k++) {
      sourceNode.add((TreeNode)rootNode.getChildAt(0));
    }

    return entries;
  }

  public Object[] allocateSectors(List entries, CompoundHeader header, TreeNode vbaStorage)
  {
    int sectorSize = header.getSectorSize();
    int miniSectorSize = header.getMiniSectorSize();
    int nextSector = 1;
    int nextMiniSector = 1;
    SectorChain fat = new SectorChain();
    SectorChain miniFat = new SectorChain();
    int sectorCount = 0;
    int miniSectorCount = 0;

    for (int i = 0; i < entries.size(); i++) {
      Object[] entry = (Object[])entries.elementAt(i);
      DirectoryEntry directoryEntry = (DirectoryEntry)entry[0];

      long size = directoryEntry.getSize();
      if (isMiniStream(directoryEntry, header.getMiniStreamCutoff(), vbaStorage))
      {
        int sectors;
        if (size % miniSectorSize == 0L)
          sectors = (int)size / miniSectorSize;
        else {
          sectors = (int)(size / miniSectorSize) + 1;
        }
        for (int k = 0; k < sectors; k++) {
          if (k == sectors - 1)
            miniFat.addEntry(-2L);
          else {
            miniFat.addEntry(nextMiniSector);
          }
          nextMiniSector++;
        }

        directoryEntry.setStartSector(miniSectorCount);
        miniSectorCount += sectors;
      } else {
        int sectors;
        if (size % sectorSize == 0L)
          sectors = (int)size / sectorSize;
        else {
          sectors = (int)(size / sectorSize) + 1;
        }
        if ((sectors != 0) && (size < header.getMiniStreamCutoff()) && (directoryEntry.getType() != 5)) {
          sectors = (int)header.getMiniStreamCutoff() / sectorSize;
          if (directoryEntry.getType() != 5) {
            directoryEntry.setSize(sectors * sectorSize);
          }
        }
        for (int k = 0; k < sectors; k++) {
          if (k == sectors - 1)
            fat.addEntry(-2L);
          else {
            fat.addEntry(nextSector);
          }
          nextSector++;
        }

        if (sectors != 0) {
          directoryEntry.setStartSector(sectorCount);
        } else if (directoryEntry.getType() != 5) {
          directoryEntry.setStartSector(0L);
        }
        sectorCount += sectors;
      }
    }
    if (miniSectorCount > 0)
    {
      long miniFatBytes = miniSectorCount * 4;
      int miniFatSectors;
      if (miniFatBytes % sectorSize == 0L)
        miniFatSectors = (int)miniFatBytes / sectorSize;
      else {
        miniFatSectors = (int)(miniFatBytes / sectorSize) + 1;
      }
      header.setMiniFatStart(sectorCount);
      header.setMiniFatSectorCount(miniFatSectors);
      sectorCount += miniFatSectors;
      for (int k = 0; k < miniFatSectors; k++) {
        if (k == miniFatSectors - 1)
          fat.addEntry(-2L);
        else {
          fat.addEntry(nextSector);
        }
        nextSector++;
      }
    }
    int difatStart = sectorCount;
    long directoryBytes = entries.size() * 128;
    int directorySectors;
    if (directoryBytes % sectorSize == 0L)
      directorySectors = (int)directoryBytes / sectorSize;
    else {
      directorySectors = (int)(directoryBytes / sectorSize) + 1;
    }
    int usedSectors = sectorCount + directorySectors;
    long usedFatBytes = usedSectors * 4;
    int usedFatSectors;
    if (usedFatBytes % sectorSize == 0L)
      usedFatSectors = (int)usedFatBytes / sectorSize;
    else {
      usedFatSectors = (int)(usedFatBytes / sectorSize) + 1;
    }
    long fatBytes = usedSectors * 4 + usedFatSectors * 4;
    int fatSectors;
    if (fatBytes % sectorSize == 0L)
      fatSectors = (int)fatBytes / sectorSize;
    else {
      fatSectors = (int)(fatBytes / sectorSize) + 1;
    }
    int difatSectors = 0;
    // the header holds 109 FAT sector ids; more need DIFAT sectors
    if (fatSectors >= 110) {
      int extraFatSectors = fatSectors - 109;
      long difatBytes = extraFatSectors * 4 + 4 * (extraFatSectors / (sectorSize / 4));
      int difatEstimate;
      if (difatBytes % sectorSize == 0L)
        difatEstimate = (int)difatBytes / sectorSize;
      else {
        difatEstimate = (int)(difatBytes / sectorSize) + 1;
      }
      long allDifatBytes = (extraFatSectors + difatEstimate) * 4;
      if (allDifatBytes % sectorSize == 0L)
        difatSectors = (int)allDifatBytes / sectorSize;
      else {
        difatSectors = (int)(allDifatBytes / sectorSize) + 1;
      }
      long totalFatBytes = usedSectors * 4 + fatSectors * 4 + 4 * difatSectors;
      if (totalFatBytes % sectorSize == 0L)
        fatSectors = (int)totalFatBytes / sectorSize;
      else {
        fatSectors = (int)(totalFatBytes / sectorSize) + 1;
      }
      usedSectors += difatSectors;
    }
    int totalSectors = usedSectors + fatSectors;
    header.setFatSectorCount(fatSectors);
    for (int i = 0; i < difatSectors; i++) {
      fat.addEntry(-4L);
    }
    for (int i = 0; i < fatSectors; i++) {
      fat.addEntry(-3L);
    }
    for (int i = 0; i < directorySectors; i++) {
      if (i == directorySectors - 1)
        fat.addEntry(-2L);
      else {
        fat.addEntry(totalSectors - directorySectors + i + 1);
      }
    }

    header.setDirectoryStart(totalSectors - directorySectors);

    SectorChain fatLocations = new SectorChain();
    int idsInDifatSector = 1;
    int difatIndex = 1;

    for (int i = 0; i < fatSectors; i++)
    {
      if ((i >= 109) && (idsInDifatSector == sectorSize / 4))
      {
        idsInDifatSector = 1;

        fatLocations.addEntry(difatStart + difatIndex);
        difatIndex++;
        i--;
      } else {
        fatLocations.addEntry(difatStart + difatSectors + i);
        if (i >= 109) {
          idsInDifatSector++;
        }
      }
    }
    if (difatSectors > 0) {
      header.setDifatStart(difatStart);

      header.setDifatSectorCount(difatSectors);
    }

    Object[] result = { header, fat, fatLocations, miniFat };
    fat = null;
    miniFat = null;
    fatLocations = null;

    return result;
  }

  public void writeStreams(ExcelDocument document, WorkbookData workbook, TreeNode vbaStorage, BiffWriter writer, List streams, long miniStreamSize, int sectorSize, long streamCutoff, int miniSectorSize, long workbookSize, CryptoKeyBlob info, List pivotTables)
    throws IOException
  {
    if (streams.size() > 0) {
      int pivotIndex = 0;
      for (int j = 0; j < streams.size(); j++) {
        if (streams.elementAt(j).equals("CompObj stream")) {
          writeCompObjStream(writer, miniSectorSize);
        }
        else if (streams.elementAt(j).equals("Workbook stream")) {
          WorkbookSheetReader streamWriter = new WorkbookSheetReader();

          streamWriter.writeWorkbookStream(document, workbook, vbaStorage, writer, sectorSize, streamCutoff, miniSectorSize, workbookSize);

          this.errorMessage += streamWriter.getErrorMessage();
        }
        else if (streams.elementAt(j).equals("EncryptionInfo stream"))
        {
          writeEncryptionInfo(writer, miniSectorSize, document.easy_getOptions().getPasswordToOpen(), info);
        }
        else if (streams.elementAt(j).equals("Version stream"))
          writeVersionStream(writer, miniSectorSize);
        else if (streams.elementAt(j).equals("DataSpaceMap stream"))
          writeDataSpaceMapStream(writer, miniSectorSize);
        else if (streams.elementAt(j).equals("StrongEncryptionDataSpace stream"))
          writeStrongEncryptionStream(writer, miniSectorSize);
        else if (streams.elementAt(j).equals("Primary stream"))
          writePrimaryStream(writer, miniSectorSize);
        else if (streams.elementAt(j).equals("Pivot Table stream"))
        {
          WorkbookSheetReader streamWriter = new WorkbookSheetReader();
          streamWriter.writePivotTableStream((PivotTableBiff)pivotTables.elementAt(pivotIndex), writer, sectorSize, miniSectorSize);

          this.errorMessage += streamWriter.getErrorMessage();

          pivotIndex++;
        } else {
          short[] data = (short[])streams.elementAt(j);

          writer.write(data);

          writer.flush();

          int padding = miniSectorSize - data.length % miniSectorSize;
          if (padding == miniSectorSize) {
            padding = 0;
          }
          writer.write(new short[padding]);
          writer.flush();
        }
      }

      int padding = sectorSize - (int)(miniStreamSize % sectorSize);
      if (padding == sectorSize) {
        padding = 0;
      }
      writer.write(new short[padding]);

      writer.flush();
    }
  }

  public void writeSectorIndexes(BiffWriter writer, SectorChain chain, int sectorSize)
    throws IOException
  {
    try
    {
      if (chain.size() > 0) {
        for (int i = 0; i < chain.size(); i++) {
          int sector = Integer.parseInt(chain.elementAt(i).toString());
          writer.write(ByteConversion.getBytes(sector, 4));
        }

        int padding = sectorSize - (chain.size() * 4) % sectorSize;
        if (padding == sectorSize) {
          padding = 0;
        }
        for (int k = 0; k < padding; k++)
          writer.writeByte((short)255);
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      this.errorMessage += e.getMessage() + "\n\r";
    }
    writer.flush();
  }

  public void writeSectorIndexesPadded(BiffWriter writer, SectorChain chain, int sectorSize)
    throws IOException
  {
    try
    {
      for (int i = 0; i < chain.size(); i++) {
        int sector = Integer.parseInt(chain.elementAt(i).toString());
        writer.write(ByteConversion.getBytes(sector, 4));
      }

      int padding = sectorSize - (chain.size() * 4) % sectorSize;
      if (padding == sectorSize) {
        padding = 0;
      }
      for (int k = 0; k < padding; k++)
        writer.writeByte((short)255);
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      this.errorMessage += e.getMessage() + "\n\r";
    }
    writer.flush();
  }

  public void writeSectorIndexesAligned(BiffWriter writer, SectorChain chain, int sectorSize)
    throws IOException
  {
    try
    {
      if (chain.size() > 0) {
        for (int i = 0; i < chain.size(); i++) {
          int sector = Integer.parseInt(chain.elementAt(i).toString());
          writer.write(ByteConversion.getBytes(sector, 4));
        }

        int padding = sectorSize - (chain.size() * 4) % sectorSize;
        if (padding == sectorSize) {
          padding = 0;
        }
        for (int k = 0; k < padding; k++)
          writer.writeByte((short)255);
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      this.errorMessage += e.getMessage() + "\n\r";
    }
    writer.flush();
  }

  public void writeStreamPadded(BiffWriter writer, short[] data, int sectorSize, long minimumSize)
    throws IOException
  {
    long length = data.length;
    if (length < minimumSize) {
      return;
    }
    writer.write(data);
    writer.flush();

    int padding = sectorSize - (int)(length % sectorSize);
    if (length < minimumSize) {
      padding = (int)(minimumSize - length);
    }
    if (padding == sectorSize) {
      padding = 0;
    }

    writer.write(new short[padding]);
    writer.flush();
  }

  public void writeMasterSectorList(BiffWriter writer, Object[] allocation) {
    CompoundHeader header = (CompoundHeader)allocation[0];
    try {
      SectorChain fatLocations = (SectorChain)allocation[2];

      // the first 109 FAT sector ids are stored in the header
      int i = 0;
      while ((fatLocations.size() > 0) && (i < 109)) {
        header.setDifatEntry(i, Integer.parseInt(fatLocations.elementAt(0).toString()));

        fatLocations.removeElementAt(0);

        i++;
      }
      writer.write(header.toBytes());
      header.dispose();
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      this.errorMessage += e.getMessage() + "\n\r";
    }
  }

  public void writeDirectory(BiffWriter writer, List entries, int sectorSize)
    throws IOException {
    try {
      for (int i = 0; i < entries.size(); i++) {
        DirectoryEntry directoryEntry = (DirectoryEntry)((Object[])entries.elementAt(i))[0];
        if (directoryEntry.getName().equals("Root Entry"))
          directoryEntry.setColor(0);
        else if (directoryEntry.getName().equals("Workbook"))
          directoryEntry.setColor(1);
        else if (directoryEntry.getName().equals("_VBA_PROJECT_CUR"))
          directoryEntry.setColor(1);
        else if (directoryEntry.getName().equals(""))
          directoryEntry.setColor(0);
        else if (directoryEntry.getName().equals("ThisWorkbook"))
          directoryEntry.setColor(1);
        else if (directoryEntry.getName().equals("Sheet1"))
          directoryEntry.setColor(1);
        else if (directoryEntry.getName().equals("_VBA_PROJECT"))
          directoryEntry.setColor(1);
        else if (directoryEntry.getName().equals("dir"))
          directoryEntry.setColor(0);
        else if (directoryEntry.getName().equals(""))
          directoryEntry.setColor(0);
        else if (directoryEntry.getName().equals("PROJECT"))
          directoryEntry.setColor(1);
        else if (directoryEntry.getName().equals(""))
          directoryEntry.setColor(1);
        else if (directoryEntry.getName().equals(""))
          directoryEntry.setColor(0);
        else if (directoryEntry.getName().equals(""))
          directoryEntry.setColor(0);
        writer.write(directoryEntry.toBytes());
      }

      int padding = sectorSize - (entries.size() * 128) % sectorSize;
      if (padding == sectorSize) {
        padding = 0;
      }
      writer.write(new short[padding]);
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      this.errorMessage += e.getMessage() + "\n\r";
    }
    writer.flush();
  }

  private void writeCompObjStream(BiffWriter writer, int miniSectorSize)
    throws IOException
  {
    int written = 0;

    short[] data = new short[12];
    data[0] = 1;
    data[2] = 254;
    data[3] = 255;
    data[4] = 3;
    data[5] = 10;
    data[8] = 255;
    data[9] = 255;
    data[10] = 255;
    data[11] = 255;
    writer.write(data);
    written += data.length;

    data = new short[16];
    data[0] = 32;
    data[1] = 8;
    data[2] = 2;
    data[8] = 192;
    data[15] = 70;
    writer.write(data);
    written += data.length;

    // each string is written as a 4-byte length followed by its characters and a terminating zero
    String text = "Microsoft Excel Worksheet";
    data = new short[text.length() + 5];

    short[] lengthBytes = ByteConversion.getBytes(text.length() + 1, 4);
    data[0] = lengthBytes[0]; data[1] = lengthBytes[1]; data[2] = lengthBytes[2]; data[3] = lengthBytes[3];

    for (int j = 0; j < text.length(); j++) {
      data[(4 + j)] = ((short)text.toCharArray()[j]);
    }

    writer.write(data);
    written += data.length;
    lengthBytes = null;data = null;

    text = "Biff8";
    data = new short[text.length() + 5];
    lengthBytes = ByteConversion.getBytes(text.length() + 1, 4);
    data[0] = lengthBytes[0]; data[1] = lengthBytes[1]; data[2] = lengthBytes[2]; data[3] = lengthBytes[3];

    for (int j = 0; j < text.length(); j++) {
      data[(4 + j)] = ((short)text.toCharArray()[j]);
    }

    writer.write(data);
    written += data.length;
    lengthBytes = null;data = null;

    text = "Excel.Sheet.8";
    data = new short[text.length() + 5];
    lengthBytes = ByteConversion.getBytes(text.length() + 1, 4);
    data[0] = lengthBytes[0]; data[1] = lengthBytes[1]; data[2] = lengthBytes[2]; data[3] = lengthBytes[3];

    for (int j = 0; j < text.length(); j++) {
      data[(4 + j)] = ((short)text.toCharArray()[j]);
    }

    writer.write(data);
    written += data.length;
    data = null;lengthBytes = null;

    // the Unicode marker 0x71B239F4, then three empty Unicode strings
    data = new short[] { 0xF4, 0x39, 0xB2, 0x71 };
    writer.write(data);
    written += 4;

    data = new short[12];
    writer.write(data);
    written += data.length;

    writer.flush();

    int padding = miniSectorSize - written % miniSectorSize;
    if (padding == miniSectorSize) {
      padding = 0;
    }
    writer.write(new short[padding]);
    writer.flush();
  }
}
