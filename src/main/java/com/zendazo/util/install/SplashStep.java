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
			// inside. For length 20: left=26, right=26, total 78, so right becomes 27. Titles longer
			// than 73 characters get no padding.
			int left = ((73 - len) / 2);
			int right = ((73 - len) / 2);
			StringBuffer sb = new StringBuffer(80);
			if (left + right + len + 3 + 3 != 79) {
				int width =  left + right + len + 3 + 3;
				right += (79 - width);
			}
			sb.append("***");
			for (int i = 0; i < left; ++i) {
				sb.append(' ');
			}
			sb.append(welcome);
			for (int i = 0; i < right; ++ i) {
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
