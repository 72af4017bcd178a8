/*
 * Wraps one byte value of a session object with its ids; the three-argument base constructor
 * records no array length, so isArray reports false.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class ByteProxy extends Proxy {

  private final byte value;

  public ByteProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      byte value)
  {
    super(session, objectId, classId);
    this.value = value;
  }
  
  public byte getValue() {
    return value;
  }

  public String toString() {
    return "<ByteProxy objectId=" + getObjectId()
        + " classId=" + getClassId()
        + " value=\"" + value + "\">";
  }

}
