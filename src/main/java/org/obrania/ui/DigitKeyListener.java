package org.obrania.ui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Lets only digits and the decimal separators start or enter an edit from the table. Keys without
 * a character (arrows, F2), control characters and shortcuts pass.
 */
public class DigitKeyListener implements KeyListener {

	@Override
	public void keyPressed(KeyEvent e) {
		filter(e);
	}

	@Override
	public void keyTyped(KeyEvent e) {
		filter(e);
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	private void filter(KeyEvent e) {
		char c = e.getKeyChar();
		if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c) || e.isControlDown() || e.isAltDown() || e.isMetaDown()) {
			return;
		}
		if (!Character.isDigit(c) && c != ',' && c != '.') {
			e.consume();
		}
	}

}
