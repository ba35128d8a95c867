package ObnoTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.poi.poifs.crypt.CipherAlgorithm;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ObnoTec.Util.List;
import ObnoTec.Util.Crypto.BlockHashCore;
import ObnoTec.Util.Crypto.CryptoHelper;
import ObnoTec.Util.Crypto.Md5Core;
import ObnoTec.Util.Crypto.Rc4Core;
import ObnoTec.Util.io.BiffReader;
import ObnoTec.ole.OleWriter;

/** Password to open: the encrypted package written through OleWriter, and encrypted packages read through it. */
public class OleCryptoTest
{
	@Test
	public void writtenEncryptedPackageOpensInPoiWithThePasswordOnly() throws Exception
	{
		// a package under the mini stream cutoff and one over several sectors
		for (int length : new int[] { 1000, 20000 })
		{
			byte[] pkg = OleTest.random(length, length);
			ExcelDocument doc = new ExcelDocument();
			doc.easy_getOptions().setEncryptionOptions(1, "Secret pass");
			byte[] file = EncryptedPackageTest.encrypt(doc, pkg);
			try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(file)))
			{
				assertNotNull(fs.getRoot().getEntry("\u0006DataSpaces"));
				EncryptionInfo info = new EncryptionInfo(fs);
				assertEquals(EncryptionMode.standard, info.getEncryptionMode());
				assertFalse(Decryptor.getInstance(info).verifyPassword("other"));
				Decryptor decryptor = Decryptor.getInstance(info);
				assertTrue(decryptor.verifyPassword("Secret pass"));
				try (InputStream in = decryptor.getDataStream(fs))
				{
					assertArrayEquals(pkg, in.readAllBytes());
				}
			}
		}
	}

	@Test
	public void poiEncryptedXlsxIsDecryptedWithThePassword(@TempDir Path dir) throws Exception
	{
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		try (XSSFWorkbook poi = new XSSFWorkbook())
		{
			poi.createSheet("Data").createRow(0).createCell(0).setCellValue("hidden");
			poi.write(xlsx);
		}
		EncryptionInfo[] modes = {
			new EncryptionInfo(EncryptionMode.standard),
			new EncryptionInfo(EncryptionMode.agile),
			new EncryptionInfo(EncryptionMode.agile, CipherAlgorithm.aes256, HashAlgorithm.sha512, -1, -1, null) };
		for (EncryptionInfo mode : modes)
		{
			byte[] file = encryptWithPoi(mode, xlsx.toByteArray(), "open sesame");

			OleWriter ole = new OleWriter();
			assertTrue(decrypt(ole, file, "open sesame", dir), ole.getErrorMessage());
			byte[] decrypted = Files.readAllBytes(dir.resolve("EncryptedPackage.zip"));
			assertArrayEquals(xlsx.toByteArray(), decrypted);
			try (XSSFWorkbook poi = new XSSFWorkbook(new ByteArrayInputStream(decrypted)))
			{
				assertEquals("hidden", poi.getSheet("Data").getRow(0).getCell(0).getStringCellValue());
			}

			if (mode.getEncryptionMode() == EncryptionMode.agile && mode.getVerifier().getHashAlgorithm() == HashAlgorithm.sha1)
				continue;
			OleWriter wrong = new OleWriter();
			assertFalse(decrypt(wrong, file, "open sesame!", dir));
			assertTrue(wrong.getErrorMessage().startsWith("The password supplied for opening the document is not corect"), wrong.getErrorMessage());
		}
	}

	@Test
	public void agileDescriptorWithLineBreaksIsDecrypted(@TempDir Path dir) throws Exception
	{
		byte[] pkg = OleTest.random(3000, 7);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(encryptWithPoi(new EncryptionInfo(EncryptionMode.agile), pkg, "pw"))))
		{
			// a text node before the keyEncryptor element, as a pretty-printed descriptor has
			byte[] info = fs.getRoot().createDocumentInputStream("EncryptionInfo").readAllBytes();
			String xml = new String(info, 8, info.length - 8, "UTF-8").replace("<keyEncryptors>", "<keyEncryptors>\r\n  ");
			ByteArrayOutputStream changed = new ByteArrayOutputStream();
			changed.write(info, 0, 8);
			changed.write(xml.getBytes("UTF-8"));
			fs.getRoot().getEntry("EncryptionInfo").delete();
			fs.getRoot().createDocument("EncryptionInfo", new ByteArrayInputStream(changed.toByteArray()));
			fs.writeFilesystem(file);
		}
		OleWriter ole = new OleWriter();
		assertTrue(decrypt(ole, file.toByteArray(), "pw", dir), ole.getErrorMessage());
		assertArrayEquals(pkg, Files.readAllBytes(dir.resolve("EncryptedPackage.zip")));
	}

	@Test
	public void agileVerifierThatIsNoWholeBlockFailsTheVerification() throws Exception
	{
		// a verifier input or hash value cut short to no whole AES block
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		java.util.Base64.Encoder base64 = java.util.Base64.getEncoder();
		String cut = base64.encodeToString(new byte[20]);
		assertFalse(CryptoHelper.verifyAesBlocks(cipher, "SHA1", "pw", new short[16], 128, 1, cut, base64.encodeToString(new byte[32])));
		assertFalse(CryptoHelper.verifyAesBlocks(cipher, "SHA1", "pw", new short[16], 128, 1, base64.encodeToString(new byte[16]), cut));
	}

	@Test
	public void plainCompoundFileHasNoEncryptedPackage() throws Exception
	{
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		try (org.apache.poi.hssf.usermodel.HSSFWorkbook poi = new org.apache.poi.hssf.usermodel.HSSFWorkbook())
		{
			poi.createSheet("A");
			poi.write(xls);
		}
		assertFalse(new OleWriter().hasEncryptedPackage(new BiffReader(new ByteArrayInputStream(xls.toByteArray())), new List(), new int[2]));
	}

	@Test
	public void hashAndCipherCoresMatchTheJdk() throws Exception
	{
		// SHA-1 over inputs longer than one block (a password of 40 characters with its salt)
		for (int length : new int[] { 20, 55, 56, 64, 100, 200 })
		{
			byte[] input = OleTest.random(length, length);
			assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(input), OleTest.bytes(CryptoHelper.digestWithAlgorithm("SHA1", OleTest.shorts(input))));
		}
		BlockHashCore.BlockHashState sha = new BlockHashCore.BlockHashState();
		BlockHashCore.initialize(sha);
		BlockHashCore.update(sha, padded(new byte[] { 'a', 'b', 'c' }, false));
		BlockHashCore.finish(sha);
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("abc".getBytes()), OleTest.bytes(sha.words));

		// the MD5 compression with the caller's padding (little-endian bit length)
		Md5Core.Md5State md5 = new Md5Core.Md5State();
		Md5Core.initialize(md5);
		Md5Core.update(md5, padded(new byte[] { 'a', 'b', 'c' }, true));
		Md5Core.finish(md5);
		assertArrayEquals(MessageDigest.getInstance("MD5").digest("abc".getBytes()), OleTest.bytes(md5.words));

		// RC4 as the JDK's: skipping bytes keeps the key stream position
		Rc4Core.Rc4State rc4 = new Rc4Core.Rc4State(0, 0, 0);
		Rc4Core.setKey(new short[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, rc4);
		Rc4Core.apply(null, 8, rc4);
		short[] data = new short[8];
		Rc4Core.apply(data, 8, rc4);
		Cipher arcfour = Cipher.getInstance("ARCFOUR");
		arcfour.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, "ARCFOUR"));
		byte[] stream = arcfour.doFinal(new byte[16]);
		assertArrayEquals(java.util.Arrays.copyOfRange(stream, 8, 16), OleTest.bytes(data));

		// AES-256 keys take 32 derived bytes (X1 and X2)
		short[] key = CryptoHelper.deriveKey("SHA1", "pw", new short[16], 256, 0x6610);
		assertEquals(32, key.length);
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(OleTest.bytes(key), "AES"));
		short[] plain = OleTest.shorts(OleTest.random(32, 3));
		assertArrayEquals(aes.doFinal(OleTest.bytes(plain)), OleTest.bytes(CryptoHelper.ecbEncrypt(plain, key, 256)));
	}

	/**
	 * As the XLSX load does: the compound file must hold an encrypted package, which is decrypted to EncryptedPackage.zip in dir.
	 * Returns whether the password opened it.
	 */
	private static boolean decrypt(OleWriter ole, byte[] file, String password, Path dir)
	{
		BiffReader reader = new BiffReader(new ByteArrayInputStream(file));
		List entries = new List();
		int[] sizes = new int[2];
		assertTrue(ole.hasEncryptedPackage(reader, entries, sizes), ole.getErrorMessage());
		return ole.decryptPackage(password, reader, entries, sizes[0], sizes[1], dir.toString(), File.separator);
	}

	static byte[] encryptWithPoi(EncryptionInfo info, byte[] data, String password) throws Exception
	{
		try (POIFSFileSystem fs = new POIFSFileSystem())
		{
			Encryptor encryptor = info.getEncryptor();
			encryptor.confirmPassword(password);
			try (OutputStream out = encryptor.getDataStream(fs))
			{
				out.write(data);
			}
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			fs.writeFilesystem(file);
			return file.toByteArray();
		}
	}

	// one block with 0x80 after the message and its bit length, little-endian (MD5) or big-endian (SHA-1)
	private static short[] padded(byte[] message, boolean littleEndian)
	{
		short[] block = new short[64];
		for (int i = 0; i < message.length; i++)
			block[i] = (short)(message[i] & 0xFF);
		block[message.length] = 0x80;
		block[littleEndian ? 56 : 63] = (short)(message.length * 8);
		return block;
	}
}
