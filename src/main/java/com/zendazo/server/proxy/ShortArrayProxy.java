/*
 * Wraps a short array from a session, with its object and class ids and its length; the array is
 * stored and returned as given, not copied.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class ShortArrayProxy extends Proxy {

  private final short[] value;

  public ShortArrayProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      int arrayLength,
      short[] value)
  {
    super(session, objectId, classId, arrayLength);
    this.value = value;
  }
  
  public short[] getValue() {
    return value;
  }

  public String toString() {
    return "<ShortArrayProxy objectId=" + getObjectId()
        + " classId=" + getClassId()
        + " value=\"" + value + "\">";
  }

}
