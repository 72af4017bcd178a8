/*
 * Wraps a float array from a session, with its object and class ids and its length; the array is
 * stored and returned as given, not copied.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class FloatArrayProxy extends Proxy {

  private final float[] value;

  public FloatArrayProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      int arrayLength,
      float[] value)
  {
    super(session, objectId, classId, arrayLength);
    this.value = value;
  }
  
  public float[] getValue() {
    return value;
  }

  public String toString() {
    return "<FloatArrayProxy objectId=" + getObjectId()
            + " classId=" + getClassId()
            + " value=\"" + value + "\">";
  }
  
}
