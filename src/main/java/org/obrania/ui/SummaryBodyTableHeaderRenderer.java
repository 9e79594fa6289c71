/*
 * Wraps the header's default renderer to colour the body table's column headers, and listens for
 * header double-clicks that flip a user order's finished flag. Both paths turn the view column
 * into a model column before asking SmistamentoModel for the user order, so reordered columns
 * still reach their own order.
 */
package org.obrania.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import org.obrania.model.SmistamentoModel;
import org.obrania.model.UserOrder;

/**
 * Header of the body table: finished user orders green, the selected column highlighted. A
 * double-click on a header toggles that user order's finished state.
 */
public class SummaryBodyTableHeaderRenderer extends MouseAdapter implements TableCellRenderer {

	private TableCellRenderer defaultRenderer;
	private SmistamentoModel smistamentoModel;
	private AbstractTableModel footerModel;
	private JTable body;

	public SummaryBodyTableHeaderRenderer(TableCellRenderer defaultRenderer, SmistamentoModel smistamentoModel,
			AbstractTableModel footerModel, JTable body) {
		this.defaultRenderer = defaultRenderer;
		this.smistamentoModel = smistamentoModel;
		this.footerModel = footerModel;
		this.body = body;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		Component c = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// User orders are indexed by model column, while the header renders view columns, which
		// can differ once columns are moved.
		boolean finished = smistamentoModel.getUserOrder(body.convertColumnIndexToModel(column)).isFinished();
		// getSelectedColumn is also a view index, so it is compared with column unconverted; a
		// column neither selected nor finished keeps the background the default renderer set.
		if (column == body.getSelectedColumn()) {
			c.setBackground(finished ? SummaryBodyTableCellRenderer.FINISHED_COLUMN_HIGHLIGHT_COLOR : Color.LIGHT_GRAY);
		} else if (finished) {
			c.setBackground(SummaryBodyTableCellRenderer.FINISHED_COLOR);
		}
		return c;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		int column = body.getTableHeader().columnAtPoint(e.getPoint());
		// columnAtPoint returns -1 outside any header cell, so such clicks are ignored.
		if (e.getClickCount() == 2 && column > -1) {
			UserOrder order = smistamentoModel.getUserOrder(body.convertColumnIndexToModel(column));
			order.setFinished(!order.isFinished());

			// Refreshes the footer total of the column, then every body cell, since the whole
			// column changes colour, and repaints the header, which has no model event of its own.
			footerModel.fireTableCellUpdated(0, column);
			((AbstractTableModel) body.getModel()).fireTableDataChanged();
			body.getTableHeader().repaint();
		}
	}

}
