/*
 * Renders the left table's cells and toggles items on double-click, using
 * SummaryFooterTableCellRenderer.colour so a row matches the body's colours. The view row is used
 * directly as the order item index and compared with the body's selected row, so the left table
 * and the body must list items in the same order.
 */
package org.obrania.ui;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.obrania.model.OrderItem;
import org.obrania.model.SmistamentoModel;

/**
 * Left table rows coloured like the body: finished items green, the body's selected row
 * highlighted. A double-click on a description toggles that item's finished state.
 */
public class SummaryHeaderTableCellRenderer extends DefaultTableCellRenderer implements MouseListener {

	private static final long serialVersionUID = 1L;

	private JTable body;
	private SmistamentoModel smistamentoModel;

	public SummaryHeaderTableCellRenderer(JTable body, SmistamentoModel smistamentoModel) {
		this.body = body;
		this.smistamentoModel = smistamentoModel;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Highlighted when the body, not this table, has this row selected.
		SummaryFooterTableCellRenderer.colour(c, smistamentoModel.getOrderItem(row).isFinished(), row == body.getSelectedRow());
		return c;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		JTable table = (JTable) e.getComponent();
		int row = table.rowAtPoint(e.getPoint());
		int column = table.columnAtPoint(e.getPoint());
		// Only the model's first column reacts; rowAtPoint and columnAtPoint give -1 outside any
		// cell, which these checks skip.
		if (e.getClickCount() == 2 && row > -1 && column > -1 && table.convertColumnIndexToModel(column) == 0) {
			OrderItem item = smistamentoModel.getOrderItem(row);
			item.setFinished(!item.isFinished());

			((AbstractTableModel) body.getModel()).fireTableDataChanged();
			table.repaint();
		}
	}

	/**
	 * The remaining MouseListener methods are required by the interface and do nothing.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

}
