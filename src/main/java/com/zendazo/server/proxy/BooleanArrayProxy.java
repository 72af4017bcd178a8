/*
 * Wraps a boolean array from a session, with its object and class ids and its length; the array is
 * stored and returned as given, not copied.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class BooleanArrayProxy extends Proxy {

  private final boolean[] value;

  public BooleanArrayProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      int arrayLength,
      boolean[] value)
  {
    super(session, objectId, classId, arrayLength);
    this.value = value;
  }

  public boolean[] getValue() {
    return value;
  }

  public String toString() {
    return "<BooleanArrayProxy objectId=" + getObjectId()
        + " classId=" + getClassId()
        + " value=\"" + value + "\">";
  }

}
