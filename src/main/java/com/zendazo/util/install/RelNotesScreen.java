/*
 * Checkbox screen that asks whether to show the Release Notes. It reads its title, label and two
 * question texts from the install properties under the screen's base name, and falls back to
 * built-in English text when a value is missing.
 */
package com.zendazo.util.install;

import javax.swing.JCheckBox;

/**
 * Lets the user choose whether to display the Release Notes by checking a checkbox.
 *
 */
public class RelNotesScreen extends CheckBoxScreen {

	JCheckBox cb;

	/**
	 * Constructor.
	 *
	 */
	public RelNotesScreen() {
		this("");
	}

	/**
	 * Constructor.
	 *
	 * @param name Name
	 */
	public RelNotesScreen(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see com.zendazo.util.install.AbstractInstallScreen#getTitle()
	 */
	public String getTitle() {
		// The title is looked up under baseName plus InstallStep.TITLE. With no such property, the
		// fixed default is used.
		String title = (String)getProperties().get(baseName + InstallStep.TITLE);
		if (title == null) {
			title = "Display Release Notes";
		}
		return(title);
	}

	/* (non-Javadoc)
	 * @see com.zendazo.util.install.CheckBoxScreen#getLabel()
	 */
	public String getLabel() {
		// The checkbox label has its own key, baseName plus LABEL, so it can differ from the
		// title.
		String label = (String)getProperties().get(baseName + LABEL);
		if (label == null) {
			label = "Display Release Notes";
		}
		return(label);
	}

	/* (non-Javadoc)
	 * @see com.zendazo.util.install.TwoQuestionScreen#getQuestion1()
	 */
	public String getQuestion1() {
		// The superclass returns "" rather than null when the property is absent, so the empty
		// check is what selects the default. An explicitly empty property also gets the default.
		String question1 = super.getQuestion1();
		if (question1 == null || question1.length() == 0) {
			question1 = "The Release Notes contain important information that is\r\n"
				+ "specific to this release of the product, including known defects\r\n"
				+ "and limitations, bugfixes, and compatibility information.\r\n";
		}
		return question1;
	}

	/* (non-Javadoc)
	 * @see com.zendazo.util.install.TwoQuestionScreen#getQuestion2()
	 */
	public String getQuestion2() {
		String question2 = super.getQuestion2();
		if (question2 == null || question2.length() == 0) {
			question2 = "Would you like to view the Release Notes immediately?\r\n";
		}
		return question2;
	}

}
