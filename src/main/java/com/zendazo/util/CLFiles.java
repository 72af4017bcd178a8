/*
 * Holds a list of file or directory names, either given to a constructor or found by findByName.
 * findByName builds a single command line for the shell reported by SystemInspector, using find
 * under a Unix shell and dir otherwise. It runs that command through ProcessRunner and takes the
 * output lines as the new list, which getFiles and toString then expose. quoteArgument wraps each
 * path so the shell sees it as one word. The last ProcessRunner is kept in pr, and its exit status
 * is what findByName returns.
 */
package com.zendazo.util;

import java.util.Vector;

public class CLFiles
{
    /**
     * Never null after construction; an empty array stands for no names.
     */
    private String[]    files;
    private ProcessRunner   pr;

    public CLFiles()
    {
        this( (String[]) null );
    }

    public CLFiles( String file )
    {
        // Chaining to the array constructor sets pr and an empty list before the single name
        // replaces that list.
        this( (String[]) null );
        this.files = new String[] { file };
    }

    public CLFiles( String[] files )
    {
        this.files = files;
        if( this.files == null ) this.files = new String[ 0 ];
        this.pr = null;
    }

    /**
     * These four wrappers search for files only or for directories only, taking either one
     * directory or an array of them.
     */
    public int  findFilesByName( String directory, String matchCriteria, boolean recursive, boolean greedy )
    {
        return findByName( new String[] { directory }, matchCriteria, false, true, recursive, greedy );
    }

    public int  findFilesByName( String[] directories, String matchCriteria, boolean recursive, boolean greedy )
    {
        return findByName( directories, matchCriteria, false, true, recursive, greedy );
    }

    public int  findDirectoriesByName( String directory, String matchCriteria, boolean recursive, boolean greedy )
    {
        return findByName( new String[] { directory }, matchCriteria, true, false, recursive, greedy );
    }

    public int  findDirectoriesByName( String[] directories, String matchCriteria, boolean recursive, boolean greedy )
    {
        return findByName( directories, matchCriteria, true, false, recursive, greedy );
    }

    public int  findByName( String[] directories, String matchCriteria,
                            boolean findDirectories, boolean findFiles, boolean recursive, boolean greedy )
    {
        String[] args      = new String[ 2 ];
        StringBuffer buf   = new StringBuffer();
        // Set when the find branch is taken, so that find's error lines can be filtered out after
        // the run.
        boolean using_find = false;


        // If neither the find branch nor the dir branch applies, buf stays empty and an empty
        // command is still run.
        if( SystemInspector.isUnixShell() == true && SystemInspector.SUPPORTS_CMD_find == true )
        {
            using_find = true;

            buf.append( SystemInspector.CMD_find + " " );

            for( int i=0; i < directories.length; i++ )
            {
                // e.g., 'find /tmp/* -depth -type d -name "junk"    <-- on Unix
                // e.g., 'find /c/tmp/* -depth -type d -name "junk"  <-- on Windows

                String  s = SystemInspector.getShellFileName( directories[ i ] );

                buf.append( quoteArgument( s ) + SystemInspector.DIR_SEP + '*' + " " );
            }

            // Without recursion, find must not descend into the entries, so -maxdepth 0 is used on
            // a Windows platform and -prune elsewhere. With recursion, greedy adds -depth, which
            // lists a directory's contents before the directory itself.
            if( recursive == false )
            {
                if( SystemInspector.isWindowsPlatform() )
                    buf.append( " -maxdepth 0" );
                else
                    buf.append( " -prune" );
            }
            else if( greedy == true )
                buf.append( " -depth" );

            // A type filter is added only when exactly one kind is wanted; when both flags are
            // true or both are false, no -type test is added and everything matches.
            if( findDirectories == false || findFiles == false )
            {
                if( findDirectories == true )
                    buf.append( " -type d" );
                else if( findFiles == true )
                    buf.append( " -type f" );
            }

            // null, "*" and "*.*" all mean every name, so no -name test is added for them.
            if( ( matchCriteria != null ) &&
                ( ( "*".equals( matchCriteria ) == false ) && ( "*.*".equals( matchCriteria ) == false ) ) )
            {
                buf.append( " -name " );
                buf.append( quoteArgument( matchCriteria ) );
            }
        }
        else if( SystemInspector.isUnixShell() == false && SystemInspector.SUPPORTS_CMD_dir == true )
        {
            // e.g., 'dir "c:\tmp\junk*" /b /s /a:d'

            buf.append( "dir " );

            for( int i=0; i < directories.length; i++ )
            {
                StringBuffer path = new StringBuffer( directories[ i ] );

                if( matchCriteria != null )
                {
                    // The pattern gets a leading '*' unless it already has one, so directory
                    // c:\tmp with "junk" becomes "c:\tmp\*junk".
                    path.append( '\\' );

                    if( matchCriteria.startsWith( "*" ) == false )
                        path.append( '*' );

                    path.append( matchCriteria );
                }

                buf.append( quoteArgument( path.toString() ) + " " );
            }

            if( findDirectories == false || findFiles == false )
            {
                // /A:D keeps only directories and /A:-D keeps only files; /B prints bare names,
                // and /S searches subdirectories.
                if( findDirectories == true )
                    buf.append( " /A:D" );
                else
                    buf.append( " /A:-D" );
            }

            buf.append( " /B" );

            if( recursive == true )
                buf.append( " /S" );

            buf.append( "" );
        }

        // The whole command is passed as one argument after the shell's single-command switch, so
        // the shell, not Java, splits it and expands its globs.
        args[ 0 ] = SystemInspector.ONE_CMD_SWITCH;
        args[ 1 ] = buf.toString();
        this.pr   = new ProcessRunner( SystemInspector.SHELL, args );

        this.pr.run();
        // Replaces any earlier list with one name per output line.
        this.files = pr.getOutputLines();

        // Under a Unix shell on Windows with cygpath available, shell-style paths are turned back
        // into platform paths.
        if( this.files != null && this.files.length > 0 &&
            SystemInspector.isUnixShell() == true &&
            SystemInspector.isWindowsPlatform() == true && SystemInspector.SUPPORTS_CMD_cygpath == true )
        {
            for( int i=0; i < this.files.length; i++ )
                files[ i ] = SystemInspector.getPlatformFileName( files[ i ] );
        }

        // Okay, if we're using the "find" command, it might produce
        // bogus entries like this:
        //
        // find: /opt/sfw/lib/sparcv9/glib-compile-schemas: No such
        // file or directory
        //
        // So, we'll remove these bogus entries:

        if( using_find == true )
        {
            Vector      v  = new Vector( this.files.length );
            String      s  = SystemInspector.CMD_find + ":";

            for( int i=0; i < this.files.length; i++ )
            {
                // Lines starting with "find:" are find's messages, not names; every other line is
                // trimmed and kept.
                if( this.files[ i ].startsWith( s ) == false )
                    v.addElement( this.files[ i ].trim() );
            }

            this.files = (String[]) v.toArray( new String[ v.size() ] );
        }

        // Returns the shell's exit status; the name list has already been replaced, whatever that
        // status is.
        return this.pr.getExitStatus();
    }

    private static String quoteArgument( String arg )
    {
        StringBuffer buf = new StringBuffer();

        if( SystemInspector.isUnixShell() == true )
        {
            // Under a Unix shell, single quotes make every character literal, and each embedded '
            // becomes '\'' (close, escaped quote, reopen), so it's becomes 'it'\''s'.
            buf.append( '\'' );
            for( int i=0; i < arg.length(); i++ )
            {
                char c = arg.charAt( i );
                if( c == '\'' )
                    buf.append( "'\\''" );
                else
                    buf.append( c );
            }
            buf.append( '\'' );
        }
        else
        {
            // Otherwise the argument goes in double quotes, and any embedded double quotes are
            // dropped.
            buf.append( '"' );
            for( int i=0; i < arg.length(); i++ )
            {
                char c = arg.charAt( i );
                if( c != '"' )
                    buf.append( c );
            }
            buf.append( '"' );
        }

        return buf.toString();
    }

    public String[] getFiles()
    {
        // Returns the internal array itself, so changes the caller makes alter this object's list.
        return this.files;
    }

    public String   toString()
    {
        StringBuffer  buf = new StringBuffer();

        if( this.files != null )
        {
            // Each name is followed by the platform line separator.
            for( int i=0; i < this.files.length; i++ )
                buf.append( files[ i ] + SystemInspector.LINE_SEP );
        }

        return buf.toString();
    }

    public static void
    main( String[] argv )
    {
        if( argv.length == 2 )
        {
            CLFiles     files = new CLFiles();

            // With a directory and a pattern, this searches recursively and greedily for both
            // files and directories, with "!" standing for every name; with any other argument
            // count it only echoes its arguments.
            files.findByName( new String[] { argv[ 0 ] }, argv[ 1 ].equals( "!" ) ? "*" : argv[ 1 ], true, true, true, true );

            for( int i=0; i < files.getFiles().length; i++ )
                System.out.println( files.getFiles()[ i ] );
        }
        else
        {
            for( int i=0; i < argv.length; i++ )
                System.out.println( argv[ i ] );
        }
    }
}
