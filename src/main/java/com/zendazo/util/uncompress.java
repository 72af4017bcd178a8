/*
 * Builds a shell command line that unpacks an archive into targetDir, choosing the command from
 * the lower-cased file suffix and from which of gzip, tar and jar the host reports as available.
 * Each command first changes into targetDir and then runs the tool chosen for the suffix, with the
 * file list, prefix and suffix set on the CLTask base.
 */
package com.zendazo.util;

/**
 * CLTask extention that understands how to uncompress various compressed
 * archive formats, based on the OS type.
 */
public class uncompress extends CLTask {

	String targetDir;
		
	public uncompress(String targetDir, String fileToUncompress) {
	    super(fileToUncompress);
		
		this.targetDir = targetDir;
		
        String f = fileToUncompress.toLowerCase();
        // On a host without a Unix shell no branch runs, so nothing is set and no exception is
        // thrown.
        if (SystemInspector.isUnixShell()) {
            // The .tar.gz test comes before the plain .gz test; if tar is missing, "a.tar.gz"
            // instead falls to the next branch and is only gunzipped into "a.tar".
            if (SystemInspector.SUPPORTS_CMD_gzip
                && SystemInspector.SUPPORTS_CMD_tar
                &&  (f.endsWith(".tar.gz") || f.endsWith(".tar.gzip")) ) {
                files = new CLFiles(SystemInspector.getShellFileName(fileToUncompress));
                setPrefix("cd '" + SystemInspector.getShellFileName(this.targetDir) + "' && " + SystemInspector.CMD_gzip + " -d");
                // after gunzip, extract the archive with the compression suffix removed
                setSuffix("&& tar xvf '" + SystemInspector.getShellFileName(fileToUncompress.substring(0, fileToUncompress.lastIndexOf('.'))) + "'");
            }
            else if (SystemInspector.SUPPORTS_CMD_gzip
                    &&  (f.endsWith(".gz") || f.endsWith(".gzip")) ) {
                files = new CLFiles(SystemInspector.getShellFileName(fileToUncompress));
                setPrefix("cd '" + SystemInspector.getShellFileName(this.targetDir) + "' && " + SystemInspector.CMD_gzip + " -dc");
                // gzip writes to standard output, so the file without its compression suffix lands
                // in targetDir
                setSuffix("> '" + new java.io.File(fileToUncompress.substring(0, fileToUncompress.lastIndexOf('.'))).getName() + "'");
            }
            else if (SystemInspector.SUPPORTS_CMD_tar
                    &&  (f.endsWith(".tar")) ) {
                files = new CLFiles(SystemInspector.getShellFileName(fileToUncompress));
                setPrefix("cd '" + SystemInspector.getShellFileName(this.targetDir) + "' && tar xvf");
                setSuffix("");
            }
            else if (SystemInspector.SUPPORTS_CMD_jar
                    &&  (f.endsWith(".jar") || f.endsWith(".zip")) ) {
                setPrefix("cd '" + SystemInspector.getShellFileName(this.targetDir) + "' && " + SystemInspector.CMD_jar + " xvf");
                setSuffix("");
            }
            else {
                // Reached on a Unix shell when the suffix is unknown or the tool for it is
                // unavailable.
                throw new IllegalArgumentException("uncompress does not understand the file '" + fileToUncompress + "' or cannot find an executable required to process the file.");
            }
		}
	}
    
}
