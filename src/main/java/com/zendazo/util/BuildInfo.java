/*
 * Holds the version, build number and build time as constants, and prints them either from the
 * command line or in one line through print; BuildInfoMaker writes a file with this same layout.
 */
package com.zendazo.util;

/**
 * Use BuildInfoMaker to build a dynamic version of this class.
 *
 *
 * @see com.zendazo.util.BuildInfoMaker
 */

public class BuildInfo
{
    /**
     * These are compile-time constants, so classes compiled against them copy the values and only
     * see new ones after they too are recompiled.
     */
    public static final int major  = 3;
    public static final int minor  = 3;
    public static final int patch  = 38;
    public static final int number = 2779;
    public static final String info = "9:27:11 AM on October 10, 2008";

    public static void main( String[] args )
    {
        // Exactly one recognized argument prints only that value; any other arguments print the
        // three-line summary.
        if( args.length == 1 && "major".equals( args[ 0 ] ) )
            System.out.println( "" + major );
        else if( args.length == 1 && "minor".equals( args[ 0 ] ) )
            System.out.println( "" + minor );
        else if( args.length == 1 && "patch".equals( args[ 0 ] ) )
            System.out.println( "" + patch );
        else if( args.length == 1 && "number".equals( args[ 0 ] ) )
            System.out.println( "" + number );
        else if( args.length == 1 && "info".equals( args[ 0 ] ) )
            System.out.println( info );
        else
        {
            System.out.println( "Version: " + major + "." + minor + "." + patch );
            System.out.println( "Build  : " + number );
            System.out.println( "Date   : " + info );
        }
    }

    public static final void    print()
    {
        System.out.println( "" + major + "." + minor + "." + patch + ", build " + number );
    }
}
