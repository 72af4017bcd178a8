/*
 * Runs one Beanshell script file in an interpreter owned by each Script, and offers static helpers
 * for building script text. execute publishes its interpreter through getExecutingInterpreter only
 * while the file is being evaluated. getTechnologyModel reads the tm variable the script left
 * behind, so it is meant to be called after execute.
 */
package com.zendazo.util;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.zendazo.core.InternalErrorException;
import com.zendazo.xmog.HasTechnologyModel;
import com.zendazo.xmog.JuncModel;
import com.zendazo.xmog.TechnologyModel;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Substitution;
import org.apache.oro.text.regex.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * This class provides an object representation of
 * a Beanshell script.  Script supplies an interpreter
 * instance.  Unless otherwise specified any content
 * will be evaluated into this interpreter.
 */
public class Script {
	private File file;
	private Interpreter interpreter;
	private static PatternMatcher patmat = new Perl5Matcher();
	private static Pattern pat;
	private static Substitution subst = new Perl5Substitution("\\\\", Perl5Substitution.INTERPOLATE_NONE);
	private static String start;
	/**
	 * Shared by all instances; set only during execute and reset to null in its finally block.
	 */
	private static Interpreter currentInterp;	
	public Script(File f) {
		file = f;
		interpreter = new Interpreter();
	}
	
	public void execute() throws ScriptException {
		FileReader fr = null;
		try {
			fr = new FileReader(file);
		} catch (FileNotFoundException e) {
			try {
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e2) {
			}
			throw new ScriptException(e);
		}
		try {
			currentInterp = interpreter;
			// Imports the Application facade before the file runs, so the script can use it
			// unqualified.
			interpreter.eval("import com.zendazo.xmog.facades.Application;");
			interpreter.eval(fr);
		} catch (TargetError e_te) {
			System.err.println(e_te.toString());
			throw new ScriptException(e_te.getTarget());
		} catch (EvalError e_ee) {
			throw new ScriptException(e_ee);
		} finally {
			currentInterp = null;
			try {
				fr.close();
			} catch (IOException e) {
			}
		}
	}
	
	public TechnologyModel getTechnologyModel() {
		TechnologyModel tm = null;
		try {
			// The script must assign tm an object implementing HasTechnologyModel; anything else
			// fails the cast.
			tm = ((HasTechnologyModel) interpreter.get("tm")).getTechModel();
		} catch (EvalError e) {
			throw new InternalErrorException(e, "Couldn't get tm");
		}
		return tm;
	}
	
	public static Interpreter getExecutingInterpreter() {
		return currentInterp;
	}
	
	public static String fixPath(String path)  {
		// Compiles the single-backslash pattern once, on first use, and reuses it afterwards.
		if (pat == null) {
			try {
				pat = new Perl5Compiler().compile("\\\\");
			} catch (MalformedPatternException e) {
				throw new InternalErrorException(e, "Couldn't compile pattern");
			}
		}
		path = Util.substitute(patmat, pat, subst, path, Util.SUBSTITUTE_ALL);
		return path;
	}
	
	public static String quoteEscPaths(String[] paths) {
		String str = "";
		for (int index = 0; index < paths.length; index++) {
			// Wraps each fixed path in double quotes and separates them with a comma and a space:
			// a and b give "a", "b", and an empty array gives an empty string.
			str += "\"";
			String path = paths[index];
			path = fixPath(path);
			str += path;
			str += "\"";
			if (index < paths.length - 1) {
				str += ", ";
			}
		}
		return str;
	}
	
	public static String scriptStart() {
		// Reads the preference once and caches it. If the xmog home system property is unset, the
		// default becomes #!null/bin/jcpp.
		if (start == null) {
			JuncModel jmodel = JuncModel.getInstance();
			String defpath =
				"#!"
					+ System.getProperty("com.zendazo.xmog.home")
					+ "/bin/jcpp";
			start = jmodel.getPreferences().get("com.zendazo.xmog.util.Script.start", defpath);
		}
		return start;
	}
}
