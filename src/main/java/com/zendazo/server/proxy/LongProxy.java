/*
 * Wraps one long value of a session object with its ids; the three-argument base constructor
 * records no array length, so isArray reports false.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class LongProxy extends Proxy {

  private final long value;
  
  public LongProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      long value)
  {
    super(session, objectId, classId);
    this.value = value;
  }
  
  public long getValue() {
    return value;
  }
  
  public String toString() {
    return "<LongProxy objectId=" + getObjectId()
            + " classId=" + getClassId()
            + " value=\"" + value + "\">";
  }

}
