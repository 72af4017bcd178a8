package com.zendazo.util.install;

import java.awt.Graphics;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * Displays a splash screen.
 * 
 */

public class SplashScreen extends AbstractInstallScreen {

	/** Property key for gif file */
	public static final String GIF_FILE = ".gifFile";

	String gifFile;
	ImageIcon icon;

	/**
	 * Constructor.
	 * 
	 */
	public SplashScreen() {
		this("");
	}
	
	/**
	 * Constructor.
	 * @param name Name
	 */
	public SplashScreen(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see com.zendazo.util.install.AbstractInstallScreen#initScreen()
	 */
	public void initScreen() {
		super.initScreen();
		// "<baseName>.gifFile" names a classpath resource.
		gifFile = (String)getProperties().get(baseName + GIF_FILE);
		if (gifFile != null) {
			// The resource must be on the classpath, because getResource returns null when it is
			// not found.
			icon = new ImageIcon(this.getClass().getClassLoader().getResource(gifFile));
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Container#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g) {
		// Draws the image at the top-left corner at its natural size. super.paint is not called,
		// so without an image nothing is painted.
		if (icon != null) {
			icon.paintIcon(this, g, 0, 0);
		}
	}

	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallScreen#isButtonRequired(java.lang.String)
	 */
	public boolean isButtonRequired(String button) {
		// Only Next and Previous are shown, and both are always enabled.
		return GUIInstallShell.NEXT.equals(button) || GUIInstallShell.PREV.equals(button);
	}
	
	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallScreen#isButtonEnabled(java.lang.String)
	 */
	public boolean isButtonEnabled(String button) {
		return GUIInstallShell.NEXT.equals(button) || GUIInstallShell.PREV.equals(button);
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

}
