// Stand-in for the key-management software's marshalling of the ModExp command's arguments, which is not available here.
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_ModExp {

  public final M_Bignum data;
  public final M_Bignum exp;
  public final M_Bignum mod;

  public M_Cmd_Args_ModExp(M_Bignum data, M_Bignum exp, M_Bignum mod) {
    this.data = data;
    this.exp = exp;
    this.mod = mod;
  }
}
