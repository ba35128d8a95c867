package ObnoTec.Util.Crypto;

import ObnoTec.Util.Conversion.BinaryConversion;
import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.Util.logging.ErrorLogger;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class contains cryptographic functions and algorithm support
 * methods: XOR checksum, CRC16, RotL15, RotL/RotR Encryption, SHA-1
 * block hashing, HMAC, AES block decryption, etc.
 *
 */
public class CryptoHelper
{
    private static short[] defaultPad;


    public static int xorChecksum( String text )
    {
        short[] intArray = new short[text.length()];
        int resp = 0;

        for ( int i = 0; i < text.length(); ++i )
        {
            intArray[i] = (short)BinaryConversion.RotateLeft( text.charAt( i ), i + 1, 15 );

            if ( i == 0 )
            {
                resp = (int)intArray[i];
            }
            else
            {
                resp ^= (int)intArray[i];
            }
        }

        resp ^= text.length();
        resp ^= 0xCE4B;

        return resp;
    }


    public static int crc16( String text )
    {
        int resp = 0;
        int v1 = 0x8000;
        int v2 = 0xFFFF;
        int len = text.length();
        short[] word = new short[text.length()];

        for ( int i = len - 1; i >= 0; --i )
        {
            word[i] = (short)( text.charAt( i ) & 0x7F );

            int j = 0;
            do
            {
                v1 = (int)BinaryConversion.RotateLeft( v1, 1, 16 );

                if ( v1 % 2 == 1 )
                {
                    v1 ^= 0x1020;
                }

                v2 = (int)BinaryConversion.RotateLeft( v2, 1, 16 );

                if ( v2 % 2 == 1 )
                {
                    v2 ^= 0x1020;
                }

                if ( ( word[i] >> j ) % 2 == 1 )
                {
                    resp ^= v1;
                }
            }
            while ( ++j < 8 );
        }

        return (resp ^ v2);
    }


    public static boolean checksumMatches( String text, int crc, int xor )
    {
        if ( crc != crc16( text ) )
        {
            return (false);
        }

        if ( xor != xorChecksum( text ) )
        {
            return (false);
        }

        return (true);
    }


    public static short[] buildKeyBlock( String pass, int counter )
    {
        int passLen = pass.length();
        short[] block = new short[16];

        for ( int i = 0; i < passLen; ++i )
        {
            block[i] = (short)pass.charAt( i );
        }

        for ( int i = passLen; i < 16; ++i )
        {
            block[i] = defaultPad[i - passLen];
        }

        short v1 = (short)( counter % 256 );
        short v2 = (short)( ( counter >> 8 ) % 256 );

        for ( int i = 0; i < 16; i += 2 )
        {
            block[i] ^= v1;
            block[i + 1] ^= v2;
        }

        for ( int i = 0; i < 16; ++i )
        {
            block[i] = (short)BinaryConversion.RotateLeft( block[i], 2, 8 );
        }

        return (block);
    }


    public static short[] rotateDecrypt( short[] state, long offset, short[] data )
    {
        int i = (int)( offset + data.length ) & 0x0F;
        short[] result = new short[data.length];

        for ( int k = 0; k < data.length; ++k )
        {
            if ( k == data.length )
            {
                return (result);
            }

            result[k] = (short)( data[k] ^ state[i] );
            result[k] = (short)BinaryConversion.RotateRight( result[k], 3, 8 );
           
            i = ( i + 1 ) & 0x0F;
        }

        return (result);
    }


    public static short[] rotateEncrypt( short[] state, long offset, short[] data )
    {
        int i = (int)( offset + data.length ) & 0x0F;
        short[] result = new short[data.length];

        for ( int k = 0; k < data.length; ++k )
        {
            if ( k == data.length )
            {
                return (result);
            }

            result[k] = (short)BinaryConversion.RotateLeft( data[k], 3, 8 );
            result[k] = (short)( result[k] ^ state[i] );
            
            i = ( i + 1 ) & 0x0F;
        }

        return (result);
    }


    public static Md5Core.Md5State md5Blocks( String pass, short[] state )
    {
        Md5Core.Md5State output = new Md5Core.Md5State();
        Md5Core.initialize( output );

        short[] data = new short[64];
        packString( pass, data );

        Md5Core.Md5State internal = new Md5Core.Md5State();
        Md5Core.initialize( internal );
        Md5Core.update( internal, data );
        Md5Core.finish( internal );

        int offset = 0;
        int n = 5;
        int last = 0;

        while ( offset != 16 )
        {
            if ( 64 - offset < 5 )
            {
                n = 64 - offset;
            }

            for ( int k = 0; k < n; ++k )
            {
                data[k + offset] = internal.words[k + last];
            }

            offset += n;

            if ( offset == 64 )
            {
                Md5Core.update( output, data );
                last = n;
                n = 5 - n;
                offset = 0;
            }
            else
            {
                last = 0;
                n = 5;

                for ( int k = 0; k < 16; ++k )
                {
                    data[k + offset] = state[k];
                }

                offset += 16;
            }
        }

        data[16] = (short)0x80;

        for ( int k = 17; k < 64; ++k )
        {
            data[k] = (short)0x00;
        }

        data[56] = (short)0x80;
        data[57] = (short)0x0a;

        Md5Core.update( output, data );
        Md5Core.finish( output );

        return (output);
    }


    public static boolean verifyBlock( Rc4Core.Rc4State state, short[] buff, short[] checksum )
    {
        short[] temp = new short[64];

        for ( int i = 0; i < 16; ++i )
        {
            temp[i] = buff[i];
        }

        Rc4Core.apply( temp, 16, state );
        Rc4Core.apply( checksum, 16, state );

        temp[16] = (short)0x80;
        temp[56] = (short)0x80;

        Md5Core.Md5State sha = new Md5Core.Md5State();
        Md5Core.initialize( sha );
        Md5Core.update( sha, temp );
        Md5Core.finish( sha );

        for ( int i = 0; i < checksum.length; ++i )
        {
            if ( sha.words[i] != checksum[i] )
            {
                return (false);
            }
        }

        return (true);
    }


    private static void packString( String str, short[] data )
    {
        int strLenInBytes;

        for ( strLenInBytes = 0; strLenInBytes < str.length(); ++strLenInBytes )
        {
            data[2 * strLenInBytes] = (short)( str.charAt( strLenInBytes ) & 0x00FF );
            data[2 * strLenInBytes + 1] = (short)( str.charAt( strLenInBytes ) >> 8 & 0x00FF );
        }

        data[2 * strLenInBytes] = (short)0x80;
        data[56] = (short)( strLenInBytes << 4 );
    }


    public static Rc4Core.Rc4State deriveKeyState( int counter, Md5Core.Md5State state )
    {
        Md5Core.Md5State sha = new Md5Core.Md5State();

        short[] words = new short[64];

        for ( int i = 0; i < 5; ++i )
        {
            words[i] = state.words[i];
        }

        words[5] = (short)( counter & 0x00FF );
        words[6] = (short)( counter >> 8 & 0x00FF );
        words[7] = (short)( counter >> 16 & 0x00FF );
        words[8] = (short)( counter >> 24 & 0x00FF );

        words[9] = (short)0x80;
        words[56] = (short)0x48;

        Md5Core.initialize( sha );
        Md5Core.update( sha, words );
        Md5Core.finish( sha );

        Rc4Core.Rc4State resp = new Rc4Core.Rc4State( 0, 0, counter );
        Rc4Core.setKey( sha.words, resp );

        return (resp);
    }


    public static Rc4Core.Rc4State processBlocks( Rc4Core.Rc4State resp, Md5Core.Md5State state, long offset, short[] output, long random )
    {
        if ( offset + random > ( resp.counter + 1 ) * 1024 )
        {
            int i = (int)( ( resp.counter + 1 ) * 1024 - offset );
            Rc4Core.apply( output, i, resp );

            int remainder = (int)( ( output == null ? random : output.length ) - i );

            while ( remainder > 0 )
            {
                int n = Math.min( 1024, remainder );

                if ( null != output )
                {
                    short[] block = new short[n];

                    for ( int k = 0; k < block.length; ++k )
                    {
                        block[k] = output[i + k];
                    }

                    resp.counter++;

                    resp = deriveKeyState( resp.counter, state );
                    Rc4Core.apply( block, n, resp );

                    for ( int k = 0; k < block.length; ++k )
                    {
                        output[i + k] = block[k];
                    }
                }
                else
                {
                    resp.counter++;

                    resp = deriveKeyState( resp.counter, state );
                    Rc4Core.apply( null, n, resp );
                }

                i += n;
                remainder -= n;
            }

            return (resp);
        }

        Rc4Core.apply( output, random, resp );

        return (resp);
    }


    public static short[] deriveKey( String algorithm, String password, short[] salt, long keySize, long dataSize )
    {
        // an empty password to open stands for the default one Excel tries by itself, as in XLS files
        if ( password.length() == 0 )
        {
            password = "VelvetSweatshop";
        }

        try
        {
            short[] hash = hashWithSalt( algorithm, salt, password );

            for ( int i = 0; i < 50000; ++i )
            {
                hash = hashWithCounter( algorithm, i, hash );
            }

            hash = hashWithIteration( algorithm, hash, 0 );
            short[] derivedKey = deriveKeyFromHash( hash, keySize );
            short[] result = new short[(int)keySize / 8];

            for ( int i = 0; i < result.length; ++i )
            {
                result[i] = derivedKey[i];
            }

            return result;
        }
        catch ( Exception ex )
        {
            ErrorLogger.log( ex );
        }

        return (null);
    }


    private static short[] hashWithSalt( String algorithm, short[] salt, String password )
    {
        int saltLen = salt.length;
        short[] result = new short[saltLen + 2 * password.length()];

        for ( int i = 0; i < saltLen; ++i )
        {
            result[i] = salt[i];
        }

        for ( int i = 0; i < password.length(); ++i )
        {
            result[saltLen + 2 * i] = (short)( password.charAt( i ) & 0xFF );
            result[saltLen + 2 * i + 1] = (short)( password.charAt( i ) >> 8 & 0xFF );
        }

        return (digestWithAlgorithm( algorithm, result ));
    }


    private static short[] hashWithCounter( String algorithm, int iterationCount, short[] passphraseAndSalt )
    {
        short[] result = new short[passphraseAndSalt.length + 4];
        short[] iterationBytes = ByteConversion.getBytes( iterationCount, 4 );

        for ( int i = 0; i < 4; ++i )
        {
            result[i] = iterationBytes[i];
        }

        for ( int i = 0; i < passphraseAndSalt.length; ++i )
        {
            result[4 + i] = passphraseAndSalt[i];
        }

        return (digestWithAlgorithm( algorithm, result ));
    }


    public static short[] hashWithIteration( String algorithm, short[] passphraseAndSalt, int i )
    {
        short[] result = new short[passphraseAndSalt.length + 4];

        for ( int j = 0; j < passphraseAndSalt.length; ++j )
        {
            result[j] = passphraseAndSalt[j];
        }

        short[] iterationBytes = ByteConversion.getBytes( i, 4 );

        for ( int j = 0; j < iterationBytes.length; ++j )
        {
            result[passphraseAndSalt.length + j] = iterationBytes[j];
        }

        return (digestWithAlgorithm( algorithm, result ));
    }


    public static short[] digestWithAlgorithm( String algorithm, short[] input )
    {
        try
        {
            if ( algorithm.equals( "SHA1" ) )
            {
                BlockHashCore.BlockHashState state = sha1Hash( input );
                return state.words;
            }
            else
            {
                MessageDigest md = MessageDigest.getInstance( algorithm.replaceAll( "SHA", "SHA-" ) );

                byte[] byteInput = new byte[input.length];

                for ( int i = 0; i < input.length; ++i )
                {
                    byteInput[i] = (byte)input[i];
                }

                byte[] digestBytes = md.digest( byteInput );
                short[] digestShorts = new short[digestBytes.length];

                for ( int i = 0; i < digestShorts.length; ++i )
                {
                    digestShorts[i] = digestBytes[i];
                }

                return (digestShorts);
            }
        }
        catch ( Exception ex )
        {
            throw new IllegalArgumentException( ex );
        }
    }


    private static short[] deriveKeyFromHash( short[] hash, long keySize )
    {
        short innerPadMask = 0x36;
        short outerPadMask = 0x5C;
        int blockSize = 64;

        short[] resultBytes = new short[blockSize];

        for ( int i = 0; i < resultBytes.length; ++i )
        {
            resultBytes[i] = (short)( i < hash.length ? hash[i] ^ innerPadMask : innerPadMask );
        }

        short[] resultHash = digestWithAlgorithm( "SHA1", resultBytes );

        // X1 alone is enough when it is as long as the key; AES-192/256 keys take X1 + X2
        if ( resultHash.length >= (int)keySize / 8 )
        {
            return (resultHash);
        }

        for ( int i = 0; i < resultBytes.length; ++i )
        {
            resultBytes[i] = (short)( ( i < hash.length ? hash[i] ^ outerPadMask : outerPadMask ) & 0xFF );
        }

        short[] finalHash = digestWithAlgorithm( "SHA1", resultBytes );
        short[] result = new short[resultHash.length + finalHash.length];

        int len = resultHash.length;

        for ( int i = 0; i < len; ++i )
        {
            result[i] = resultHash[i];
        }

        len = finalHash.length;

        for ( int i = 0; i < len; ++i )
        {
            result[resultHash.length + i] = finalHash[i];
        }

        return (result);
    }


    public static byte[] deriveKeyBytes( String algorithm, String passphrase, short[] salt, byte[] iv, long keySize, int iterationCount )
    {
        short[] passphraseAndSalt = hashWithSalt( algorithm, salt, passphrase );

        for ( int i = 0; i < iterationCount; ++i )
        {
            passphraseAndSalt = hashWithCounter( algorithm, i, passphraseAndSalt );
        }

        short[] hash = hashWithBytes( algorithm, passphraseAndSalt, iv );
        byte[] result = new byte[(int)keySize / 8];

        if ( hash.length < (long)( keySize / 8 ) )
        {
            for ( int i = 0; i < hash.length; ++i )
            {
                result[i] = (byte)hash[i];
            }

            for ( int i = hash.length; i < result.length; ++i )
            {
                result[i] = (byte)0x36;
            }

            return (result);
        }
        else if ( hash.length >= (long)( keySize / 8 ) )
        {
            for ( int i = 0; i < result.length; ++i )
            {
                result[i] = (byte)hash[i];
            }

            return (result);
        }

        return (result);
    }


    private static short[] hashWithBytes( String algorithm, short[] passphrase, byte[] iv )
    {
        short[] passwordAndIV = new short[passphrase.length + iv.length];

        for ( int i = 0; i < passphrase.length; ++i )
        {
            passwordAndIV[i] = passphrase[i];
        }

        for ( int i = 0; i < iv.length; ++i )
        {
            passwordAndIV[passphrase.length + i] = iv[i];
        }

        return (digestWithAlgorithm( algorithm, passwordAndIV ));
    }


    public static boolean verifyHmac( short[] key, short[] hmac, short[] encryptedVerifierHash, long keySize )
    {
        short[] temp = ecbDecrypt( hmac, key, keySize );
        short[] data = new short[16];

        for ( int i = 0; i < data.length; ++i )
        {
            data[i] = temp[i];
        }

        short[] hash = ecbDecrypt( encryptedVerifierHash, key, keySize );
        hmac = digestWithAlgorithm( "SHA1", data );

        for ( int i = 0; i < hmac.length; ++i )
        {
            if ( hash[i] != hmac[i] )
            {
                return (false);
            }
        }

        return (true);
    }


    public static short[] ecbDecrypt( short[] data, short[] key, long keySize )
    {
        return (ecbDecryptRange( data, 0, data.length, key, keySize ));
    }


    public static short[] ecbDecryptRange( short[] data, int start, int length, short[] key, long keySize )
    {
        AesEcbCipher sc = new AesEcbCipher();
        AesEcbCipher.CipherKey state = new AesEcbCipher.CipherKey();
        sc.setKey( key, state, 1 );

        return (sc.decrypt( data, state, key.length, start ));
    }


    public static short[] ecbEncrypt( short[] data, short[] key, long keySize )
    {
        return (ecbEncryptRange( data, 0, data.length, key, keySize ));
    }


    public static short[] ecbEncryptRange( short[] data, int start, int length, short[] key, long keySize )
    {
        AesEcbCipher sc = new AesEcbCipher();
        AesEcbCipher.CipherKey state = new AesEcbCipher.CipherKey();
        sc.setKey( key, state, 0 );

        return (sc.encrypt( data, state, key.length, start ));
    }


    public static BlockHashCore.BlockHashState sha1Hash( short[] data )
    {
        short[] paddingBytes = new short[64];
        BlockHashCore.BlockHashState state = new BlockHashCore.BlockHashState();
        BlockHashCore.initialize( state );

        padMessage( data, paddingBytes, state );
        BlockHashCore.update( state, paddingBytes );

        BlockHashCore.finish( state );

        return (state);
    }


    private static void padMessage( short[] data, short[] paddingBytes, BlockHashCore.BlockHashState state )
    {
        int i;

        // every whole 64-byte block goes into the hash; the rest is padded below
        for ( i = 0; i < data.length; ++i )
        {
            paddingBytes[i & 0x3F] = (short)( data[i] & 0x00FF );

            if ( ( i & 0x3F ) == 0x3F )
            {
                BlockHashCore.update( state, paddingBytes );
            }
        }

        int index = i & 0x3F;
        paddingBytes[index] = (short)0x80;

        if ( index >= 56 )
        {
            for ( int k = (int)( index + 1 ); k < paddingBytes.length; ++k )
            {
                paddingBytes[k] = (short)0x0;
            }

            BlockHashCore.update( state, paddingBytes );
            BlockHashCore.finish( state );

            for ( int k = 0; k < 56; ++k )
            {
                paddingBytes[k] = (short)0x0;
            }
        }
        else
        {
            for ( int k = (int)( index + 1 ); k < 56; ++k )
            {
                paddingBytes[k] = (short)0x0;
            }
        }

        int length = i << 3;

        // message length in bits, stored big-endian in the last four bytes
        for ( int k = 0; k < 4; ++k )
        {
            paddingBytes[63 - k] = (short)( length >>> ( 8 * k ) & 0xFF );
        }

        paddingBytes[56] = (short)0x0;
        paddingBytes[57] = (short)0x0;
        paddingBytes[58] = (short)0x0;
        paddingBytes[59] = (short)0x0;
    }


    public static byte[] aesDecrypt( Cipher c, byte[] keyBytes, byte[] ivBytes, byte[] txtBytes )
    {
        try
        {
            SecretKeySpec keySpec = new SecretKeySpec( keyBytes, "AES" );
            IvParameterSpec ivSpec = new IvParameterSpec( ivBytes );
            c.init( Cipher.DECRYPT_MODE, keySpec, ivSpec );

            return (c.doFinal( txtBytes ));
        }
        catch ( Exception ex )
        {
            ErrorLogger.log( ex );
        }

        return (null);
    }


    public static boolean verifyAesBlocks( Cipher c, String algo, String pass, short[] salt, long keySize, int spinCount, String verifierHashInput, String verifierHashValue )
    {
        byte[] saltBytes = new byte[salt.length];

        for ( int i = 0; i < salt.length; ++i )
        {
            saltBytes[i] = (byte)salt[i];
        }

        byte[] fileBytes = Base64.getDecoder().decode( verifierHashInput );

        // the block keys of the verifier input and of its hash (MS-OFFCRYPTO 2.3.4.13)
        byte[] inputBlock = { (byte)0xfe, (byte)0xa7, (byte)0xd2, (byte)0x76, (byte)0x3b, (byte)0x4b, (byte)0x9e, (byte)0x79 };
        byte[] hashBlock = { (byte)0xd7, (byte)0xaa, (byte)0x0f, (byte)0x6d, (byte)0x30, (byte)0x61, (byte)0x34, (byte)0x4e };
        fileBytes = aesDecrypt( c, deriveKeyBytes( algo, pass, salt, inputBlock, keySize, spinCount ), saltBytes, fileBytes );

        if ( fileBytes == null )
        {
            return (false);
        }

        short[] fileBlocks = new short[fileBytes.length];

        for ( int i = 0; i < fileBytes.length; ++i )
        {
            fileBlocks[i] = (short)( fileBytes[i] );
        }

        short[] hmacBytes = digestWithAlgorithm( algo, fileBlocks );
        fileBytes = Base64.getDecoder().decode( verifierHashValue );

        fileBytes = aesDecrypt( c, deriveKeyBytes( algo, pass, salt, hashBlock, keySize, spinCount ), saltBytes, fileBytes );

        if ( fileBytes == null )
        {
            return (false);
        }

        for ( int i = 0; i < hmacBytes.length; ++i )
        {
            if ( fileBytes[i] != (byte)hmacBytes[i] )
            {
                return (false);
            }
        }

        return (true);
    }

    static
    {
        defaultPad = new short[15];
        defaultPad[0] = (short)0xBB;
        defaultPad[1] = (short)0xFF;
        defaultPad[2] = (short)0xFF;
        defaultPad[3] = (short)0xBA;
        defaultPad[4] = (short)0xFF;
        defaultPad[5] = (short)0xFF;
        defaultPad[6] = (short)0xB9;
        defaultPad[7] = (short)0x80;
        defaultPad[9] = (short)0xBE;
        defaultPad[10] = (short)0x0F;
        defaultPad[12] = (short)0xBF;
        defaultPad[13] = (short)0x0F;
    }
}
