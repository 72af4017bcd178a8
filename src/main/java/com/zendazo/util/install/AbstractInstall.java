package com.zendazo.util.install;

import com.zendazo.util.CLFilePermissions;
import com.zendazo.util.ProcessRunner;
import com.zendazo.util.SystemInspector;
import com.zendazo.util.chmod;
import com.zendazo.util.uncompress;

import java.awt.Component;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ProgressMonitor;

/**
 * Abstract implementation of <code>Install</code>. Implementors are
 * encouraged to use this class as a basis for their exporting needs.
 */
public abstract class AbstractInstall implements Install {
    /**
     * RESOURCE_NAME is appended to baseName, so a baseName "Foo" reads property
     * "Foo.resourceName". The other keys here are used exactly as written.
     */
    public static final String RESOURCE_NAME = ".resourceName";
    public static final String REL_NOTES = "releaseNotes";  // Report any conflicts back to the screen that sets this property
    public static final String TARGET_DIR = "targetDir";  // Report any conflicts back to the screen that sets this property
    public static final String JDK_DIR = "jdkDir";  // Report any conflicts back to the screen that sets this property
    public static final String JVM = "jvm";  // Report any conflicts back to the screen that sets this property
    public static final String VIEW_REL_NOTES = "viewRelNotes";  // Report any conflicts back to the screen that sets this property

    InstallProperties props;
    HashMap settings;
    String baseName, name;

    // Resource with file info
    String resourceName;
    
    // used to compute extraction progress
    ArrayList dirList, fileList;
    /**
     * Serves as the progress monitor maximum. It starts at 1 and is replaced by the entry count
     * from measureZipResource.
     */
    int numEntries;
    ProgressMonitor pm;
    
    // Window that this panel is attached to
    protected InstallShell shell = null;

    public AbstractInstall() {
        this("");
    }

    public AbstractInstall(String name) {
        this.name = name;
        // With an empty name the class name becomes the property prefix, so the name must not be
        // null.
        this.baseName = this.name.length()>0? this.name : this.getClass().getName(); 
        numEntries = 1;
        dirList = new ArrayList();
        fileList = new ArrayList();
    }

    /**
     * @return the properties for this shell
     */
    public InstallProperties getProperties() {
        return this.props;
    }


    /**
     * @param props install properties
     */
    public void setProperties(InstallProperties props) {
        this.props = props;
    }


    
    /**
     * @return the settings
     */
    public HashMap getSettings() {
        return settings;
    }
    
    /**
     * @param settings
     */
    public void setSettings(HashMap settings) {
        this.settings = settings;
    }


    /**
     * Just read the zip for elements
     */
    protected void measureZipResource(String zipFileName) {
        // Reads the classpath resource once, only to count entries, so the progress maximum
        // matches what extractZipResource will report.
        InputStream iStream = this.getClass().getClassLoader().getResourceAsStream(zipFileName);
        ZipInputStream zis = new ZipInputStream(iStream);
        ZipEntry ze = null;
        int i=0;
        try {
            
            do {
                ze = zis.getNextEntry();
                if (ze== null) break;
                
                i++;
                zis.closeEntry();
            } while (ze != null);
        } catch (Throwable t) {
            // Any failure while counting ends the whole JVM with status 1.
            t.printStackTrace();
            System.exit(1);
        } finally {
            numEntries = i;
            System.out.println("numEntries = " + numEntries);
        }
    }

    
    /**
     * Extract the files to the specified directory
     * 
     * @param zipFileName name of zip file
     */
    protected void extractZipResource(File dir, String zipFileName) {
        InputStream iStream = this.getClass().getClassLoader().getResourceAsStream(zipFileName);
        ZipInputStream zis = new ZipInputStream(iStream);
        ZipEntry ze = null;
        int i=0;
        
        try {
            
            do {
                ze = zis.getNextEntry();
                // Incremented before the null check, so i is the 1-based index of the current
                // entry and is used directly as the progress value.
                i++;
                if (ze== null) break;
                // Entries whose names start with "meta-inf" in any case are not extracted, which
                // leaves out the jar manifest.
                if (! ze.getName().toLowerCase().startsWith("meta-inf")) {
                    if (ze.isDirectory()) {
                        File newDir = new File(dir, ze.getName());
                        // dirList holds only directories created by this call. Directories that
                        // already existed are not recorded.
                        if (newDir.mkdirs()) {
                            dirList.add(newDir);
                        }
                    } else {
                        String zeName= ze.getName();
                        File destFile = new File(dir, zeName);
                        // An archive need not hold entries for its files' directories, so a
                        // missing parent directory is created here.
                        if (destFile.getParentFile().mkdirs()) {
                            dirList.add(destFile.getParentFile());
                        }
                        FileOutputStream fout = new FileOutputStream(destFile);
                        
                        pm.setNote("Extracting " + zeName);
                        pm.setProgress(i);
                        // ZipInputStream signals end of stream at the entry boundary, so only the
                        // current entry is copied.
                        StreamCopier.copy(zis, fout);
                        fout.close();
                        fileList.add(destFile);
                    }
                    
                }
                zis.closeEntry();
            } while (ze != null);
        } catch (Throwable t) {
            // Any failure during extraction prints the trace and terminates the JVM with status 1.
            t.printStackTrace();
            System.exit(1);
        } finally {
            // pm must have been created before this call, since it is closed unconditionally.
            pm.close();
            try {
                if (ze != null) zis.closeEntry();
                zis.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Extract the files to the specified directory using a thread
     * 
     * @param zipFileName name of zip file
     */
    protected void extractUnixArchive(File dir, String zipFileName) {
        InputStream iStream = this.getClass().getClassLoader().getResourceAsStream(zipFileName);
        // The resource is copied into dir under its own name, uncompressed in place, and then
        // deleted.
        File archive = new File(dir, zipFileName);
        FileOutputStream fout = null;
        ProgressTicker pt = new ProgressTicker(shell, "Extracting archive file");
        ProgressTicker pt2 = new ProgressTicker(shell, "Unpacking archive file");
        
        try {
            fout = new FileOutputStream(archive); 
            // The ticker runs on its own thread while the copy blocks this one.
            new Thread(pt).start();
            StreamCopier.copy(iStream, fout);
            fout.close();fout = null;
            try {
                
                pt.done();
                // uncompress throws for names it cannot handle, or when a command it needs is
                // missing.
                uncompress it = new uncompress(dir.getAbsolutePath(), dir.getAbsolutePath() + SystemInspector.DIR_SEP + zipFileName);
                new Thread(pt2).start();
                it.run();
            } catch (Throwable t) {
                // to the outer catch, which removes the archive and reports the failure
                throw t;
            } finally {
                // Runs whether or not unpacking succeeded, so the second ticker always stops.
                pt2.done();
            }
            
        } catch (Throwable t) {
            pt.done();
            try {
                // If the copy or the unpacking fails, the copied archive is removed, and, as in
                // extractZipResource, the trace is printed and the JVM ends with status 1.
                if (archive.exists()) archive.delete();
                if (iStream != null) iStream.close();
                if (fout != null) fout.close();
            } catch (IOException e) {}
            t.printStackTrace();
            System.exit(1);
        }
        pt.done();
        
        try {
            // After unpacking, the copied archive and the .tar that gunzip leaves of a .tar.gz are
            // deleted, so only the extracted contents stay in dir.
            if (archive.exists()) archive.delete();
            File tar = new File(dir, zipFileName.substring(0, zipFileName.lastIndexOf('.')));
            if (tar.getName().toLowerCase().endsWith(".tar")) tar.delete();
            if (iStream != null) iStream.close();
            if (fout != null) fout.close();
        } catch (IOException e) {}
    }
    
    /**
     * Extracts files based on the file type
     **/
    public void unpackFiles() {
        File targetDir;
        
        // Read configuration data and ensure mandatory settings are set
        resourceName = (String)props.get(baseName + RESOURCE_NAME);
        // Missing mandatory settings are reported as NullPointerException, not as a checked
        // exception.
        if (resourceName == null) throw new NullPointerException("The " + RESOURCE_NAME + " property is null");
        String lrName = resourceName.toLowerCase();
        
        if (settings.get(TARGET_DIR) == null) throw new NullPointerException("The " + TARGET_DIR + " property is null");
        // The TARGET_DIR value must be a String, or the cast fails.
        targetDir = new File((String)settings.get(TARGET_DIR));
        if (! targetDir.exists() ) {
            if (! targetDir.mkdirs()) {
                throw new NullPointerException("The '" +targetDir  + "' directory cannot be created");
            }
        }
        if (! targetDir.canWrite() ) {
                throw new NullPointerException("The '" +targetDir  + "' directory can not be written to");
        }
        
        
        if (lrName.endsWith(".jar") || lrName.endsWith(".zip")) {
            // The maximum of 1000 applies only until measureZipResource supplies the real entry
            // count.
            // Without a GUI shell (silent mode) the monitor never pops up.
            pm = new ProgressMonitor(shell instanceof Component ? (Component)shell : null, "Exctracting files...", "Determining files to extract", 0,  1000);
            pm.setMillisToDecideToPopup(shell instanceof Component ? 250 : Integer.MAX_VALUE);
            pm.setMillisToPopup(500);
            
            // The resource is read twice: once to count entries and once to extract them.
            measureZipResource(resourceName);
            pm.setMaximum(numEntries);
            extractZipResource(targetDir, resourceName);
        
        } else if (lrName.endsWith(".tar")
                    || lrName.endsWith(".gz")
                    || lrName.endsWith(".gzip")) {
            // Any other suffix is neither unpacked nor rejected, and the method continues to the
            // release notes.
            extractUnixArchive(targetDir, resourceName);
            
        }
        
        viewReleaseNotes();
    }

    /**
     * Subclasses are required to override if they want to do any pre-unpack processing
     */
    public void preUnpackFiles() {
    }

    /**
     * Subclasses are required to override if they want to do any post-unpack processing
     */
    public void postUnpackFiles() {
    }
    
    /**
     * Open the release notes
     */
    protected void viewReleaseNotes() {
        // Do we want to view the release notes?
        if (settings.get(VIEW_REL_NOTES) == Boolean.TRUE) {
            // make sure we have the name of the release notes file
            String relNotesFileName = (String)props.get(REL_NOTES);
            if (relNotesFileName != null) {
                // The release notes file name is resolved relative to the target directory.
                File targetDir = new File((String)settings.get(TARGET_DIR));
                File relNotesFile = new File(targetDir, relNotesFileName);
                if (relNotesFile.exists()) {
                    // If this is a PDF - use Adobe acrobat to view the PDF
                    if (relNotesFileName.endsWith(".pdf")) {
                        // Only names ending in lower-case ".pdf" are shown. The reader runs on its
                        // own thread, so the installer does not wait for it.
                        ProcessRunner tr = SystemInspector.getAcrobatReaderTask(relNotesFile.getAbsolutePath());
                        if (tr != null) {
                            (new Thread(tr)).start();
                        } else {
                            System.err.println("Don't know how to show PDF file on this host");
                        }
                    } else {
                        System.err.println("Cannot view Release Notes: don't know how to show '" +  relNotesFileName + "'" );
                    }
                } else {
                    System.err.println("Release notes '" + relNotesFile.getAbsolutePath() + "' does not exist." );
                }
            } else {
                    System.err.println("Release notes are not configured correctly." );
            }
        }
    }
    
    
    /**
     * Writes the given lines to a file.
     * 
     * @param path name of file to write
     * @param lines content of file
     * @param permission unix-like permissions
     */
    protected void writeFile(String path, String[] lines, String permission) {
        // With no permission given, the file gets mode 664.
        if (permission == null) permission = "664";
        
        File fil = new File(path);
        DataOutputStream fout = null;
        
        try {
            // An existing file is deleted first, so the result contains only the given lines.
            if (fil.exists()) fil.delete();
            fout = new DataOutputStream(new FileOutputStream(fil));
            
            for (int i=0; i<lines.length; i++) {
                // writeBytes keeps only the low 8 bits of each char. Every line, the last
                // included, ends with the platform line separator.
                fout.writeBytes(lines[i] + SystemInspector.LINE_SEP);
            }
            fout.flush();
            
        } catch (IOException e) {
            
        } finally {
            try {
                if (fout != null) fout.close();
                // Write errors are swallowed above, so a partly written file still receives the
                // requested permissions.
                if (fil.exists()) {
                    chmod cm = new chmod(path, new CLFilePermissions(permission));
                    cm.run();
                }
            } catch (IOException e) {}
            
        }
    }
}
