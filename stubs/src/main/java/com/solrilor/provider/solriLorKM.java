// Stand-in for the installed key-management provider "solriLorKM", which is not available here.
// It serves Cipher "RSA" and Signature "RawRSA" by handing both on to the JDK's SunJCE provider.
package com.solrilor.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;

public final class solriLorKM extends Provider {

  public solriLorKM() {
    super("solriLorKM", jcecspversion.version(), "Key-management provider stand-in");
    putService(new SunJCEService(this, "Cipher", "RSA"));
    putService(new SunJCEService(this, "Signature", "RawRSA"));
  }

  private static final class SunJCEService extends Provider.Service {

    SunJCEService(Provider provider, String type, String algorithm) {
      super(provider, type, algorithm, SunJCEService.class.getName(), null, null);
    }

    public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
      Provider sunJCE = Security.getProvider("SunJCE");
      if (getType().equals("Cipher")) {
        return sunJCE.getService("Cipher", "RSA").newInstance(constructorParameter);
      }
      // NONEwithRSA pads the raw input with PKCS#1 block type 1, then exponentiates with the private key.
      return Signature.getInstance("NONEwithRSA", sunJCE);
    }
  }
}
