package com.zendazo.util;

import com.zendazo.log.LogSource;
import com.zendazo.xmog.XmogPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Assorted operations on java.util.Properties
 *
 */
public class PropertiesUtilities {
	
	static final LogSource log = new LogSource();
	
	/**
	 * Context string used in reporting the fact that a Preferences key had no
	 * value.
	 */
	public static final String NO_FILE_SPECIFIED = "<no file specified>";
	
	/**
	 * Delegate to readLines(String, boolean, boolean, boolean).  Obtains the
	 * filename associated with key in properties.
	 * @see PropertiesUtilities#readLines(String, boolean, boolean, boolean)
	 */
	public static String[] readLines(
		Properties properties,
		String key,
		boolean doFiles,
		boolean doDirs,
		boolean skipComments) {
		// The value is cast to String, and a missing key yields null, which the String overload
		// turns into an empty array rather than an error.
		String filename = (String) properties.get(key);
		return readLines(filename, doFiles, doDirs, skipComments);
	}

	/**
	 * Delegate to readLines(String, boolean, boolean, boolean).  Obtains the
	 * filename associated with key in prefs.
	 * @see PropertiesUtilities#readLines(String, boolean, boolean, boolean)
	 */
	public static String[] readLines(
			XmogPreferences prefs,
		String key,
		boolean doFiles,
		boolean doDirs,
		boolean skipComments) {
		// A null value or NO_FILE_SPECIFIED here produces an empty array from the String overload.
		String filename = prefs.get(key);
		return readLines(filename, doFiles, doDirs, skipComments);
	}

	/**
	 * Read lines from the named file and return the result as an array of
	 * String.  Excludes:<p/>
	 * <ul>
	 *     <li>Lines consisting solely of white space.</li>
	 *     <li>Lines beginning with '#', ';' or '//' if skipComments is set.</li>
	 *     <li>Non-files or non-directories, controlled by the doFiles and
	 * doDirs arguments.  The purpose of this is to ignore valid filesystem
	 * paths that do not exist in the current environment or are not of the
	 * correct type.</li></ul><p/>
	 * If an existing path is of an unsupported type an error message is logged.
	 * @param fnstr the name of the file to read.
	 * @param doFiles include lines that correspond to plain files (not directories)
	 * @param doDirs include lines that correspond to directories (not files)
	 * @param skipComments if true then lines beginning with "#", ";" or "//"
	 * are not included in the result.
	 * @return an array of String corresponding to the configuration settings
	 * read from the named file.
	 */
	public static String[] readLines(String fnstr, boolean doFiles, boolean doDirs, boolean skipComments) {
		// This empty array, never null, is returned for a null name, NO_FILE_SPECIFIED, a missing
		// or unreadable file, or a file where no line was kept.
		String []ret = new String[0];
		if (fnstr != null && ! NO_FILE_SPECIFIED.equals(fnstr)) {
			File fn = new File(fnstr);
			if (fn.exists()) {
				try {
					ArrayList sets = new ArrayList();
					FileReader fr = new FileReader(fn);
					LineNumberReader lnr = new LineNumberReader(fr);
					String line = null;
					// With neither flag set, every non-comment line is kept without touching the
					// filesystem. With either flag set, lines naming paths that do not exist are
					// dropped without a log message.
					boolean pathCheck = (doFiles || doDirs) ? true : false;
					do {
						try {
							line = lnr.readLine();
							if (line != null) {
								// Trimming comes before the comment test, so indented comment
								// markers are still recognised, and kept lines carry no
								// surrounding white space.
								line = line.trim();
								if (line.length() != 0) { // Ignore empty line
									if (skipComments && 
										(line.startsWith("#") || line.startsWith(";") || line.startsWith("//"))) {
										log.log(3, "Skipped line '" + line + "'");
									}
									else {
										if (pathCheck) {
											// Skip lines that are not valid file
											// system paths.	 This allows
											// lists of paths where some exist on
											// some platforms.
											File f = new File(line);
											if (f.exists()) {
												if (doFiles && f.isFile()) {
													sets.add(line);
													log.log(4,
														"Adding file '" + f + "' to project.");												
												}
												else if (doDirs && f.isDirectory()) {
													sets.add(line);
													log.log(
														4,
														"Adding directory '" + f + "' to project.");
												}
												else {
													// This fires for an existing path of the wrong kind,
													// e.g. a directory when only doFiles is set. It is
													// the only per-line case logged at level 0.
													log.log(
														0,
														"File '"+ fn +"', line " + lnr.getLineNumber() + " does not contain a supported value.");
												}
											}
										}
										else {
											sets.add(line); // No checking required
											log.log(4, "Adding '" + line + "' to settings (" + fnstr + ")");
										}
									}
								}
							}
						}
						catch (IOException ioe) {
							// A file that cannot be read to its end gives no settings, as a
							// missing one does.
							log.log(0, "Configured input file '" + fn + "' could not be read: " + ioe);
							sets.clear();
							line = null;
						}
					} while (line != null);
					try {
						lnr.close();
					} catch (IOException e) {}
					// ret is replaced only when at least one line was kept. Otherwise the empty
					// array from above is returned and a level-0 message is logged.
					if (sets.size() > 0) {
						ret = (String[]) sets.toArray(new String[sets.size()]);
					}
					else {
						log.log(
							0,
							"Configured input file '" + fn + "' did not contain any valid settings.");
					}
				}
				catch (FileNotFoundException e) {
					// Shouldn't happen, as the file does exist at this
					// point and the FileReader constructor is the only
					// place where it can be thrown.				
					log.log(
						0, "Configured input file '" + fn + "' not found!");
				}
			}
			else {
				log.log(0, "Configured input file '" + fn + "' not found!");
			}
		}
		return ret;
	}

}
