/*
 * Handle to one status bar pane for setting its text, icon and colours.
 */
package com.zendazo.util.swing;

import java.awt.Color;

import javax.swing.Icon;

public interface StatusItem {
	public void setText(String text);
	public void setIcon(Icon icon);
	public void setForeground(Color color);
	public void setBackground(Color color);
}
