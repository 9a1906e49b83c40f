// Stand-in for the key-management software's version class, which is not available here.
// It gives the version number that solriLorRSAPrivateEncrypt takes for its Provider.
package com.solrilor.provider;

public final class jcecspversion {

  private jcecspversion() {
  }

  public static double version() {
    return 1.0;
  }
}
