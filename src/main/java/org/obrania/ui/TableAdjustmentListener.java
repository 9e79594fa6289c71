package org.obrania.ui;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

/**
 * Moves another scroll bar to the value of the one that moved.
 */
public class TableAdjustmentListener implements AdjustmentListener {

	private JScrollBar other;

	public TableAdjustmentListener(JScrollBar other) {
		this.other = other;
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		other.setValue(e.getValue());
	}

}
