package org.obrania.ui;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Runs the cut, copy or paste action named by the menu item's action command on the component
 * that has the keyboard focus.
 */
public class TransferActionListener implements ActionListener {

	@Override
	public void actionPerformed(ActionEvent e) {
		Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		if (!(focusOwner instanceof JComponent)) {
			return;
		}
		Action action = ((JComponent) focusOwner).getActionMap().get(e.getActionCommand());
		if (action != null) {
			action.actionPerformed(new ActionEvent(focusOwner, ActionEvent.ACTION_PERFORMED, null));
		}
	}

}
