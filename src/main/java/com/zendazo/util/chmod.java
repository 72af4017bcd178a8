package com.zendazo.util;

/** This class changes file permissions, using chmod on Unix shells and
 *  attrib elsewhere.
 *  The command line takes the form of:<br>
 *      java com.zendazo.util.chmod directory name-filter permissions<br>
 *  Where:                                                                     <br>
 *      directory is the top directory from which the search starts            <br>
 *      name-filter is the filter used to select the files                     <br>
 *       The special character ! may be used in order to bypass the
 *       filtering and use all files found in the start directory.
 *      permissions are the permissions to apply                               <br>
 */
public class chmod
    extends CLTask
{
    //*************************************************************************
    // PUBLIC METHODS
    //*************************************************************************

    /**
     * Build a new task to change file permissions for the specified file/files.
     */
    public chmod(String dir, CLFilePermissions permissions)
    {
        super(dir) ;
        sharedInit( permissions ) ;
    }
    /**
     * Build a new task to change file permissions for the specified file/files.
     */
    public chmod(CLFiles files, CLFilePermissions permissions)
    {
        super(files) ;
        sharedInit( permissions ) ;
    }
    private void sharedInit( CLFilePermissions permissions )
    {
        // The permissions text is used as given in both branches, so it must suit the command
        // chosen: a chmod mode on Unix shells, attrib flags elsewhere.
        if( SystemInspector.isUnixShell() )
            setPrefix( "chmod " + permissions ) ;
        else
            setPrefix( "attrib " + permissions ) ;
    }

    public static final void main(String args[])
    {
        // With any argument count other than three, the arguments are only echoed and nothing is
        // changed.
        if(args.length == 3)
        {
            CLFiles files = new CLFiles() ;

            // A filter of "!" is turned into "*". The four boolean flags are passed to findByName
            // as they are.
            files.findByName(new String[] { args[0] },
                             args[1].equals("!") ? "*" : args[1],
                             true,true,true,true) ;

            chmod task = new chmod(files,new CLFilePermissions(args[2])) ;

            task.run() ;
        }
        else
        {
            for(int i=0;i<args.length;i++)
                System.out.println(args[i]) ;
        }
    }
}
