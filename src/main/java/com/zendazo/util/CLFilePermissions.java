/*
 * Represents Unix-style permissions as three digits for owner, group and world. Each digit is a
 * bit set of READ (4), WRITE (2) and EXECUTE or LIST (1), so READ | WRITE is 6. Objects are built
 * from three ints, a digit string or a three-digit decimal number, and they compare and hash by
 * those digits. toString shows the digits under a Unix shell and otherwise only a read-only flag
 * taken from the owner's write bit.
 */
package com.zendazo.util;

public class CLFilePermissions
{
    public static final int READ    = 4;
    public static final int WRITE   = 2;
    public static final int EXECUTE = 1;
    /**
     * Same bit as EXECUTE, so the two cannot be told apart once stored.
     */
    public static final int LIST    = 1; // alias for EXECUTE, but used on directories

    public static final int NONE    = 0;

    public static final CLFilePermissions READ_ONLY_FILE =
                        new CLFilePermissions( READ, READ, READ );
    public static final CLFilePermissions READ_WRITE_FILE =
                        new CLFilePermissions( READ | WRITE, READ | WRITE, READ );
    public static final CLFilePermissions EXECUTABLE_FILE =
                        new CLFilePermissions( READ | EXECUTE, READ, READ );

    public static final CLFilePermissions READ_ONLY_DIRECTORY =
                        new CLFilePermissions( READ | LIST, READ | LIST, READ | LIST );
    public static final CLFilePermissions READ_WRITE_DIRECTORY =
                        new CLFilePermissions( READ | WRITE | LIST, READ | WRITE | LIST, READ | LIST );

    private int owner;
    private int group;
    private int world;

    public
    CLFilePermissions( int owner, int group, int world )
    {
        // No range check is made in this constructor, unlike the other two.
        this.owner = owner;
        this.group = group;
        this.world = world;
    }

    public
    CLFilePermissions( String permissions )
    {
        // Reads the first three characters as separate decimal digits, so "755" gives 7, 5 and 5.
        // A shorter string throws StringIndexOutOfBoundsException, a non-digit throws
        // NumberFormatException, and characters after the third are ignored.
        owner = Integer.parseInt( permissions.substring( 0, 1 ) );
        group = Integer.parseInt( permissions.substring( 1, 2 ) );
        world = Integer.parseInt( permissions.substring( 2, 3 ) );

        if( owner < 0 || owner > 7 )
            throw new IllegalArgumentException( "owner permission must be between 0 and 7" );
        else if( group < 0 || group > 7 )
            throw new IllegalArgumentException( "group permission must be between 0 and 7" );
        else if( world < 0 || world > 7 )
            throw new IllegalArgumentException( "world permission must be between 0 and 7" );
    }

    public
    CLFilePermissions( int permissions )
    {
        owner = 6;
        group = 4;
        world = 0;

        if( permissions < 0 || permissions > 777 )
            throw new IllegalArgumentException( "permissions must be between 0 and 777" );
        else
        {
            // Takes the decimal number apart by its digits: 755 gives 7, 5 and 5, and 64 gives 0,
            // 6 and 4.
            owner = permissions / 100;
            group = ( permissions % 100 ) / 10;
            world = permissions % 10;
        }
    }

    public final String   toString()
    {
        // Off a Unix shell the result is "+R" when the owner lacks WRITE and "-R" otherwise, so
        // 644 and 755 both show as "-R".
        if( SystemInspector.isUnixShell() == true )
            return Integer.toString( owner ) +
                   Integer.toString( group ) +
                   Integer.toString( world );
        else if( ( owner & WRITE ) == 0 )
            return "+R";
        else
            return "-R";
    }

    public final boolean  equals( Object obj )
    {
        if( !( obj instanceof CLFilePermissions ) )
            return false;

        // The digits are compared, as hashCode hashes them, whatever the shell shows of them.
        CLFilePermissions other = (CLFilePermissions)obj;
        return owner == other.owner && group == other.group && world == other.world;
    }

    public final int  hashCode()
    {
        // Each digit gets its own 4-bit field, so digits 0-7 never collide: 755 hashes to (7 << 8)
        // + (5 << 4) + 5 = 1877.
        return ( owner << 8 ) + ( group << 4 ) + world;
    }
}
