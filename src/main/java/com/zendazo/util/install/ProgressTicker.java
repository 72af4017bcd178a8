/*
 * Runs on its own thread, sending the shell a spinning progress message every 200 ms until done()
 * is called, which then sends one completion message. Both methods pass the tick count to the
 * shell as its dot count.
 */
package com.zendazo.util.install;

/**
 * Displays progress during installation.
 * 
 */

public class ProgressTicker implements Runnable {

	private InstallShell shell;
	private String base_message;
	private char[] ticker = { '|', '/', '-', '\\'};
	private int index = 0;
	private boolean bRunning = false;
	private boolean bDone = false;
	
	
	public ProgressTicker(InstallShell shell, String base_message) {
		this.shell = shell;
		this.base_message = base_message;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		if (shell != null) {
			bRunning = true;
			while (!bDone) {
				try {
					// The tick count picks the spinner character: tick 0 shows '|', tick 5 shows
					// '/'. After the increment the count passed on is at least 1.
					char c = ticker[index++ % ticker.length];
					shell.reportProgress(base_message + "   " + c + c + c, index);
					Thread.sleep(200);
				}
				catch (InterruptedException ie) {}
			}
			bRunning = false;	
		}
	}
	
	public void done() {
		if (!bDone) {
			bDone = true;
			if (shell != null) {
				// "Copying files" becomes "Done copying files!". The message must be at least one
				// character long.
				String done = "Done " + base_message.substring(0,1).toLowerCase();
				done += base_message.substring(1);
				done += "!";
				shell.reportProgress(done, index);
			}
		}
	}

}
