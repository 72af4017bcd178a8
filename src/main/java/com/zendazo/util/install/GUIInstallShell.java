package com.zendazo.util.install;

import java.util.HashMap;

import javax.swing.JButton;

/**
 * A wizard dialog.  This interface allows defining a series of wizard step
 * dialogs.
 */
public interface GUIInstallShell extends InstallShell {

	/**
	 * Standard button.
	 */
	public final static String CANCEL = "com.zendazo.util.install.InstallShell.Cancel";
	
	/**
	 * Standard button.
	 */
	public final static String EXIT = "com.zendazo.util.install.InstallShell.Exit";

	/**
	 * Standard button.
	 */
	public final static String FINISH = "com.zendazo.util.install.InstallShell.Finish";
	
	/**
	 * Standard button.
	 */
	public final static String NEXT = "com.zendazo.util.install.InstallShell.Next";

	/**
	 * Standard button.
	 */
	public final static String NO = "com.zendazo.util.install.InstallShell.No";

	/**
	 * Standard button.
	 */
	public final static String OK = "com.zendazo.util.install.InstallShell.OK";

	/**
	 * Standard button.
	 */
	public final static String PREV = "com.zendazo.util.install.InstallShell.Previous";

	/**
	 * Standard button.
	 */
	public final static String YES = "com.zendazo.util.install.InstallShell.Yes";

	/**
	 * An array with all standard button identifiers.
	 */
	public final static String[] ALL_BUTTONS = new String[] {
		CANCEL,
		EXIT,
		FINISH,
		NEXT,
		OK,
		PREV,
		YES,
		NO,
	};

	/**
	 * Returns a button for the current installer.
	 * @param name the key name of the desired button.
	 * @return the button for the current installer.	 
	 */
	public JButton getButton(String name);
	
	/**
	 * Gets the current installer screen.
	 * @return the current installer screen.
	 */
	public InstallScreen getCurrentScreen();
	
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
	 * @param name the non-null name of the install step (this should be a 
	 * relatively short, 30 characters or less, user level description of 
	 * what the step is doing.
	 * @param complete the percent complete, an int between 0 and 100 
	 * inclusively.
	 */
	public void reportProgress(String name, int complete);
		
	/**
	 * Assign the driving properties file.
	 * @param props the non-null properties file.
	 */
	public void setProperties(InstallProperties props);
	
	/**
	 * Called when a button is pressed.
	 * @param button unique identifier for this button.
	 */
	public void onButton(String button);
	
	/**
	 * Called when the user selects no, cancel or exit.
	 */
	public void onNoOrCancelOrExit();
	
	/**
	 * Called when finish is pushed.
	 */
	public void onFinish();
	
	/**
	 * called when the user selects yes, ok or next.
	 */
	public void onYesOrOkOrNext();
	
	/**
	 * Called when the user selects previous.
	 */
	public void onPrev();
	
	/**
	 * All the buttons on this dialog depend on state information contained in
	 * the form as well as the current step of execution.  When the values in
	 * a form or the step of execution change, this method is called to update 
	 * the button state.
	 */
	public void updateButtons();
}
