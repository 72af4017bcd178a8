package com.zendazo.util;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Runs an external program, copies its stdout and stderr line by line into writers on two threads,
 * and records its exit status.
 */
public class ProcessRunner
 implements Runnable
{
  /**
   * The accessor functions are pretty much useless until you
   * have gone through a run().
   */

  private transient Process  proc  = null;

  private String             executable;
  private String[]           args;
  private String[]           envp;
  private String             wd;
  private int                exit_status;
  private Reader             stdin;
  private Writer             stdout;
  private Writer             stderr;
  private static final String[] EMPTY_ARRAY = new String[0];

  /**
   * Whether Runtime offers exec(String, String[], File), i.e. can start
   * a process in a given working directory.
   */

  private static boolean SUPPORTS_EXEC_WD = true;
  static {
    try {
      // getDeclaredMethod throws rather than returning null when the method is absent, so the
      // catch below is what sets false.
      SUPPORTS_EXEC_WD = Runtime.class.getDeclaredMethod(
        "exec",
        new Class[] { String.class, String[].class, File.class }
      ) != null;
    } catch (NoSuchMethodException e) {
      SUPPORTS_EXEC_WD = false;
    }
  }

  public ProcessRunner(String executable) {
    this(executable, null);
  }

  public ProcessRunner(String executable, String[] args) {
    this(executable, args, null);
  }

  public ProcessRunner(String executable, String[] args, String[] envp) {
    this(executable, args, envp, null, null, null);
  }

  public ProcessRunner(String executable, String[] args, String[] envp, String wd)
  {
    this(executable, args, envp, wd, null, null, null);
  }

  public ProcessRunner(
    String executable, String[] args, String[] envp,
    Reader stdin, Writer stdout, Writer stderr
  )
  {
    this(executable, args, envp, null, stdin, stdout, stderr);
  }


  public ProcessRunner(
    String executable, String[] args, String[] envp, String wd,
    Reader stdin, Writer stdout, Writer stderr
  )
  {
    this.executable  = executable;
    this.args        = args;
    this.envp        = envp;
    this.wd          = wd;
    // Integer.MIN_VALUE marks "not run yet". run() also leaves this value when no process starts.
    exit_status      = Integer.MIN_VALUE;

    this.stdin       = stdin;
    // Null writers become CharArrayWriters so getStdout, getStderr and getOutputLines can return
    // the captured text.
    this.stdout      = (stdout != null ? stdout : new CharArrayWriter());
    this.stderr      = (stderr != null ? stderr : new CharArrayWriter());
  }

  /**
   * @return the exit status (0 = success) of the underlying process.
   *   A value of Integer.MIN_VALUE will be returned before the process is
   *   run.
   */
  public int getExitStatus() {
    return exit_status;
  }

  /**
   * @return a String representation of stdout if stdout is a
   *   CharArrayWriter.  Otherwise null will be returned.
   */
  public String getStdout() {
    return (stdout instanceof CharArrayWriter ? stdout.toString() : null);
  }

  /**
   * @return a String representation of stderr if stderr is a
   *   CharArrayWriter.  Otherwise null will be returned.
   */
  public String getStderr() {
    return (stderr instanceof CharArrayWriter ? stderr.toString() : null);
  }

  public String getFirstArgument() {
    return (args != null && args.length > 0 ? args[0] : null);
  }

  /**
   * Splits captured stdout on CR and LF and drops blank lines, so "a\r\n\r\nb" gives {"a", "b"}.
   * Returns the shared empty array when stdout is not a CharArrayWriter.
   */
  public String[] getOutputLines() {
     if (stdout instanceof CharArrayWriter) {
        String A = stdout.toString();
        StringTokenizer toc = new StringTokenizer(A, "\r\n");
        Vector vec = new Vector();
        while (toc.hasMoreTokens()) {
                A = toc.nextToken();
                if (A.length() > 0) {
                    vec.addElement(A);
                }
        }

        return (String[])vec.toArray(new String[vec.size()]);
     }
     else return EMPTY_ARRAY;
  }

  /**
   * destroy the underlying process.  Does nothing if no process is
   * running.
   */
  public void destroy() {
    try {
      if (proc != null) proc.destroy();
    } 
    catch (NullPointerException e) {
      //nnop
    }
  }

  /**
   * Quotes each element and joins them with spaces: {"ls", "-l"} gives "ls" "-l", quotes included.
   * A null array gives an empty string.
   */
  private String concat(String[] sa)
  {
    StringBuffer sb = new StringBuffer();
    if (sa != null) {
      for (int i = 0; i < sa.length; i++) {
        sb.append("\"" + sa[i] + "\"");
        if (i < sa.length-1) sb.append(' ');
      }
    }
    return sb.toString();
  }

  /**
   * This will actually run the underlying process.  Output to the
   * associated I/O streams can be retrieved (if they are CharArrayWriter objects)
   * through retrieving it through the corresponding accessor functions,
   * and the exit status for the process can be retrieved through getExitStatus.
   */
  public void run()
  {
    // Slot 0 holds the executable, followed by the arguments.
    String[]     trans_args = new String[1 + (args == null ? 0 : args.length)];
    PrintWriter  oo         = null;
    PrintWriter  ee         = null;
    StreamPumper os         = null;
    StreamPumper es         = null;

    trans_args[0] = executable;
    if (args != null) System.arraycopy(args, 0, trans_args, 1, args.length);

    /*
     * Without exec(String[], String[], File) a working directory is
     * reached by running "cd" through the shell; with both a working
     * directory and an environment, nothing is started.
     */

    try {
      // If exec throws, proc stays null and the exit status stays Integer.MIN_VALUE.
      if (SUPPORTS_EXEC_WD) {
        proc = Runtime.getRuntime().exec(
          trans_args,
          envp,
          wd != null ? new File(wd) : null
        );
      }
      else {
        if (wd == null)
          proc = Runtime.getRuntime().exec(trans_args, envp);
        else if (envp == null)
          proc = Runtime.getRuntime().exec(
            new String[] { SystemInspector.SHELL, SystemInspector.ONE_CMD_SWITCH,
            "cd " + wd + "; " + concat(trans_args) }
          );
      }

      //
      // if we were unable to start the command as given, just
      // bail
      //

      if (proc == null) return;

      // An existing PrintWriter is reused, so stdout and stderr may share one. The ee != oo check
      // below then closes it only once.
      oo = (stdout instanceof PrintWriter ? (PrintWriter)stdout : new PrintWriter(stdout));
      os = new StreamPumper(proc.getInputStream(), "stdout", oo);
      ee = (stderr instanceof PrintWriter ? (PrintWriter)stderr : new PrintWriter(stderr));
      es = new StreamPumper(proc.getErrorStream(), "stderr", ee);
      os.start();
      es.start();

      // The caller's input, if any, goes to the process, and closing the pipe then ends its input,
      // so a program that reads its standard input to the end returns. A process that stops
      // reading early gets no more.
      Writer in = new OutputStreamWriter(proc.getOutputStream());
      try {
        char[] buf = new char[1024];
        for (int n; stdin != null && (n = stdin.read(buf)) != -1; ) in.write(buf, 0, n);
      }
      catch (IOException e) {
      }
      try { in.close(); } catch (IOException e) { }

      proc.waitFor();

      //
      // if the process has completed, but some buffered text from its
      // output streams has still to be returned, we don't want to be
      // termination the process until all the buffer has been flushed
      // from our pumps.
      //

      os.join();  //join, as opposed to destroy/interrupt, should be
      es.join();  //all that is necessary

    } 
    catch (IOException e1) {
    } 
    catch (InterruptedException e1) {
      System.err.println(
        "ProcessRunner encountered a " + e1.getClass().getName() + ": " +
        e1.getMessage()
      );
    } 
    catch (Throwable t1) {
      System.err.println(
        "ProcessRunner encountered a " + t1.getClass().getName() + ": " +
        t1.getMessage()
     );
    }
    finally {
      if (proc != null) proc.destroy();
    }

    // Closing a PrintWriter closes the writer it wraps, so caller-supplied writers are closed when
    // run ends.
    if (oo != null) oo.close();
    if (ee != null && ee != oo) ee.close();

    if (proc != null) {
      exit_status = proc.exitValue();
    }
    else exit_status = Integer.MIN_VALUE;

    // Cleared so that a later destroy() does nothing.
    proc = null;
  }

  public final String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(executable);
    if (args != null && args.length > 0)
      for (int i = 0; i < args.length; i++)
        buf.append(" " + args[i]);
    return buf.toString();
  }

  /**
   * Demo: copies argv[0] to argv[1] through "cmd /C copy" and prints the exit status and stderr
   * only when the status isn't 0. Needs two arguments.
   */
  public final static void main(String[] argv)
  {
    CharArrayWriter  caw = new CharArrayWriter(512);
    ProcessRunner    pr  = new ProcessRunner(
      "cmd",
      new String[] { "/C", "copy", argv[0], argv[1] },
      null,
      null,
      null,
      caw
    );
    pr.run();
    if (pr.getExitStatus() != 0) {
      System.out.println("exit = " + pr.getExitStatus());
      System.out.println("msg = " + caw.toString());
    }
  }

  /**
   * Utility for pulling lines out of an input stream and into
   * a PrintWriter.
   */

  class StreamPumper
    extends Thread
  {
    /**
     * Each line pumped costs at least this many milliseconds of sleep.
     */
    private final int  SLEEP_TIME     = 5;

    private PrintWriter fos            = null;
    private BufferedReader din          = null;
    private String     name           = null;
    private boolean    endOfStream    = false;

    public StreamPumper(InputStream din, String name, PrintWriter fos)
    {
      this.din   = new BufferedReader(new InputStreamReader(din));
      this.name  = name;
      this.fos   = fos;
    }

    /**
     * Handles at most one line per call. A null line marks the end of the stream.
     */
    public void pumpStream() throws IOException
    {
      String line = null;
      if (!endOfStream) {
        line = din.readLine();
        if (line != null) {
          if (fos != null) {
            fos.println(line);
          } 
          else
            throw new RuntimeException(
              "No PrintWriter specified for " + name + " feedback"
            );
        } 
        else
          endOfStream = true;
      }
    }

    /**
     * Uses readLine and println, so line endings become the platform's. Stops at end of stream or
     * on interruption, then closes the reader.
     */
    public void run()
    {
      try {
        try {
          while (!endOfStream) {
            pumpStream();
            sleep(SLEEP_TIME);
          }
        } 
        catch (InterruptedException e) {
          // Nothing to do
        }
        din.close();
      }
      catch (IOException ie) {
        //nuffing to do
      }
    }
  }
}
