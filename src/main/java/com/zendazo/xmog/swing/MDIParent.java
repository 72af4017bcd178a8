/*
 * A pane implementing this records which internal frame is selected and hands it back on request.
 */
package com.zendazo.xmog.swing;

import javax.swing.JInternalFrame;

/**
 * A desktop pane that keeps track of its selected internal frame, as CMDesktopManager needs.
 */
public interface MDIParent {
    public JInternalFrame getSelectedFrame();
    public void setSelectedFrame(JInternalFrame f);
}
