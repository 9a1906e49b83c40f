package com.solrilor.fixup.provider;

import com.solrilor.provider.jcecspversion;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 ** The "master class" for the provider.  The constructor registers
 ** the only Java crypto service offered by the provider - a
 ** <b>CipherSpi</b> implementation.  It is registered under
 ** "Cipher.RSA" as "com.solrilor.fixup.provider.nCRSACipherPrivateEncrypt".
 **
 ** @see com.solrilor.fixup.provider.nCRSACipherPrivateEncrypt
**/
public final class solriLorRSAPrivateEncrypt extends Provider {

  public solriLorRSAPrivateEncrypt() {
    super("solriLorRSAPrivateEncrypt", jcecspversion.version(),
          "RSA private key encrypt handling provider"
          );

    // Provider.put is permission-checked, so registration runs privileged to succeed under a
    // restrictive security manager.
    AccessController.doPrivileged(new PrivilegedAction() {
      public final Object run() {

        solriLorRSAPrivateEncrypt.this.put(
          "Cipher.RSA", "com.solrilor.fixup.provider.nCRSACipherPrivateEncrypt");

        // The PKCS#1 rsaEncryption OID resolves to the same RSA cipher entry.
        solriLorRSAPrivateEncrypt.this.put(
          "Alg.Alias.Cipher.OID.1.2.840.113549.1.1.1", "RSA");

        return null;
      }
    });
  }
}
