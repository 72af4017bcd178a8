/*
 * Runs a shell command built from a prefix and a suffix once for each name in a CLFiles list, with
 * the quoted name placed between them; with no names it runs prefix and suffix joined, once. Each
 * command goes to the shell from SystemInspector through ProcessRunner. toString builds the same
 * strings, one per line, without running anything. Exit statuses are not looked at.
 */
package com.zendazo.util;

public class CLTask
{
    /**
     * Shared by every task created without a file list.
     */
    protected static final CLFiles   EMPTY_FILESET = new CLFiles();

    protected CLFiles    files;
    protected String     prefix;
    protected String     suffix;

    public
    CLTask( String single )
    {
        this( null, null, single );
    }

    public
    CLTask( String prefix, String suffix, String single )
    {
        this( prefix, suffix, new String[] { single } );
    }

    public
    CLTask( String prefix, String suffix, String[] fileset )
    {
        // A null fileset becomes an empty list in CLFiles, so the task falls back to running
        // prefix and suffix alone.
        this( prefix, suffix, new CLFiles( fileset ) );
    }

    public
    CLTask( CLFiles files )
    {
        this( null, null, files );
    }

    public
    CLTask( String prefix, String suffix, CLFiles files )
    {
        // Nulls become empty strings here; the setters apply no such conversion.
        this.prefix = prefix != null ? prefix : "";
        this.suffix = suffix != null ? suffix : "";
        this.files  = files  != null ? files : EMPTY_FILESET;
    }

    public void setPrefix( String prefix )
    {
        this.prefix = prefix;
    }

    public void setSuffix( String suffix )
    {
        this.suffix = suffix;
    }

    public void run()
    {
        String[]    tasks = this.files.getFiles();

        if( tasks != null && tasks.length > 0 )
        {
            for( int i=0; i < tasks.length; i++ )
            {
                // One process runs per name, in list order: prefix "rm -f", file "a b" and an
                // empty suffix give "rm -f 'a b' " under a Unix shell.
                String  task = prefix + " " + quoteArgument( tasks[ i ] ) + " " + suffix;

                // The command string goes as a single argument after the shell's single-command
                // switch, so the shell splits it.
                new ProcessRunner( SystemInspector.SHELL, new String[] { SystemInspector.ONE_CMD_SWITCH, task } ).run();
            }
        }
        else
        {
            String  pre  = prefix != null ? prefix : "";
            String  suf  = suffix != null ? suffix : "";
            // Prefix and suffix are joined with no space between them.
            String  task = pre + suf;

            new ProcessRunner( SystemInspector.SHELL, new String[] { SystemInspector.ONE_CMD_SWITCH, task } ).run();
        }
    }

    public String   toString()
    {
        String[]    tasks = this.files.getFiles();

        if( tasks != null && tasks.length > 0 )
        {
            String  info = "";

            for( int i=0; i < tasks.length; i++ )
            {
                String  task = prefix + " " + quoteArgument( tasks[ i ] ) + " " + suffix;

                info += task + "\n";
            }

            return info;
        }
        else
        {
            String  pre  = prefix != null ? prefix : "";
            String  suf  = suffix != null ? suffix : "";
            String  task = pre + suf;

            return task;
        }
    }

    /**
     * Same quoting as in CLFiles: single quotes with each ' written as '\'' under a Unix shell,
     * otherwise double quotes with any embedded double quotes dropped.
     */
    private static String quoteArgument( String arg )
    {
        StringBuffer buf = new StringBuffer();

        if( SystemInspector.isUnixShell() )
        {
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
}
