/*
 * Asks the user for one directory through a label, a text field and a Browse chooser. It reads its
 * behavior from properties whose keys are baseName plus a suffix. Flags for "must exist", "must be
 * writable" and "may be created" decide validity, and every edit to the field re-enables or
 * disables the shell's Next, Finish and OK buttons. canProceed offers to create a missing
 * directory. save and init store the path under the ".directory" key, and also under propertyName
 * when that is set. The shell calls initScreen before init, so the widgets exist when init fills
 * the field.
 */
package com.zendazo.util.install;

import com.zendazo.util.SystemInspector;

import java.awt.Frame;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DirectoryScreen extends TwoQuestionScreen {
    /**
     * Suffixes appended to baseName to form property keys; with a base of "app", the label is read
     * from "app.label".
     */
    public static final String LABEL = ".label";
    public static final String DEFAULT_VALUE = ".default";
    public static final String CREATE_IF_NOT_EXISTS = ".create";
    public static final String ENFORCE_EXISTS = ".exists";
    public static final String ENFORCE_WRITABLE = ".writable";
    public static final String DIRECTORY_PROPERTY = ".directory";
    public static final String PROPERTY_NAME = ".propertyName";
    
    JLabel lLabel;
    JTextField tfDirectory;
    JButton btnBrowse;

    /**
     * Optional extra key under which the chosen directory is also saved.
     */
    String propertyName;
    
    public DirectoryScreen() {
        this("");
    }
    
    public DirectoryScreen(String propertyBase) {
	super(propertyBase);
    }

    /**
     * Runs the silent check on the current text and sets the enabled state of all three forward
     * buttons from it, whichever one the shell is showing.
     */
    private void updateNext() {
        ((GUIInstallShell)getShell()).getButton(GUIInstallShell.NEXT).setEnabled(isValidSelection(tfDirectory.getText(), false));
        ((GUIInstallShell)getShell()).getButton(GUIInstallShell.FINISH).setEnabled(isValidSelection(tfDirectory.getText(), false));
        ((GUIInstallShell)getShell()).getButton(GUIInstallShell.OK).setEnabled(isValidSelection(tfDirectory.getText(), false));
    }
    
    public void initScreen() {
	super.initScreen();
        JPanel panel;
        GridBagConstraints gbc;

        lLabel = new JLabel(getLabel());
        tfDirectory = new JTextField();
        // This fires on every keystroke and also on setText, including the one in init, so the
        // shell's buttons must already exist by then.
        tfDirectory.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent evt) {
                updateNext();
            }
            public void insertUpdate(DocumentEvent evt) {
                updateNext();
            }
            public void removeUpdate(DocumentEvent evt) {
                updateNext();
            }
        });
        btnBrowse = new JButton("Browse...");

        btnBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JFileChooser fc;
                int ret;

                fc = new JFileChooser();
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fc.setDialogTitle(getTitle());
                fc.setMultiSelectionEnabled(false);

                // Browsing starts at the typed directory when there is one.
                if (tfDirectory.getText().length() > 0) {
                    fc.setCurrentDirectory(new File(tfDirectory.getText()));
                }

                // The chooser reopens while the user approves a directory that fails validation;
                // cancelling ends the loop and leaves the last approved text in the field.
                // Validating with show=true also refreshes the shell's button bar.
                do {
                    ret = fc.showOpenDialog(DirectoryScreen.this);

                    if (ret == JFileChooser.APPROVE_OPTION) {
                        tfDirectory.setText(fc.getSelectedFile().getPath());
                    }
                } while (ret == JFileChooser.APPROVE_OPTION &&
                         !isValidSelection(tfDirectory.getText(), true));
            }
        });

	// The label sits in column 0, the field in column 1 takes all extra width, the button is in
	// column 2, and the whole row is added to this screen at gridy 2.
	gbc = new GridBagConstraints();
        panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 0, 5, 5);
        panel.add(lLabel, gbc);

        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(tfDirectory, gbc);

        gbc.gridx = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(5, 5, 5, 0);
        panel.add(btnBrowse, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        add(panel, gbc);
    }

    public boolean canProceed() {
        String dir;
        boolean ret;

        ret = true;
        dir = tfDirectory.getText();

        try {
            // A missing ".create" key makes get_boolean throw, which the catch below treats as "do
            // not offer creation", leaving ret true.
            if (getProperties().get_boolean(baseName + CREATE_IF_NOT_EXISTS) &&
                !(new File(dir)).exists()) {
                // Yes tries mkdirs, which also creates missing parents; a failure shows an error
                // and blocks moving on. No and Cancel block moving on without creating anything.
                switch (JOptionPane.showConfirmDialog((Frame)getShell(),"The '" + dir + "' directory does not exist.  Would you like to create it?", "Create Directory", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE)) {
                case JOptionPane.YES_OPTION:
                    if (!(new File(dir)).mkdirs()) {
                        JOptionPane.showMessageDialog((Frame)getShell(),"The '" + dir + "' directory could not be created.", "An Error Occured", JOptionPane.ERROR_MESSAGE);
                        ret = false;
                    }
                    else {
                        ret = true;
                    }
                    break;
                case JOptionPane.NO_OPTION:
                case JOptionPane.CANCEL_OPTION:
                    ret = false;
                    break;
                default:
                    break;
                }
            }
        }
        catch (IllegalArgumentException e) {
            /** Do nothing.  The property doesn't exist, so don't use it. */
        }

        return ret;
    }

    public boolean isValidSelection(String dir, boolean show) {
        boolean ret;
        boolean create;
        File directory;

        // The result starts true, and each flag can only narrow it; a missing flag counts as off.
        ret = true;
        create = false;
        directory = new File(dir);

        // With show=true the shell rebuilds its bar, and that rebuild calls isButtonEnabled, which
        // validates again with show=false.
        if (show && getShell() != null) {
            ((GUIInstallShell)getShell()).updateButtons();
        }

        try {
            create = getProperties().get_boolean(baseName + CREATE_IF_NOT_EXISTS);
        }
        catch (IllegalArgumentException e) {
            /** If the property didn't exist, create will be false. */
        }

        try {
            if (getProperties().get_boolean(baseName + ENFORCE_EXISTS)) {
                // With ".exists" set, a missing directory passes only if ".create" is also set;
                // "/missing" fails unless creation is allowed.
                ret = create || directory.exists();
            }
        }
        catch (IllegalArgumentException e) {
            /**
             * If the property didn't exist, we don't care whether the
             * directory exists or not.
             */
        }
        
        try {
            if (directory.exists() && getProperties().get_boolean(baseName + ENFORCE_WRITABLE)) {
                // Writability is tested only for a directory that exists, and its result replaces
                // the earlier one.
                ret = directory.canWrite();
            }
        }
        catch (IllegalArgumentException e) {
            /**
             * If the property didn't exist, we don't care whether the
             * directory is writable or not.
             */
        }

        return ret;
    }

    public String getTitle() {
        String base = super.getTitle();
        // Falls back to a fixed title when the superclass supplies none.
        if (base == null) {
            base = "Choose a directory";
        }
        return base;
    }
    
    public String getLabel() {
        String label;
        
        // Falls back to "Directory:" when no ".label" key is configured.
        label = (String)getProperties().get(baseName + LABEL);
        if (label == null) {
            label = "Directory:";
        }
        return label;
    }

    public boolean isButtonRequired(String button) {
        // Only Next and Back are requested; the shell turns Next into Finish on the last screen
        // and supplies Exit itself.
        return GUIInstallShell.NEXT.equals(button) ||
            GUIInstallShell.PREV.equals(button);
    }
    
    public boolean isButtonEnabled(String button) {
        // Back is always enabled, and Next only when the typed path passes validation.
        return (GUIInstallShell.NEXT.equals(button) && isValidSelection(tfDirectory.getText(), false)) ||
            GUIInstallShell.PREV.equals(button);
    }

    public HashMap save() {
        /**
         * The directory string is stored without a trailing separator.
         */
        String dir = tfDirectory.getText();
        // Removes only one separator: "/opt/app/" is stored as "/opt/app", and "/opt/app//" as
        // "/opt/app/". A root such as "/" or "C:\", which has no parent, keeps it.
        if (dir.endsWith(File.separator) && new File(dir).getParent() != null) {
            dir = dir.substring(0, dir.length() - 1);
        }
        // Writes the trimmed path into the map returned by super.save(), under baseName +
        // ".directory".
        super.save().put(baseName + DIRECTORY_PROPERTY, dir);

	/**
	 * If there is a propertyName that we should set, do that
	 */
	if (propertyName != null) {
	    super.save().put(propertyName, dir);
	}
	return super.save();
    }

    public void restore(HashMap hash) {
        // Puts back the value saved under the ".directory" key; a null value leaves the field
        // empty.
        String dir = (String)hash.get(baseName + DIRECTORY_PROPERTY);
        tfDirectory.setText(dir);
    }

    public void init() {
        String dir;
        
        // The configured default is passed through SystemInspector.performVarReplacement before
        // use.
        dir = (String)getProperties().get(baseName + DEFAULT_VALUE);
        if (dir != null) {
            dir = SystemInspector.performVarReplacement(dir);
	}

	/**
	 * Fall back to the configured property name if none was set.
	 */
	if (propertyName == null) {
	    // propertyName is taken from the ".propertyName" key only when it has not already been
	    // set.
	    propertyName = (String)getProperties().get(baseName + PROPERTY_NAME);
	}

        if (dir == null) {
            dir = "";
        }
        // The save() called here is this class's override, so it first stores the field's current
        // text; the put then overwrites that with dir.
        save().put(baseName + DIRECTORY_PROPERTY, dir);
	/**
	 * If we have a property name, set it like this.
	 */
	if (propertyName != null) {
	    save().put(propertyName, dir);
	}

        // Setting the text last fires the document listener, so the shell's buttons reflect
        // whether the default is valid.
        tfDirectory.setText(dir);
    }
}
