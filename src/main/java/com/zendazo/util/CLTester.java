/*
 * Runs a command with arguments and environment taken from a CLSetup, then asks a CLValidator
 * whether the ProcessRunner passes. A missing setup gives null arguments and environment, and a
 * missing validator makes every test fail.
 */
package com.zendazo.util;

public class CLTester
{
    private CLSetup     setup;
    private CLValidator validator;

    public
    CLTester()
    {
        this( null, null );
    }

    public
    CLTester( CLSetup setup, CLValidator validator )
    {
        this.setup     = setup;
        this.validator = validator;
    }

    public String[] getArguments()
    {
        return this.setup != null ? this.setup.getArguments() : null;
    }

    public String[] getEnvironment()
    {
        return this.setup != null ? this.setup.getEnvironment() : null;
    }

    public boolean  isValid( ProcessRunner pr )
    {
        return this.validator != null ? this.validator.isValid( pr ) : false;
    }

    public boolean  test( String cmdline )
    {
        // The validator is consulted only after run returns, so it sees the finished runner.
        ProcessRunner pr = new ProcessRunner( cmdline, getArguments(), getEnvironment() );

        pr.run();

        return isValid( pr );
    }
}
