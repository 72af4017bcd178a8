/*
 * Supplies the argument list and environment for running a command, as CLTester uses them. The
 * constants cover common probe arguments such as -version and -h, while NOTHING gives no
 * arguments; all of them return a null environment. Generic carries arrays chosen by the caller.
 */
package com.zendazo.util;

public interface CLSetup
{
    static final CLSetup    DASH_VERSION     = new DashVersionClass();
    static final CLSetup    DASHDASH_VERSION = new DashDashVersionClass();
    static final CLSetup    DASH_H           = new DashHClass();
    static final CLSetup    DASH_HELPALL     = new DashHelpallClass();
    static final CLSetup    NOTHING          = new NothingClass();

    String[]    getArguments();
    String[]    getEnvironment();

    public static class NothingClass implements CLSetup
    {
        /**
         * Each fixed class returns this same shared static array on every call, so a caller that
         * changes an element changes it for all users.
         */
        static final String[]    args = new String[ 0 ];

        public String[] getArguments()   { return args; }
        public String[] getEnvironment() { return null; }
    }
    
    public static class DashVersionClass implements CLSetup
    {
        static final String[]    args = new String[]{ "-version" };

        public String[] getArguments()   { return args; }
        public String[] getEnvironment() { return null; }
    }

    public static class DashDashVersionClass implements CLSetup
    {
        static final String[]    args = new String[]{ "--version" };

        public String[] getArguments()   { return args; }
        public String[] getEnvironment() { return null; }
    }

    public static class DashHClass implements CLSetup
    {
        static final String[]    args = new String[]{ "-h" };

        public String[] getArguments()   { return args; }
        public String[] getEnvironment() { return null; }
    }

    public static class DashHelpallClass implements CLSetup
    {
        static final String[]    args = new String[]{ "-helpall" };

        public String[] getArguments()   { return args; }
        public String[] getEnvironment() { return null; }
    }

    public static class Generic implements CLSetup
    {
        private String[]   args;
        private String[]   env;

        public Generic( String[] args )
        {
            this( args, null );
        }

        public Generic( String[] args, String[] env )
        {
            // Keeps the caller's arrays themselves; env stays null when the one-argument
            // constructor is used.
            this.args = args;
            this.env  = env;
        }

        public String[] getArguments()
        {
            return this.args; }

        public String[] getEnvironment() { return this.env; }
    }
}
