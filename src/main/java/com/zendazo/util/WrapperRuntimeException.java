package com.zendazo.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This is a "wrapper" type exception that holds an internal exception and/or a message.
 * When running under JRE 1.3.x the nested exception reference and message is handled
 * by this class.  When running under 1.4.x the class relies on the JRE's exception feature.
 *
 * Because the behavior of this class varies depending on the JRE version this class
 * uses a pre 1.4 exception object and loads the JRE 1.4 version dynamically.
 * Callers initialize it through the WrapperRuntimeExceptionInit interface.
 */
public class WrapperRuntimeException
    extends RuntimeException
    implements WrapperRuntimeExceptionInit
{
    /**
     * Set once when the class loads, from the running JRE's version string.
     */
    private static boolean useModernRuntimeWrapper ;
    private static Class modernWrapperClass ;

    static
    {
        String     version = System.getProperty("java.version");

        // This is a plain string comparison: "1.3.1" sorts before "1.4", while "1.4.2" sorts at or
        // after it.
        useModernRuntimeWrapper = (version.compareTo("1.4") >= 0) ;
    }

    private Throwable nestedException ;
    private String message ;

    /**
     * Wrap the specified exception.
     * @param wrappedException the nested exception
     * @return the wrapping exception
     */
    public static RuntimeException wrap(Throwable wrappedException)
    {
        // The object may be a WrapperRuntimeException_1_4 rather than this class. Both implement
        // WrapperRuntimeExceptionInit, so the cast holds either way.
        RuntimeException wrapperEx = makeWrapperRuntimeException() ;
        ((WrapperRuntimeExceptionInit) wrapperEx).initialize(wrappedException) ;
        return wrapperEx ;
    }
    /**
     * Wrap the specified exception, with the specified message.
     * @param message the message for the wrapper exception
     * @param wrappedException the nested exception
     * @return the wrapping exception
     */
    public static RuntimeException wrap(String message, Throwable wrappedException)
    {
        RuntimeException wrapperEx = makeWrapperRuntimeException() ;
        ((WrapperRuntimeExceptionInit) wrapperEx).initialize(message, wrappedException) ;
        return wrapperEx ;
    }
    /**
     * Create an instance of WrapperRuntimeException.
     */
    public WrapperRuntimeException()
    {
        this(null, null) ;
    }
    /**
     * Create an instance of WrapperRuntimeException with a message.
     * @param message the message for the wrapper exception
     */
    public WrapperRuntimeException(String message)
    {
        this(message, null) ;
    }
    /**
     * Create an instance of WrapperRuntimeException with a reference to the
     * wrapped exception.
     * @param wrappedException the nested exception
     */
    public WrapperRuntimeException(Throwable wrappedException)
    {
        this(null, wrappedException) ;
    }
    /**
     * Create an instance of WrapperRuntimeException with a message and a
     * reference to the wrapped exception.
     * @param message the message for the wrapper exception
     * @param wrappedException the nested exception
     */
    public WrapperRuntimeException(String message, Throwable wrappedException)
    {
        // The nested exception is kept in a field here, not passed to the superclass, so this
        // class never sets getCause.
        nestedException = wrappedException ;
        this.message = message ;
    }
    /**
     * Get a reference to the wrapped exception.
     * @return the wrapped exception
     */
    public Throwable getNestedException()
    {
        return nestedException ;
    }

    /**
     * Returns a string containing the exception's message. If the message isn't
     * null then it is returned, otherwise the nestedException's message is used.
     * If no message was supplied and this exception wasn't constructed with a
     * reference to the nestedException, whatever {@link RuntimeException#getMessage}
     * returns.
     */
    public String getMessage()
    {
        // The superclass message is always null here, because every constructor ends up calling
        // the no-argument super constructor.
        if (message != null)
            return message ;
        else if (nestedException != null)
            return nestedException.getMessage() ;
        else
            return super.getMessage() ;
    }
    /**
     * Returns a string containing the exception's message. If the message isn't
     * null then it is returned, otherwise the nestedException's localized message is used.
     * If no message was supplied and this exception wasn't constructed with a
     * reference to the nestedException, whatever {@link RuntimeException#getLocalizedMessage}
     * returns.
     */
    public String getLocalizedMessage()
    {
        if (message != null)
            return message ;
        else if (nestedException != null)
            return nestedException.getLocalizedMessage() ;
        else
            return super.getLocalizedMessage() ;
    }
    /**
     * Given the message + nested we need to provide the means to establish them post-construction.
     */
    public void initialize(String message)
    {
        // This leaves the nested exception as it was. initialize(Throwable) likewise leaves the
        // message unchanged.
        this.message = message ;
    }
    /**
     * Given the message + nested we need to provide the means to establish them post-construction.
     */
    public void initialize(Throwable nested)
    {
        nestedException = nested ;
    }
    /**
     * Given the message + nested we need to provide the means to establish them post-construction.
     */
    public void initialize(String msg, Throwable nested)
    {
        this.message = msg ;
        this.nestedException = nested ;
    }
    /**
     * Given the message + nested we need to provide the means to convert them to a string.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer() ;

        buffer.append(this.getClass().getName()) ;
        buffer.append("[") ;
        // If getMessage returns null, StringBuffer appends the text "null".
        buffer.append(this.getMessage()) ;
        buffer.append("]") ;

        return buffer.toString() ;
    }
    /**
     * Suppport <code>printStackTrace</code> within the wrapper.
     */
    public void printStackTrace()
    {
        printStackTrace(System.err) ;
    }
    /**
     * Suppport <code>printStackTrace</code> within the wrapper.
     */
    public void printStackTrace(PrintStream ps)
    {
        // The nested exception's trace is printed first, then this wrapper's own trace.
        if (nestedException != null)
            nestedException.printStackTrace(ps);
        super.printStackTrace(ps);
    }
    /**
     * Suppport <code>printStackTrace</code> within the wrapper.
     */
    public void printStackTrace(PrintWriter writer)
    {
        if (nestedException != null)
            nestedException.printStackTrace(writer);
        super.printStackTrace(writer);
    }

    private static RuntimeException makeWrapperRuntimeException()
    {
        // A successful lookup is cached. After a failed lookup the field stays null, so every
        // later call tries again and prints the error again.
        if (modernWrapperClass == null && useModernRuntimeWrapper)
        {
            try
            { modernWrapperClass = Class.forName("com.zendazo.util.WrapperRuntimeException_1_4") ; }
            catch (Exception e)
            { System.err.println("Unable to load the JRE 1.4 WrapperRuntimeException class: " + e) ; }
        }
        // Any failure in loading or instantiating ends in a plain WrapperRuntimeException, so wrap
        // still returns a usable exception.
        if (modernWrapperClass != null)
        {
            try
            { return (RuntimeException) modernWrapperClass.newInstance() ; }
            catch (Exception e)
            { System.err.println("Unable to instantiate JRE 1.4 WrapperRuntimeException class: " + e) ; }
        }

        return new WrapperRuntimeException() ;
    }
}
