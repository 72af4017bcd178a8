package com.zendazo.util.install;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A screen showing a license agreement that the user has to accept.
 */
public class LicenseScreen extends AbstractInstallScreen {

	/**
	 * Property naming the license file resource.
	 */
	public final static String LICENSE_FILE = ".licenseFile";
	
	String licenseFile;
	
	JScrollPane spLicenseFile;
	
	JTextArea taLicenseFile;
	
	
	/**
	 * Create a license screen with no prefix.
	 */
	public LicenseScreen() { 
		this("");
	}

	/**
	 * Create a license screen with a given prefix.
	 * @param prefix the non-null prefix for properties keys (all non-key 
	 * property names begin with this prefix).
	 */
	public LicenseScreen(String prefix) {
		super(prefix);
	}
	
	/**
	 * Initialize the screen.  This includes loading the license.
	 */
	public void initScreen() {
		super.initScreen();
		
		taLicenseFile = new JTextAreaNoFocus();
		spLicenseFile = new JScrollPane(taLicenseFile,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// The scroll pane takes the screen's preferred size minus 10 pixels each way, so 500x400
		// gives 490x390. It is measured after super.initScreen().
		Dimension d = getPreferredSize();
		// allow for border
		d.width -= 10;
		d.height -= 10;
		spLicenseFile.setPreferredSize(d);

		add(spLicenseFile);
		loadLicenseText();
	}
		
	void loadLicenseText() {
		// get the correct key
		String key = null;
		// The key uses the step name when it is not empty, otherwise the class name, e.g.
		// "com.zendazo.util.install.LicenseScreen.licenseFile".
		if ((getName() != null) && (getName().length() > 0)) {
			key = getName() + LICENSE_FILE;
		} else {
			key = this.getClass().getName() + LICENSE_FILE;
		}
		
		licenseFile = (String)getProperties().get(key);
		if (licenseFile != null) {
			InputStream is = null;
			try {
				byte[] buffer  = new byte[256];
				OutputStream os = new ByteArrayOutputStream(4096);
				is = getClass().getClassLoader().getResourceAsStream(licenseFile);
				synchronized (is) {
					synchronized (os) {
						// The license is copied in 256-byte chunks until read() returns -1.
						int amt = -1;
						while ((amt = is.read(buffer)) != -1) {
							os.write(buffer, 0, amt);
						}
					}
				}
				// The bytes are decoded with the platform default charset.
				taLicenseFile.setText(os.toString());
			} catch (IOException ioe) {
			} finally {
				try { is.close(); } catch (IOException ioe) {}
			}
		}
	}
	
	
	/**
	 * Gets the screen title, falling back to a default title.
	 * @return a non-null title.
	 */
	public String getTitle() {
		String text = super.getTitle();
		if (text == null) text = "License Agreement";
		return text;
	}
	
	/**
	 * Gets the the screen's message/description text, falling back to a
	 * default message. 
	 * @return a non-null message.
	 */
	public String getMessage() {
		String text = super.getMessage();
		// An empty message is replaced by the default as well as a missing one.
		if ((text == null) || (text.length() == 0)) {
			text = "To proceed with the installation, you need to accept the above license agreement.\r\nDo you accept?";
		}
		return text;
	}

	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallScreen#isButtonRequired(java.lang.String)
	 */
	public boolean isButtonRequired(String button) {
		if (GUIInstallShell.YES.equals(button) ||
			GUIInstallShell.NO.equals(button) ||
			GUIInstallShell.PREV.equals(button))
			return true;
		else
			return false;
	}	

	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallScreen#isButtonEnabled(java.lang.String)
	 */
	public boolean isButtonEnabled(String button) {
		// All three buttons are always enabled, so answering is never gated.
		if (GUIInstallShell.YES.equals(button) ||
			GUIInstallShell.NO.equals(button) ||
			GUIInstallShell.PREV.equals(button))
			return true;
		else
			return false;
	}

	/**
	 * Default button is NO.
	 */
	public boolean isDefaultButton(String button) {
		// NO is the default, so a default-button press declines rather than accepts.
		return GUIInstallShell.NO.equals(button);
	}

	/* 
	 * Do nothing.
	 * @see com.zendazo.util.install.InstallScreen#restore(java.util.HashMap)
	 */
	public void restore(HashMap settings) {
	}
	
	/* 
	 * Do nothing.
	 * @see com.zendazo.util.install.InstallStep#init()
	 */
	public void init() {
	}
	
}
