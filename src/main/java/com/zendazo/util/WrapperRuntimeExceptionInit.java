package com.zendazo.util;

/**
 * Since the <a href="WrapperRuntimeException.html">WrapperRuntimeException</a> varies
 * based on the JRE version it is run on the workaround is to load a modern wrapper class
 * dynamically and call back to finish initializing it.
 */
public interface WrapperRuntimeExceptionInit
{
    /**
     * Lets wrap() finish an instance that was built with a no-argument constructor, whichever
     * class ended up being loaded.
     */
    public void initialize(String message) ;
    public void initialize(Throwable nested) ;
    public void initialize(String message, Throwable nested) ;
    public Throwable getNestedException() ;
}
