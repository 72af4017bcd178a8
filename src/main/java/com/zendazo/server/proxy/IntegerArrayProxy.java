/*
 * Wraps an int array from a session, with its object and class ids and its length; the array is
 * stored and returned as given, not copied.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class IntegerArrayProxy extends Proxy {

  private final int[] value;

  public IntegerArrayProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      int arrayLength,
      int[] value)
  {
    super(session, objectId, classId, arrayLength);
    this.value = value;
  }
  
  public int[] getValue() {
    return value;
  }

  public String toString() {
    return "<IntegerArrayProxy objectId=" + getObjectId()
        + " classId=" + getClassId()
        + " value=\"" + value + "\">";
  }

}
