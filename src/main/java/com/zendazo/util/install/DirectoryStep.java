package com.zendazo.util.install;

import com.zendazo.util.SystemInspector;

import java.io.File;
import java.util.HashMap;

/**
 * A non-interactive install step that determines a directory from the 
 * properties, stores it in the settings and optionally creates it when the
 * step is run.
 */
public class DirectoryStep extends AbstractInstallStep {
	
	/**
	 * Property used to get the default value for the Directory.
	 */
	public final static String DEFAULT_VALUE = ".default";
	
	/**
	 * Property used to indicate that the Directory is created if it does not
	 * exist.
	 */
	public final static String CREATE_IF_NOT_EXISTS = ".create";

	/**
	 * Property used to indicate that the Directory must exist.
	 */
	public final static String ENFORCE_EXISTS = ".exists";

	/**
	 * Property used to indicate that the Directory must be writable.
	 */
	public final static String ENFORCE_WRITABLE = ".writable";
	
	/**
	 * Property used to read and write the selected directory.
	 */
	public final static String DIRECTORY_PROPERTY = ".directory";
	
	
	/**
	 * Property name used to share this property's value with already existing
	 * properties files. 
	 */
	public final static String PROPERTY_NAME = ".propertyName";
	
	// internal reference to the property name
	String propertyName;
	//current directory
	String dir = null;
	
	/**
	 * Create a directory step with no prefix.
	 */
	public DirectoryStep() { 
		this("");
	}

	/**
	 * Create a directory step with a given prefix.
	 * @param prefix the non-null prefix for properties keys (all non-key 
	 * property names begin with this prefix).
	 */
	public DirectoryStep(String prefix) {
		super(prefix);
	}
	
	/**
	 * Checks if a directory is valid? 
	 * @param dir the directory to check.
	 * @return true if the directory is an acceptable selection.
	 */
	public boolean isValidSelection(String dir) {
		boolean valid = true;
		boolean create = false;
		File file = new File(dir);
		// If reading a flag throws IllegalArgumentException, that flag counts as off. With every
		// flag unset, any path is valid.
		try { create = getProperties().get_boolean(baseName + CREATE_IF_NOT_EXISTS); } catch (IllegalArgumentException ie) {}
		// With create set, a missing directory still passes the exists check, because run()
		// creates it.
		try { if (((getProperties().get_boolean(baseName + ENFORCE_EXISTS)))) valid = create || file.exists(); } catch (IllegalArgumentException ie) { }
		// Writability is tested only on an existing directory. A missing one that passed the
		// exists check stays valid.
		try { if (file.exists() && ((getProperties().get_boolean(baseName + ENFORCE_WRITABLE)))) valid = file.canWrite(); } catch (IllegalArgumentException ie) {  }
		return valid;
	}


	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallStep#save()
	 */
	public HashMap save() {
		if(dir != null){
			// One trailing separator is stripped, so "/opt/app/" becomes "/opt/app". A root such as
			// "/" or "C:\", which has no parent, keeps it.
			if(dir.endsWith(File.separator) && new File(dir).getParent() != null){
				dir = dir.substring(0,dir.length()-1);
			}
			// The directory is stored under both this step's key and the shared property name, so
			// both hold the same value.
			super.save().put(baseName + DIRECTORY_PROPERTY, dir);
			if (propertyName != null) {
				super.save().put(propertyName, dir);
			} 
		}
		return super.save();
	}

	public void init() {
		String value = (String)getProperties().get(baseName + DEFAULT_VALUE);
		if (value != null) value = SystemInspector.performVarReplacement(value);
		
		if (propertyName == null) {
			propertyName = (String)getProperties().get(baseName + PROPERTY_NAME);
		}
		if (propertyName != null) {
			// A configured shared name takes precedence over the default, and its value gets no
			// variable replacement. If that property is unset, value becomes null and ends up
			// empty.
			value = (String)getProperties().get(propertyName);
		}
		if (value == null) value = "";
		save().put(baseName + DIRECTORY_PROPERTY, value);
		if (propertyName != null) {
			save().put(propertyName, value);
		}
		dir = value;
	}

	public void run() {
		// An empty directory means there is nothing to create.
		if(dir != null && !dir.equals("")){
			try {
				File dirF = new File(dir);
				if((getProperties().get_boolean(baseName + CREATE_IF_NOT_EXISTS))){
					if (!dirF.mkdirs() && !dirF.isDirectory()) throw new SilentInstallError("The directory '" + dir + "' cannot be created.");
				}
			} catch (IllegalArgumentException t){ /* no create flag: nothing to create */ }
		}		
	}
	
}
