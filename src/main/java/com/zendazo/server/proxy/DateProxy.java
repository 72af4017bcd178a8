/*
 * Wraps a Date from a session object with its ids; the same Date reference is stored and returned,
 * so changes to it through either side are shared.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

import java.util.Date;

public class DateProxy extends Proxy {

  private final Date value;

  public DateProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      Date value)
  {
    super(session, objectId, classId);
    this.value = value;
  }
  
  public Date getValue() {
    return value;
  }

  public String toString() {
    return "<DateProxy objectId=" + getObjectId()
        + " classId=" + getClassId()
        + " value=\"" + value + "\">";
  }

}
