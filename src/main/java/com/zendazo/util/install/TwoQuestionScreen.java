/*
 * Abstract base screen that stacks two word-wrapping text areas in one column. Their text comes
 * from getQuestion1 and getQuestion2. These read baseName plus ".question1" or ".question2" from
 * the install properties, and give "" when the value is missing so subclasses can substitute
 * defaults.
 */
package com.zendazo.util.install;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JTextArea;

/**
 * The <em>TwoQuestionScreen</em> class is the base class for all 
 * InstallSteps that ask two questions.
 * 
 */

public abstract class TwoQuestionScreen extends AbstractInstallScreen {

	/** Property key for first question */
	public static final String QUESTION_1 = ".question1";
	/** Property key for second question */
	public static final String QUESTION_2 = ".question2";

	String question1;
	String question2;
	JTextArea taQuestion1;
	JTextArea taQuestion2;
	
	/**
	 * Constructor.
	 * 
	 */
	public TwoQuestionScreen() {
		this("");
	}
	
	/**
	 * Constructor.
	 * @param name Name
	 */
	public TwoQuestionScreen(String name) {
		super(name);
	}

	/**
	 * The super call runs first. The getQuestion calls are virtual, so subclass overrides such as
	 * the Release Notes defaults supply the text.
	 */
	public void initScreen() {
		super.initScreen();

		taQuestion1 = new JTextAreaNoFocus(getQuestion1());
		// Matching the screen background makes the areas read as plain text rather than input
		// fields.
		taQuestion1.setBackground(this.getBackground());
		taQuestion1.setWrapStyleWord(true);

		taQuestion2 = new JTextAreaNoFocus(getQuestion2());
		taQuestion2.setBackground(this.getBackground());
		taQuestion2.setWrapStyleWord(true);

		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// One constraints object is reused. Only gridy changes, so question two sits under
		// question one, both full width and anchored top-left.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		add(taQuestion1, gbc);
		gbc.gridy = 1;
		add(taQuestion2, gbc);
	}

	public String getQuestion1() {
		String question = (String)getProperties().get(baseName + QUESTION_1);
		// An empty string instead of null means callers and the text area always receive a string.
		if (question == null) {
			question = "";
		}
		return question;
	}
	
	public String getQuestion2() {
		String question = (String)getProperties().get(baseName + QUESTION_2);
		if (question == null) {
			question = "";
		}
		return question;
	}
	
}
