package com.zendazo.util.install;

/**
 * Silent-mode counterpart of the Release Notes screen; it does nothing.
 * 
 */
public class RelNotesStep extends AbstractInstallStep {

	/**
	 * Constructor.
	 *
	 */
	public RelNotesStep() {
		// SilentInstallShell creates steps with newInstance() when no ".name" property is set, so
		// this no-argument constructor is needed.
		this("");
	}
	
	/**
	 * Constructor.
	 * 
	 * @param name Name
	 */
	public RelNotesStep(String name) {
		super(name);
	}
	
	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallStep#init()
	 */
	public void init() {
	}

	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallStep#run()
	 */
	public void run() {
	}	

}
