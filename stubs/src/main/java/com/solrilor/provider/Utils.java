// Stand-in for the key-management software's Utils class, which is not available here.
// transact stands in for the hardware security module: it carries out the ModExp command in software.
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_Cmd_Args_ModExp;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ModExp;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Reply;

import java.security.Key;
import java.security.interfaces.RSAKey;

public final class Utils {

  private Utils() {
  }

  /** The RSA key's modulus length in bits. */
  public static int getKeySize(Key key) {
    return ((RSAKey)key).getModulus().bitLength();
  }

  /** Carries out a ModExp command: data to the power of the exponent, modulo the modulus. */
  public static M_Reply transact(M_Command command) {
    M_Cmd_Args_ModExp args = command.args;
    return new M_Reply(new M_Cmd_Reply_ModExp(
      new M_Bignum(args.data.value.modPow(args.exp.value, args.mod.value))));
  }
}
