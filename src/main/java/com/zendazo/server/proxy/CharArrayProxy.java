/*
 * Wraps a char array from a session, with its object and class ids and its length; the array is
 * stored and returned as given, not copied.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class CharArrayProxy extends Proxy {
  
  private final char[] value;

  public CharArrayProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      int arrayLength,
      char[] value)
  {
    super(session, objectId, classId, arrayLength);
    this.value = value;
  }

  public char[] getValue() {
    return value;
  }

  public String toString() {
    return "<CharArrayProxy objectId=" + getObjectId()
        + " classId=" + getClassId()
        + " value=\"" + value + "\">";
  }
  
}
