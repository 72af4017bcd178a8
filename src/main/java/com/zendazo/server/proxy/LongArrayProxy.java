/*
 * Wraps a long array from a session, with its object and class ids and its length; the array is
 * stored and returned as given, not copied.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class LongArrayProxy extends Proxy {

  private final long[] value;

  public LongArrayProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      int arrayLength,
      long[] value)
  {
    super(session, objectId, classId, arrayLength);
    this.value = value;
  }
  
  public long[] getValue() {
    return value;
  }

  public String toString() {
    return "<LongArrayProxy objectId=" + getObjectId()
        + " classId=" + getClassId()
        + " value=\"" + value + "\">";
  }

}
