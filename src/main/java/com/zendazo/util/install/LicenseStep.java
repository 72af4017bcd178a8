package com.zendazo.util.install;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Presents the license text in silent install mode; using the product
 * implies acceptance of the license.
 *
 */
public class LicenseStep extends AbstractInstallStep {

	/** property for license text file location */
	public static final String LICENSE_FILE = ".licenseFile";

	public String license;
	public String licenseFile;

	/**
	 * Constructor.
	 *
	 */
	public LicenseStep() {
		this("");
	}

	/**
	 * Constructor.
	 *
	 * @param name Name
	 */
	public LicenseStep(String name) {
		super(name);
	}

	/**
	 * Builds the key "<name>.licenseFile", or "<fully qualified class name>.licenseFile" when the
	 * name is null or empty. For example, the name "license" gives "license.licenseFile". Without
	 * that property, license stays as it was.
	 */
	void loadLicenseText() {
		// start by finding the filename
		String key = getName() != null && getName().length() > 0 ?
			getName() + LICENSE_FILE :
			getClass().getName() + LICENSE_FILE;
		// The value is a classpath resource path resolved through the class loader, not a file
		// system path.
		licenseFile = (String)getProperties().get(key);
		if (licenseFile != null) {
			InputStream is = null;
			try {
				OutputStream os = new ByteArrayOutputStream(4096);
				is = getClass().getClassLoader().getResourceAsStream(licenseFile);
				StreamCopier.copy(is, os);
				license = os.toString();
			}
			catch (IOException ioe) {
			}
			finally {
				try {
					if (is != null) {
						is.close();
					}
				}
				catch (IOException e) {}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallStep#init()
	 */
	public void init() {
		// The text is loaded here so that run() only has to print it.
		loadLicenseText();
	}

	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallStep#run()
	 */
	public void run() {
		System.out.println("You have chosen the silent (non-interactive) install mode.");
		System.out.println("By using the product, you accept the terms of the license displayed below.");
		System.out.println("");
		System.out.println("IF YOU DO NOT ACCEPT THE LICENSE YOU NEED TO DELETE THE PRODUCT RIGHT ");
		System.out.println("AFTER INSTALLATION!");
		System.out.println("");
		System.out.println(license);
		System.out.println("");
	}

}
