/*
 * Wraps one double value of a session object with its ids; the three-argument base constructor
 * records no array length, so isArray reports false.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class DoubleProxy extends Proxy {

  private final double value;

  public DoubleProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      double value)
  {
    super(session, objectId, classId);
    this.value = value;
  }
  
  public double getValue() {
    return value;
  }
  
  public String toString() {
    return "<DoubleProxy objectId=" + getObjectId()
        + " classId=" + getClassId()
        + " value=\"" + value + "\">";
  }

}
