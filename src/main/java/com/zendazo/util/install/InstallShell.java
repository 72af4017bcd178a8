package com.zendazo.util.install;

import java.util.HashMap;

/**
 * A wizard dialog.  This interface allows defining a series of wizard step
 * dialogs.
 */
public interface InstallShell {
	/**
	 * Gets the current install step.
	 * @return the current install step.
	 */
	public InstallStep getCurrentStep();
	
	/**
	 * Get a mapping between step name and the responses entered by the users 
	 * (previous or some time in the future).
	 * @return a non-null hash map of all responses.
	 */
	public HashMap getSettings(); 
		
	/**
	 * Get driving properties file.
	 * @return the assigned properties file.
	 */
	public InstallProperties getProperties();
				
	/**
	 * Initialize the install.  This method must be called before any 
	 * properties are requested.  This method should not be re-called 
	 * once initialized.
	 */
	public void init();
		
	/**
	 * An installer must report progress as install steps are executed to
	 * allow users (and testers) to understand what the installer is doing
	 * and when it will finish.
	 * @param stepName the non-null name of the install step (this should be a 
	 * relatively short, 30 characters or less, user level description of 
	 * what the step is doing.
	 * @param percent the percent complete, an int between 0 and 100 inclusively
	 */
	public void reportProgress(String stepName, int percent);
		
	/**
	 * Assign the driving properties file.
	 * @param props the non-null properties file.
	 */
	public void setProperties(InstallProperties props);
	
	
	/**
	 * Load a set of responses stored in a file.  This method is used by 
	 * install steps that record responses to a properties file during 
	 * installs.  These files can later be reloaded  and used for future
	 * (silent) installs.
	 * @param fileName the name of the resource.
	 */
	public void loadResponses(String fileName);
	
}
