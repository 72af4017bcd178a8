/*
 * Wraps one boolean value of a session object with its ids; the three-argument base constructor
 * records no array length, so isArray reports false.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class BooleanProxy extends Proxy {

  private final boolean value;

  public BooleanProxy(InterProcessSession session, int objectId, int classId,
                      boolean value) {
    super(session, objectId, classId);
    this.value = value;
  }

  public boolean getValue() {
    return value;
  }

  public String toString() {
    return "<BooleanProxy objectId=" + getObjectId()
        + " classId=" + getClassId()
        + " value=\"" + value + "\">";
  }

}
