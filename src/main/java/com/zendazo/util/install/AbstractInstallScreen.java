package com.zendazo.util.install;

import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.JPanel;

/**
 * Abstract implementation of <code>InstallScreen</code>. Implementors are
 * encouraged to use this class as a basis for their exporting needs.
 */
public abstract class AbstractInstallScreen
    extends JPanel
    implements InstallScreen {

    /**
     * baseName is the prefix for this screen's property keys. For example, a name "license" reads
     * "license.title".
     */
    String baseName;
    private GUIInstallShell owner;
    private String name, title, message;
    private Dimension dimDefault;
    private HashMap btnRequired, btnEnabled;
    private HashMap settings = null;
    
    
    public AbstractInstallScreen() {
        this("");
    }

    public AbstractInstallScreen(String name) {
        // name must not be null; length() is called on it.
        if (name.length() > 0 ) {
            this.name = name;
        } else {
            this.name = "";
        }
        this.baseName = this.name.length()>0? this.name : this.getClass().getName(); 
    }

        
    /**
     * Creates a screen.
     */
    public void initScreen() {
        // Initialize comon screen properties
        title = (String)getProperties().get(baseName + InstallStep.TITLE);
        // A missing message becomes the empty string, but the title may stay null.
        message = (String)getProperties().get(baseName + InstallScreen.MESSAGE);
        if (message == null) message = "";
        
        btnRequired = new HashMap();
        for (int i=0; i<GUIInstallShell.ALL_BUTTONS.length; i++) {
            // A button counts as required when its property exists, whatever its value. Button
            // names are appended to baseName with no separator.
            btnRequired.put(GUIInstallShell.ALL_BUTTONS[i], getProperties().get(baseName + GUIInstallShell.ALL_BUTTONS[i] + ".required") != null ? Boolean.TRUE : Boolean.FALSE);
        }
        btnEnabled = new HashMap();
        for (int i=0; i<GUIInstallShell.ALL_BUTTONS.length; i++) {
            btnEnabled.put(GUIInstallShell.ALL_BUTTONS[i], getProperties().get(baseName + GUIInstallShell.ALL_BUTTONS[i] + ".enabled") != null ? Boolean.TRUE : Boolean.FALSE);
        }

        // If either size property is missing or not numeric, the default size is 400 by 300.
        try {
            int width = getProperties().get_int(InstallProperties.DEFAULT_SCREEN_WIDTH);
            int height = getProperties().get_int(InstallProperties.DEFAULT_SCREEN_HEIGHT);
            dimDefault = new Dimension(width, height); 
        } catch (Throwable t) {
            dimDefault = new Dimension(400, 300); 
        }
        
        
    }
    
    
    /**
     * Returns true if this screen can proceed. This method will be called
     * prior to processing a "next" button event and prior to calling
     * save(). False is returned if the display contains invalid data
     * or if a required field is missing.
     *
     * @return true if this screen can be saved.
     */
    public boolean canProceed() {
	    return true;
    }

    /**
     * Initializes this screen. This method will be called each time
     * this screen is about to be displayed.
     */
    public abstract void init();

    /**
     * Called to allow a screen to persist any state before control
     * passes from this screen. This method will only be called
     * if canProceed() has returned true.
     *
     * @return a map containing the current state of this screen. The
     * keys are database table/field names and the values represent
     * the user specified value.
     */
    public HashMap save() { 
        return settings;
    }


    /**
     * Restores the state previously saved by this screen
     *
     * @param map The state as returned by save().
     */
    public abstract void restore(HashMap map);

    
    /**
     * @return title of the screen. May be null
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * @return small message to be displayed
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the properties for this shell
     */
    public InstallProperties getProperties() {
        // setShell must have been called first, or getShell() returns null here.
        return this.getShell().getProperties();
    }


    /**
     * @return the name of this screen
     */
    public String getName() {
        return name;
    }

    
    /**
     * Allows screens to control whether or not buttons are enabled/disabled
     * based on screen contnet.
     *
     * @param enabled true if enabled
     */
    public void setButtonEnabled(String button, boolean enabled) {
        if (enabled) {
            btnEnabled.put(button, Boolean.TRUE);
        } else {
            // Disabling removes the key; a missing key, like a stored FALSE, reads as disabled.
            btnEnabled.remove(button);
        }
    }
 
    /**
     * Returns true if the associated button is to be enabled.
     *
     * @param button name of one of the buttons defined in InstallShell
     * @return true if the enabled button should be enabled
     */
    public boolean isButtonEnabled(String button) {
        return Boolean.TRUE.equals(btnEnabled.get(button));
    }
 

    /**
     * Allows screens to control whether or not buttons are required
     *
     * @param required true if required
     */
    public void setButtonRequired(String button, boolean required) {
        if (required) {
            btnRequired.put(button, Boolean.TRUE);
        } else {
            btnRequired.remove(button);
        }
    }
 
    /**
     * Returns true if the associated button is to be required.
     *
     * @param button name of one of the buttons defined in InstallShell
     * @return true if the required button should be require
     */
    public boolean isButtonRequired(String button) {
        // initScreen stores FALSE for a button without its property, so only TRUE counts.
        return Boolean.TRUE.equals(btnRequired.get(button));
    }
 

    /**
     * Returns true if the associated button is to be selected.
     *
     * @param name name of one of the buttons defined in InstallShell
     * @return true if the selected button should be enabled
     */
    public boolean isDefaultButton(String name) {
        // Yes, OK, Next and Finish are the default buttons. Names are compared as full constant
        // strings.
        if (GUIInstallShell.YES.equals(name))
            return true;
        else if (GUIInstallShell.OK.equals(name))
            return true;
        else if (GUIInstallShell.NEXT.equals(name))
            return true;
        else if (GUIInstallShell.FINISH.equals(name))
            return true;
        else
            return false;
    }

    
    /**
     * @return the default size of this screen
     */
    public Dimension getPreferredSize() {
        // Remains null until initScreen has run.
        return dimDefault;
    }
    

    /**
     * @return the InstallShell implementation instance associated with this screen
     */
    public InstallShell getShell() {
        return this.owner;
    }

    /**
     * Set the InstallShell implementation instance associated with this screen.
     * Called by InstallShells when they add a new screen
     */
    public void setShell(InstallShell shell) {
        // The shell must be a GUIInstallShell or this cast throws. The shell's settings map is
        // shared, so save() returns the shell's own map.
        this.owner = (GUIInstallShell)shell;
        settings = shell.getSettings();
    }
    

    /**
     * Does nothing by default.
     */
    public void run() {
    }

}
