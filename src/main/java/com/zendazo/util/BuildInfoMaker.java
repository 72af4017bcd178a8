/*
 * Generates the source of a BuildInfo class and writes it as BuildInfo.java into a given
 * directory. build writes the fixed prefix, then one formatted constant declaration per field,
 * then the fixed suffix holding main and print, so the output has the same shape as BuildInfo
 * itself. main takes the version numbers from its arguments or uses built-in defaults. getVersion,
 * getNumber and getInfo return fixed literals and read nothing from the generated file.
 */
package com.zendazo.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;

public class BuildInfoMaker
{
    /**
     * A bare file name, resolved against the directory passed to build.
     */
    private static String fname = "BuildInfo.java";
    private static String prefix = "package com.zendazo.util;\n" +
                                   "\n" +
                                   "public class BuildInfo\n" +
                                   "{\n";
    private static String suffix = "\n" +
                                   "    public static void main( String[] args )\n" +
                                   "    {\n" +
                                   "        if( args.length == 1 && \"major\".equals( args[ 0 ] ) )\n" +
                                   "            System.out.println( \"\" + major );\n" +
                                   "        else if( args.length == 1 && \"minor\".equals( args[ 0 ] ) )\n" +
                                   "            System.out.println( \"\" + minor );\n" +
                                   "        else if( args.length == 1 && \"patch\".equals( args[ 0 ] ) )\n" +
                                   "            System.out.println( \"\" + patch );\n" +
                                   "        else if( args.length == 1 && \"number\".equals( args[ 0 ] ) )\n" +
                                   "            System.out.println( \"\" + number );\n" +
                                   "        else if( args.length == 1 && \"info\".equals( args[ 0 ] ) )\n" +
                                   "            System.out.println( info );\n" +
                                   "        else\n" +
                                   "        {\n" +
                                   "            System.out.println( \"Version: \" + major + \".\" + minor + \".\" + patch );\n" +
                                   "            System.out.println( \"Build  : \" + number );\n" +
                                   "            System.out.println( \"Date   : \" + info );\n" +
                                   "        }\n" +
                                   "    }\n" +
                                   "\n" +
                                   "    public static final void    print()\n" +
                                   "    {\n" +
                                   "        System.out.println( \"\" + major + \".\" + minor + \".\" + patch + \", build \" + number );\n" +
                                   "    }\n" +
                                   "}\n";
    /**
     * In these MessageFormat patterns, "{0,number,#}" prints the integer with no grouping
     * separators, so 2780 is written as 2780 and not 2,780, which keeps the generated Java literal
     * valid.
     */
    private static String maj = "    public static final int major = {0,number,#};\n";
    private static String min = "    public static final int minor = {0,number,#};\n";
    private static String pat = "    public static final int patch = {0,number,#};\n\n";
    private static String num = "    public static final int number = {0,number,#};\n";
    /**
     * Formats the one Date argument twice, first as time and then as date, in the default locale's
     * styles; the result is placed inside a Java string literal.
     */
    private static String inf = "    public static final String info = \"{0,time} on {0,date}\";\n";

    private static void build( String directory, int major, int minor, int patch ) throws IOException
    {
        File    file = new File( directory, fname );

        // Any old file is removed first; a false return from delete, as when no file exists yet,
        // is ignored.
        file.delete();
        file.createNewFile();

        FileWriter  fw = new FileWriter( file );

        fw.write( prefix );

        // One argument array is reused, and its single slot is replaced before each format call.
        Object[]    f = new Object[]{ new Integer( major ) };

        fw.write( MessageFormat.format( maj, f ) );
        f[ 0 ] = new Integer( minor );
        fw.write( MessageFormat.format( min, f ) );
        f[ 0 ] = new Integer( patch );
        fw.write( MessageFormat.format( pat, f ) );
        // The build number written is always the literal 2780, whatever the arguments.
        f[ 0 ] = new Integer( 2780 );
        fw.write( MessageFormat.format( num, f ) );
        f[ 0 ] = new Date();
        fw.write( MessageFormat.format( inf, f ) );
        fw.write( suffix );
        // close flushes the writer; the file is written in the platform default charset.
        fw.close();
    }

    /**
     * Returns the version as a String in the format (n.m.p)
     */
    public static String getVersion()
    {
        return "3.3.38";
    }

    /**
     * Returns the build number as a String.
     */
    public static String getNumber()
    {
        return "" + 2779;
    }

    /**
     * Gets date/time info for the build.
     */
    public static String getInfo()
    {
        return "9:27:11 AM on October 10, 2008";
    }

    public static void main( String[] args ) throws IOException
    {
        int     major, minor, patch;

        // One argument means the directory alone, with default version 3.3.38. Four arguments mean
        // the directory followed by major, minor and patch. Any other count prints the usage text
        // and exits with status 1.
        if( args.length == 1 )
            build( args[ 0 ], 3, 3, 38 );
        else if( args.length == 4 )
        {
            try
            {
                major = Integer.parseInt( args[ 1 ] );
                minor = Integer.parseInt( args[ 2 ] );
                patch = Integer.parseInt( args[ 3 ] );
                build( args[ 0 ], major, minor, patch );
            }
            catch( Exception e )
            {
                // This catch handles a bad number from parseInt and also any IOException from
                // build, and it reports both as a usage error.
                System.err.println( "Usage: 'BuildInfoMaker directoryToBuildIn [major minor patch]'" );
                System.exit( 1 );
            }
        }
        else
        {
            System.err.println( "Usage: 'BuildInfoMaker directoryToBuildIn [major minor patch]'" );
            System.exit( 1 );
        }
    }
}
