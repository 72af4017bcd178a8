/*
 * Rewrites a text file by replacing, on each line, every match of a Perl5 regular expression with
 * a substitution string, using the ORO library. The munge method compiles the pattern and streams
 * the source line by line into the target. When source and target are the same file, it writes
 * into a temporary file that fileCopy then copies back over the source. main parses the -s, -d, -p
 * and -r options into the fields, reports missing or bad ones with exit status 1, and exits with 0
 * after a successful run.
 */
package com.zendazo.util;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class munge
{
    private String      patternString ;
    private File        fileSrc,
                        fileTarget ;
    /**
     * Only the first element is read, as the substitution; main allocates ten slots and fills
     * index 0 from -r.
     */
    private String[]    replacements ;
  
    public munge()
    {
        this(null, null, null, null) ;
    }
    public munge(String sfile, String ppt, String[] rpstr)
    {
        this(sfile, sfile, ppt, rpstr) ;
    }
    /**
     * A null name leaves its File field null; main builds through the no-argument form and sets
     * the fields itself.
     */
    public munge(String sfile, String tfile, String ppt, String[] rpstr)
    {
        if (sfile != null)
            fileSrc = new File(sfile);
        if (tfile != null)
            fileTarget = new File( tfile ) ;
        patternString = ppt ;
        replacements = rpstr ;

    }
    public final void munge() throws IOException
    {
        Perl5Matcher matcher = new Perl5Matcher() ;
        Pattern pat = null ;
        PatternCompiler compiler = new Perl5Compiler() ;
        try
        {
            // The pattern is compiled before any file is opened, so a bad pattern fails without
            // touching the files.
            pat = compiler.compile(patternString) ;
        }
        catch (MalformedPatternException mpe)
        {
            throw new IllegalArgumentException("Bad Pattern '" + patternString + "'") ;
        }
        BufferedReader source = new BufferedReader(new FileReader(fileSrc)) ;
        BufferedWriter target = null ;
        File temporary = null ;
        // FileWriter truncates its file on opening, so writing straight onto the source would
        // erase it before it is read; the temporary file avoids that.
        if (fileSrc.equals(fileTarget))
        {
            temporary = File.createTempFile("mun", ".txt") ;
            target = new BufferedWriter(new FileWriter(temporary)) ;
        }
        else
            target = new BufferedWriter(new FileWriter(fileTarget)) ;
        // replace every occurrence on each line
        String in = null ;
        while ((in = source.readLine()) != null)
        {
            // INTERPOLATE_ALL lets $1 and the like in the replacement refer to groups, and
            // SUBSTITUTE_ALL replaces every match: pattern (\w+)@x with replacement $1@y turns a@x
            // b@x into a@y b@y.
            target.write(Util.substitute(matcher, pat, new Perl5Substitution(replacements[0], Perl5Substitution.INTERPOLATE_ALL), in, Util.SUBSTITUTE_ALL)) ;
            // readLine drops line terminators, so each line ends with the platform separator, and
            // a last line without one gains one.
            target.newLine() ;
        }
        source.close() ;
        // Closing flushes the writer, which must happen before the temporary file is copied back.
        target.close() ;
        if (temporary != null)
        {
            FileInputStream input = new FileInputStream(temporary) ;
            // Opening the output stream truncates the source, which then receives the temporary
            // file's bytes.
            FileOutputStream output = new FileOutputStream(fileSrc) ;
            try
            { fileCopy(input, output) ; }
            finally
            {
                input.close() ;
                output.close() ;
            }
            // The temporary file is removed only when the JVM exits.
            temporary.deleteOnExit() ;
        }
    }
    /**
     * A read or write error is printed and thrown on, so munge fails when the source was only
     * partly rewritten; the temporary file is then kept.
     */
    private final void fileCopy(FileInputStream in, FileOutputStream out) throws IOException
    {
        int numRead = 0 ;
        byte buffer[] = new byte[256] ;
        try
        {
            do
            {
                numRead = in.read(buffer) ;
                if (numRead != -1)
                    out.write(buffer, 0, numRead);
            }
            while (numRead != -1) ;
        }
        catch (IOException ioe)
        { System.out.println("IOException caught during munging.") ; throw ioe ; }
    }
    public static final void main(String args[])
    {
        // With no arguments or only one, the usage text is printed and the program exits with
        // status 0.
        if(args.length <= 1)
        {
            System.out.println("\njava com.zendazo.util.munge -s source [-d dest] -p pattern -<n> replace");
            System.out.println("\n  -s    the sourcefile which is searched for a pattern") ;
            System.out.println("  -d    the optional targetfile (defaults to sourcefile if not supplied)") ;
            System.out.println("  -p    the search pattern") ;
            System.out.println("  -r    replacement is the substitution pattern") ;
            System.exit(0);
        }
        else
        {
            munge munger = new munge() ;
            boolean seenSubst = false ;
            munger.replacements = new String[10] ;
            for (int i=0; i < args.length; i++)
            {
                if ("-s".equals(args[i]))
                {
                    // args[++i] takes the following argument as the option's value and skips it in
                    // the loop.
                    munger.fileSrc = new File(args[++i]) ;
                    if (!munger.fileSrc.exists())
                    {
                        System.err.println("File '" + munger.fileSrc + "' does not exist!") ;
                        System.exit(1) ;
                    }
                    else if (munger.fileSrc.isDirectory())
                    {
                        System.err.println("File '" + munger.fileSrc + "' is a directory!") ;
                        System.exit(1) ;
                    }
                }
                else if ("-d".equals(args[i]))
                {
                    munger.fileTarget = new File(args[++i]) ;
                    // The target need not exist; it is only refused when it is a directory.
                    if (munger.fileTarget.isDirectory())
                    {
                        System.err.println("File '" + munger.fileTarget + "' is a directory!") ;
                        System.exit(1) ;
                    }
                }
                else if ("-p".equals(args[i]))
                    munger.patternString = args[++i] ;
                else if ("-r".equals(args[i]))
                {
                    // A repeated -r replaces the earlier value.
                    munger.replacements[0] = args[++i] ;
                    seenSubst = true ;
                }
                else
                {
                    System.err.println("Unknown option " + args[i]) ;
                    System.exit(1) ;
                }
            }
            // The checks follow the loop, so options may appear in any order.
            if (munger.fileSrc == null)
            {
                System.err.println("No source file specified") ;
                System.exit(1) ;
            }
            if (munger.fileTarget == null)
            {
                // Use source as target for replacement...
                munger.fileTarget = munger.fileSrc ;
            }
            if (munger.patternString == null)
            {
                System.err.println("No substitution pattern specified") ;
                System.exit(1) ;
            }
            if (!seenSubst)
            {
                System.err.println("No replacement sequence specified") ;
                System.exit(1);
            }
            try
            { munger.munge() ; }
            catch (IOException ioe)
            { System.err.println("IOException during replacement: " + ioe) ; System.exit(1) ; }
            catch (IllegalArgumentException iae)
            { System.err.println(iae.getMessage()) ; System.exit(1) ; }
            System.exit(0);
        }
    }
}
