// Stand-in for the key-management software's marshalling of a big number, which is not available here.
package com.solrilor.nfast.marshall;

import java.math.BigInteger;

public class M_Bignum {

  public final BigInteger value;

  public M_Bignum(BigInteger value) {
    this.value = value;
  }
}
