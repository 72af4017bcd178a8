/*
 * Wraps one float value of a session object with its object and class ids; the three-argument base
 * constructor records no array length, so isArray reports false.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class FloatProxy extends Proxy {

  private final float value;
  
  public FloatProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      float value)
  {
    super(session, objectId, classId);
    this.value = value;
  }
  
  public float getValue() {
    return value;
  }
  
  public String toString() {
    return "<FloatProxy objectId=" + getObjectId()
            + " classId=" + getClassId()
            + " value=\"" + value + "\">";
  }
  
}
