package com.zendazo.util.install;

import com.zendazo.util.SystemInspector;

import javax.swing.JOptionPane;

/**
 * A screen for selecting a Java Development Kit home directory.<p/>
 *
 * If a JDK Home directory is not configured or invalid, the
 * SystemInspector is used to locate a known valid or acceptable JDK.
 * If a minimum property is configured, then this minimum version is
 * enforced.<p/>
 */
public class JDKScreen extends DirectoryScreen {
	
	/**
	 * Minimum version.  This identifies a JDK major
	 * version (versions prior to Sun's current numbering scheme are
	 * pre-pended with 1).  If a .minimum version is not specified, then 
	 * any JDK will do.
	 */
	public final static String MINIMUM_VERSION = ".minimum";

	/**
	 * This stays null until init() reads the minimum property.
	 */
	private String minimum = null;	

	/**
	 * Create a jdk screen with no prefix.
	 */
	public JDKScreen() { this(""); }

	/**
	 * Create a jdk screen with a given prefix.
	 * @param prefix the non-null prefix.
	 */
	public JDKScreen(String prefix) {
		super(prefix);
	}

	/**
	 * Checks if a directory is a valid selection? 
	 * @param dir the directory to check.
	 * @param updateButtons indicates if the buttons should be updated and
	 * the user informed of errors.
	 * @return true if the directory is an acceptable selection.
	 */
	public boolean isValidSelection(String dir, boolean updateButtons) {

		if (updateButtons && (getShell() != null)) {
			GUIInstallShell shell = (GUIInstallShell)getShell();
			shell.updateButtons();
		}
		
		// any JDK is ok if no minimum was mentioned
		if ((minimum == null) && SystemInspector.isJDK(dir)) { 
			return true;

		// is verified JDK of at least the minimum version
		} else if ((minimum != null) && (SystemInspector.isAtLeastJDK(dir, minimum))) { 
			return true;
			
		} else { 
			// The error dialog appears only when updateButtons is true, so checks made from
			// isButtonEnabled stay silent.
			if (updateButtons) {
				if (minimum == null)
					JOptionPane.showMessageDialog(this, "The selected directory could not be verified as a JDK directory.", "Error", JOptionPane.ERROR_MESSAGE);
				else
					JOptionPane.showMessageDialog(this, "The selected directory could not be verified as a JDK " + minimum + " or higher directory.", "Error", JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
	}
	
	/**
	 * Gets the screen title (looks for a "title" property).
	 * @return a non-null title.
	 */
	public String getTitle() {
		String text = (String)getProperties().get(baseName + InstallStep.TITLE);
		if (text == null) text = "Select a Java Development Kit";
		return text;
	}
	
	/**
	 * Gets the label of the text field.
	 * @return a non-null label.
	 */
	public String getLabel() {
		String text = (String)getProperties().get(baseName + LABEL);
		if (text == null) text = "JDK Home:";
		return text;
	}
	
	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallScreen#isButtonEnabled(java.lang.String)
	 */
	public boolean isButtonEnabled(String button) {
		// NEXT also requires a valid JDK. Other buttons follow the superclass.
		return super.isButtonEnabled(button) &&
			(GUIInstallShell.NEXT.equals(button) ? isValidSelection(tfDirectory.getText(), false) : true);
	}	
	
	/* Intialize the dialog text fields from the properties.
	 * @see com.zendazo.util.install.InstallStep#init()
	 */
	public void init() {
		// super.init() fills tfDirectory, and its text is checked below.
		super.init();
		
		minimum = (String)getProperties().get(baseName + MINIMUM_VERSION);
		String jdkDir = tfDirectory.getText();
		// If the configured path fails, a search runs. When the search finds nothing, the
		// configured text is kept.
		if ((minimum != null) && !SystemInspector.isAtLeastJDK(jdkDir, minimum)) {
			String found = SystemInspector.findAtLeastJDK(minimum);
			if (found != null) {
				tfDirectory.setText(found);
			}
		} else if ((minimum == null) && !SystemInspector.isJDK(jdkDir)) {
			String found = SystemInspector.findJDK();
			if (found != null) {
				tfDirectory.setText(found);				
			}
		}
	}	
}
