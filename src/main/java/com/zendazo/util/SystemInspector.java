package com.zendazo.util;

import java.io.File;
import java.lang.reflect.Field;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* <p>This class provides methods which detail attributes about the system
* on which this JVM is currently running.</p>

* <p>It also defines known commands and detects whether or not they
* exist on this platform using a heuristic both for the default system
* shell as well as "raw", C/C++-style fork/exec calls.</p>
*
* @see java.lang.Process
*/
public class SystemInspector {

  /** <p>The name of the system property used to override shell auto-detection.
      Its value is used as the shell.  A value ending in <b>cmd</b> or
      <b>command.com</b> selects Windows shell behaviour, any other value
      selects Unix shell behaviour.</p> */
  public static final String SHELL_OVERRIDE = "com.zendazo.util.SystemInspector.SHELL";

/** ============================================================ **
 **            FIELDS FILLED IN BY AUTODETECTION                 **
 ** ============================================================ **
 **     manually set the values to these fields to force your     **
 **         own idea of what each command should be.             **
 ** ============================================================ **/

  /** Do we have the "cp" command? ****************************** */
  public static boolean SUPPORTS_CMD_cp;

  /** Do we have the "chgrp" command? *************************** */
  public static boolean SUPPORTS_CMD_chgrp;

  /** Do we have the "chmod" command? *************************** */
  public static boolean SUPPORTS_CMD_chmod;

  /** Do we have the "chown" command? *************************** */
  public static boolean SUPPORTS_CMD_chown;

  /** Do we have the "cygpath" command? ************************* */
  public static boolean SUPPORTS_CMD_cygpath;

  /** Do we have the "ln" command? ****************************** */
  public static boolean SUPPORTS_CMD_ln;

  /** Do we have the "xcopy" command? *************************** */
  public static boolean SUPPORTS_CMD_xcopy;

  /** Do we have the "copy" command? **************************** */
  public static boolean SUPPORTS_CMD_copy;

  /** Do we have the "rm" command? ****************************** */
  public static boolean SUPPORTS_CMD_rm;

  /** Do we have the "dir" command? ***************************** */
  public static boolean SUPPORTS_CMD_dir;

  /** Do we have the "mkdir" command? *************************** */
  public static boolean SUPPORTS_CMD_mkdir;

  /** Do we have the "find" command? **************************** */
  public static boolean SUPPORTS_CMD_find;

  /** Do we have the "gzip" command? **************************** */
  public static boolean SUPPORTS_CMD_gzip;

  /** Do we have the "tar" command? ***************************** */
  public static boolean SUPPORTS_CMD_tar;

  /** Do we have the "jar" command? ***************************** */
  public static boolean SUPPORTS_CMD_jar;

  /** Do we have the "java" command? **************************** */
  public static boolean SUPPORTS_CMD_java;

  /** Do we have the "uname" commands? ************************** */
  public static boolean SUPPORTS_CMD_uname;

  /** Do we have the "whoami" command?? ************************* */
  public static boolean SUPPORTS_CMD_whoami;

  /** Do we have the "attrib" command? ************************** */
  public static boolean SUPPORTS_CMD_attrib;

  /** Do we have the "which" command? *************************** */
  public static boolean SUPPORTS_CMD_which;

  /** Do we have the "echo" command? **************************** */
  public static boolean SUPPORTS_CMD_echo;

  /** Do we have the "xpdf" command? **************************** */
  public static boolean SUPPORTS_CMD_xpdf;

  /** Do we have the "acroread" command? ************************ */
  public static boolean SUPPORTS_CMD_acroread;

  /** Do we have the "ksh" command? ***************************** */
  public static boolean SUPPORTS_CMD_ksh;

  /** Do we have the "bash" command? **************************** */
  public static boolean SUPPORTS_CMD_bash;

  /** Do we have the "zsh" command? ***************************** */
  public static boolean SUPPORTS_CMD_zsh;

  /** Do we have the "tcsh" command? **************************** */
  public static boolean SUPPORTS_CMD_tcsh;

  /** Do we have the "sh" command? ****************************** */
  public static boolean SUPPORTS_CMD_sh;

  /** Do we have the "cmd" command? ***************************** */
  public static boolean SUPPORTS_CMD_cmd;

  /** Do we have the "command.com" command? ********************* */
  public static boolean SUPPORTS_CMD_command;

  /** The system's preferred shell =================================== */
  public static String SHELL;

  /** The switch to pass a one-time command to the system's shell ==== */
  public static String ONE_CMD_SWITCH;

  /** The platform-appropriate directory separator ==================== */
  public static String DIR_SEP;

  /** The platform-appropriate path separator ========================== */
  public static String PATH_SEP;

  /** The platform-appropriate line separator ========================= */
  public static String LINE_SEP;

  /** The delimiter to use in shell commands ********************** */
  public static String FILE_DELIM;

  /** The command for the find utility ********************** */
  public static String CMD_find = "find";

  /** The command for the gzip utility ********************** */
  public static String CMD_gzip = "gzip";

  /** The command for the jar utility *********************** */
  public static String CMD_jar = "jar";

  /** Are we on IS_AIX? ************************************** */
  public static Boolean IS_AIX = null;

  /** Are we on IS_DARWIN? ************************************** */
  public static Boolean IS_DARWIN = null;

  /** Are we on IS_HPUX? ************************************** */
  public static Boolean IS_HPUX = null;

  /** Are we on IS_IRIX? ************************************** */
  public static Boolean IS_IRIX = null;

  /** Are we on IS_LINUX? ************************************** */
  public static Boolean IS_LINUX = null;

  /** Are we on IS_SOLARIS? ************************************** */
  public static Boolean IS_SOLARIS = null;

  /** Are we on IS_WINDOWS? ************************************** */
  public static Boolean IS_WINDOWS = null;

  /** The prefix of fields that represent known commands. ******** */
  private static final String PREFIX_SUPPORTS_CMD = "SUPPORTS_CMD_";

  /** ============================================================ **
   **           P R I V A T E   C L T E S T E R   O B J S          **
   ** ============================================================ **/
   private static CLTester dv_zero = new CLTester(CLSetup.DASH_VERSION, CLValidator.STATUS_EQUALS_ZERO);
   /**
    * These testers must stay declared above the static block. Static initializers run in textual
    * order, so testers declared below it would still be null when the probes run.
    */
   private static CLTester ddv_zou = new CLTester(CLSetup.DASHDASH_VERSION, CLValidator.ZERO_OR_STARTS_WITH_USAGE);
   private static CLTester ddv_gezou = new CLTester(CLSetup.DASHDASH_VERSION, CLValidator.GE_ZERO_OR_STARTS_WITH_USAGE);
   private static CLTester dh_zou = new CLTester(CLSetup.DASH_H, CLValidator.ZERO_OR_STARTS_WITH_USAGE);
   private static CLTester nothing_zou = new CLTester(CLSetup.NOTHING, CLValidator.ZERO_OR_STARTS_WITH_USAGE);
   private static CLTester nothing_zocu = new CLTester(CLSetup.NOTHING, CLValidator.ZERO_OR_CONTAINS_USAGE);
   private static CLTester find_clv = new CLTester(CLSetup.DASHDASH_VERSION, CLValidator.FIND);

  // jdk root
  private static String jdk;

  /** ============================================================ **
   **                   S T A T I C   S E T U P                    **
   ** ============================================================ **/
  static {
    // The && short-circuits, so acroread is probed only on Solaris and is false elsewhere without
    // starting any process.
    SUPPORTS_CMD_acroread = (isSolarisPlatform() &&
                             new CLTester(CLSetup.DASH_HELPALL, CLValidator.STATUS_EQUALS_ZERO).
                             test("acroread"));
		// The second probe, with another setup and validator, runs only when the first fails,
		// since || short-circuits. Whichever succeeds first marks the command supported.
		SUPPORTS_CMD_cp = ddv_zou.test("cp") || nothing_zocu.test("cp");
		SUPPORTS_CMD_chgrp = ddv_zou.test("chgrp") || nothing_zou.test("chgrp");
		SUPPORTS_CMD_chmod = ddv_zou.test("chmod") || nothing_zou.test("chmod");
		SUPPORTS_CMD_chown = ddv_zou.test("chown") || nothing_zou.test("chown");
		SUPPORTS_CMD_cygpath = ddv_zou.test("cygpath");
		SUPPORTS_CMD_dir = ddv_zou.test("dir");
		SUPPORTS_CMD_echo = nothing_zou.test("echo");
		// Outside Windows, find, uname, whoami and which are assumed present. The probe still runs
		// first, but its result only matters on Windows.
		SUPPORTS_CMD_find = find_clv.test("find") || !isWindowsPlatform();
		SUPPORTS_CMD_gzip = dh_zou.test("gzip");
		SUPPORTS_CMD_java = dv_zero.test("java");
		SUPPORTS_CMD_jar = nothing_zou.test("jar");
		SUPPORTS_CMD_ln = ddv_zou.test("ln") || nothing_zou.test("ln");
		SUPPORTS_CMD_mkdir = ddv_zou.test("mkdir");
		SUPPORTS_CMD_rm = ddv_zou.test("rm") || nothing_zocu.test("rm");
		SUPPORTS_CMD_tar = ddv_zou.test("tar") || nothing_zou.test("tar");
		SUPPORTS_CMD_uname = ddv_zou.test("uname") || !isWindowsPlatform();
		SUPPORTS_CMD_whoami = ddv_zou.test("whoami") || !isWindowsPlatform();
		SUPPORTS_CMD_which = nothing_zou.test("which") || !isWindowsPlatform();
    // xpdf is not probed; it is assumed on Linux and Irix only.
    SUPPORTS_CMD_xpdf = isLinuxPlatform() || isIrixPlatform();

    // use shell to figure out the rest...
    if (SUPPORTS_CMD_echo) {
      // probe each shell by having it run "echo test"
      SUPPORTS_CMD_bash = new CLTester(new CLSetup.Generic(new String[]{"-c", "echo test"}),
                                       CLValidator.EQUALS_TEST).
                                       test("bash");
      SUPPORTS_CMD_cmd = new CLTester(new CLSetup.Generic(new String[]{"/C", "echo test"}),
                                       CLValidator.EQUALS_TEST).
                                       test("cmd");
      // command.com is probed only when cmd failed, so at most one of the two is true. It gets
      // echo and test as separate arguments, where cmd gets one string.
      if (!SUPPORTS_CMD_cmd) {
        SUPPORTS_CMD_command = new CLTester(new CLSetup.Generic(new String[]{"/C", "echo", "test"}),
                                         CLValidator.EQUALS_TEST).
                                         test("command.com");
      } else {
        SUPPORTS_CMD_command = false;
      }
      SUPPORTS_CMD_ksh = new CLTester(new CLSetup.Generic(new String[]{"-c", "echo test"}),
                                       CLValidator.EQUALS_TEST).
                                       test("ksh");
      SUPPORTS_CMD_sh = new CLTester(new CLSetup.Generic(new String[]{"-c", "echo test"}),
                                       CLValidator.EQUALS_TEST).
                                       test("sh");
      SUPPORTS_CMD_tcsh = new CLTester(new CLSetup.Generic(new String[]{"-c", "echo test"}),
                                       CLValidator.EQUALS_TEST).
                                       test("tcsh");
      SUPPORTS_CMD_zsh = new CLTester(new CLSetup.Generic(new String[]{"-c", "echo test"}),
                                     CLValidator.EQUALS_TEST).
                                     test("zsh");
    } else {
      SUPPORTS_CMD_bash = false;
      SUPPORTS_CMD_cmd = false;
      SUPPORTS_CMD_command = false;
      SUPPORTS_CMD_ksh = false;
      SUPPORTS_CMD_sh = false;
      SUPPORTS_CMD_tcsh = false;
      SUPPORTS_CMD_zsh = false;
    }

    // The override property wins over every probe. SHELL is assigned before ONE_CMD_SWITCH because
    // isUnixShell reads SHELL. "cmd" gives /C and "/bin/ksh" gives -c. "cmd.exe" does not end in
    // cmd, so it also gives -c.
    if (System.getProperty(SHELL_OVERRIDE) != null) {
      // user knows best
      SHELL = System.getProperty(SHELL_OVERRIDE);
      ONE_CMD_SWITCH = (isUnixShell() ? "-c" : "/C");
    } else if (SUPPORTS_CMD_bash) {
      SHELL = "bash";
      ONE_CMD_SWITCH = "-c";
    } else if (SUPPORTS_CMD_tcsh) {
      SHELL = "tcsh";
      ONE_CMD_SWITCH = "-c";
    } else if (SUPPORTS_CMD_zsh) {
      SHELL = "zsh";
      ONE_CMD_SWITCH = "-c";
    } else if (SUPPORTS_CMD_ksh) {
      SHELL = "ksh";
      ONE_CMD_SWITCH = "-c";
    } else if (SUPPORTS_CMD_sh) {
      SHELL = "sh";
      ONE_CMD_SWITCH = "-c";
    } else if (SUPPORTS_CMD_cmd) {
      SHELL = "cmd";
      ONE_CMD_SWITCH = "/C";
    } else if (SUPPORTS_CMD_command) {
      SHELL = "command.com";
      ONE_CMD_SWITCH = "/C";
    }

    // Unix shell on Windows without a usable find on the path
    if (!SUPPORTS_CMD_find && SHELL != null && isUnixShell() && isWindowsPlatform()) {
      SUPPORTS_CMD_find = true;
      CMD_find = "/usr/bin/find";
    }

    // attrib, copy and xcopy are only available in Windows shells; mkdir is assumed everywhere
    SUPPORTS_CMD_attrib = !isUnixShell();
    // Like the separators below, these follow the chosen shell, not the operating system. A Unix
    // shell on Windows gets no attrib, copy or xcopy, and uses "/" as DIR_SEP.
    SUPPORTS_CMD_copy = !isUnixShell();
    SUPPORTS_CMD_xcopy = !isUnixShell();
    // This overrides whatever the mkdir probe found earlier.
    SUPPORTS_CMD_mkdir = true;

    // directory separator
    DIR_SEP = isUnixShell() ? "/" : "\\";

    // path separator
    PATH_SEP = isUnixShell() ? ":" : ";";

    // file delimiter
    FILE_DELIM = isUnixShell() ? "'" : "\"";

    // line separator
    LINE_SEP = isUnixShell() ? "\n" : "\r\n";

    // jar
    if (!SUPPORTS_CMD_jar) {
      // Only reached when jar was not found on the path. findJDK also stores its result in the jdk
      // cache.
      jdk = findJDK();
      if (jdk != null) {
        // DIR_SEP must already be set here. With a JDK at /usr/java and a Unix shell, this gives
        // /usr/java/bin/jar.
        CMD_jar = jdk + DIR_SEP + "bin" + DIR_SEP + "jar";
        SUPPORTS_CMD_jar = nothing_zou.test(CMD_jar);
      }
    }
  }

 /** ============================================================ **
  **      A C C E S S O R   I N F O R M A T I O N   C M D S       **
  ** ============================================================ **/

  /** get a list of supported CMDs *********************************** */
  private static final String[] getSupportedCommands() {
    // Commands are listed by reflection. Any static boolean field starting with
    // PREFIX_SUPPORTS_CMD counts, and its name minus the prefix is reported, so
    // SUPPORTS_CMD_command shows as "command". Order follows getDeclaredFields, which does not
    // promise declaration order.
    Field[] fields = SystemInspector.class.getDeclaredFields();
    Vector v = new Vector();
    
    for (int i = 0 ; i < fields.length ; i++) {
      // if we implement the override, then we need to modify the
      // code here.
      if (fields[i].getName().startsWith(PREFIX_SUPPORTS_CMD)) {
        try {
          // getBoolean(null) works because the fields are static. A prefixed field that is not
          // boolean throws and is skipped by the catch.
          if (fields[i].getBoolean(null)) {
            v.addElement(fields[i].getName().substring(PREFIX_SUPPORTS_CMD.length()));
          }
        } catch (Throwable t) {
          // sink Exception, IllegalArgumentException and NullPointerException
        }
      }
    }

    return (String[]) v.toArray(new String[v.size()]);
  }

  /** get a list of unsupported CMDs *********************************** */
  private static final String[] getUnsupportedCommands() {
    // Mirrors getSupportedCommands with the test negated. Together the two lists cover every
    // readable prefixed boolean field.
    Field[] fields = SystemInspector.class.getDeclaredFields();
    Vector v = new Vector();
    
    for (int i = 0 ; i < fields.length ; i++) {
      // if we implement the override, then we need to modify the
      // code here.
      if (fields[i].getName().startsWith(PREFIX_SUPPORTS_CMD)) {
        try {
          if (!fields[i].getBoolean(null)) {
            v.addElement(fields[i].getName().substring(PREFIX_SUPPORTS_CMD.length()));
          }
        } catch (Throwable t) {
          // sink Exception, IllegalArgumentException and NullPointerException
        }
      }
    }

    return (String[]) v.toArray(new String[v.size()]);
  }

  /** is a Unix shell being used? *********************************** */
  public static final boolean isUnixShell() {
    // A null SHELL counts as not Unix. The suffix test is case-sensitive: "/bin/bash" is Unix,
    // "cmd" and "command.com" are not, and "CMD" would count as Unix.
    if (SHELL != null && !SHELL.endsWith("cmd") && !SHELL.endsWith("command.com")) {
      return true; // @TODO: determine a better way to determine this...
    } else {
      return false;
    }
  }

 /** ============================================================ **
  **               S Y S T E M   A C T I O N S                    **
  ** ============================================================ **/

  // private helper: make a path appropriate to the system into a buffer
  // properly delimited for shell/arg use.
  private static final StringBuffer makeFile(StringBuffer sb,
                                             final String[] paths,
                                             int pathLength) {
    // A null buffer gets a new one, and null paths append nothing, not even delimiters. pathLength
    // -1 joins all elements; otherwise only the first pathLength are joined. With a Unix shell,
    // {".", "temp", "x"} and 2 give './temp'.
    if (sb == null) {
      sb = new StringBuffer();
    }

    if (paths != null) {
      sb.append(FILE_DELIM);

      if (pathLength == -1) {
        pathLength = paths.length;
      }

      for (int i = 0 ; i < pathLength; i++) {
        sb.append(paths[i]);

        if (i < pathLength - 1) {
          sb.append(DIR_SEP);
        }
      }
      sb.append(FILE_DELIM);
    }

    return sb;
  }

  // private helper: escape single quotes for use inside a single-quoted shell argument
  private static final String escapeSingleQuotes(final String s) {
    // This closes the quote, adds an escaped quote and reopens, so it's becomes it'\''s and the
    // name stays one word inside '...'. Null stays null.
    return (s == null ? null : s.replace("'", "'\\''"));
  }

  /** a common occurrence: double backslashes on Windows, no-op on UNIX */
  public static final String getDoubleEscapedName(final String file) {
    // Each backslash is doubled, so C:\a\b becomes C:\\a\\b. On Windows, file must not be null;
    // elsewhere it is returned unchanged, null included.
    String retVal = file;

    if (isWindowsPlatform()) {
      StringBuffer sb = new StringBuffer();
      char c;

      for (int i = 0 ; i < file.length() ; i++) {
        c = file.charAt(i);
        if (c == '\\') {
          sb.append('\\');
        }
        sb.append(c);
      }
      retVal = sb.toString();
    }

    return retVal;
  }

  /** Get a file name suitable for use with the default shell. *********** */
  public static final String getShellFileName(final String file) {
    // on Windows with a Unix shell we may need some file name munging...
    String retVal = file;

    // Conversion happens only with a Unix shell on Windows and cygpath available. Otherwise, and
    // when cygpath exits non-zero, the input comes back unchanged.
    if (isWindowsPlatform() && isUnixShell() && SUPPORTS_CMD_cygpath) {
      ProcessRunner pr = new ProcessRunner(SHELL, new String[]{
                                   ONE_CMD_SWITCH, "cygpath -u '" + escapeSingleQuotes(file) + "'"});
      pr.run();
      if (pr.getExitStatus() == 0) {
        retVal = pr.getStdout().trim();
        
        // Spaces are backslash-escaped for the shell, so /c/Program Files becomes /c/Program\
        // Files.
        if (retVal.indexOf(" ") != -1) {
          StringBuffer sb = new StringBuffer();
          char c;

          for (int i = 0 ; i < retVal.length() ; i++) {
            c = retVal.charAt(i);
            if (c == ' ') {
              sb.append('\\');
            }
            sb.append(c);
          }
          retVal = sb.toString();
        }        
      }
    }

    return retVal;    
  }

  /** get a platform-appropriate file name from a mixed file name ****** */
  public static final String getPlatformFileName(final String file) {
    // on Windows with a Unix shell we may need some file name munging...
    String retVal = file;

    // Same conditions as getShellFileName, but -w returns the Windows form and spaces are left as
    // they are.
    if (isWindowsPlatform() && isUnixShell() && SUPPORTS_CMD_cygpath) {
      ProcessRunner pr = new ProcessRunner(SHELL, new String[]{
                                   ONE_CMD_SWITCH, "cygpath -w '" + escapeSingleQuotes(file) + "'"});
      pr.run();
      if (pr.getExitStatus() == 0) {
        retVal = pr.getStdout().trim();
      }
    }

    return retVal;    
  }

  /** get a (textual) file copy CL command *************************** */
  public static final CLTask getFileCopyCommand(final CLFiles tasks,
                                                final String target,
                                                final boolean recursive) {
    // cp serves both cases. Otherwise xcopy is used only for recursive copies and copy only for
    // flat ones, so one of the two kinds returns null without cp. Only the target is quoted here;
    // the sources come from tasks.
    if (SUPPORTS_CMD_cp) {
      return new CLTask("cp" + (recursive ? " -r" : ""),
                        makeFile(null, new String[]{target}, -1).toString(),
                        tasks);
    } else if (SUPPORTS_CMD_xcopy && recursive) {
      return new CLTask("xcopy",
                        makeFile(null, new String[]{target}, -1).toString() + " /E",
                         tasks);
    } else if (SUPPORTS_CMD_copy && !recursive) {
      return new CLTask("copy", makeFile(null, new String[]{target}, -1).toString(), tasks);
    } else {
      return null;
    }
  }

  /** 
   * Get a (textual) makedir command.
   * For Windows shells, the command is:
   * <code>mkdir target &amp;&amp; attrib perms target</code>.
   * For UNIX shells, the command is:
   * <code>mkdir -p -m=&lt;mode&gt; target</code>.
   *  
   * @param target the target directory, specified as an array, where each subsequent element should be a sub-directory of the prior
   * @param readOnlyPerms the permissions: <b>null</b> if you'd like to use the defaults
   * 
   * @return  a CLTask which can be easily spawned using the <b>run()</b> method
  */
  public static final CLTask getMakeDirectoryCommand(final String[] target, final CLFilePermissions readOnlyPerms) {
    if (SUPPORTS_CMD_mkdir) {
      String permSwitch;
      StringBuffer sb = new StringBuffer();
      if (isUnixShell()) {
        permSwitch = (readOnlyPerms != null ? " -m=" + readOnlyPerms.toString() : "");
        sb.append("mkdir");
        // target[0] is treated as an existing base, so -p is added only when more than one level
        // lies below it. {".", "temp", "test", "inner"} gives mkdir -p './temp/test/inner'.
        if (target.length > 2) {
          sb.append(" -p");
        }
        sb.append(permSwitch);
        sb.append(" ");
        makeFile(sb, target, -1);
        // -m applies only to the last directory, so the directories -p creates in between get
        // chmod, deepest first. For four elements, that is './temp/test' and then './temp'. The
        // loop stops at index 2, so target[0] is never changed.
        if (target.length > 1 && readOnlyPerms != null) {
          for (int i = target.length - 1 ; i > 1 ; i--) {
            sb.append(" && chmod " + readOnlyPerms + " ");
            makeFile(sb, target, i);
          }
        }
      } else {
        // Windows shells get one mkdir per level, starting with target[0] joined to target[1]. The
        // four-element example gives mkdir ".\temp" && mkdir ".\temp\test" && mkdir
        // ".\temp\test\inner".
        for (int i = 2 ; i <= target.length ; i++) {
          sb.append("mkdir ");
          makeFile(sb, target, i);
          if (i < target.length) {
            sb.append(" && ");
          }
        }
        if (SUPPORTS_CMD_attrib && target.length > 1 && readOnlyPerms != null) {
          for (int i = target.length - 1 ; i > 1 ; i--) {
            sb.append(" && attrib " + readOnlyPerms + " ");
            makeFile(sb, target, i);
          }
        }
      }
      
      // The whole command line goes into the first argument, with no file list.
      return new CLTask(sb.toString(), null, (CLFiles) null);
    } else {
      return null;
    }
  }

  /**
   * Get a link task from source to target, or null if neither linking
   * nor copying is available.
  */
  public static final CLTask getLinkCommand(String source, String target, boolean symbolicLink){
    // Returns null when neither ln nor copy is flagged.
    if (SUPPORTS_CMD_ln || SUPPORTS_CMD_copy) {
      return new link(source, target, symbolicLink);
    } else {
      return null;
    }
  }

  /**
   * Get a MungeTask for the given files, pattern and replacements.
  */
  public static final CLTask getMungeTask(CLFiles base, String pattern, String[] replacements) {
    return new MungeTask(base, pattern, replacements);
  }

  /**
   * Get a MungeTask for the given files and change sets.
  */
  public static final CLTask getMungeTask(CLFiles base, MungeTask.ChangeSet[] changes) {
    return new MungeTask(base, changes);
  }

  /**
   * Get a runner for this JVM's java binary with an optional classpath,
   * JVM arguments, the main class and its arguments.
  */
  public static final ProcessRunner getJavaTask(String kpath, String[] kargs, String main, String[] margs) {
    String exe = getThisJavasJava();
    ProcessRunner pr = null;
      
    // exe is never null, because getThisJavasJava falls back to the bare binary name, so a runner
    // is always returned.
    if (exe != null) {
      Vector v = new Vector();

      // Order matters: -cp and the JVM options must come before the main class, since everything
      // after it is passed to the program.
      if (kpath != null) {
        v.addElement("-cp");
        v.addElement(kpath);
      }

      if (kargs != null) {
        for (int i = 0 ; i < kargs.length ; i++) {
          v.addElement(kargs[i]);
        }
      }

      v.addElement(main); 

      if (margs != null) {
        for (int i = 0 ; i < margs.length ; i++) {
          v.addElement(margs[i]);
        }
      }

      pr = new ProcessRunner(exe, (String[]) v.toArray(new String[v.size()]));
    }

    return pr;
  }


  /**
   * Get a PDF document spawning runner.
   * Uses COMSPEC on Windows, otherwise xpdf, acroread or Preview.
  */
  public static final ProcessRunner getAcrobatReaderTask(String doc) {
    if (isWindowsPlatform()) {
      // getEnvVar gives "" when COMSPEC is unset. The interpreter runs "start" once; its first
      // quoted argument is the window title, so an empty one comes before the document.
      return new ProcessRunner(getEnvVar("COMSPEC"), new String[]{"/C", "start", "\"\"", doc});
    } else if (SUPPORTS_CMD_xpdf) {
      return new ProcessRunner("xpdf", new String[]{doc});
    } else if (SUPPORTS_CMD_acroread) {
      return new ProcessRunner("acroread", new String[]{doc});
    } else if (isDarwinPlatform()) {
      return new ProcessRunner("/Applications/Preview.app/Contents/MacOS/Preview", new String[]{doc});
    } else {
      return null;
    }
  }

  /** what's the version of this system's g++? ********************** */
  public static final String getGPPVersion(String gcc) {
    String retVal = null;

    // A null gcc probes g++. gcc stays null, so the block below is skipped and the recursive
    // result is returned.
    if (gcc == null) {
      // probe Gnu C++
      retVal = getGPPVersion("g++");
    }

    if (gcc != null) {
      // Gives the trimmed -dumpversion output, or null on a non-zero exit.
      ProcessRunner pr = new ProcessRunner(gcc, new String[]{"-dumpversion"});
      pr.run();
      if (pr.getExitStatus() == 0) {
        retVal = pr.getStdout().trim();
      } else {
        retVal = null;
      }
    }

    return retVal;
  }

  /** where is our JDK's root? ************************************** */
  public static final String findJDK() {
    String jdk;
    // The cached result is returned first, including one found by findAtLeastJDK or during class
    // setup. Only a found JDK is cached, so a failed search repeats on every call.
    jdk = SystemInspector.jdk;
    if (jdk != null) {
      return jdk;
    }
    // Search order is java.home, then its parent when java.home ends in jre (/usr/java/jre gives
    // /usr/java), then JDK_HOME, then JAVA_HOME, then a directory search.
    String javaHomeCheck = System.getProperty("java.home");

    // see if this is a JDK...
    if (isJDK(javaHomeCheck)) {
      jdk = javaHomeCheck;
    } else {
      // is this a JRE and the "real" JDK exists in the parent?
      if (javaHomeCheck.toLowerCase().endsWith("jre")) {
        File javaHome = new File(javaHomeCheck);
        String parent = javaHome.getParent();

        if (isJDK(parent)) {
          jdk = parent;
        }
      }
    }

    // user-set env var? jdk home: JDK_HOME
    if (jdk == null) {
      String JDK_HOME = getEnvVar("JDK_HOME");

      // getEnvVar returns "" for an unset variable, so the length check skips it.
      if ((JDK_HOME != null) &&
          (JDK_HOME.length() > 0) &&
          isJDK(JDK_HOME)) {
        jdk = JDK_HOME;
      }
    }

    // user-set env var? source jdk: JAVA_HOME
    if (jdk == null) {
      String JAVA_HOME = getEnvVar("JAVA_HOME");

      if ((JAVA_HOME != null) &&
          (JAVA_HOME.length() > 0) &&
          isJDK(JAVA_HOME)) {
        jdk = JAVA_HOME;
      }
    }

    // We're hosed... time for a complex search for the JDKs
    if (jdk == null) {
      CLFiles temp = new CLFiles();
      String searchDir;
      String[] javaDirs;

      if (isWindowsPlatform()) {
        javaDirs = new String[]{
          getEnvVar("PROGRAMFILES"),
          "C:",
        };
      } else if (isSolarisPlatform()) {
        javaDirs = new String[]{
          "/opt",
          "/usr",
          "/usr/local",
        };
      } else /* assume all UNIX systems look like this */ {
        javaDirs = new String[]{
          "/opt",
          "/usr",
          "/usr/local",
        };
      }

      // Roots are searched in order, and within each root the patterns j2sdk*, jsdk*, jdk* and
      // java*. The first directory that holds a compiler in bin wins and ends both loops.
      for (int i = 0 ; i < javaDirs.length && (jdk == null) ; i++) {
        searchDir = javaDirs[i];

        if (new File(searchDir).exists()) {
          temp.findDirectoriesByName(searchDir, "j2sdk*", false, false);
          String[] files = temp.getFiles();
          if (files.length > 0) {
            for (int j = 0 ; j < files.length && (jdk == null) ; j++) { 
              if (isJDK(files[j])) {
                jdk = files[j];
              }
            }
          }

          // next try jsdk*
          if (jdk == null) {
            temp.findDirectoriesByName(searchDir, "jsdk*", false, false);
            files = temp.getFiles();
            if (files.length > 0) {
              for (int j = 0 ; j < files.length && (jdk == null) ; j++) { 
                if (isJDK(files[j])) {
                  jdk = files[j];
                }
              }
            }
          }

          // next try jdk*
          if (jdk == null) {
            temp.findDirectoriesByName(searchDir, "jdk*", false, false);
            files = temp.getFiles();
            if (files.length > 0) {
              for (int j = 0 ; j < files.length && (jdk == null) ; j++) { 
                if (isJDK(files[j])) {
                  jdk = files[j];
                }
              }
            }
          }

          // after performing searches for j2sdk* & jsdk* & jdk*, try java*
          if (jdk == null) {
            temp.findDirectoriesByName(searchDir, "java*", false, false);
            files = temp.getFiles();
            if (files.length > 0) {
              for (int j = 0 ; j < files.length && (jdk == null) ; j++) { 
                if (isJDK(files[j])) {
                  jdk = files[j];
                }
              }
            }
          }
        }
      }
    }

    if (jdk != null) {
      // save work for next invocation
      SystemInspector.jdk = jdk;
    }

    return jdk;
  }

  /** where is a JDK of at least the given version? ***************** */
  public static final String findAtLeastJDK(String atLeastVer) {
    // Shares the jdk cache with findJDK and returns it when set and at least atLeastVer.
    String jdk = SystemInspector.jdk;

    if (jdk != null && isAtLeastJDK(jdk, atLeastVer)) {
      return jdk;
    }
    jdk = null;

    String javaHomeCheck = System.getProperty("java.home");

    // see if this is a JDK...
    if (isAtLeastJDK(javaHomeCheck, atLeastVer)) {
      jdk = javaHomeCheck;
    } else {
      // is this a JRE and the "real" JDK exists in the parent?
      if (javaHomeCheck.toLowerCase().endsWith("jre")) {
        File javaHome = new File(javaHomeCheck);
        String parent = javaHome.getParent();

        if (isAtLeastJDK(parent, atLeastVer)) {
          jdk = parent;
        }
      }
    }

    // user-set env var? jdk home: JDK_HOME
    if (jdk == null) {
      String JDK_HOME = getEnvVar("JDK_HOME");

      if ((JDK_HOME != null) &&
          (JDK_HOME.length() > 0) &&
          isAtLeastJDK(JDK_HOME, atLeastVer)) {
        jdk = JDK_HOME;
      }
    }

    // user-set env var? source jdk: JAVA_HOME
    if (jdk == null) {
      String JAVA_HOME = getEnvVar("JAVA_HOME");

      if ((JAVA_HOME != null) &&
          (JAVA_HOME.length() > 0) &&
          isAtLeastJDK(JAVA_HOME, atLeastVer)) {
        jdk = JAVA_HOME;
      }
    }

    // We're hosed... time for a complex search for the JDKs
    if (jdk == null) {
      CLFiles temp = new CLFiles();
      String searchDir;
      String[] javaDirs;

      if (isWindowsPlatform()) {
        javaDirs = new String[]{
          getEnvVar("PROGRAMFILES"),
          "C:",
        };
      } else if (isSolarisPlatform()) {
        javaDirs = new String[]{
          "/opt",
          "/usr",
          "/usr/local",
        };
      } else if (isDarwinPlatform()) {
        javaDirs = new String[]{
          "/System/Library/Frameworks/JavaVM.framework/Versions",
        };
      } else /* assume all UNIX systems look like this */ {
        javaDirs = new String[]{
          "/opt",
          "/usr",
          "/usr/local",
        };
      }

      for (int i = 0 ; i < javaDirs.length && (jdk == null) ; i++) {
        searchDir = javaDirs[i];

        if (new File(searchDir).exists()) {
          if (isDarwinPlatform()) {
            temp.findDirectoriesByName(searchDir, "1.*", false, false);
            String[] files = temp.getFiles();
            for (int j = 0 ; j < files.length && (jdk == null) ; j++) {
              if (isAtLeastJDK(files[j], atLeastVer)) {
                jdk = files[j];
              }
            }
          } else {
            temp.findDirectoriesByName(searchDir, "j2sdk*", false, false);
            String[] files = temp.getFiles();
            if (files.length > 0) {
              for (int j = 0 ; j < files.length && (jdk == null) ; j++) { 
                if (isAtLeastJDK(files[j], atLeastVer)) {
                  jdk = files[j];
                }
              }
            }

            // next try jsdk*
            if (jdk == null) {
              temp.findDirectoriesByName(searchDir, "jsdk*", false, false);
              files = temp.getFiles();
              if (files.length > 0) {
                for (int j = 0 ; j < files.length && (jdk == null) ; j++) { 
                  if (isAtLeastJDK(files[j], atLeastVer)) {
                    jdk = files[j];
                  }
                }
              }
            }

            // next try jdk*
            if (jdk == null) {
              temp.findDirectoriesByName(searchDir, "jdk*", false, false);
              files = temp.getFiles();
              if (files.length > 0) {
                for (int j = 0 ; j < files.length && (jdk == null) ; j++) { 
                  if (isAtLeastJDK(files[j], atLeastVer)) {
                    jdk = files[j];
                  }
                }
              }
            }
          }
        }
      }
    }

    if (jdk != null) {
      // save work for next invocation
      SystemInspector.jdk = jdk;
    }

    return jdk;
  }

  /** is this path a JDK path? ************************************** */
  public static final boolean isJDK(String jdkPath) {
    // check for the javac under <path>/bin
    boolean retVal = false;
    // A JDK is recognised by bin/javac, or bin/javac.exe on Windows; a runtime without the
    // compiler does not match.
    File temp = new File(jdkPath, "bin");
    String compilerName;

    // An empty path is no JDK, though new File("", "bin") is /bin.
    if (!"".equals(jdkPath) && temp.exists()) {
      if (isWindowsPlatform()) {
        compilerName = "javac.exe";
      } else {
        compilerName = "javac";
      }
      temp = new File(temp, compilerName);
      if (temp.exists()) {
        // YES, CONFIRMED JDK...
        retVal = true;
      }
    }

    return retVal;
  }

  /** is the JDK at least X.Y? ************************************** */
  public static final boolean isAtLeastJDK(String jdkPath, String atLeastVer) {
    // check for the javac under <path>/bin
    boolean retVal = false;
    File temp = new File(jdkPath, "bin");
    String compilerName;

    if (!"".equals(jdkPath) && temp.exists()) {
      if (isWindowsPlatform()) {
        compilerName = "javac.exe";
      } else {
        compilerName = "javac";
      }
      temp = new File(temp, compilerName);
      if (temp.exists()) {
        // YES, CONFIRMED JDK...
        // let's see if it is at least major.minor
        if (isWindowsPlatform()) {
          compilerName = "java.exe";
        } else {
          compilerName = "java";
        }
        // java is looked up next to javac in the same bin directory, and its version string drives
        // the comparison below.
        temp = new File(temp.getParent(), compilerName);
        String version = getJavaVersion(temp.getAbsolutePath());
        try {
          // The major versions are compared: "17.0.15" counts as 17, "1.8.0_x" and "1.8" as 8.
          // A version that cannot be read throws here, and retVal stays false.
          retVal = getMajorVersion(version) >= getMajorVersion(atLeastVer);
        } catch (Throwable t) {
          // sink
        }
      }
    }

    return retVal;
  }

  /** the major number of a version: 8 for 1.8.0_x, 17 for 17.0.15 ** */
  private static final int getMajorVersion(final String version) {
    String[] parts = version.split("[._+-]");
    return Integer.parseInt(parts[0].equals("1") && parts.length > 1 ? parts[1] : parts[0]);
  }

  /** get the value of an env var ************************************* */
  public static final String getEnvVar(String var) {
    // Never returns null: an unset variable gives "", and a set one is trimmed.
    String value = System.getenv(var);
    return (value == null ? "" : value.trim());
  }

  /**
   * Perform replacements on relevant variables within text.
   * <code>${a|b}</code> uses the first non-empty system property or env var,
   * <code>$(a)</code> uses the env var.
  */
  public static final String performVarReplacement(final String text) {
    // For ppp:${PROGRAMFILES|user.home}/zendazo, the PROGRAMFILES variable is used if non-empty,
    // else the user.home property. An unclosed ${ or $( copies the rest of the text unchanged, and
    // $ before any other character is kept along with that character. The first } or ) ends a
    // name, so names cannot nest. text must not be null.
    StringBuffer retVal = new StringBuffer();
    int endParen;
    String hunk;

    int len = text.length();

    for (int k = 0 ; k < len ; k++) {
      char c = text.charAt(k);
      String result;
      boolean isParen;
      boolean isBrace;

      if (c == '$') {
        // a trailing '$' is kept as is
        if (k + 1 >= len) {
          retVal.append(c);
          break;
        }
        // peek at next character:
        c = text.charAt(++k);
        isBrace = (c == '{');
        isParen = (c == '(');
        if (isBrace) {
          endParen = text.indexOf('}', k);
          if (endParen != -1) {
            hunk = text.substring(k + 1, endParen);
            result = null;
            // A single name looks up the system property first and then the environment, which
            // gives "" when unset.
            if (hunk.indexOf('|') == -1) {
              result = System.getProperty(hunk);
              if (result == null) {
                result = getEnvVar(hunk);
              }
            } else {
              // Alternatives are tried left to right until one gives a non-empty value.
              // StringTokenizer skips empty alternatives, as in a||b.
              StringTokenizer st = new StringTokenizer(hunk, "|", false);
              // do a check for result == null || result.equals("")
              while (st.hasMoreTokens() &&
                     (result == null || result.equals(""))) {
                hunk = st.nextToken();
                result = System.getProperty(hunk);
                if (result == null) {
                  result = getEnvVar(hunk);
                }
              }
            }
            retVal.append(result);
            // move temp past the close...
            k = endParen;
          } else {
            retVal.append("${");
            retVal.append(text.substring(k + 1));
            k = len;
          }
        } else if (isParen) {
          endParen = text.indexOf(')', k);
          if (endParen != -1) {
            hunk = text.substring(k + 1, endParen);
            retVal.append(getEnvVar(hunk));
            // move temp past the close...
            k = endParen;
          } else {
            retVal.append("$(");
            retVal.append(text.substring(k + 1));
            k = len;
          }
        } else {
          retVal.append('$');
          retVal.append(c);
        }
      } else {
        retVal.append(c);
      }
    }

    return retVal.toString();
  }

  /** find the JVM shared library below a root directory ************ */
  public static final String getJVM(final String root) {
    String retVal;
    CLFiles catcher = new CLFiles();
    String[] files;
    String libName = "libjvm.so";
    String[] altLibNames = null;

    if (isWindowsPlatform()) {
      libName = "jvm.dll";
    } else if (isAixPlatform()) {
      libName = "libjvm.a";
    } else if (isHpuxPlatform()) {
      libName = "libjvm.sl";
    } else if (isDarwinPlatform()) {
      libName = "libjvm_compat.dylib";
      altLibNames = new String[]{
        "libappshell.dylib",
        "libJDirect.jnilib",
        "libjava.jnilib",
      };
    }

    // The primary library name depends on the platform. On Darwin, the alternatives are searched
    // in order only while nothing has been found.
    catcher.findFilesByName(root, libName, true, true);
    files = catcher.getFiles();

    if (files.length == 0 && altLibNames != null) {
      int ics = 0;
      while (files.length == 0 && ics < altLibNames.length) {
        catcher.findFilesByName(root, altLibNames[ics++], true, true);
        files = catcher.getFiles();
      }
    }

    if (files.length == 1) {
      retVal = files[0];
    } else if (files.length > 0) {
      // we may have additional jvms, either in client/... or server/ ...
      // check for a preference
      String[] prefs = new String[]{"client", "hotspot", "server", "classic"};
      retVal = null;

      // Preferences are checked in order across all hits, so a path containing client beats one
      // containing server regardless of file order. The match is a substring anywhere in the path.
      for (int i = 0 ; i < prefs.length && retVal == null ; i++) {
        for (int j = 0 ; j < files.length && retVal == null ; j++) {
          if (files[j].indexOf(prefs[i]) != -1) {
            retVal = files[j];
          }
        }
      }

      // now, if we cannot pick using "client" or "server", etc., then
      // replace using a filter...
      if (retVal == null) {
        // With no preferred hit, the first file is taken. On Irix it is the first containing
        // lib32, and if none does, the loop ends holding the last file.
        for (int i = 0 ; i < files.length ; i++) {
          retVal = files[i];

          // if Irix, only accept lib32
          if (isIrixPlatform() && (retVal.indexOf("lib32") == -1)) {
            continue;
          }

          // that's about it for our filters...
          break;
        }
      }
    } else {
      retVal = null;
    }

    return retVal;
  }

  /** What version of java? ************************************** */
  public static final String getJavaVersion(final String javaBin) {
    String retVal = null;

    if (javaBin == null) {
      // probe with current JVM binary
      retVal = getJavaVersion(getThisJavasJava());
    }

    if (javaBin != null) {
      // The binary is run directly with its argument, so a path with spaces stays one word.
      ProcessRunner pr = new ProcessRunner(javaBin, new String[]{"-version"});
      pr.run();
      if (pr.getExitStatus() == 0) {
        retVal = pr.getStderr().trim(); // the JVM reports its version on stderr

        // 1.3.1_04, "1.3.1_04" or 1.3.1-<stuff>
        // extract the verion number
        if (retVal != null) {
          // Java 9 and later print "17.0.15", so the quoted version after "version" comes first.
          int startPos = retVal.indexOf("version \"") != -1 ? retVal.indexOf("version \"") + 9 : retVal.indexOf("1.");

          if (startPos != -1) {
            int endPos;

            // A quoted version runs up to the closing quote; an unquoted one is cut to six
            // characters. java version "1.3.1_04" yields 1.3.1_04, and an unquoted 1.3.1-beta
            // yields 1.3.1-. isAtLeastJDK then compares the major version of this string.
            if (startPos > 0 && retVal.charAt(startPos - 1) == '\"') {
              endPos = retVal.indexOf('\"', startPos);
            } else {
              endPos = startPos + 6;
            }
           
            // substring is OK since [startPos, endPos) means
            // the substring will actually be endPos - startPos
            // characters long...
            retVal = retVal.substring(startPos, endPos);
          } else {
            retVal = null;
          }
        }
      } else {
        retVal = null;
      }
    }

    return retVal;
  }

  /** The jar file under which this is running ********************** */
  private static final String getJarFileName() {
    // This works only when the class was loaded from a jar, whose URL has the form
    // jar:file:<jar>!/<entry>. jar:file:/opt/app.jar!/com/zendazo/util/SystemInspector.class
    // gives /opt/app.jar.
    String name = SystemInspector.class.getName().replace('.', '/') + ".class";
    SystemInspector.class.getClassLoader();
    String sysRes = ClassLoader.getSystemResource(name).toString();
    // url will look like: jar:file:<somefile>!/<entry>
    int idx0 = "jar:file:".length();
    int idx1 = sysRes.indexOf("!/");
    return sysRes.substring(idx0, idx1);
  }

  /** get the "java" program for this version of java *********************** */
  private static final String getThisJavasJava() {
    String retVal = null;
    String javaHome = System.getProperty("java.home");
    String binName = (isWindowsPlatform() ? "java.exe" : "java");
    File javaBin;

    if (javaHome != null) {
      javaBin = new File(javaHome, "bin");
      if (javaBin.exists()) {
        javaBin = new File(javaBin, binName);
        if (javaBin.exists()) {
          retVal = javaBin.getAbsolutePath();
        }
      }
    }

    // Never null: without java.home/bin/java, the bare name is returned, to be found on the path
    // at launch.
    if (retVal == null) {
      retVal = binName;
    }

    return retVal;
  }

  /** get the lib modifier needed for best application-linkage with the C++ compiler **** */
  public static final String getCplusLibModifier(String compiler) {
    String modifier = "";

    if (compiler.indexOf("g++") != -1) {
      // GNU C++
      String gnuCppVersion = getGPPVersion(compiler);

      // Any g++ version not listed here, or none when the compiler does not run, leaves the
      // modifier "".
      if (gnuCppVersion == null) {
        modifier = "";
      } else if (gnuCppVersion.startsWith("2.95") || gnuCppVersion.startsWith("2.96")) {
        modifier = "g++A";
      } else if (gnuCppVersion.startsWith("3.0")) {
        modifier = "g++B";
      } else if (gnuCppVersion.startsWith("3.1")) {
        modifier = "g++C";
      } else if (gnuCppVersion.startsWith("3.2")) {
        modifier = "g++D";
      } else if (gnuCppVersion.startsWith("3.3")) {
        modifier = "g++E";
      } else if (gnuCppVersion.startsWith("3.4")) {
        modifier = "g++F";
      }
    } else {
      // aCC is tested before CC because it also ends in CC. A name matching neither gives "".
      if (compiler.endsWith("aCC")) {
        modifier = "";
      } else if (compiler.endsWith("CC")) {
        modifier = "CCA";
      }
    }

    return modifier;
  }

  /**
   * Build a platform descriptor of the form os-version-processor.
  */
  public static final String getPlatformString() {
    String os = getUnameS();
    String platform = getUnameP();
    String ver = getUnameV();

    // An empty uname -p is treated as unknown and replaced by a fixed default for AIX, HP-UX and
    // Linux. Darwin always reports the version "all". Linux with an empty -p gives Linux-<uname
    // -v>-i386.
    if (platform.length() == 0) {
      platform = "unknown";
    }

    if (os.equals("Darwin")) {
      ver = "all";
    }

    if (platform.equals("unknown")) {
      if (os.equals("AIX")) {
        platform = "mips6000";
      } else if (os.equals("HP-UX")) {
        platform = "hpa";
      } else if (os.equals("Linux")) {
        platform = "i386";
      }
    }

    return os + "-" + ver + "-" + platform;
  }

  /** get the uname -p */
  public static final String getUnameP() {
    return getUname("-p");
  }

  /** get the uname -s */
  public static final String getUnameS() {
    return getUname("-s");
  }

  /** get the uname -v */
  public static final String getUnameV() {
    return getUname("-v");
  }

  /** grab the result of a uname argument */
  private static final String getUname(final String arg) {
    ProcessRunner pr;
    String platform = "";

    // Runs through SHELL and returns "" when uname exits non-zero.
    pr = new ProcessRunner(SHELL, new String[]{
                                    ONE_CMD_SWITCH, "uname " + arg
                                 });

    pr.run();
    if (pr.getExitStatus() == 0) {
      platform = pr.getStdout().trim();
    }

    return platform;
  }

  /** get the library path variable on this platform ** */
  public static final String getLibraryPathVariableName() {
    if (isWindowsPlatform()) {
      return "PATH";
    } else {
      if (isDarwinPlatform()) {
        return "DYLD_LIBRARY_PATH";
      }

      return "LD_LIBRARY_PATH";
    }
  }

  /** locating java installations is not implemented; always returns null */
  public static final FileAssoc[] findJava(final boolean checkClasspath) {
    return null;
  }

  /** Are we on Windows? **************************************** */
  public static final boolean isWindowsPlatform() {
    // Computed once from the lowercased os.name and cached in the public field, which can be
    // preset before first use to force the answer. "Windows XP" matches "win".
    if (IS_WINDOWS == null) {
      IS_WINDOWS = System.getProperty("os.name").toLowerCase().startsWith("win") ? Boolean.TRUE : Boolean.FALSE;
    }

    return IS_WINDOWS.booleanValue();
  }

  /** Are we on Solaris? **************************************** */
  public static final boolean isSolarisPlatform() {
    if (IS_SOLARIS == null) {
      IS_SOLARIS = System.getProperty("os.name").toLowerCase().startsWith("sun") ? Boolean.TRUE : Boolean.FALSE;
    }

    return IS_SOLARIS.booleanValue();
  }

  /** Are we on AIX? ******************************************** */
  public static final boolean isAixPlatform() {
    if (IS_AIX == null) {
      IS_AIX = System.getProperty("os.name").toLowerCase().startsWith("aix") ? Boolean.TRUE : Boolean.FALSE;
    }

    return IS_AIX.booleanValue();
  }

  /** Are we on OSX? ******************************************************** */
  public static final boolean isDarwinPlatform() {
    if (IS_DARWIN == null) {
      IS_DARWIN = System.getProperty("os.name").toLowerCase().startsWith("mac os x") ? Boolean.TRUE : Boolean.FALSE;
    }

    return IS_DARWIN.booleanValue();
  }

  /** Are we on Irix? ******************************************************** */
  public static final boolean isIrixPlatform() {
    if (IS_IRIX == null) {
      IS_IRIX = System.getProperty("os.name").toLowerCase().startsWith("irix") ? Boolean.TRUE : Boolean.FALSE;
    }

    return IS_IRIX.booleanValue();
  }

  /** Are we on Linux? ******************************************************** */
  public static final boolean isLinuxPlatform() {
    if (IS_LINUX == null) {
      IS_LINUX = System.getProperty("os.name").toLowerCase().startsWith("linux") ? Boolean.TRUE : Boolean.FALSE;
    }

    return IS_LINUX.booleanValue();
  }

  /**
   * Are we on HP/UX?
  */
  public static final boolean isHpuxPlatform() {
    // Unlike the other platform checks, this one is not cached; os.name is read on every call.
    return System.getProperty("os.name").toLowerCase().startsWith("hp");
  }

  /** ============================================================ **
   **                T E S T   M E T H O D                         **
   ** ============================================================ **/
  public static final void main(final String[] args) {

    System.out.println("*****************************");
    System.out.println("***     SYSTEM REPORT     ***");
    System.out.println("*****************************");
    System.out.println("");

    // let's first list the result of check
    System.out.println("Supported commands:");
    System.out.println("");
    String[] allTrue = getSupportedCommands();
    for (int i = 0 ; i < allTrue.length ; i++) {
      System.out.println("  " + allTrue[i]);
    }
    System.out.println("");
    System.out.println("Unsupported commands:");
    System.out.println("");
    String[] allFalse = getUnsupportedCommands();
    for (int i = 0 ; i < allFalse.length ; i++) {
      System.out.println("  " + allFalse[i]);
    }

    if (allFalse.length > 0) {
      System.out.println("");
    }

    System.out.println("Preferred shell: " + SHELL);

    // get a mkdir task
    CLTask task;
    // The two-element targets show the case without -p; the four-element ones show -p and the
    // chmod or attrib chain.
    task = getMakeDirectoryCommand(new String[]{".", "temp"}, null);
    System.out.println(task);
    task = getMakeDirectoryCommand(new String[]{".", "temp", "test", "inner"},
                                   null);
    System.out.println(task);
    task = getMakeDirectoryCommand(new String[]{".", "temp"},
                                            CLFilePermissions.READ_ONLY_DIRECTORY);
    System.out.println(task);
    task = getMakeDirectoryCommand(new String[]{".", "temp", "test", "inner"},
                                            CLFilePermissions.READ_ONLY_DIRECTORY);
    System.out.println(task);

    System.out.println("g++ version "+getGPPVersion(null));
    System.out.println("jdk          "+findJDK());
    System.out.println("java         "+getThisJavasJava());
    System.out.println("jar          "+CMD_jar);
    System.out.println("C:\\Program Files = " + getPlatformFileName("C:\\Program Files"));
    System.out.println("C:\\Program Files = " + getPlatformFileName("/c/Program Files"));
    System.out.println("C:\\Program Files = " + getShellFileName("C:\\Program Files"));
    System.out.println("C:\\Program Files = " + getShellFileName("/c/Program Files"));
    System.out.println("ppp:${PROGRAMFILES|user.home}/zendazo = " + performVarReplacement("ppp:${PROGRAMFILES|user.home}/zendazo"));
    System.out.println("${LM_LICENSE_FILE} = " + performVarReplacement("$(LM_LICENSE_FILE)"));
    System.out.println("${LM_LICENSE_FIL|PROGRAMFILES} = " + performVarReplacement("${LM_LICENSE_FIL|PROGRAMFILES}"));
    System.out.println("${LM_LICENSE_FILE is illegal = " + performVarReplacement("${LM_LICENSE_FILE is illegal"));
  }

}
