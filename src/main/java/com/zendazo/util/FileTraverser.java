/*
 * Walks a start point that may be a directory tree, a .zip or .jar archive, or one plain file, and
 * passes each file or archive entry that isInterestedFile accepts to the subclass's
 * visitFileLikeThing; a single-file start skips that check. One FileLikeThing per traversal works
 * as a cursor, repointed at each file or entry in turn, and by default the visitor receives a
 * shallow clone it may keep. The archive stays open after traverse so entry streams still work,
 * until close. FTIterator turns this callback walk into an Iterator by collecting everything
 * first.
 */
package com.zendazo.util;

import com.zendazo.core.InternalErrorException;
import com.zendazo.log.LogSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public abstract class FileTraverser implements FileFilter {
  private static LogSource log = new LogSource();

	private File start;
	private FileLikeThing flt;
	private JarFile jf;
	/**
	 * When false, every visit gets the same FileLikeThing, which changes on the next visit, so the
	 * visitor must not keep it.
	 */
	private boolean returnClones;

	public FileTraverser(File start) { this(start, true); }
	public FileTraverser(File start, boolean returnClones) {
		this.jf = null;
		this.start = start;
		this.returnClones = returnClones;
	}

	public final void traverse() throws IOException {
		if(start.isDirectory()) {
			flt = new FileLikeThing(null, start);
			visitDirectory(start);
		}
		else if(start.isFile()) {
			String name = start.getName().toLowerCase();
			// Zip and jar files are both opened as JarFile; the name test ignores case, so
			// "LIB.JAR" counts.
			if(name.endsWith(".zip")) {
				jf = new JarFile(start);
				flt = new FileLikeThing(jf, start);
				visitJar(jf);
			}
			else if(name.endsWith(".jar")) {
				jf = new JarFile(start);
				flt = new FileLikeThing(jf, start);
				visitJar(jf);
			}
			else {
				flt = new FileLikeThing(null, start);
				visitFile(start);
			}
		}
	}

	protected boolean shouldVisitDirectory(File dir) { return true; }
	/**
	 * Used as the listFiles filter: directories always pass so the walk can descend, files only
	 * when isInterestedFile accepts their name.
	 */
	public boolean accept(File f) {
		if(f.isDirectory()) {
			return true;
		}
		
		if(isInterestedFile(f.getName())) {
			return true;
		}
		return false;
	}

	protected boolean isInterestedFile(String filename) { return true; }

	private void visitDirectory(File dir) {
		if(!shouldVisitDirectory(dir)) {
			return;
		}

		File[] dirEntries = dir.listFiles(this);
		for(int i = 0; i < dirEntries.length; i++) {
			File dirEntry = dirEntries[i];
			if(dirEntry.isDirectory()) {
				visitDirectory(dirEntry);
			}
			else if(dirEntry.isFile()) {
				visitFile(dirEntry);
			}
		}
	}

	protected abstract void visitFileLikeThing(FileLikeThing flt);

	private void visitJarEntryFile(JarEntry je) {
		flt.setJarEntry(je);

		if(returnClones) {
			visitFileLikeThing(flt.getClone());
		}
		else {
			visitFileLikeThing(flt);
		}
	}

	private void visitJar(JarFile jf) {
		Enumeration en = jf.entries();
		while(en.hasMoreElements()) {
			JarEntry je = (JarEntry) en.nextElement();
			// Directory entries are skipped; only file entries are offered to isInterestedFile.
			if(je.isDirectory()) {
				continue;
			}
			if(isInterestedFile(je.getName())) {
				visitJarEntryFile(je);
			}
		}
	}

	private void visitFile(File f) {
		flt.setFile(f);

		if(returnClones) {
			visitFileLikeThing(flt.getClone());
		}
		else {
			visitFileLikeThing(flt);
		}
	}

	/**
	 * Returns an Iterator over FileLikeThing objects for start; the walk itself runs on the first
	 * hasNext call.
	 */
	public static Iterator iterator(File start) {
		return new FTIterator(start);
	}

	/**
	 * Only an open archive needs closing; jf is cleared either way, so a repeated call does
	 * nothing.
	 */
	protected void close() {
		try {
			if(jf != null) {
				log.log(2, "FT: Closing JarFile: " + jf.getName());
				jf.close();
			}
		}
		catch(IOException e) {
			log.log(e, "exception trying to close");
		}
		jf = null;
	}

	public static class FileLikeThing implements Cloneable {
		private File f;
		private JarEntry je;
		private JarFile baseJarFile;
		private File baseFile;
		private String baseName;
		private URL contextURL;

		private static LogSource log = new LogSource();

		/**
		 * Fixes the base for relative names as the canonical start path, and for archives builds
		 * the jar: context URL that entry URLs are resolved against.
		 */
		private FileLikeThing(JarFile baseJarFile, File baseFile) {
			this.baseJarFile = baseJarFile;
			this.baseFile = baseFile;
			this.f = null;
			this.je = null;
			this.contextURL = null;

			try {
				this.baseName = this.baseFile.getCanonicalPath();
			}
			catch(IOException e) {
				log.log(e, "Error creating FLT");
				IllegalArgumentException iae =
				  new IllegalArgumentException("Error creating FLT: " + e.getLocalizedMessage());
				iae.initCause(e);
				throw iae;
			}

			if(this.baseJarFile != null) {
				try {
					// For example, /x/lib.jar gives jar:file:/x/lib.jar!/, and entry a/B.class
					// then resolves to jar:file:/x/lib.jar!/a/B.class.
					this.contextURL = new URL("jar:" + (this.baseFile.toURL().toString()) + "!/");
				}
				catch(MalformedURLException e) {
					log.log(e, "Error creating FLT for " + this.baseFile);
					IllegalArgumentException iae =
					  new IllegalArgumentException("Error creating FLT: " + e.getLocalizedMessage());
					iae.initCause(e);
					throw iae;
				}
			}
		}

		/**
		 * Shallow copy, so repointing the shared cursor afterwards leaves the clone on its current
		 * file or entry.
		 */
		public FileLikeThing getClone() {
			try {
				return (FileLikeThing) super.clone();
			}
			catch(CloneNotSupportedException e) {
				throw new InternalErrorException(e, "Not supported.");
			}
		}

		/**
		 * Setting one of f and je always clears the other, so at most one is non-null; getName and
		 * getInputStream throw when both are null.
		 */
		private void setFile(File f) {
			this.f = f;
			this.je = null;
		}
		private void setJarEntry(JarEntry je) {
			this.je = je;
			this.f = null;
		}

		public File getUnderlyingFile() {
			return f;
		}
		public JarEntry getUnderlyingJarEntry() {
			return je;
		}

		public URLConnection getUrlConnection() throws IOException {
			return getUrl().openConnection();
		}
		/**
		 * Returns null when neither is set or the URL cannot be formed.
		 */
		public URL getUrl() {
			try {
				if(f != null) {
					return f.toURL();
				}
				else if(je != null) {
					return new URL(contextURL, je.getName());
				}
			}
			catch(MalformedURLException e) {
				log.log(e, "FLT: couldn't get URL");
			}

			return null;
		}

		public String getName() {
			if(f != null) {
				try {
					return f.getCanonicalPath();
				}
				catch(IOException e) {
					log.log(e, "FLT: Couldn't get canonical path");
					return null;
				}
			}
			else if(je != null) {
				return je.getName();
			}
			else {
				throw new IllegalStateException("neither file nor jarEntry!!!");
			}
		}

		public String getRelativeName() {
			if(f != null) {
				// A single-file start is its own base, so its relative name is its file name.
				if(f.equals(baseFile)) {
					return f.getName();
				}
				// The + 1 drops the separator. For example, base "/r" and file "/r/a/B.class" give
				// "a/B.class".
				return getName().substring(baseName.length() + 1);
			}

			// Archive entry names are already relative to the archive root.
			return getName();
		}

		public InputStream getInputStream() throws IOException {
			InputStream is;

			if(f != null) {
				is = new BufferedInputStream(new FileInputStream(f));
			}
			else if(je != null) {
				is = new BufferedInputStream(baseJarFile.getInputStream(je));
			}
			else {
				throw new IllegalStateException("neither file nor jarEntry!!!");
			}

			return is;
		}

		public long getSize() {
			if(f != null) {
				return f.length();
			}
			else {
				// For an archive entry this is JarEntry.getSize, which is -1 when the size is not
				// known.
				return je.getSize();
			}
		}
	}

	/**
	 * Lazily runs the whole traversal on the first hasNext, queueing every visited cursor clone;
	 * next then hands them out in visit order.
	 */
	static class FTIterator extends FileTraverser implements Iterator {
		boolean started = false;
		ArrayList flts = new ArrayList(100);

		private static LogSource log = new LogSource();

		FTIterator(File f) {
			super(f);
		}

		protected void visitFileLikeThing(FileLikeThing flt) {
			flts.add(flt);
		}

		public boolean hasNext() {
			if(!started) {
				try {
					traverse();
				}
				catch(IOException e) {
					log.log(e, "FTI: Couldn't traverse");
					return false;
				}

				started = true;
			}

			if(flts.size() > 0) {
				return true;
			}

			// Closing once the queue is empty releases an open archive, so entry streams must be
			// read before hasNext returns false.
			close();
			return false;
		}

		public Object next() {
			try {
				return flts.remove(0);
			}
			catch(IndexOutOfBoundsException e) {
				throw new NoSuchElementException();
			}
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
};
