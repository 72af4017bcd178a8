package com.zendazo.util.swing;

import com.zendazo.xmog.swing.MDIParent;

import java.awt.Container;
import java.beans.PropertyVetoException;

import javax.swing.DefaultDesktopManager;
import javax.swing.JInternalFrame;

/**
 * Override of DefaultDesktopManager for better MDI behavior.
 */
public class CMDesktopManager
extends javax.swing.DefaultDesktopManager {

	public void activateFrame(JInternalFrame f) {
		Container p = f.getParent();
		// The cast throws ClassCastException if the desktop pane is not an MDIParent. A null pane
		// passes through.
		MDIParent dp = (MDIParent)f.getDesktopPane();
		JInternalFrame currentActive = dp == null ? null :
									   dp.getSelectedFrame();

		// An iconified frame is not in the desktop, but its icon is.
		if(p == null) {
			// If the frame is not in parent, its icon may be.
			p = f.getDesktopIcon().getParent();
			if(p == null) {
				// Frame is not in parent, don't do anything
				return;
			}
		}
		if(currentActive == null) {
			if (dp != null) {
				dp.setSelectedFrame(f);
			}
		}
		else if (currentActive != f) {
			// A veto on deselecting is ignored, and f is still recorded as the selected frame.
			if(currentActive.isSelected()) {
				try {
					currentActive.setSelected(false);
				} catch(PropertyVetoException e2) {
				}
			}
			if (dp != null) {
				dp.setSelectedFrame(f);
			}
		}
		f.moveToFront();
	}

	public void deactivateFrame(JInternalFrame f) {
		MDIParent dp = (MDIParent)f.getDesktopPane();
		JInternalFrame currentActive = (dp == null ? null :
									   dp.getSelectedFrame());
		if(currentActive == f) {
			// dp cannot be null here, because a null dp leaves currentActive null and f is not
			// null.
			dp.setSelectedFrame(null);
		}
	}
}
