package com.zendazo.util;

public class WrapperRuntimeException_1_4
    extends RuntimeException
    implements WrapperRuntimeExceptionInit
{
    /**
     * This is kept apart from the superclass message. getMessage returns this field when
     * initialize set it, and otherwise the message given to a constructor.
     */
    private String message ;

    public WrapperRuntimeException_1_4() {}
    public WrapperRuntimeException_1_4(Throwable cause) { super(cause) ; }
    public WrapperRuntimeException_1_4(String msg, Throwable cause) { super(msg, cause) ; }

    /**
     * Given the message + nested we need to provide the means to establish them post-construction.
     */
    public void initialize(String message)
    {
        this.message = message ;
    }
    /**
     * Given the message + nested we need to provide the means to establish them post-construction.
     */
    public void initialize(Throwable nested)
    {
        // initCause accepts only one call per instance. A second call, or a call after a
        // constructor already set a cause, throws IllegalStateException.
        this.initCause(nested) ;
    }
    /**
     * Given the message + nested we need to provide the means to establish them post-construction.
     */
    public void initialize(String msg, Throwable nested)
    {
        this.message = msg ;
        this.initCause(nested) ;
    }
    /**
     * Return the nested exception, which in 1.4 is just the cause.
     */
    public Throwable getNestedException()
    {
        return this.getCause() ;
    }
    /**
     * Returns whatever was set for the message through initialize, or else the superclass message.
     */
    public String getMessage()
    {
        return message != null ? message : super.getMessage() ;
    }
}
