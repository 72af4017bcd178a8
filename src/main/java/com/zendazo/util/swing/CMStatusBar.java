/*
 * Builds a one-row status bar of bevelled labels laid out by GridBagLayout, returning each added
 * label as a StatusItem handle for its text, icon and colours. Fixed panes keep a pixel width and
 * get no spare space, while relative panes stretch horizontally and share spare width by their
 * percent weights.
 */
package com.zendazo.util.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CMStatusBar
extends JPanel {
	/**
	 * Reused for every pane; GridBagLayout copies the constraints on add, so the fill and weight
	 * set for one pane do not change earlier panes.
	 */
	private GridBagConstraints gbc = new GridBagConstraints();

	public CMStatusBar() {
		super(new GridBagLayout());
		// Each pane is placed right of the last one, all in row 0.
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.gridy = 0;
	}
	public StatusItem addStatusPaneAbsolute(int width) {
		Pane sp = new Pane(true, width);
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;

		JLabel l = sp.getLabel();

		add(l, gbc);
		return sp;
	}

	public StatusItem addStatusPaneRelative(int percent) {
		if(percent > 100) {
			throw new IllegalArgumentException("percent must be <= 100");
		}
		Pane sp = new Pane(false, percent);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// For example, panes of 30 and 60 percent get weights 0.3 and 0.6, so spare width is split
		// 1:2.
		gbc.weightx = percent / 100.0;
		add(sp.getLabel(), gbc);
		return sp;
	}

	class Pane
	implements StatusItem {
		private boolean fixed;
		private int pixels;
		private int percent;
		private JLabel jl;

		Pane(boolean fixed, int size) {
			this.fixed = fixed;
			if(this.fixed) {
				pixels = size;
			}
			else {
				percent = size;
			}
			jl = new JLabel() {
				// A fixed pane keeps its width in pixels; its height follows its text.
				public Dimension getPreferredSize() {
					Dimension size = super.getPreferredSize();
					if(Pane.this.fixed) {
						size.width = pixels;
					}
					return size;
				}

				public Dimension getMinimumSize() {
					return Pane.this.fixed ? getPreferredSize() : super.getMinimumSize();
				}
			};
			jl.setBorder(BorderFactory.createLoweredBevelBorder());
		}

		public void setText(String text) {
			jl.setText(text);
		}

		public void setIcon(Icon icon) {
			jl.setIcon(icon);
		}

		public void setForeground(Color color) {
			jl.setForeground(color);
		}

		public void setBackground(Color color) {
			jl.setBackground(color);
		}

		JLabel getLabel() {
			return jl;
		}
	}
}
