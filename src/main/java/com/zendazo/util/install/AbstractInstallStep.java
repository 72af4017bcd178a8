package com.zendazo.util.install;

import java.util.HashMap;

/**
 * Abstract implementation of <code>InstallStep</code>. Implementors are
 * encouraged to use this class as a basis for their exporting needs.
 */
public abstract class AbstractInstallStep
    implements InstallStep {

    String baseName, title;
    private InstallShell owner;
    private String name;
    private HashMap settings = null;
    
    
    public AbstractInstallStep() {
        this("");
    }

    public AbstractInstallStep(String name) {
        // name must not be null; length() is called on it.
        if (name.length() > 0 ) {
            this.name = name;
        } else {
            this.name = "";
        }
        // With an empty name the class name becomes the property prefix.
        this.baseName = this.name.length()>0? this.name : this.getClass().getName(); 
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
        // Returns the shell's shared settings map. It is null until setShell has been called.
        return settings;
    }


    /**
     * @return the properties for this shell
     */
    public InstallProperties getProperties() {
        return this.getShell().getProperties();
    }


    /**
     * @return the name of this screen
     */
    public String getName() {
        return name;
    }

    
    /**
     * @return title/name of this step
     */
    public String getTitle() {
        // The title is read lazily and cached. While the property is missing it stays null and is
        // looked up again on each call.
        if (title == null) title = (String)getProperties().get(baseName + InstallStep.TITLE);
        return title;
    }

    
    /**
     * @return the InstallShell implementation instance associated with this screen
     */
    public InstallShell getShell() {
        return this.owner;
    }

    /**
     * Set the InstallShell implementation instance associated with this screen.
     * Called by InstallShells when they add this step instance
     */
    public void setShell(InstallShell owner) {
        this.owner = owner;
        // The settings map is shared with the shell, not copied, so writes through save() reach
        // the shell.
        settings = owner.getSettings();
    }
    
}
