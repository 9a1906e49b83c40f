package com.solrilor.fixup.provider;

import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_Cmd_Args_ModExp;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ModExp;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.provider.Utils;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 ** The <b>CipherSpi</b> implementation which allows use of the
 ** <b>Cipher</b> class for nShield acceleration of RSA private key
 ** operations.  This uses a {@link java.security.Signature} instance
 ** behind the scenes for signature operations.
 **/
public class nCRSACipherPrivateEncrypt extends CipherSpi {

  // inner state
  protected Cipher cipher;
  protected Signature signature;
  protected RSAPublicKey modExpKey;

  /**
   ** Only "ECB" mode is accepted.
   *
   ** see javax.crypto.CipherSpi
   **/
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (!mode.equals("ECB")) {
      throw new NoSuchAlgorithmException(
        "nCRSACipherPrivateEncrypt only supports ECB mode, not "+mode);
    }
  }

  /**
   ** Only PKCS#1 padding is accepted.
   *
   ** see javax.crypto.CipherSpi
   **/
  protected void engineSetPadding(String padding)
  throws NoSuchPaddingException {
    // Three spellings of PKCS#1 padding are accepted.
    if (!padding.equals("PKCS#1") && !padding.equals("PKCS1") &&
        !padding.equals("PKCS1Padding")) {
      throw new NoSuchPaddingException(
        "nCRSACipherPrivateEncrypt only supports PKCS1Padding, not "+padding);
    }
  }

  /**
   ** Returns the size of an RSA key.
   *
   ** see javax.crypto.CipherSpi
   **/
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    if (!(key instanceof RSAPublicKey) && !(key instanceof RSAPrivateKey)) {
      throw new InvalidKeyException(
        "nCRSACipherPrivateEncrypt only supports RSA keys, not "+
        key.getClass().getName());
    }
    return Utils.getKeySize(key);
  }

  /**
   ** Delegates to the internal cipher.
   *
   ** see javax.crypto.CipherSpi
   **/
  protected int engineGetBlockSize() {
    // Block size, output size, IV and parameters exist only on the cipher path.
    if (cipher != null) {
      return cipher.getBlockSize();
    } else {
      throw new RuntimeException(
        "engineGetBlockSize called on Signature" );
    }
  }

  /**
   ** Delegates to the internal cipher.
   *
   ** see javax.crypto.CipherSpi
   **/
  protected int engineGetOutputSize(int inputLen) {
    if (cipher != null) {
      return cipher.getOutputSize(inputLen);
    } else {
      throw new RuntimeException(
        "engineGetOutputSize called on Signature" );
    }
  }

  /**
   ** Delegates to the internal cipher.
   *
   ** see javax.crypto.CipherSpi
   **/
  protected byte[] engineGetIV() {
    if (cipher != null) {
      return cipher.getIV();
    } else {
      throw new RuntimeException(
        "engineGetIV called on Signature" );
    }
  }

  /**
   ** Delegates to the internal cipher.
   *
   ** see javax.crypto.CipherSpi
   **/
  protected AlgorithmParameters engineGetParameters() {
    if (cipher != null) {
      return cipher.getParameters();
    } else {
      throw new RuntimeException(
        "engineGetParameters called on Signature" );
    }
  }

  /**
   ** Initialise the implementation
   **
   ** see javax.crypto.CipherSpi
   **/
  protected void engineInit(int opmode, Key key, SecureRandom random)
  throws InvalidKeyException {
    try {
      // After a successful init, exactly one of cipher, signature and modExpKey is non-null, and
      // every other method dispatches on which one. Public-key encrypt and private-key decrypt go
      // straight to the solriLorKM RSA cipher.
      if ((opmode == Cipher.ENCRYPT_MODE && key instanceof RSAPublicKey) ||
          (opmode == Cipher.DECRYPT_MODE && key instanceof RSAPrivateKey)) {
        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding","solriLorKM");
        cipher.init(opmode, key, random);
        signature = null;
        modExpKey = null;
      } else if (opmode == Cipher.ENCRYPT_MODE &&
                 key instanceof RSAPrivateKey) {
        // Private-key encrypt is produced by signing the input with RawRSA.
        signature = Signature.getInstance("RawRSA","solriLorKM");
        signature.initSign((PrivateKey)key);
        cipher = null;
        modExpKey = null;
      } else if (opmode == Cipher.DECRYPT_MODE &&
                 key instanceof RSAPublicKey) {
        // Public-key decrypt keeps only the key, and the exponentiation is done in modexp at
        // doFinal.
        modExpKey = (RSAPublicKey)key;
        cipher = null;
        signature = null;
      } else {
        throw new InvalidKeyException(
          "nCRSACipherPrivateEncrypt handles encrypt/decrypt with RSA keys");
      }
    } catch (GeneralSecurityException gsx) {
      // Only InvalidKeyException may leave this method, so any other failure, such as an
      // unavailable algorithm or provider, becomes unchecked.
      if (gsx instanceof InvalidKeyException)
        throw new InvalidKeyException(gsx.getMessage());
      else
        throw new RuntimeException(gsx.getMessage());
    }
  }

  /**
   ** Initialise the implementation
   **
   ** see javax.crypto.CipherSpi
   **/
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec,
                            SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Any parameters are rejected, and null falls through to the plain init.
    if (spec != null) {
      throw new InvalidAlgorithmParameterException(
        "nCRSACipherPrivateEncrypt does not except any AlgorithmParameters");
    } else {
      engineInit(opmode, key, random);
    }
  }

  /**
   ** Initialise the implementation
   **
   ** see javax.crypto.CipherSpi
   **/
  protected void engineInit(int opmode, Key key, AlgorithmParameters parameters,
                            SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (parameters != null) {
      throw new InvalidAlgorithmParameterException(
        "nCRSACipherPrivateEncrypt does not except any AlgorithmParameters");
    } else {
      engineInit(opmode, key, random);
    }
  }

  /**
   ** Pass the update on to the internal cipher
   **
   ** see javax.crypto.CipherSpi
   **/
  protected byte[] engineUpdate(byte[] in, int inOffset, int inLen) {
    // Only the cipher path buffers updates. The signature and modexp paths must receive all input
    // in a single doFinal call.
    if (cipher != null) {
      return cipher.update(in, inOffset, inLen);
    } else {
      throw new RuntimeException("engineUpdate called on Signature");
    }
  }

  /**
   ** Pass the update on to the internal cipher
   **
   ** see javax.crypto.CipherSpi
   **/
  protected int engineUpdate(byte[] in, int inOffset, int inLen,
                             byte[] out, int outOffset)
  throws ShortBufferException {
    if (cipher != null) {
      return cipher.update(in, inOffset, inLen, out, outOffset);
    } else {
      throw new RuntimeException("engineUpdate called on Signature");
    }

  }

  /**
   ** Perform the true operation.
   **
   ** see javax.crypto.CipherSpi
   **/
  protected byte[] engineDoFinal(byte[] in, int inOffset, int inLen)
  throws IllegalBlockSizeException, BadPaddingException {
    if (cipher != null) {
      // The JCA hands a null input for doFinal() after updates.
      return in == null ? cipher.doFinal() : cipher.doFinal(in, inOffset, inLen);
    } else if (modExpKey != null) {
      // modexp returns null when the recovered block lacks valid type 1 padding, and that is
      // reported as BadPaddingException.
      byte[] unpacked = modexp(in, inOffset, inLen);
      if (unpacked == null) {
        throw new BadPaddingException("invalid PKCS#1 block type 1 padding");
      }
      return unpacked;
    } else {
      try {
        signature.update(in, inOffset, inLen);
        return signature.sign();
      } catch (SignatureException signaturex) {
        throw new RuntimeException(signaturex.getMessage());
      }
    }
  }

  /**
   ** Perform the true operation.
   **
   ** see javax.crypto.CipherSpi
   **/
  protected int engineDoFinal(byte[] in, int inOffset, int inLen,
                              byte[] out, int outOffset)
  throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    // The operation completes before the buffer is checked, so on ShortBufferException the input
    // has already been consumed and the result is discarded.
    byte[] result = engineDoFinal(in, inOffset, inLen);
    if (result.length > (out.length - outOffset)) {
      throw new ShortBufferException("output buffer to small, " +
                                     "requires length "+result.length);
    }
    System.arraycopy(result,0,out,outOffset,result.length);
    return result.length;
  }

  /**
   ** Delegates to the internal cipher.
   **
   ** see javax.crypto.CipherSpi
   **/
  protected byte[] engineWrap(Key key)
  throws IllegalBlockSizeException, InvalidKeyException {
    if (cipher != null) {
      return cipher.wrap(key);
    } else {
      throw new RuntimeException("engineUnwrap called on Signature");
    }
  }

  /**
   ** Delegates to the internal cipher.
   **
   ** see javax.crypto.CipherSpi
   **/
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                             int wrappedKeyType)
  throws InvalidKeyException, NoSuchAlgorithmException {
    if (cipher != null) {
      return cipher.unwrap(wrappedKey, wrappedKeyAlgorithm,
                           wrappedKeyType);
    } else {
      throw new RuntimeException("engineUnwrap called on Signature");
    }
  }

  /**
   ** Performs modular exponential operation using supplied public key.
   **/
  private final byte[] modexp(byte[] in, int inOffset, int inLen) {
    byte[] input = new byte[inLen];
    // Only the requested slice is copied, so offset and length are honoured before the bytes are
    // converted.
    System.arraycopy(in, inOffset, input, 0, inLen);

    M_Bignum data = myToRSABignum(input);
    // Exponent and modulus come from the public key, so the command computes data^e mod n.
    M_Bignum exponent = new M_Bignum(modExpKey.getPublicExponent());
    M_Bignum modulus = new M_Bignum(modExpKey.getModulus());

    M_Command req=new M_Command(1L,0L,new
      M_Cmd_Args_ModExp(data,exponent,modulus));

    byte[] result=((M_Cmd_Reply_ModExp)Utils.transact(req).reply).r.value.toByteArray();
    return pkcs1Unpack(result);
  }

  /**
   ** Turns a big endian byte array into a M_Bignum
   **/
  private static final M_Bignum myToRSABignum(byte[] oldval) {
    byte[] newval;
    // A set top bit would make BigInteger read the bytes as negative, so a zero byte is prepended.
    // For example, {0x80} becomes {0x00,0x80}, which is 128 rather than -128.
    if (oldval.length > 0 && (oldval[0] & 0x80) == 0x80) {
        newval = new byte[oldval.length + 1];
        newval[0] = (byte)0;
        System.arraycopy(oldval, 0, newval, 1, oldval.length);
    } else {
        newval = oldval;
    }
    return new M_Bignum(new BigInteger(newval));
  }

  /**
   ** Checks the PKCS#1 block type 1 padding in data and returns the bytes
   ** after it, or null if the padding is malformed.
   **/
  private final byte[] pkcs1Unpack(byte[] data) {
    // k is the modulus length in whole bytes, rounding bits up. A 2048-bit modulus gives 256, so a
    // well-formed block here is 255 bytes long.
    int k = (modExpKey.getModulus().bitLength() + 7) / 8;
    // the leading zero byte is dropped by BigInteger.toByteArray()
    if (data.length != k - 1 || data.length == 0 || data[0] != (byte)0x01) {
      return null;
    }
    int i = 1;
    while (i < data.length && data[i] == (byte)0xFF) {
      i++;
    }
    // At least eight 0xFF bytes (indices 1 to 8, so i reaches 9) and a zero separator inside the
    // array are required. A zero in the last byte yields an empty payload.
    if (i < 9 || i >= data.length || data[i] != (byte)0) {
      return null;
    }
    byte[] rv = new byte[data.length - (i+1)];
    System.arraycopy(data, i+1, rv, 0, rv.length);
    return rv;
  }

}
