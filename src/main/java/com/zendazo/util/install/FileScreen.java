package com.zendazo.util.install;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A swing based screen where the user selects a file, either by typing its
 * path or by browsing for it.
 */
public class FileScreen extends TwoQuestionScreen {

	/**
	 * Property used to identify the label of the dialog.
	 */
	public final static String LABEL = ".label";
	
	/**
	 * Property used to get the default value for the file.
	 */
	public final static String DEFAULT_VALUE = ".default";
	
	/**
	 * Property used to read and write the contents of the file text field.
	 */
	public final static String FILE_PROPERTY = ".file";

	
	/**
	 * Property name used to share this property's value with already existing
	 * properties files. 
	 */
	public final static String PROPERTY_NAME = ".propertyName";
	
	
	/**
	 * Swing label containing the message.
	 */
	JLabel lLabel;

	
	/**
	 * Swing text field containing the file selection.
	 */
	JTextField tfFile;

	
	/**
	 * Swing button for selecting the file.
	 */
	JButton btnBrowse;
	
	// internal reference to the property name
	String propertyName;
	
	/**
	 * Create a file screen with no prefix.
	 */
	public FileScreen() { 
		this("");
	}

	/**
	 * Create a file screen with a given prefix.
	 * @param prefix the non-null prefix for properties keys (all non-key 
	 * property names begin with this prefix).
	 */
	public FileScreen(String prefix) {
		super(prefix);
	}

	/**
	 * Initialize the dialog.
	 */
	public void initScreen() {
		// let the super class initialize first
		super.initScreen();
		
		// construct the label
		lLabel = new JLabel(getLabel());
		
		// construct the text field; each edit re-checks NEXT (FINISH on the last screen)
		tfFile = new JTextField();
		tfFile.getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
					GUIInstallShell shell = (GUIInstallShell)getShell();
					shell.getButton(GUIInstallShell.NEXT).setEnabled(isButtonEnabled(GUIInstallShell.NEXT));
					shell.getButton(GUIInstallShell.FINISH).setEnabled(isButtonEnabled(GUIInstallShell.NEXT));
				}
				public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
				public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
			});

		// construct the select file button
		btnBrowse = new JButton("Browse...");
		// The chooser reopens until the user cancels or picks a file that passes isValidSelection.
		// The field keeps the last approved path even when that path fails the check.
		btnBrowse.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JFileChooser chooser = new JFileChooser();
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					chooser.setDialogTitle(getTitle());
					chooser.setMultiSelectionEnabled(false);
					// The chooser starts at the typed path only when the field is not empty.
					if (tfFile.getText().length() > 0) {
						chooser.setSelectedFile(new File(tfFile.getText()));
					}
					int result = 0;
					do {
						result = chooser.showOpenDialog(FileScreen.this);
						if (result == JFileChooser.APPROVE_OPTION)
							tfFile.setText(chooser.getSelectedFile().getPath());
					} while (result == JFileChooser.APPROVE_OPTION && !isValidSelection(tfFile.getText(), true));
				}
			});
		
		// layout the controls	
		GridBagConstraints c = new GridBagConstraints();
		// Label, text field and button share one row in columns 0, 1 and 2. Only the text field
		// stretches (weightx 1).
		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5,0,5, 5);
		p.add(lLabel, c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.CENTER;
		p.add(tfFile, c);
		c.gridx = 2;
		c.fill =  GridBagConstraints.NONE;
		c.weightx = 0;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(5,5,5,0);
		p.add(btnBrowse, c);

		// The panel is added to the screen at column 0, row 2, filling horizontally.
		c.gridx = 0;
		c.gridy = 2;
		c.insets = new Insets(0,0,0,0);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		add(p, c);
	}

	/**
	 * Checks if a file is a valid selection? 
	 * @param file the file to check.
	 * @param updateButtons indicates if the buttons should be updated and
	 * the user informed of errors.
	 * @return true if the file is an acceptable selection.
	 */
	public boolean isValidSelection(String file, boolean updateButtons) {
		// The base check accepts any path. It only refreshes the shell's buttons so that NEXT is
		// evaluated again. The cast requires the shell to be a GUIInstallShell.
		if (updateButtons && (getShell() != null)) {
			GUIInstallShell shell = (GUIInstallShell)getShell();
			shell.updateButtons();
		}
		return true;
	}

	/**
	 * Gets the screen title, falling back to a default title.
	 * @return a non-null title.
	 */
	public String getTitle() {
		String text = super.getTitle();
		if (text == null) text = "Choose a file";
		return text;
	}
	
	/**
	 * Gets the label of the text field.
	 * @return a non-null label.
	 */
	public String getLabel() {
		String text = (String)getProperties().get(baseName + LABEL);
		if (text == null) text = "File:";
		return text;
	}
	
	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallScreen#isButtonRequired(java.lang.String)
	 */
	public boolean isButtonRequired(String button) {
		// Only PREV and NEXT are shown on this screen.
		if (GUIInstallShell.PREV.equals(button) ||
			GUIInstallShell.NEXT.equals(button))
			return true;
		else
			return false;
	}	

	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallScreen#isButtonEnabled(java.lang.String)
	 */
	public boolean isButtonEnabled(String button) {
		// NEXT is enabled only when the text names an existing regular file. A directory or empty
		// text keeps it disabled.
		if (GUIInstallShell.NEXT.equals(button) && new File(tfFile.getText()).isFile())
			return true;
		else if (GUIInstallShell.PREV.equals(button))
			return true;
		else
			return false;
	}

	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallStep#save()
	 */
	public HashMap save() {
		// The text is written under both this screen's key and the shared property name.
		super.save().put(baseName + FILE_PROPERTY, tfFile.getText());
		if (propertyName != null) {
			super.save().put(propertyName, tfFile.getText());
		} 
		return super.save();
	}
	
	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallScreen#restore(java.util.HashMap)
	 */
	public void restore(HashMap settings) {
		// Only this screen's own key is read back, not the shared property name.
		String value = (String)settings.get(baseName + FILE_PROPERTY);
		tfFile.setText(value);
	}
	
	/**
	 * tfFile is set at the end, so initScreen() must have run before init().
	 */
	public void init() {
		// Only the default seeds the field. The shared property's existing value is not read here,
		// unlike DirectoryStep.
		String value = (String)getProperties().get(baseName + DEFAULT_VALUE);		
		if (propertyName == null) {
			propertyName = (String)getProperties().get(baseName + PROPERTY_NAME);
		}
		if (value == null) value = "";
		// save() here is this class's override, which first writes the field's current text. The
		// puts that follow then overwrite that with the default.
		save().put(baseName + FILE_PROPERTY, value);
		if (propertyName != null) {
			save().put(propertyName, value);
		}
		tfFile.setText(value);
	}
}
