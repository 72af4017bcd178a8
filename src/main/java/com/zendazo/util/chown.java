package com.zendazo.util;

/** This class changes the owner (and optionally the group) of files on
 *  Unix shells.
 *  The command line takes the form of:<br>
 *      java com.zendazo.util.chown directory name-filter owner<br>
 *  Where:                                                                     <br>
 *      directory is the top directory from which the search starts            <br>
 *      name-filter is the filter used to select the files                     <br>
 *       The special character ! may be used in order to bypass the
 *       filtering and use all files found in the start directory.
 *      owner is the new owner of the files                                    <br>
 */
public class chown
    extends CLTask
{
    //*************************************************************************
    // PUBLIC METHODS
    //*************************************************************************

    /**
     * Build a new task to change a file owner for the specified file/files.
     */
    public chown(String dir, String owner)
    {
        this( dir, owner, null ) ;
    }
    /**
     * Build a new task to change a file owner and group for the specified file/files.
     */
    public chown(String dir, String owner, String group )
    {
        super(dir) ;
        sharedInit( owner,group ) ;
    }
    /**
     * Build a new task to change a file owner for the specified file/files.
     */
    public chown(CLFiles files,String owner)
    {
        this( files, owner, null ) ;
    }
    /**
     * Build a new task to change a file owner and group for the specified file/files.
     */
    public chown(CLFiles files, String owner, String group )
    {
        super(files) ;
        sharedInit( owner, group ) ;
    }
    private void sharedInit( String owner, String group )
    {
        // Outside a Unix shell no prefix is set at all.
        if( SystemInspector.isUnixShell() )
        {
            String chownStyle ;
            
            // With a group the argument reads owner:group; for example, owner root and group wheel
            // give "chown root:wheel".
            if( group != null )
                chownStyle = owner + ":" + group ;
            else
                chownStyle = owner ;
            
            setPrefix( "chown " + chownStyle ) ;
        }
    }

    public static final void main(String args[])
    {
        // With any argument count other than three, the arguments are only echoed and nothing is
        // changed.
        if(args.length == 3)
        {
            CLFiles files = new CLFiles() ;

            files.findByName(new String[] { args[0] },
                             args[1].equals("!") ? "*" : args[1],
                             true,true,true,true) ;

            // The command-line form always changes the owner only, never the group.
            chown task = new chown(files,args[2]) ;

            task.run() ;
        }
        else
        {
            for(int i=0;i<args.length;i++)
                System.out.println(args[i]) ;
        }
    }
}
