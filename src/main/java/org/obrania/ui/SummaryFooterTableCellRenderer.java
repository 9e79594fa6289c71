package org.obrania.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.obrania.model.SmistamentoModel;

/**
 * Centred user order totals: finished user orders green, the body's selected column highlighted.
 */
public class SummaryFooterTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private JTable body;
	private SmistamentoModel smistamentoModel;

	public SummaryFooterTableCellRenderer(JTable body, SmistamentoModel smistamentoModel) {
		this.body = body;
		this.smistamentoModel = smistamentoModel;
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		colour(c, smistamentoModel.getUserOrder(column).isFinished(), column == body.getSelectedColumn());
		return c;
	}

	/**
	 * Colours a cell as the body colours the rest of its lead row and column: green when finished,
	 * darker when highlighted.
	 */
	static void colour(Component c, boolean finished, boolean highlighted) {
		if (highlighted) {
			c.setBackground(finished ? SummaryBodyTableCellRenderer.FINISHED_COLUMN_HIGHLIGHT_COLOR : Color.LIGHT_GRAY);
			c.setForeground(Color.WHITE);
		} else {
			c.setBackground(finished ? SummaryBodyTableCellRenderer.FINISHED_COLOR : Color.WHITE);
			c.setForeground(Color.BLACK);
		}
	}

}
