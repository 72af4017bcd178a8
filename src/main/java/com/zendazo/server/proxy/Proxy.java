package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * Base class for all proxies representing remote objects.
 * <p>
 * A proxy only carries enough data to identify the session and which object
 * in the session is being referenced.
 */
public class Proxy implements Serializable {
  
  /**
   * Held weakly so a proxy never keeps its session alive, and transient so the session is not
   * serialized.
   */
  private final transient WeakReference sessionRef;
  private final int sessionId;
  private final int objectId;
  private final int classId;
  
  private final int arrayLength;

  public Proxy(
      InterProcessSession session,
      int objectId,
      int classId)
  {
    // -1 marks a proxy that is not an array; 0 or more is a length, so an empty array still counts
    // as one.
    this(session, objectId, classId, -1);
  }
  
  public Proxy(
      InterProcessSession session,
      int objectId,
      int classId,
      int arrayLength)
  {
    this.sessionRef = session.getWeakReference();
    this.sessionId = session.getSessionId();
    this.objectId = objectId;
    this.classId = classId;
    
    this.arrayLength = arrayLength;
  }
  
  /**
   * Null once the session has been collected, and for a deserialized proxy, which has no reference.
   */
  public final InterProcessSession getSession() {
    return (this.sessionRef == null) ? null : (InterProcessSession)this.sessionRef.get();
  }
  
  /**
   * A proxy is stale once its session has been collected or closed, or when it was deserialized.
   */
  public final boolean isStaleProxy() {
    InterProcessSession session = getSession();
    return (session == null || session.isClosed());
  }
  
  public final int getObjectId() {
    return this.objectId;
  }
  
  public final int getClassId() {
    return this.classId;
  }
  
  public boolean isArray() {
    return (this.arrayLength >= 0);
  }
  
  public int getArrayLength() {
    return this.arrayLength;
  }
  
  /**
   * Equality uses the session, object and class ids only; array length and the session reference
   * are not compared.
   */
  public boolean equals(Object other) {
    if (other instanceof Proxy) {
      Proxy otherProxy = (Proxy)other;
      return (this.sessionId == otherProxy.sessionId &&
              this.objectId == otherProxy.objectId &&
              this.classId == otherProxy.classId);
    }
    else {
      return false;
    }
  }
  
  /**
   * Equal proxies always share objectId, so this stays consistent with equals.
   */
  public int hashCode() {
    return this.objectId;
  }
  
  public String toString() {
    if (this.arrayLength >= 0) {
      return "<Proxy objectId=" + this.objectId
          + " classId=" + this.classId
          + " arraylen=" + this.arrayLength
          + ">";
    }
    else {
      return "<Proxy objectId=" + this.objectId
          + " classId=" + this.classId
          + ">";
    }
  }

}
