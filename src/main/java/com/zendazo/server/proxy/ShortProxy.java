/*
 * Wraps one short value of a session object with its ids; the three-argument base constructor
 * records no array length, so isArray reports false.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class ShortProxy extends Proxy {

  private final short value;

  public ShortProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      short value)
  {
    super(session, objectId, classId);
    this.value = value;
  }
  
  public short getValue() {
    return value;
  }

  public String toString() {
    return "<ShortProxy objectId=" + getObjectId()
        + " classId=" + getClassId()
        + " value=\"" + value + "\">";
  }

}
