/*
 * Wraps one char value of a session object with its ids; the three-argument base constructor
 * records no array length, so isArray reports false.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

public class CharacterProxy extends Proxy {

  private final char value;

  public CharacterProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      char value)
  {
    super(session, objectId, classId);
    this.value = value;
  }
  
  public char getValue() {
    return value;
  }

  public String toString() {
    return "<CharacterProxy objectId=" + getObjectId()
        + " classId=" + getClassId()
        + " value=\"" + value + "\">";
  }

}
