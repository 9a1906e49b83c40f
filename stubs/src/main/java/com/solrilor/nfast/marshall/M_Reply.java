// Stand-in for the key-management software's marshalling of a module reply, which is not available here.
package com.solrilor.nfast.marshall;

public class M_Reply {

  public final Object reply;

  public M_Reply(Object reply) {
    this.reply = reply;
  }
}
