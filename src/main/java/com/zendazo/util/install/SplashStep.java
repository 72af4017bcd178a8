package com.zendazo.util.install;

/**
 * Displays a splash screen.
 * 
 */

public class SplashStep extends AbstractInstallStep {

	/**
	 * Constructor.
	 * 
	 */
	public SplashStep() {
		this("");
	}
	
	/**
	 * Constructor.
	 * @param name Name
	 */
	public SplashStep(String name) {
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
		// A null title prints no banner.
		String welcome = getTitle();
		if (welcome != null) {
			int len = welcome.length();
			// Centers the title in a 79-column line with "***" at each end, leaving 73 columns
			// inside. For length 20: left=26, ceil=26, total 78, so ceil becomes 27. Titles longer
			// than 73 characters get no padding.
			int left = ((73 - len) / 2);
			int ceil = ((73 - len) / 2);
			StringBuffer sb = new StringBuffer(80);
			if (left + ceil + len + 3 + 3 != 79) {
				int side =  left + ceil + len + 3 + 3;
				ceil += (79 - side);
			}
			sb.append("***");
			for (int i = 0; i < left; ++i) {
				sb.append(' ');
			}
			sb.append(welcome);
			for (int i = 0; i < ceil; ++ i) {
				sb.append(' ');
			}
			sb.append("***");
			System.out.println("");
			System.out.println("*******************************************************************************");
			System.out.println("***                                                                         ***");
			System.out.println(sb.toString());
			System.out.println("***                                                                         ***");
			System.out.println("*******************************************************************************");
			System.out.println("");
		}
	}

}
