// Stand-in for the key-management software's marshalling of a module command, which is not available here.
// The software module in Utils.transact carries out ModExp only, so the command code and flags are not kept.
package com.solrilor.nfast.marshall;

public class M_Command {

  public final M_Cmd_Args_ModExp args;

  public M_Command(long cmd, long flags, M_Cmd_Args_ModExp args) {
    this.args = args;
  }
}
