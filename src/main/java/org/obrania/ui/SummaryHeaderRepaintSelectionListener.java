package org.obrania.ui;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Copies the header table's selected row onto the body table.
 */
public class SummaryHeaderRepaintSelectionListener  implements ListSelectionListener {

	JTable bodyTable;
	JTable leftTable;
	int lastSelected = 0;
	
	public SummaryHeaderRepaintSelectionListener(JTable bodyTable, JTable leftTable) {
		this.bodyTable = bodyTable;
		this.leftTable = leftTable;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Acts only once the selection stops adjusting, so a drag does not reselect at each step.
		if (!e.getValueIsAdjusting()) {
			ListSelectionModel lsm = (ListSelectionModel)e.getSource();
			System.out.println("SELECTION ROW: "+lsm.getMinSelectionIndex());
			// Only the lowest selected index is copied, as a single row; a cleared selection (-1)
			// has none to copy.
			if (lsm.getMinSelectionIndex() > -1) {
				bodyTable.setRowSelectionInterval(lsm.getMinSelectionIndex(), lsm.getMinSelectionIndex());
			}
		}
		
	}
	
}
