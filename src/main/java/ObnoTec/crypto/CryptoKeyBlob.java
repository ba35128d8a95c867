/*
 * Holds a key blob as an array of shorts, one byte value per element, and reads or writes its
 * fields at fixed offsets or at offsets computed from the fields before them. A 0x0c-slot header
 * is followed by a section whose length is stored at 0x08. Every later field is found from 0x0c
 * plus that length: a 4-slot salt length, the salt, a hash of the same length, a 4-slot iteration
 * count and a verifier. setProviderName rebuilds the array and rewrites that length, so the later
 * accessors depend on it staying current. computeVerifier combines these fields with a password to
 * fill the verifier slot.
 */
package ObnoTec.crypto;

import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.Util.Crypto.CryptoHelper;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Helper to deal with CryptoAPI KeyBlobs.
 */
public class CryptoKeyBlob {
	/**
	 * Null until initDefaults or setData runs; the accessors index it directly, so they throw
	 * NullPointerException while it is null or after clear.
	 */
	private short[] data = null;

	/**
	 * Create a blob instance, optionally initialized with
	 * default data.
	 * 
	 * @param init if the blob contents should be initialized
	 */
	public CryptoKeyBlob(boolean init) {
		// With init false the blob stays empty, and setData must be called before any getter.
		if (init) {
			initDefaults();
		}
	}
	
	/**
	 * Builds a 0x74-slot template that setProviderName then grows. With the section length read as
	 * 0x20, the tail starts at 0x2c, so the 0x10 there becomes the salt length. The layout is then
	 * a 16-slot salt, a 16-slot hash, the 0x14 at 0x50 as iteration count, and a 0x20-slot
	 * verifier ending exactly at 0x74.
	 */
	private void initDefaults() {
		short[] rawData = new short[0x74];
		rawData[0x00] = (short)0x0003; // blob version
		rawData[0x02] = (short)0x0002; // minor version
		rawData[0x04] = (short)0x0024;
		rawData[0x08] = (short)0x0020; // data size
		rawData[0x0c] = (short)0x0024;
		rawData[0x14] = (short)0x000E;
		rawData[0x15] = (short)0x0066;
		rawData[0x18] = (short)0x0004;
		rawData[0x19] = (short)0x0080;
		rawData[0x1c] = (short)0x0080; // key flags
		rawData[0x20] = (short)0x0018; // provider type
		rawData[0x24] = (short)0x0060;
		rawData[0x25] = (short)0x0012;
		rawData[0x26] = (short)0x00A2;
		rawData[0x27] = (short)0x0002;
		rawData[0x2c] = (short)0x0010;
		rawData[0x50] = (short)0x0014;
		// data must be assigned before setProviderName, which copies the header from it and reads
		// the current section length.
		data = rawData;
		
		setProviderName("Microsoft Enhanced RSA and AES Cryptographic Provider (Prototype)");
	}

	/**
	 * Get blob data
	 * @return blob data
	 */
	public short[] getData() {
		// Returns the live array, so changes made by the caller change this blob.
		return data;
	}

	/**
	 * Set blob data
	 * 
	 * @param data blob data
	 */
	public void setData(short[] data) {
		this.data = data;
	}

	/**
	 * Get blob version
	 * 
	 * @return blob version
	 */
	public int getVersion() {
		return ByteConversion.getInteger(new short[] {
			data[0x00],
			data[0x01]
		});
	}

	/**
	 * Get blob minor version
	 * 
	 * @return minor version
	 */
	public int getMinorVersion() {
		return ByteConversion.getInteger(new short[] {
			data[0x02],
			data[0x03]
		});
	}

	/**
	 * Get blob data size
	 * 
	 * @return data size
	 */
	public int getDataSize() {
		// Every offset past the header is computed from this value, so it is re-read on each call.
		return (int)ByteConversion.getLong(new short[] {
			data[0x08],
			data[0x09],
			data[0x0a],
			data[0x0b]
		});
	}

	/**
	 * Set blob data size
	 * 
	 * @param size data size
	 */
	public void setDataSize(long size) {
		// Callers must keep this equal to the length of the section after 0x0c, or the salt, hash,
		// iteration and verifier offsets shift.
		short[] sizeData = ByteConversion.getBytes(size, 4);
		data[0x08] = sizeData[0];
		data[0x09] = sizeData[1];
		data[0x0a] = sizeData[2];
		data[0x0b] = sizeData[3];
		sizeData = null;
	}

	/**
	 * Get the algorithm id at 0x14 (0x660E for AES-128)
	 * 
	 * @return algorithm id
	 */
	public long getAlgorithmId() {
		return ByteConversion.getLong(new short[] {
			data[0x14],
			data[0x15],
			data[0x16],
			data[0x17]
		});
	}

	/**
	 * Get the key size in bits at 0x1c (128 for AES-128)
	 * 
	 * @return key size in bits
	 */
	public long getKeySize() {
		return ByteConversion.getLong(new short[] {
			data[0x1c],
			data[0x1d],
			data[0x1e],
			data[0x1f]
		});
	}

	/**
	 * Get the provider type (0x18 for AES, 1 for RC4)
	 * 
	 * @return provider type
	 */
	public long getProviderType() {
		return ByteConversion.getLong(new short[] {
			data[0x20],
			data[0x21],
			data[0x22],
			data[0x23]
		});
	}

	/**
	 * Set provider name. This method will automatically append a
	 * trailing null byte.
	 * 
	 * @param name provider name
	 */
	public void setProviderName(String name) {
		// At 0x2c, write name + "\0"
		name = name + "\0";
		
		// Two slots are added per character. The tail copy below fills the array exactly when the
		// old array was 0x74 slots with a 0x20 section, as in initDefaults; for example, 6
		// characters give 0x74 + 12 slots.
		short[] newData = new short[0x74 + 2*name.length()];
		// The header up to 0x2c is kept; everything from 0x2c is rebuilt.
		for (int i=0; i<0x2c; i++) {
			newData[i] = data[i];
		}
		for (int i=0; i<name.length(); i++) {
			char b = name.charAt(i);
			// Each char is stored as its full 16-bit value in an even slot, and the odd slot after
			// it stays zero.
			newData[0x2c + 2*i] = (short)b;
		}
		
		// remaining data after the name, starting from the end of name is
		// copied again.
		int startOfNameData = 0x0c + getDataSize();
		// Read before setData below, so both the old tail start and its length come from the old
		// array.
		int dataSize = getData().length;
		// New section length: 0x20 plus two per character; with 6 characters that is 0x2c, so the
		// tail starts at 0x38.
		int newFlagsOffset = 0x20 + 2*name.length();
		int newEndOfNamePos = 0x0c + newFlagsOffset;

		// Moves the salt length, salt, hash, iteration count and verifier unchanged to just after
		// the name.
		for (int i=startOfNameData; i<dataSize; i++) {
			newData[newEndOfNamePos + (i - startOfNameData)] = data[i];
		}
		
		// setData must precede setDataSize so the new length is written into the new array.
		setData(newData);
		setDataSize(newFlagsOffset);
	}

	/**
	 * Get salt length
	 * 
	 * @return salt length
	 */
	public int getSaltLength() {
		// The first field after the variable section.
		int saltLengthStart = 0x0c + getDataSize();
		return (int)ByteConversion.getLong(new short[] {
			data[saltLengthStart],
			data[saltLengthStart + 1],
			data[saltLengthStart + 2],
			data[saltLengthStart + 3]
		});
	}
	
	/**
	 * Get salt.
	 * 
	 * @return salt
	 */
	public short[] getSalt() {
		short[] result = new short[getSaltLength()];
		// Skips the 4-slot salt length.
		int saltStart = 0x0c + getDataSize() + 4;
		for (int i=0; i<result.length; i++) {
			result[i] = data[saltStart + i];
		}
		return result;
	}
	
	/**
	 * Shared by randomizeSalt and randomizeHash.
	 */
	private Random random = new SecureRandom();
	/**
	 * Randomize the salt
	 */
	public void randomizeSalt() {
		// Overwrites the salt in place; its length and the array size do not change.
		int saltStart = 0x0c + getDataSize() + 4;
		int saltLength = getSaltLength();
		for (int i=0; i<saltLength; i++) {
			// TODO: this does not provide full key coverage
			data[saltStart + i] = (short)random.nextInt(0xFF);
		}
	}

	/**
	 * Get random hash.
	 * 
	 * @return hash
	 */
	public short[] getHash() {
		short[] result = new short[getSaltLength()];
		// The hash follows the salt and uses the salt length; there is no separate hash length
		// field.
		int hashStart = 0x0c + getDataSize() + 4 + getSaltLength();
		for (int i=0; i<result.length; i++) {
			result[i] = data[hashStart + i];
		}
		return result;
	}

	/**
	 * Randomize the hash value
	 */
	public void randomizeHash() {
		int saltLength = getSaltLength();
		int hashStart = 0x0c + getDataSize() + 4 + saltLength;
		for (int i=0; i<saltLength; i++) {
			// TODO: this does not provide full key coverage
			data[hashStart + i] = (short)random.nextInt(0xFF);
		}
	}

	/**
	 * Get iteration count
	 * 
	 * @return iteration count
	 */
	public long getIterationCount() {
		// Past the salt length, the salt and the equal-length hash; with a 0x20 section and salt
		// length 0x10 this is 0x50.
		int iterationStart = 0x0c + getDataSize() + 4 + 2*getSaltLength();
		return (int)ByteConversion.getLong(new short[] {
			data[iterationStart],
			data[iterationStart + 1],
			data[iterationStart + 2],
			data[iterationStart + 3]
		});
	}
	
	/**
	 * Get the verifier
	 * 
	 * @return verifier
	 */
	public short[] getVerifier() {
		// 0x14 slots when the provider type is 1, otherwise 0x20, placed after the 4-slot
		// iteration count.
		short[] result = new short[this.getProviderType() == 1 ? 0x14 : 0x20];
		int verifierStart = 0x0c + getDataSize() + 4 + 2*getSaltLength() + 4;
		for (int i=0; i<result.length; i++) {
			result[i] = data[verifierStart + i];
		}
		return result;
	}
	
	
	/**
	 * Computes the verifier from the given password and stores
	 * it in the blob.
	 * 
	 * @param password user password
	 */
	public void computeVerifier(String password) {
		long keySize = this.getKeySize();
		String hashAlgorithm = "SHA1";
		// The key comes from SHA1 over the password, the stored salt, the key size and the
		// iteration count.
		short[] key = CryptoHelper.deriveKey(hashAlgorithm, password, getSalt(), keySize, this.getIterationCount());
		// The stored hash is ECB-decrypted with that key; its SHA1 digest is then encrypted back.
		short[] encVal = CryptoHelper.ecbDecrypt(getHash(), key, keySize);
		
		short[] hashedVal = CryptoHelper.digestWithAlgorithm(hashAlgorithm, encVal);
		// zero-pad to 32 bytes
		short[] hashedPad = new short[32];
		// A SHA-1 digest is 20 bytes, so slots 20 to 31 of the pad stay zero.
		for (int i=0; i<hashedVal.length; i++) {
			hashedPad[i] = hashedVal[i];
		}
		
		// Only the first 0x14 or 0x20 slots of this result are stored, matching what getVerifier
		// reads.
		short[] decVal = CryptoHelper.ecbEncrypt(hashedPad, key, keySize);
		
		// write the decrypted value at the verifier offset
		int n = this.getProviderType() == 1 ? 0x14 : 0x20;
		// Same offset as getVerifier; the blob is not grown, so the verifier must already fit.
		int verifyOff = 0x0c + getDataSize() + 4 + 2*getSaltLength() + 4;

		for (int i=0; i<n; i++) {
			data[verifyOff + i] = decVal[i];
		}
	}
	

	/**
	 * Get text of blob, from 0x08
	 * 
	 * @return text
	 */
	public String getText() {
		String result = "";
		// Every slot from 0x08 to the end becomes one char, including length fields and binary
		// values.
		for (int i=8; i<data.length; i++) {
			result += (char)data[i];
		}
		return result;
	}
		
	/**
	 * Drops the array; accessors throw until setData is called again.
	 */
	public void clear() {
		data = null;
	}
}
