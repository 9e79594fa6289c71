package org.obrania.ui;

import javax.swing.JTextField;

/**
 * Cell editor field whose old value is replaced by what is typed rather than appended to.
 */
public class OverwriteJTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	@Override
	public void addNotify() {
		super.addNotify();
		// The table adds the editor when an edit starts, so the whole old value is selected and
		// the first key typed replaces it.
		selectAll();
	}

}
