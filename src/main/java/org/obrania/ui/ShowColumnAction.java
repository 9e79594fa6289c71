package org.obrania.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

import org.obrania.model.SummaryHeaderTableModel;
import org.obrania.util.Preferences;

/**
 * Shows or hides one dynamic column of the left table; index 0 is model column 3.
 */
public class ShowColumnAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private int index;
	private SummaryHeaderTableModel headerTableModel;
	private Preferences preferences;

	public ShowColumnAction(String name, int index, SummaryHeaderTableModel headerTableModel, Preferences preferences) {
		super(name);
		this.index = index;
		this.headerTableModel = headerTableModel;
		this.preferences = preferences;
		// The column model is set later, and it applies the saved state then.
		headerTableModel.setColumnVisible(index, preferences.isColumnVisible(index), false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		boolean selected = ((AbstractButton) e.getSource()).isSelected();
		headerTableModel.setColumnVisible(index, selected, true);
		preferences.setVisibleColumn(index, selected);
	}

}
