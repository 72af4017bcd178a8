package com.zendazo.util.install;

import java.util.HashMap;

/**
 * An install step is a single step of an install.  Each time this step is
 * executed, it will compute a set of properties that are included
 * on future iterations.  An install step can run entirely in the back ground
 * (wizard type installers might have a step that does many different 
 * silent sub steps).
 */
public interface InstallStep extends java.lang.Runnable {

	/**
	 * Screen parameter.
	 */
	public final static String TITLE = ".title";

	/**
	 * Initialize the install.  This method must be called before any 
	 * properties are requested.  This method should not be re-called 
	 * once initialized.
	 */
	public void init();

	/**
	 * Called before we attempt to run this step.  If not ready to run, the 
	 * step can tell the user, plus wait and return false.
	 * @return true if this step is ready to run.
	 */
	public boolean canProceed();
	
	/**
	 * Get a locally compute set of properties associated with this step. 
	 * Return enough properties to intialize this step on a subsequent 
	 * execution. 
	 * @return a non-null set of local properties.  Developers 
	 * implementing InstallStep in a non-interactive mode must override this
	 * method.
	 */
	public HashMap save();
	
	/**
	 * Get the name of this step.  Each step in an installer has a 
	 * non-empty distinguishing name.
	 * @return the non-null, non-empty string (containing a valid key prefix)
	 * for screen properties.
	 */
	public String getName();
		
	/**
	 * Gets the screen title (by default looks for a "title" property).
	 * @return a string containing the localized title, null if not found.
	 */
	public String getTitle();
		
	/**
	 * Get driving properties file.
	 * @return the assigned properties file.
	 */
	public InstallProperties getProperties();
					
	
	/**
	 * Get the current shell assigned for this dialog.
	 * @return the non-null shell for this dialog.
	 */
	public InstallShell getShell();

	
	/**
	 * Assign a non-null shell.
	 * @param shell the non-null driving shell.
	 */
	public void setShell(InstallShell shell);
}
