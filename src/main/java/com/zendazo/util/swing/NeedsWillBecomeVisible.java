package com.zendazo.util.swing;

/**
 * Interface required by such components that need to know ahead of time, whether
 * they need to repaint or not.
 * 
 * This is especially useful in - for instance - JMenuItems where the enabled-state should be
 * altered according to the app situation at the time of popup.
 * 
 * Used by CMPopupMenu in conjunction with the 'PopupMenuListener' interface.
 * 
 */

public interface NeedsWillBecomeVisible {
	/**
	 * CMPopupMenu calls this on each of its direct children just before it shows, e.g. to set the
	 * enabled state.
	 */
	public void willBecomeVisible();
}
