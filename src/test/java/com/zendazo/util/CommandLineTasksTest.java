/*
 * Exercises the command-line helpers on real files in a temporary folder: matching files by name,
 * changing modes and owners, rewriting text with munge, linking, unpacking archives, running a
 * process and reading the Windows form of file permissions. Several tests call tar or cat or read
 * POSIX permissions and owners, so they rely on a Unix-like system.
 */
package com.zendazo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendazo.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLineTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 to a path under the temporary folder, creating any missing parent
     * directories first.
     */
    private File file(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void clFilesListsMatchingFilesBelowADirectory() throws Exception {
        File a = file("d/a.txt", "a");
        File b = file("d/sub/b.txt", "b");
        file("d/c.log", "c");
        CLFiles files = new CLFiles();
        // Matching has to reach into sub, since b.txt is expected, and has to leave out c.log,
        // whose name does not match the pattern.
        files.findFilesByName(a.getParent(), "*.txt", true, true);
        String[] found = files.getFiles();
        // The found files are sorted before comparing because the order they are found in is not
        // part of what is checked.
        Arrays.sort(found);
        assertArrayEquals(new String[] {a.getPath(), b.getPath()}, found);
    }

    @Test
    public void chmodAndChownChangeTheMatchingFiles() throws Exception {
        File a = file("d/a.txt", "a");
        File other = file("d/b.log", "b");
        // Both commands take a directory, a name pattern and the new mode or owner; mode 640 gives
        // the owner read and write and the group read only, hence rw-r-----.
        chmod.main(new String[] {a.getParent(), "*.txt", "640"});
        chown.main(new String[] {a.getParent(), "*.txt", "nobody"});
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(a.toPath())));
        assertEquals("nobody", Files.getOwner(a.toPath()).getName());
        // The log file does not match *.txt, so its owner has to stay as it was.
        assertFalse("nobody".equals(Files.getOwner(other.toPath()).getName()));
    }

    @Test
    public void mungeRewritesTheSourceOrWritesTheDestination() throws Exception {
        File src = file("src.txt", "foo bar\nboo\n");
        File dest = new File(tmp.getRoot(), "dest.txt");
        // Runs munge in a separate JVM with a source, a destination, a pattern and a replacement;
        // replacing o+ with 0 turns foo into f0 and boo into b0 in the destination, while the
        // source stays as it was.
        Process p = TestSupport.fork(tmp.getRoot(), "com.zendazo.util.munge",
                "-s", src.getPath(), "-d", dest.getPath(), "-p", "o+", "-r", "0");
        assertEquals(0, p.waitFor());
        assertEquals("f0 bar\nb0\n", read(dest));
        assertEquals("foo bar\nboo\n", read(src));
        // Without -d the source itself is rewritten: b(a|o) turns the ba of bar into B, giving Br,
        // and the bo of boo into B, giving Bo, while foo has no b to match.
        p = TestSupport.fork(tmp.getRoot(), "com.zendazo.util.munge", "-s", src.getPath(), "-p", "b(a|o)", "-r", "B");
        assertEquals(0, p.waitFor());
        assertEquals("foo Br\nBo\n", read(src));
    }

    @Test
    public void mungeTaskAppliesItsChangesToEachFile() throws Exception {
        File a = file("a.txt", "v1 of a\n");
        File b = file("b.txt", "v1 of b\n");
        // The replacement uses $1 for the digit captured by v(\d), so v1 becomes version 1 in each
        // listed file.
        SystemInspector.getMungeTask(new CLFiles(new String[] {a.getPath(), b.getPath()}),
                "v(\\d)", new String[] {"version $1"}).run();
        assertEquals("version 1 of a\n", read(a));
        assertEquals("version 1 of b\n", read(b));
    }

    @Test
    public void linkTaskLinksTheTargetToTheSource() throws Exception {
        File src = file("src.txt", "x");
        File target = new File(tmp.getRoot(), "link.txt");
        SystemInspector.getLinkCommand(src.getPath(), target.getPath(), true).run();
        // The link has to point at the source path exactly as given.
        assertEquals(src.toPath(), Files.readSymbolicLink(target.toPath()));
    }

    @Test
    public void uncompressExtractsATarGzIntoTheTargetDirectory() throws Exception {
        file("in/x.txt", "tarred");
        File archive = new File(tmp.getRoot(), "a.tar.gz");
        // Because of -C, the archive holds x.txt at its top level, so the file has to land
        // directly in the target directory.
        Process tar = new ProcessBuilder("tar", "czf", archive.getPath(), "-C", tmp.getRoot() + "/in", "x.txt").start();
        assertEquals(0, tar.waitFor());
        File target = tmp.newFolder("out");
        new uncompress(target.getPath(), archive.getPath()).run();
        assertEquals("tarred", read(new File(target, "x.txt")));
    }

    @Test
    public void uncompressPutsAPlainGzIntoTheTargetDirectory() throws Exception {
        File archive = new File(tmp.getRoot(), "a.txt.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(archive))) {
            out.write("gzipped".getBytes("UTF-8"));
        }
        File target = tmp.newFolder("out");
        new uncompress(target.getPath(), archive.getPath()).run();
        // A plain .gz file is written under its name without the .gz suffix, here a.txt.
        assertEquals("gzipped", read(new File(target, "a.txt")));
    }

    @Test
    public void uncompressExtractsAZipIntoTheTargetDirectory() throws Exception {
        File archive = new File(tmp.getRoot(), "a.zip");
        // The nanoTime suffix makes the entry name unique, so the cleanup below cannot delete an
        // unrelated file of the same name.
        String entry = "zipped-" + System.nanoTime() + ".txt";
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("zipped".getBytes("UTF-8"));
        }
        File target = tmp.newFolder("out");
        try {
            new uncompress(target.getPath(), archive.getPath()).run();
            assertEquals("zipped", read(new File(target, entry)));
        } finally {
            // Removes any file with the entry's name from the working directory, so a run leaves
            // nothing behind there.
            new File(entry).delete();
        }
    }

    /**
     * The timeout turns a cat that never sees the end of its input into a failure instead of a
     * test that hangs.
     */
    @Test(timeout = 30000)
    public void processRunnerFeedsItsInputAndThenEndsIt() {
        // The StringReader supplies cat's standard input; cat echoes it to stdout and exits only
        // after that input is closed.
        ProcessRunner pr = new ProcessRunner("cat", null, null, new StringReader("fed\n"), null, null);
        pr.run();
        assertEquals("fed", pr.getStdout().trim());
        // Even with no input given, cat has to reach end of input and exit with status 0.
        pr = new ProcessRunner("cat");
        pr.run();
        assertEquals(0, pr.getExitStatus());
    }

    @Test
    public void windowsShellsMarkReadOnlyByTheOwnersWriteBit() {
        String shell = SystemInspector.SHELL;
        // SHELL is static and shared, so it is restored in finally; the constants are read after
        // the switch, so toString has to consult SHELL when it is called.
        SystemInspector.SHELL = "cmd";
        try {
            // Under cmd only the read-only flag is set or cleared: a writable file gets -R, and
            // both read-only and executable files get +R.
            assertEquals("-R", CLFilePermissions.READ_WRITE_FILE.toString());
            assertEquals("+R", CLFilePermissions.READ_ONLY_FILE.toString());
            assertEquals("+R", CLFilePermissions.EXECUTABLE_FILE.toString());
        } finally {
            SystemInspector.SHELL = shell;
        }
    }
}
