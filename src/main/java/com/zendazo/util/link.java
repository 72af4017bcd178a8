/*
 * Builds a command-line task that links the entry given to the superclass to another file. On a
 * Unix shell the command is ln, with -s when symbolic, and the linked file as suffix; elsewhere it
 * is copy, with the linked name quoted.
 */
package com.zendazo.util;

/** This class links a file, using ln on Unix shells and a copy elsewhere.
 */
public class link
    extends CLTask
{
    //*************************************************************************
    // PUBLIC METHODS
    //*************************************************************************

    public link(String symLinkName, String linkedEntry)
    {
        // The two-argument form makes a non-symbolic link.
        this( symLinkName, linkedEntry, false ) ;
    }
    public link(String symLinkName, String linkedEntry, boolean symbolic)
    {
        super(symLinkName) ;
        sharedInit( linkedEntry, symbolic ) ;
    }
    private void sharedInit( String linkedFileName, boolean symbolic )
    {
        if( SystemInspector.isUnixShell() )
        {
            setPrefix( "ln" + (symbolic ? " -s" : " ") ) ;
            setSuffix( linkedFileName ) ;
        }
        else
        {
            setPrefix( "copy " ) ;
            setSuffix( "\"" + linkedFileName + "\"" ) ;
        }
    }
}
