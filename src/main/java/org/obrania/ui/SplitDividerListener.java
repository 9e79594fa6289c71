package org.obrania.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

/**
 * When the divider moves, gives the left table's description column the width that the fixed
 * columns leave.
 */
public class SplitDividerListener implements PropertyChangeListener {

	private JTable left;

	public SplitDividerListener(JTable left) {
		this.left = left;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (!JSplitPane.DIVIDER_LOCATION_PROPERTY.equals(evt.getPropertyName())) {
			return;
		}
		// The split pane lays its children out after this event, so the new width is read then.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				TableColumnModel columns = left.getColumnModel();
				int fixedWidth = 0;
				for (int i = 1; i < columns.getColumnCount(); i++) {
					fixedWidth += columns.getColumn(i).getWidth();
				}
				columns.getColumn(0).setPreferredWidth(left.getParent().getWidth() - fixedWidth);
				left.doLayout();
			}
		});
	}

}
