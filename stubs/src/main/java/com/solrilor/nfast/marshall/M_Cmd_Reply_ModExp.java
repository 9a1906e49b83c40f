// Stand-in for the key-management software's marshalling of the ModExp command's reply, which is not available here.
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_ModExp {

  public final M_Bignum r;

  public M_Cmd_Reply_ModExp(M_Bignum r) {
    this.r = r;
  }
}
