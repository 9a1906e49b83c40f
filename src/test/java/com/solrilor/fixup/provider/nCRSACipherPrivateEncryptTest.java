/*
 * Tests the Cipher provider named solriLorRSAPrivateEncrypt: RSA with PKCS#1 padding in both key
 * directions, with the JDK's SunJCE used as the reference for the private-key direction. A single
 * @BeforeAll step installs the solriLorKM provider and then the provider under test. It also
 * creates one 2048-bit key pair, held in the static keys field and shared by every test. Each test
 * then gets its ciphers through cipher(), which asks for "RSA" from the provider under test by
 * name.
 */
package com.solrilor.fixup.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrilor.provider.jcecspversion;
import com.solrilor.provider.solriLorKM;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class nCRSACipherPrivateEncryptTest {

  static final String NAME = "solriLorRSAPrivateEncrypt";
  static final byte[] INPUT = "the input".getBytes(StandardCharsets.UTF_8);
  static KeyPair keys;

  @BeforeAll
  static void install() throws Exception {
    Security.addProvider(new solriLorKM());
    Security.addProvider(new solriLorRSAPrivateEncrypt());
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // The 2048-bit size fixes every block at 256 bytes, the figure the length checks below rely
    // on.
    generator.initialize(2048);
    keys = generator.generateKeyPair();
  }

  static Cipher cipher(int mode, Key key) throws Exception {
    Cipher cipher = Cipher.getInstance("RSA", NAME);
    cipher.init(mode, key);
    return cipher;
  }

  /** The JDK's own RSA with the private key, over a block that is padded already or not at all. */
  static byte[] jdkPrivateEncrypt(String transformation, byte[] block) throws Exception {
    // SunJCE with the private key gives ciphertext made independently of the provider under test,
    // so its public-key decrypt is checked against another implementation.
    Cipher jdk = Cipher.getInstance(transformation, "SunJCE");
    jdk.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
    return jdk.doFinal(block);
  }

  @Test
  void installsUnderItsNameVersionAndOid() throws Exception {
    // The provider must report the same version number that jcecspversion gives.
    assertEquals(jcecspversion.version(), Security.getProvider(NAME).getVersion());
    // 1.2.840.113549.1.1.1 is the rsaEncryption object identifier, so the algorithm must also
    // resolve under that alias.
    Cipher byOid = Cipher.getInstance("OID.1.2.840.113549.1.1.1", NAME);
    assertEquals(NAME, byOid.getProvider().getName());
    assertEquals(nCRSACipherPrivateEncrypt.class.getName(),
                 Security.getProvider(NAME).getService("Cipher", "OID.1.2.840.113549.1.1.1").getClassName());
  }

  @Test
  void publicEncryptWithUpdateThenPrivateDecrypt() throws Exception {
    Cipher encrypt = cipher(Cipher.ENCRYPT_MODE, keys.getPublic());
    // A 2048-bit modulus gives 2048 / 8 = 256 output bytes, whatever the 9-byte input.
    assertEquals(256, encrypt.getOutputSize(INPUT.length));
    // The 9 input bytes go in as 4 and then 5, so buffered update calls must join up before
    // doFinal.
    encrypt.update(INPUT, 0, 4);
    encrypt.update(INPUT, 4, INPUT.length - 4);
    byte[] encrypted = encrypt.doFinal();
    assertArrayEquals(INPUT, cipher(Cipher.DECRYPT_MODE, keys.getPrivate()).doFinal(encrypted));
  }

  @Test
  void privateEncryptIsDecryptedByAnyPublicKeyDecrypt() throws Exception {
    byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, keys.getPrivate()).doFinal(INPUT);
    assertArrayEquals(INPUT, cipher(Cipher.DECRYPT_MODE, keys.getPublic()).doFinal(encrypted));
    // SunJCE's own public-key PKCS1 decrypt must accept the result, so the padding must be
    // standard block type 1.
    Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
    jdk.init(Cipher.DECRYPT_MODE, keys.getPublic());
    assertArrayEquals(INPUT, jdk.doFinal(encrypted));
  }

  @Test
  void publicDecryptOfTheJdksPrivateEncryptHonoursOffset() throws Exception {
    byte[] encrypted = jdkPrivateEncrypt("RSA/ECB/PKCS1Padding", INPUT);
    // The ciphertext starts 3 bytes into a larger array, so decrypt must read from the given
    // offset and length, not from index 0.
    byte[] shifted = new byte[encrypted.length + 3];
    System.arraycopy(encrypted, 0, shifted, 3, encrypted.length);
    assertArrayEquals(INPUT, cipher(Cipher.DECRYPT_MODE, keys.getPublic()).doFinal(shifted, 3, encrypted.length));
  }

  /** A 256-byte block: 00, the type, ffCount bytes of filler, the separator, then the input. */
  static byte[] block(int type, int ffCount, int filler, int separator) {
    // Byte 0 stays zero, which keeps the block's value below a 2048-bit modulus. For block(1, 8,
    // 0xFF, 0) the layout is 00 01, then eight FF, then 00, then 245 bytes of 0x42.
    byte[] block = new byte[256];
    block[1] = (byte)type;
    Arrays.fill(block, 2, 2 + ffCount, (byte)filler);
    Arrays.fill(block, 2 + ffCount, 256, (byte)0x42);
    // The separator overwrites the first 0x42 byte, so the data after it is 256 - 3 - ffCount
    // bytes long.
    block[2 + ffCount] = (byte)separator;
    return block;
  }

  @Test
  void publicDecryptChecksBlockTypeOnePadding() throws Exception {
    Cipher decrypt = cipher(Cipher.DECRYPT_MODE, keys.getPublic());
    // Eight 0xFF bytes are the least that is accepted, and the bytes after the separator come back.
    byte[] shortest = decrypt.doFinal(jdkPrivateEncrypt("RSA/ECB/NoPadding", block(1, 8, 0xFF, 0)));
    // 2 header bytes + 8 filler + 1 separator = 11, leaving the 245 bytes of 0x42.
    assertEquals(256 - 11, shortest.length);
    for (byte[] bad : new byte[][] {
           block(2, 100, 0x17, 0),  // block type 2, the padding of public-key encryption
           block(1, 7, 0xFF, 0),    // too few 0xFF bytes
           block(1, 253, 0xFF, 0xFF)}) { // no zero separator
      assertThrows(BadPaddingException.class,
                   () -> decrypt.doFinal(jdkPrivateEncrypt("RSA/ECB/NoPadding", bad)));
    }
  }

  @Test
  void acceptsEcbAndPkcs1PaddingOnly() throws Exception {
    Cipher.getInstance("RSA/ECB/PKCS1", NAME);
    Cipher.getInstance("RSA/ECB/PKCS#1", NAME);
    Cipher.getInstance("RSA/ECB/PKCS1Padding", NAME);
    // A mode other than ECB fails as NoSuchAlgorithmException, while a padding other than PKCS1
    // fails as NoSuchPaddingException.
    assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("RSA/CBC/PKCS1Padding", NAME));
    assertThrows(NoSuchPaddingException.class, () -> Cipher.getInstance("RSA/ECB/OAEPPadding", NAME));
  }

  @Test
  void refusesParametersOtherKeysAndOtherModes() throws Exception {
    Cipher cipher = Cipher.getInstance("RSA", NAME);
    OAEPParameterSpec spec = OAEPParameterSpec.DEFAULT;
    AlgorithmParameters parameters = AlgorithmParameters.getInstance("OAEP");
    parameters.init(spec);
    assertThrows(InvalidAlgorithmParameterException.class,
                 () -> cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic(), spec));
    assertThrows(InvalidAlgorithmParameterException.class,
                 () -> cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic(), parameters));
    SecretKeySpec aes = new SecretKeySpec(new byte[16], "AES");
    assertThrows(InvalidKeyException.class, () -> cipher.init(Cipher.ENCRYPT_MODE, aes));
    assertThrows(InvalidKeyException.class, () -> cipher.init(Cipher.WRAP_MODE, keys.getPublic()));
    // The test builds the SPI directly, since Cipher has no public way to call engineGetKeySize.
    nCRSACipherPrivateEncrypt spi = new nCRSACipherPrivateEncrypt();
    assertEquals(2048, spi.engineGetKeySize(keys.getPrivate()));
    assertThrows(InvalidKeyException.class, () -> spi.engineGetKeySize(aes));
  }

  @Test
  void updateAndSizesOnlyOnTheCipherPathAndShortBuffers() throws Exception {
    Cipher privateEncrypt = cipher(Cipher.ENCRYPT_MODE, keys.getPrivate());
    // Encrypting with the private key must reject update with a RuntimeException, as must
    // getOutputSize when decrypting with the public key.
    assertThrows(RuntimeException.class, () -> privateEncrypt.update(INPUT));
    Cipher publicDecrypt = cipher(Cipher.DECRYPT_MODE, keys.getPublic());
    assertThrows(RuntimeException.class, () -> publicDecrypt.getOutputSize(256));
    assertThrows(ShortBufferException.class,
                 () -> privateEncrypt.doFinal(INPUT, 0, INPUT.length, new byte[255]));
  }
}
