package com.zendazo.util.swing;

import java.awt.Component;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Our local implementation of a PopupMenu, implementing the listener for 
 * PopupMenuListener and forwarding on the 
 * willBecomeVisible events to registered NeedsWillBecomeVisible objects.
 * 
 * This listener is needed for those menu pieces that have to determine whether they
 * should be enabled or grayed out.
 * 
 * @see NeedsWillBecomeVisible
 */


public class CMPopupMenu extends JPopupMenu implements PopupMenuListener {
	/* *******************************************************************
	*
	* C L A S S    I N Z I A L I Z E R S
	*
	******************************************************************* */
	
	public CMPopupMenu() {
		super();
		
		// The menu listens to itself so its items are refreshed just before each showing.
		this.addPopupMenuListener(this);
	}
	
	
	/* *******************************************************************
	*
	* I N T E R F A C E :: PopupMenuListener
	*
	******************************************************************* */
	
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		Component menuItem;
		
		// Only direct children are notified. Items inside submenus do not get willBecomeVisible.
		for (int i = 0, pmc = this.getComponentCount(); i < pmc; i++) {
			if ((menuItem = this.getComponent(i)) instanceof NeedsWillBecomeVisible) {
				((NeedsWillBecomeVisible) menuItem).willBecomeVisible();
			}
		}
	}
	
	/**
	 * Nothing needs updating when the popup hides or is cancelled.
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {};
	public void popupMenuCanceled(PopupMenuEvent e) {};
	
	
}
