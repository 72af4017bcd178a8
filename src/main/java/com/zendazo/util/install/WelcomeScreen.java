package com.zendazo.util.install;

import java.awt.Graphics;
import java.util.HashMap;

/**
 * The <em>WelcomeScreen</em> class is a welcome screen that shows the
 * class, name and title of the screen.
 * 
 */

public class WelcomeScreen extends AbstractInstallScreen {

	HashMap settings = new HashMap();

	/**
	 * Constructor.
	 *  
	 */
	public WelcomeScreen() {
		this("");
	}
	
	/**
	 * Constructor.
	 * @param name Name
	 *  
	 */
	public WelcomeScreen(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see com.zendazo.util.install.AbstractInstallScreen#getTitle()
	 */
	public String getTitle() {
		// The default title uses the com.zendazo.util.install.appname.short property.
		String title = super.getTitle();
		if (title == null) {
			title = "Welcome to " + getProperties().get(InstallProperties.APP_NAME_SHORT) + " Setup";
		}
		return(title);
	}
	
	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallScreen#isButtonRequired(java.lang.String)
	 */
	public boolean isButtonRequired(String button) {
		// Previous, Next and Cancel are shown, and all three are always enabled.
		return(GUIInstallShell.PREV.equals(button) || GUIInstallShell.NEXT.equals(button) || GUIInstallShell.CANCEL.equals(button));
	}
	
	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallScreen#isButtonEnabled(java.lang.String)
	 */
	public boolean isButtonEnabled(String button) {
		return(GUIInstallShell.PREV.equals(button) || GUIInstallShell.NEXT.equals(button) || GUIInstallShell.CANCEL.equals(button));
	}

	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallScreen#restore(java.util.HashMap)
	 */
	public void restore(HashMap settings) {
	}	
	
	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallScreen#init()
	 */
	public void init() {
	}

	/**
	 * Draws three text lines at x=16 with baselines 16 pixels apart. super.paint is not called.
	 */
	public void paint(Graphics g) {
		g.drawString("Class: " + this.getClass().getName(), 16, 16);
		g.drawString("Name : " + this.getName(), 16, 32);
		g.drawString("Title: " + this.getTitle(), 16, 48);
	}

}
