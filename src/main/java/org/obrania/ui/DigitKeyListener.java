package org.obrania.ui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;

/**
 * Lets only digits and the decimal separators start or enter an edit from the table. Keys without
 * a character (arrows, F2), control characters and shortcuts keep their bindings.
 */
public class DigitKeyListener implements KeyListener {

	@Override
	public void keyPressed(KeyEvent e) {
		// JTable starts an edit on any key press that has no binding, a shortcut too, unless this
		// property says no; listeners see the event before the bindings do.
		((JComponent) e.getComponent()).putClientProperty("JTable.autoStartsEdit", !isShortcut(e) && isNumberChar(e.getKeyChar()));
	}

	@Override
	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		if (!isShortcut(e) && !Character.isISOControl(c) && !isNumberChar(c)) {
			e.consume();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	private boolean isShortcut(KeyEvent e) {
		return e.isControlDown() || e.isAltDown() || e.isMetaDown();
	}

	private boolean isNumberChar(char c) {
		return Character.isDigit(c) || c == ',' || c == '.';
	}

}
