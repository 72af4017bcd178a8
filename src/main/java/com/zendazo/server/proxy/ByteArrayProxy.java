/*
 * Wraps a byte array from a session, with its object and class ids and its length; the array is
 * stored and returned as given, not copied.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class ByteArrayProxy extends Proxy {

  private final byte[] value;

  public ByteArrayProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      int arrayLength,
      byte[] value)
  {
    super(session, objectId, classId, arrayLength);
    this.value = value;
  }
  
  public byte[] getValue() {
    return value;
  }

  public String toString() {
    return "<ByteArrayProxy objectId=" + getObjectId()
        + " classId=" + getClassId()
        + " value=\"" + value + "\">";
  }

}
