/*
 * Holds a remote string's text, strongly or through a weak reference as chosen at construction,
 * and fetches it lazily. getValue calls the session's getStringValue method when no text is held,
 * stores the reply the same way, then returns what is held; getValueNoFetch and toString only read
 * what is already there.
 */
package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.RemoteException;
import com.zendazo.server.remote.RemoteMethod;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class StringProxy extends Proxy {

  /**
   * Set by the constructor; decides whether value or weakValue carries the text, and the other
   * field is never written.
   */
  private boolean useWeakRefForValue;

  private String value;
  private WeakReference weakValue;
  
  public StringProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      String value,
      boolean useWeakRefForValue)
  {
    super(session, objectId, classId);

    this.useWeakRefForValue = useWeakRefForValue;

    // A null value leaves both fields null, so the first getValue call goes to the session.
    if (value != null) {
      if (useWeakRefForValue)
        this.weakValue = new WeakReference(value);
      else
        this.value = value;
    }
  }
  
  public String getValue() {
    // A weakly held text can also read null once collected, which triggers another fetch.
    if (getValueNoFetch() == null) {
      // With no live session, such as after collection or for a deserialized proxy, nothing is
      // fetched and null is returned.
      InterProcessSession session = getSession();
      if (session != null) {
        RemoteMethod method = new RemoteMethod(
            session,
            InterProcessSession.class.getName(),
            "getStringValue",
            new String[] {
                String.class.getName()
                },
            String.class.getName());
        method.setLimitParameterCopying(true);
        method.setLimitReturnValueCopying(false);

        try {
          // The reply is a String, or a StringProxy when string values are not read. Remote and
          // I/O failures are ignored, which leaves the value null.
          Object result = method.invoke(null, new Object[] { this });

          // When the reply is this very proxy, nothing is stored and the held text stays as it
          // was.
          if (result != this) {
            String resultValue = result instanceof StringProxy ?
                ((StringProxy)result).getValueNoFetch() : (String)result;
            if (this.useWeakRefForValue)
              this.weakValue = new WeakReference(resultValue);
            else
              this.value = resultValue;
          }
        }
        catch (RemoteException ignore) {}
        catch (IOException ignore) {}
      }
    }
    return getValueNoFetch();
  }

  public void setValue(String value) {
    if (this.useWeakRefForValue)
      this.weakValue = (value == null ? null : new WeakReference(value));
    else
      this.value = value;
  }

  public String getValueNoFetch() {
    if (this.useWeakRefForValue)
      return (this.weakValue == null ? null : (String)this.weakValue.get());
    else
      return this.value;
  }

  public String toString() {
    String answerValue = getValueNoFetch();
    if (answerValue != null)
      answerValue = "\"" + answerValue + "\"";
    return "<StringProxy objectId=" + getObjectId()
        + " classId=" + getClassId()
        + " value=" + answerValue
        + ">";
  }
}
