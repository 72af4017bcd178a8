package com.zendazo.server.proxy;

import com.zendazo.server.InterProcessSession;

import java.io.PrintWriter;

/**
 * A throwable proxy represents an exception thrown from a remote method
 * call.
 * <p>
 * It holds the chain of exceptions: for each exception in the chain, its
 * type names, its message and its stack frames.
 */
public class ThrowableProxy extends Proxy {

  /**
   * The three arrays are parallel, with index i describing the i-th exception of the chain.
   * printStackTrace prints later entries as causes of earlier ones.
   */
  String[][] exceptionTypeNames;
  String[] exceptionMessages;
  String[][] exceptionStackFrames;
  
  public ThrowableProxy(
      InterProcessSession session,
      int objectId,
      int classId,
      String[][] exceptionTypeNames,
      String[] exceptionMessages,
      String[][] exceptionStackFrames)
  {
    super(session, objectId, classId);
    
    this.exceptionTypeNames = exceptionTypeNames;
    this.exceptionMessages = exceptionMessages;
    this.exceptionStackFrames = exceptionStackFrames;
  }

  /**
   * Returns the number of exceptions captured in this throwable proxy.
   * 
   * <p>This may be zero.
   */
  public int getExceptionChainLength() {
    return (this.exceptionTypeNames == null ? 0 : this.exceptionTypeNames.length);
  }
  
  /**
   * Returns the type names of each captured exception.
   * 
   * <p>Each array element corresponds to an element in the array
   * returned by {@link #getExceptionMessages()}.
   * 
   * @see #getExceptionChainLength()
   * @see #getExceptionMessages()
   */
  public String[][] getExceptionTypeNames() {
    return this.exceptionTypeNames;
  }
  
  /**
   * Returns the message of each captured exception.
   * 
   * <p>Each array element corresponds to an element in the array
   * returned by {@link #getExceptionTypeNames()}.
   * 
   * @see #getExceptionChainLength()
   * @see #getExceptionTypeNames()
   */
  public String[] getExceptionMessages() {
    return this.exceptionMessages;
  }
  
  /**
   * Returns the stack frames of each captured exception.
   * 
   * <p>Each array element corresponds to an element in the array
   * returned by {@link #getExceptionTypeNames()} and
   * {@link #getExceptionMessages()}.
   * 
   * @see #getExceptionChainLength()
   * @see #getExceptionTypeNames()
   * @see #getExceptionMessages()
   */
  public String[][] getExceptionStackFrames() {
    return this.exceptionStackFrames;
  }
  
  public String toString() {
    // Requires exceptionTypeNames to be non-null and non-empty. If the first exception has no type
    // names, the type prints as null.
    String[] firstTypeNames = this.exceptionTypeNames[0];
    return  "<ThrowableProxy objectId=" + getObjectId()
        + " classId=" + getClassId()
        + " exceptionType=" + (firstTypeNames.length == 0 ? null : firstTypeNames[0])
        + ">";
  }

  /**
   * Returns the message of the last exception in the chain, or null
   * if no message was captured.
   */
  public String getOriginalMessage() {
    // Takes the last entry, which is the deepest cause: with messages {"wrapper", "root"} it
    // returns "root". A stored null message is also returned as null.
    int exceptionCount = (this.exceptionMessages == null ? 0 : this.exceptionMessages.length);
    return (exceptionCount == 0 ? null : this.exceptionMessages[exceptionCount - 1]);
  }

  /**
   * Prints the first stack trace, followed by all "caused by"
   * stack traces.
   * 
   * @param s where the stack trace is to be printed to.
   */
  public void printStackTrace(PrintWriter s) {
    int exceptionCount = getExceptionChainLength();
    
    // Expects all three arrays to be at least exceptionCount long and each type-name list to be
    // non-empty. Only the first type name of each exception is printed.
    for (int i = 0; i < exceptionCount; i++) {
      if (i > 0) {
        s.print("Caused by: ");
      }
      s.println(this.exceptionTypeNames[i][0] + ": " + this.exceptionMessages[i]);
      
      String[] frames = this.exceptionStackFrames[i];
      int frameCount = frames.length;
      for (int j = 0; j < frameCount; j++) {
        s.println("\t" + frames[j]);
      }
    }

    // Flushes so the trace is written out even when the caller never flushes the writer.
    s.flush();
  }
  
  /**
   * Returns true if one of the type names of the first captured
   * exception equals the given class name.
   * 
   * @param className the class name to look for.
   */
  public boolean isExceptionInstanceOf(String className) {
    // Only the first exception is checked, against every one of its type names. Those names must
    // be non-null.
    String[] exceptionTypes = this.exceptionTypeNames[0];
    int n = exceptionTypes.length;
    
    for (int i = 0; i < n; i++) {
      if (exceptionTypes[i].equals(className)) {
        return true;
      }
    }
    
    return false;
  }

}
