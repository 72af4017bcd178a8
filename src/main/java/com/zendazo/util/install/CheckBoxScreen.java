package com.zendazo.util.install;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.JCheckBox;

/**
 * Full screen panel that displays a title, a question and a checkbox with a
 * labeled option.
 */
public class CheckBoxScreen extends TwoQuestionScreen {
    /**
     * These suffixes are appended to baseName. For example, a screen "opt" reads "opt.label" and
     * "opt.default".
     */
    public static final String LABEL = ".label";
    public static final String DEFAULT_VALUE = ".default";
    public static final String SELECTED_PROPERTY = ".selection"; // Report any conflicts back to the screen that sets this property
    public static final String PROPERTY_NAME = ".propertyName"; // Report any conflicts back to the screen that sets this property. If this is provided - then this property is initialized and saved with the settings (instead of the property implicitly defined by the prior property)

    JCheckBox cb;
    String propertyName;
    
    
    public CheckBoxScreen() {
        this("");
    }

    public CheckBoxScreen(String name) {
        super(name);
    }

    
    /**
     * Adds the labeled checkbox below the title and message.
     */
    public void initScreen() {
        super.initScreen();
        // get_boolean throws IllegalArgumentException when the ".selection" property is absent.
        cb = new JCheckBox(getLabel(), getSelected());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // Row 2 is the third row of the grid layout.
        gbc.gridy = 2;
        gbc.insets = new Insets(5,5,5,5);
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;
        add(cb, gbc);
    }
    

    /**
     * Called by the InstallShell to determine of the selected button is
     * allowed.
     *
     * @param buttonID name of the selected button. Will be one of InstallShell
     * constants.
     * @param selected The current checkbox state.
     * @return <tt>true</tt> if the button selection is allowed. Must always
     * be <tt>true</tt> for InstallShell.NEXT.
     */
    public boolean isValidSelection(String buttonID, boolean selected) {
        return true;
    }

    
    /**
     * @return the title displayed at the top of this screen
     */
    public String getTitle() {
        String title = super.getTitle();
        if (title == null) title = "Select an option";
        return title;
    }
 

    /**
     * @return the label describing the option being selected
     */
    public String getLabel() {
        String label = (String)getProperties().get(baseName + LABEL);
        if (label == null) label = "Option:";
        return label;
    }


    /**
     * @return the selected state of this checkbox
     */
    public boolean getSelected() {
        return getProperties().get_boolean(baseName + SELECTED_PROPERTY);
    }


    /**
     * Only the Next and Previous buttons are required
     */
    public boolean isButtonRequired(String name) {
        return GUIInstallShell.NEXT.equals(name) || GUIInstallShell.PREV.equals(name);
    }
 

    /**
     * Only the Next and Previous buttons are enabled
     */
    public boolean isButtonEnabled(String name) {
        return GUIInstallShell.NEXT.equals(name) || GUIInstallShell.PREV.equals(name);
    }
 

    /**
     * Saves the user selection. The selection will be a Boolean object.
     */
    public HashMap save() {
        // super.save() is the shell's shared settings map. The selection is stored under baseName
        // + ".selection" and also under propertyName when one is set.
        super.save().put(baseName + SELECTED_PROPERTY, cb.isSelected() ? Boolean.TRUE : Boolean.FALSE);
        if (propertyName != null) {
            super.save().put(propertyName, cb.isSelected() ? Boolean.TRUE : Boolean.FALSE);
        }
        return super.save();
    }


    /**
     * Restores the user selection based on a boolean object.
     */
    public void restore(HashMap hMap) {
        // The map must contain a Boolean under this key; a missing entry ends in a
        // NullPointerException.
        boolean b = ((Boolean)hMap.get(baseName + SELECTED_PROPERTY)).booleanValue();
        cb.setSelected(b);
    }

    /**
     * Sets up the selected value
     */
    public void init() {
        // The initial state comes from ".default", while initScreen uses ".selection".
        boolean selected = getProperties().get_boolean(baseName + DEFAULT_VALUE);
        // propertyName is read once and kept for later calls to init().
        if (propertyName == null) propertyName = (String)getProperties().get(baseName + PROPERTY_NAME);
        // If we didn't get a property name assume that this is a boolean that initializes some property of the install process (such as "viewRelNotes").
        if (propertyName==null || propertyName.length() == 0) propertyName = AbstractInstall.VIEW_REL_NOTES;
        // Each time the screen is shown, the default is written back into the shared settings,
        // replacing any earlier choice. cb must already exist, so initScreen has to run before
        // init.
        save().put(baseName + SELECTED_PROPERTY, selected ? Boolean.TRUE : Boolean.FALSE);
        if (propertyName != null) {
            save().put(propertyName, selected ? Boolean.TRUE : Boolean.FALSE);
        }
        cb.setSelected(selected);
    }
 
}
