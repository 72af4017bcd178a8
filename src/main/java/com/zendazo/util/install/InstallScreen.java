package com.zendazo.util.install;

import java.util.HashMap;

/**
 * A wizard dialog.  This interface allows defining a series of wizard step
 * dialogs.
 */
public interface InstallScreen extends InstallStep {

	/**
	 * Screen parameter.
	 */
	public final static String MESSAGE = ".message";

	/**
	 * Initialize the dialog.
	 */
	public void initScreen();
	
	/**
	 * Restore the screen's contents from previously saved settings.
	 * @param settings the saved settings.
	 */
	public void restore(HashMap settings);
	
	/**
	 * Gets the screen title (by default looks for a "title" property).
	 * @return a string containing the localized title, null if not found.
	 */
	public String getTitle();
	
	/**
	 * Gets the the screen's message/description text (by default looks for a
	 * "message" property).  If multiple lines of text are displayed,
	 * these can be separated by "\r\n".  Each subclass of this class
	 * needs to overwrite this method decide how to handle multiple 
	 * lines (for example, using a jlabel, JTextArea or JList).   
	 * @return a string containing the localized message, null if not found.
	 */
	public String getMessage();
	
	
	/**
	 * Is the button enabled?
	 * @param button the button identifier.
	 * @return true if enabled?
	 */
	public boolean isButtonEnabled(String button);

	/**
	 * Is the button visible or not?
	 * @param button the button identifier.
	 * @return true if visible
	 */
	public boolean isButtonRequired(String button);

	/**
	 * Is this button the default button.
	 * @param button button the button identifier.
	 * @return true if default.
	 */
	public boolean isDefaultButton(String button);
	
}
