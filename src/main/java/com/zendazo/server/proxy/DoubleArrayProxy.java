/*
 * Wraps a double array from a session, with its object and class ids and its length; the array is
 * stored and returned as given, not copied.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class DoubleArrayProxy extends Proxy {

  private final double[] value;

  public DoubleArrayProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      int arrayLength,
      double[] value)
  {
    super(session, objectId, classId, arrayLength);
    this.value = value;
  }
    
  public double[] getValue() {
    return value;
  }

  public String toString() {
    return "<DoubleArrayProxy objectId=" + getObjectId()
        + " classId=" + getClassId()
        + " value=\"" + value + "\">";
  }

}
