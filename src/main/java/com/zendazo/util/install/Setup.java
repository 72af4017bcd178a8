/*
 * Parses the command line, loads the install properties and picks a shell class. The shell is a
 * GUI frame or the silent console shell, unless the properties name one. It then loads the
 * configured Install class by name, checks its prerequisites, and either shows the frame or runs
 * the silent shell from a response file. When the steps end, the shell calls finish(). finish()
 * reads the static props, install and flags that main set, so main must have run first. It unpacks
 * on a new thread and ends the JVM.
 */
package com.zendazo.util.install;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * Application entry point for initializing and starting the installation
 * process.
 * 
 */

public class Setup {

	private static InstallProperties props;
	private static InstallShell shell = null;
	private static Install install = null;
	/**
	 * Default script name, resolved against the working directory; -p replaces it.
	 */
	private static String install_props = "install.properties";
	private static boolean bSilent = false;
	private static boolean bDebug = false;
	/**
	 * Response file path from -s. In silent mode main merges it into props and loadResponses reads
	 * it again.
	 */
	private static String inputs = null;
	
	/**
	 * Unknown options are ignored. The first bad option stops the loop and returns false. For
	 * example, "-s" as the last argument prints an error and usage, and main exits with 1. -h
	 * alone prints usage but still returns true.
	 */
	private static final boolean parseArguments(String[] args) {
		boolean ok = true;
		boolean help = false;
		try {
			for (int i = 0; ok && i < args.length; ++i) {
				String item = args[i];
				if (item.equals("-h") || item.equals("--help")) {
					help = true;
				}
				else if (item.equals("-d") || item.equals("-debug")) {
					bDebug = true;	
				}				
				else if (item.equals("-s") || item.equals("--silent")) {
					// This check ensures a value follows. The ++i consumes it so the filename is
					// not parsed as an option.
					if (i < args.length - 1) {
						bSilent = true;
						inputs = args[++i];
						// the response file has to exist
						File f = new File(inputs);
						if (!f.exists()) {
							System.err.println("ERROR: Input file '" + inputs + "' does not exist.");
							ok = false;
						}
					}
					else {
						System.err.println("ERROR: -s or --silent option needs to be followed by response filename.");
						ok  = false;
					}
				}
				else if (item.equals("-p") || item.equals("--props")) {
					if (i < args.length - 1) {
						install_props = args[++i];
						File f = new File(install_props);
						if (!f.exists()) {
							System.err.println("ERROR: Properties file '" + install_props + "' does not exist.");
							ok = false;
						}
					}
					else {
						System.err.println("ERROR: -p or --props option needs to be followed by filename.");
						ok = false;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		finally {
			// Any failure also prints the usage text.
			if (!ok) {
				help = true;
			}
		}
		if (help) {
			System.out.println("GUI-based install:");
			System.out.println("");
			System.out.println("  java -jar <installer-jar>");
			System.out.println("");
			System.out.println("Silent (CLI) install:");
			System.out.println("");
			System.out.println("  java -cp <installer-jar> com.zendazo.util.install.Setup [-dhps]");
			System.out.println("");
			System.out.println("    -d                          displays debug information");
			System.out.println("    -h                          displays this screen");
			System.out.println("    -p <propertiesfile>         specifies the install script name");
			System.out.println("    -s <responsefile>           uses silent (CLI) mode");
			System.out.println("");
		}
		return ok;
	}
	
	/**
	 * Application entry point.
	 * 
	 * @param args None
	 */
	public final static void main(String[] args) {
		if (!parseArguments(args)) {
			System.exit(1);	
		}
        // Initialize InstallProperties
		props = new DefaultInstallProperties(install_props);
		props.put_boolean("debug", bDebug);
		
		// Initialize InstallShell
		String shell_name = (String)props.get(InstallProperties.INSTALL_SHELL);
		// A shell class named in the properties takes precedence. In that case the response file
		// is not merged here.
		if (shell_name == null) {
			if (!bSilent) {
				shell_name = "com.zendazo.util.install.DefaultInstallShell";
			}
			else {
				shell_name = "com.zendazo.util.install.SilentInstallShell";
				DefaultInstallProperties inputprops = new DefaultInstallProperties(inputs);
				// This happens before shell.init below, which builds the steps from props.
				props.add(inputprops);
			}
		}
	
		String install_name = (String)props.get(InstallProperties.INSTALL);

		// the install class has to be configured
        if (install_name == null) {
            // With no Install class configured, the message prints "null" and the process exits
            // with status 1.
            System.err.println("Class '" + install_name + "' not found.");
            System.exit(1);
        }
        
        try {
        	Class shell_class = Setup.class.getClassLoader().loadClass(shell_name);
        	Class install_class = Setup.class.getClassLoader().loadClass(install_name);
			// newInstance needs a public no-argument constructor. setProperties must come before
			// init, because init sets up the steps from the properties.
			shell = (InstallShell)shell_class.newInstance();
			shell.setProperties(props);
			shell.init();
			
			install = (Install)install_class.newInstance();
			if (install.checkPrerequisits(shell)) {
				// In GUI mode the shell must be a JFrame and a GUIInstallShell. Closing the window
				// goes through the same handler as the No/Cancel/Exit buttons. main then returns,
				// and the frame keeps the application alive.
				if (!bSilent) {
					// run the installer
					((JFrame)shell).addWindowListener(
				        new WindowAdapter() {
				            public void windowClosing(WindowEvent e) {
				                ((GUIInstallShell)shell).onNoOrCancelOrExit();
				            }
				        }
				    );
				    ((JFrame)shell).pack();
					((JFrame)shell).setVisible(true);
				}
				else {
					((SilentInstallShell)shell).loadResponses(inputs);
					((SilentInstallShell)shell).execute();					
				}
			}
			else {
                System.err.println("Failed installation prerequisit check.");
                System.exit(1);
			}
        }
        catch (Throwable t) {
        	t.printStackTrace();
        	System.exit(1);
        }
	}

	/**
	 * Disables the shell's eight navigation buttons. A button that getButton returns null for is
	 * skipped.
	 */
	private static void disableButtons(GUIInstallShell gui) {
		if (!bSilent) {
			JButton button;
			button = gui.getButton(GUIInstallShell.CANCEL);
			if (button != null) {
				button.setEnabled(false);
			}
			button = gui.getButton(GUIInstallShell.EXIT);
			if (button != null) {
				button.setEnabled(false);
			}
			button = gui.getButton(GUIInstallShell.FINISH);
			if (button != null) {
				button.setEnabled(false);
			}
			button = gui.getButton(GUIInstallShell.NEXT);
			if (button != null) {
				button.setEnabled(false);
			}
			button = gui.getButton(GUIInstallShell.NO);
			if (button != null) {
				button.setEnabled(false);
			}
			button = gui.getButton(GUIInstallShell.OK);
			if (button != null) {
				button.setEnabled(false);
			}
			button = gui.getButton(GUIInstallShell.PREV);
			if (button != null) {
				button.setEnabled(false);
			}
			button = gui.getButton(GUIInstallShell.YES);
			if (button != null) {
				button.setEnabled(false);
			}
		}
	}
	
	/**
	 * The statics are copied into finals for the anonymous class. The local bSilent shadows the
	 * field. The work runs on a new thread, so the caller returns at once.
	 */
	static void finish(InstallShell shell) {
		final InstallShell l_shell = shell;
		final Install l_install = install;
		final boolean bSilent = Setup.bSilent;
		Thread finish = new Thread(
	        new Runnable() {
	        	public void run() {
	            	int exit = 0;
	        		Cursor c = null;
			        try {
						l_install.setProperties(Setup.props);
						// The settings come from the current step's save(). In the silent shell
						// iCurStep is always 0, so this is the first step.
						l_install.setSettings(l_shell.getCurrentStep().save());
						// hide the buttons and put up a hourglass
						try {
							// This is GUI only. Any failure while disabling buttons or changing
							// the cursor is swallowed, so the unpack still runs.
							if (!bSilent) {
								disableButtons((GUIInstallShell)l_shell);
								c = ((Component)l_shell).getCursor();
								((Component)l_shell).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							}
						}
						catch (Throwable t) {}
						// unpack the selected features into the installation
						if (bDebug) System.err.println(">>> About to call preUnpackFiles()...");
						// The order is fixed: pre, unpack, post. An exception in any stage skips
						// the rest and sets exit status 1.
						l_install.preUnpackFiles();
						if (bDebug) System.err.println("<<< Done with preUnpackFiles()!");
						if (bDebug) System.err.println(">>> About to call unpackFiles()...");
						l_install.unpackFiles();
						if (bDebug) System.err.println("<<< Done with unpackFiles()!");
						if (bDebug) System.err.println(">>> About to call postUnpackFiles()...");
						l_install.postUnpackFiles();
						if (bDebug) System.err.println("<<< Done with postUnpackFiles()!");
						// restore the previous cursor
						try {
							// The cursor is restored only after a successful unpack. On failure
							// the finally block ends the JVM anyway.
							if (!bSilent) {
								((Component)l_shell).setCursor(c);
							}
						}
						catch (Throwable t) {}
			        }
			        catch (Throwable t) {
			        	System.err.println(t);
			        	t.printStackTrace();
			        	exit = 1;
			        }
			        finally {
			        	// all done
			        	System.exit(exit);
			        }
	        	}
	        }
	    );
	    // The thread always ends with System.exit, with status 0 on success or 1 on any Throwable.
	    finish.start();
	}
}
