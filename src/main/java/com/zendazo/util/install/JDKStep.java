package com.zendazo.util.install;

import com.zendazo.util.SystemInspector;

import java.util.HashMap;

/**
 * A non-interactive step that determines the JDK directory from the
 * properties and checks it, printing a warning to the console if it cannot
 * be verified.<p/> 
 */
public class JDKStep extends AbstractInstallStep {
	/**
	 * Minimum version.  This identifies a JDK major
	 * version (versions prior to Sun's current numbering scheme are
	 * pre-pended with 1).  If a .minimum version is not specified, then 
	 * any JDK will do.
	 */
	public final static String MINIMUM_VERSION = ".minimum";

	String jdk = null;
	
	private String minimum = null;	
	
	/**
	 * Create a JDK step with no prefix.
	 */
	public JDKStep() { 
		this("");
	}

	/**
	 * Create a JDK step with a given prefix.
	 * @param prefix the non-null prefix for properties keys (all non-key 
	 * property names begin with this prefix).
	 */
	public JDKStep(String prefix) {
		super(prefix);
	}
	
	/**
	 * Checks if a directory is a valid selection? 
	 * @param dir the directory to check.
	 * @return true if the directory is an acceptable selection.
	 */
	public boolean isValidSelection(String dir) {

		// Every failure prints a warning banner to stdout and returns false. Nothing is thrown
		// here.
		if (dir != null) {
			// any JDK is ok
			if (minimum == null) {
				if (SystemInspector.isJDK(dir)) return true;
				System.out.println("");
				System.out.println("************");
				System.out.println("*** WARNING: The configured directory (" + dir + ") could not be verified as JDK directory.");
				System.out.println("************");
				System.out.println("");
				return false;
			// verify the JDK is up to a minimum level of sophistication 
			} else { 
				if (SystemInspector.isAtLeastJDK(dir, minimum)) return true;
				System.out.println("");
				System.out.println("************");
				System.out.println("*** WARNING: The configured directory (" + dir + ") could not be verified as a JDK " + minimum + " directory.");
				System.out.println("************");
				System.out.println("");
				return false;
			}
		} else {
			System.out.println("");
			System.out.println("************");
			System.out.println("*** WARNING: There was no configured JDK directory.");
			System.out.println("************");
			System.out.println("");
			return false;
		}
	}
	
	/* Intialize the JDK directory from the properties.
	 * @see com.zendazo.util.install.InstallStep#init()
	 */
	public void init() {
		// The shared property name is re-read from the properties on each call, not cached.
		String propertyName = (String)getProperties().get(baseName + DirectoryStep.PROPERTY_NAME);
		String jdkDir = null;
		
		minimum = (String)getProperties().get(baseName + MINIMUM_VERSION);

		// Lookup order is the shared property's value, then this step's own directory key, then an
		// empty string.
		if (propertyName != null) {
			jdkDir = (String)getProperties().get(propertyName);
		}	
		if (jdkDir != null) { jdkDir = SystemInspector.performVarReplacement(jdkDir); }
		if (jdkDir == null) {			
			jdkDir = (String)getProperties().get(baseName  + DirectoryStep.DIRECTORY_PROPERTY);
		}
		if (jdkDir != null) { jdkDir = SystemInspector.performVarReplacement(jdkDir); }
		if (jdkDir == null) {			
			jdkDir = "";
		}
		
		// save() first writes the current jdk, which is null on the first call. These puts
		// overwrite it.
		save().put(baseName + DirectoryStep.DIRECTORY_PROPERTY, jdkDir);
		if (propertyName != null) {
			save().put(propertyName, jdkDir);
		}
		jdk = jdkDir;

	}
	
	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallStep#save()
	 */
	public HashMap save() {
		// The shared name is looked up again, matching init().
		String propertyName = (String)getProperties().get(baseName + DirectoryStep.PROPERTY_NAME);
		
		super.save().put(baseName + DirectoryStep.DIRECTORY_PROPERTY, jdk);
		if (propertyName != null) {
			super.save().put(propertyName, jdk);
		}
		return super.save();
	}		
	
	public void run() {		
		if(!isValidSelection(jdk)){
			jdk = SystemInspector.findJDK();
			// SilentInstallError is thrown when the search returns null or a JDK below the minimum.
			if(jdk == null || !isValidSelection(jdk)){throw new SilentInstallError("No valid JDK was configured and could not find a valid JDK.");}
		}	
	}
	
}
