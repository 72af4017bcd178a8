package com.zendazo.util.install;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * A screen for selecting a Java Virtual Machine runtime library.  The
 * selected file must exist and carry the JVM library name expected on the
 * current operating system.<p/>
 */
public class JVMScreen extends FileScreen {

	/**
	 * Create a jvm screen with no prefix.
	 */
	public JVMScreen() { this(""); }

	/**
	 * Create a jvm screen with a given prefix.
	 * @param prefix the non-null prefix.
	 */
	public JVMScreen(String prefix) {
		super(prefix);
	}

	/**
	 * Checks if a file is a valid selection? 
	 * @param fileS the file to check.
	 * @param updateButtons indicates if the buttons should be updated and
	 * the user informed of errors.
	 * @return true if the file is an acceptable selection.
	 */
	public boolean isValidSelection(String fileS, boolean updateButtons) {
		File file = new File(fileS);
		boolean jvm = false;
		// The OS is chosen by a substring of the lower-cased os.name. Windows is tested first,
		// then HP, then AIX, otherwise a generic Unix naming.
		boolean isWin = (System.getProperty("os.name").toLowerCase().indexOf("win") != -1);
		boolean isHP = (System.getProperty("os.name").toLowerCase().indexOf("hp") != -1);
		boolean isAIX = (System.getProperty("os.name").toLowerCase().indexOf("aix") != -1);
		boolean found = false;
		
		if (isWin) {
			jvm = 
				(file.getName().startsWith("jvm") || file.getName().startsWith("javai")) &&
				(file.getName().endsWith(".dll"));
		} else if (isHP) {
			// Outside Windows the suffix is matched anywhere in the name, so a versioned
			// "libjvm.so.1" passes. On Windows the name must end with ".dll".
			jvm = 
				(file.getName().startsWith("libjvm") || file.getName().startsWith("libjavai")) &&
				(file.getName().indexOf(".sl") != -1);
		} else if (isAIX) {
			jvm = 
				(file.getName().startsWith("libjvm") || file.getName().startsWith("libjavai")) &&
				(file.getName().indexOf(".a") != -1);		
		} else {
			jvm = 
				(file.getName().startsWith("libjvm") || file.getName().startsWith("libjavai")) &&
				(file.getName().indexOf(".so") != -1);		
		}

		if (updateButtons && (getShell() != null)) {
			GUIInstallShell shell = (GUIInstallShell)getShell();
			shell.updateButtons();
		}
		
		// An existing file with the wrong name fails silently. Only a missing file triggers the
		// dialog, and only when updateButtons is true.
		if (file.exists()) {
			return jvm;
		} else {
			if (updateButtons) {
				JOptionPane.showMessageDialog(this, "The selected file could not be verified as JVM.", "Error", JOptionPane.ERROR_MESSAGE);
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
		if (text == null) text = "Select a Java Virtual Machine";
		return text;
	}
	
	/**
	 * Gets the label of the text field.
	 * @return a non-null label.
	 */
	public String getLabel() {
		String text = (String)getProperties().get(baseName + LABEL);
		if (text == null) text = "JVM Runtime:";
		return text;
	}
	
	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallScreen#isButtonEnabled(java.lang.String)
	 */
	public boolean isButtonEnabled(String button) {
		// NEXT needs both FileScreen's regular-file test and the JVM name check.
		return super.isButtonEnabled(button) &&
			(GUIInstallShell.NEXT.equals(button) ? isValidSelection(tfFile.getText(), false) : true);
	}	
}
