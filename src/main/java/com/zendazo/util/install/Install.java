package com.zendazo.util.install;

import java.util.HashMap;

/**
 * An install is a distinguished install step.  Most installs implement
 * both the InstallStep and Install interface.
 */
public interface Install {

	/**
	 * Get the mapping between step names and their settings.
	 * @return the settings.
	 */
	public HashMap getSettings();

	/**
	 * Assign the mapping between step names and their settings.
	 * @param settings the settings.
	 */
	public void setSettings(HashMap settings);
	
	/**
	 * Get driving properties file.
	 * @return the assigned properties file.
	 */
	public InstallProperties getProperties();
			
	/**
	 * Assign the driving properties file.
	 * @param props the non-null properties file.
	 */
	public void setProperties(InstallProperties props);

	/**
	 * Verify that all prerequisits for installer have been satisfied.  This
	 * function is called by the installer implementation before the 
	 * installation wizard is started.  Return true if the tests pass, false
	 * otherwise.  Implementations should call <code>shell.reportProgress</code>
	 * during the validation process to notify the user of long running 
	 * operations.
	 * @param shell the installer shell.
	 * @return true if the installer shell is runnable in the current 
	 * environment, false otherwise.
	 */
	public boolean checkPrerequisits(InstallShell shell);
	
	/**
	 * Called before unpackFiles().
	 */
	public void preUnpackFiles();
	
 	/**
	 * This method is implemented by an Install object to perform the actual
	 * work of the installer.  There is no UI associated with this method. 
	 * Instead an install is responsible for performing its task
	 * in a non-interactive mannor, using the properties and the settings 
	 * passed from the install steps.
	 */
	public void unpackFiles();

	/**
	 * Called right after of the unpackFiles().
	 */
	public void postUnpackFiles();
}
