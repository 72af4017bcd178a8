package com.zendazo.util.install;

import javax.swing.JTextArea;
import javax.swing.text.Document;

/**
 * A subclass of a text area that cannot receive user focus.
 */
public class JTextAreaNoFocus extends JTextArea {

	/**
	 * Call into parent.
	 */
	public JTextAreaNoFocus() {
		super();
	}

	/**
	 * Call into parent.
	 * @param doc the initial document.
	 */
	public JTextAreaNoFocus(Document doc) {
		super(doc);
	}

	/**
	 * Call into parent.
	 * @param doc the initial document.
	 * @param text the initial text.
	 * @param rows the number of rows.
	 * @param columns the number of columns.
	 */
	public JTextAreaNoFocus(Document doc, String text, int rows, int columns) {
		super(doc, text, rows, columns);
	}

	/**
	 * Call into parent.
	 * @param rows the number of rows.
	 * @param columns the number of columns.
	 */
	public JTextAreaNoFocus(int rows, int columns) {
		super(rows, columns);
	}

	/**
	 * Call into parent and set text.
	 * @param text the initial text.
	 * @param rows the number of rows.
	 * @param columns the number of columns.
	 */
	public JTextAreaNoFocus(String text, int rows, int columns) {
		super(text, rows, columns);
	}

	/**
	 * Call into parent and set text.
	 * @param text the initial text.
	 */
	public JTextAreaNoFocus(String text) {
		super(text);
	}


	/**
	 * Returning false keeps the area out of keyboard focus traversal, so Tab skips it.
	 */
	public boolean isFocusTraversable() { return false; }
	
	/**
	 * The area is always read-only, whatever setEditable was given, because this override ignores
	 * the stored flag.
	 */
	public boolean isEditable() { return false; }
	
}
