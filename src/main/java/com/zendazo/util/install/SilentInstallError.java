package com.zendazo.util.install;

/**
 * Notification error that the silent install process could not complete.
 * 
 */

public class SilentInstallError extends RuntimeException {

	/**
	 * Unchecked, so steps can throw it without declaring it.
	 */
	public SilentInstallError(String s) {	
		super(s);
	}
}
