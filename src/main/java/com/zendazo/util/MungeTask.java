/*
 * Applies each change set, a pattern with its replacements, to every file in the task's file list
 * by running one munge per file and set. A failure is recorded against its file and the loops go
 * on, so every pair is tried; afterwards any recorded failure becomes a single RuntimeException.
 */
package com.zendazo.util;

import java.util.HashMap;
import java.util.Map;

public class MungeTask
	extends CLTask
{
	private ChangeSet[]	changes;

	public MungeTask(CLFiles cl, String p, String[] rr)
	{
		// The null check has to follow super, which must come first, so the files argument has
		// already reached super when it is checked.
		super(null, null, cl);
		changes	= new ChangeSet[]{new ChangeSet(p, rr)};
		
		if (cl == null) {
			throw new IllegalArgumentException(
				"MungeTask needs a non-null files argument"
					);
		}
	}

	public MungeTask(CLFiles cl, ChangeSet[] cs)
	{
		super(null, null, cl);
		changes	= cs;
		
		if (cl == null) {
			throw new IllegalArgumentException(
				"MungeTask needs a non-null files argument"
					);
		}
	}

	public void run()
	{
		Map	fem	= null;
		String[]	fstr	= files.getFiles();
		for ( int i = 0; i < fstr.length; i++ ) {
			for (int j = 0; j < changes.length; j++) {
			munge mn	= new munge(fstr[i], changes[j].pattern,
				changes[j].replacements
					);
			try {
				mn.munge();
			}
			catch (Throwable t) {
				// The map is keyed by file, so a later failing set on the same file replaces the
				// earlier throwable.
				if (fem == null) {
					fem	= new HashMap();
				}
				fem.put(fstr[i], t);
			}
			}
		}
		if ( fem != null ) {
			throw new RuntimeException("munge trouble");
		}
	}

	public final String toString()
	{
		return "<internal task>";
	}

	public final static void main(String[] ss)
	{
	}

	public final static class ChangeSet
	{
		public String			pattern;
		public String[]		replacements;

		public ChangeSet(String p, String[] rr)
		{
			pattern	= p;
			replacements	= rr;
		}

		/**
		 * Pattern a with replacements b and c renders as -p "a" -r "b" "c".
		 */
		public String toString()
		{
			StringBuffer	sb	= new StringBuffer();
			sb.append("-p \"" + pattern + "\" -r");
			for (int i = 0; i < replacements.length; i++) {
				sb.append(" \"" + replacements[i] + "\"");
			}
			return sb.toString();
		}
	}
}
