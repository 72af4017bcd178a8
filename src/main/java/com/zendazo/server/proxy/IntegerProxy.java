/*
 * Wraps one int value of a session object with its object and class ids; the three-argument base
 * constructor records no array length, so isArray reports false.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class IntegerProxy extends Proxy {

  private final int value;
  
  public IntegerProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      int value)
  {
    super(session, objectId, classId);
    this.value = value;
  }
  
  public int getValue() {
    return value;
  }
  
  public String toString() {
    return "<IntegerProxy objectId=" + getObjectId()
            + " classId=" + getClassId()
            + " value=\"" + value + "\">";
  }

}
