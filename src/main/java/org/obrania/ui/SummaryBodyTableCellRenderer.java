/*
 * Paints each cell of a summary body table centred. Its background marks the cell at the selection
 * corner, cells inside the selected block, and cells sharing the selected row or column. Each case
 * has shades for cells holding packages, for finished orders or items, and for neither. Package
 * counts from SummaryBodyTableModel replace the cell text, and finished state comes from
 * SmistamentoModel by column and row. Cells whose value changed are forced to red italic last.
 */
package org.obrania.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.obrania.model.SmistamentoModel;
import org.obrania.model.SummaryBodyTableModel;

public class SummaryBodyTableCellRenderer extends DefaultTableCellRenderer  {

	private static final long serialVersionUID = 1L;
	
	private static final Color PACKAGE_COLOR = new Color(235, 198, 245);
	private static final Color PACKAGE_COLUMN_HIGHLIGHT_COLOR = new Color(173, 127, 186);
	private static final Color PACKAGE_CELL_HIGHLIGHT_COLOR = new Color(134, 15, 166);

	static final Color FINISHED_COLOR = new Color(211, 240, 168);
	static final Color FINISHED_COLUMN_HIGHLIGHT_COLOR = new Color(176, 209, 125);
	private static final Color FINISHED_CELL_HIGHLIGHT_COLOR = new Color(82, 130, 10);
	
	private SmistamentoModel smistamentoModel;
	
	public SummaryBodyTableCellRenderer(SmistamentoModel smistamentoModel) {
		this.smistamentoModel = smistamentoModel;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {

		// The base renderer returns the same component for every cell. Each branch below therefore
		// sets background, foreground and font, so the previous cell's look is not carried over.
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// JTable returns the smallest selected column and row here, or -1 when nothing is
		// selected, in which case no cell matches them.
		int selectedCol = table.getSelectedColumn();
		int selectedRow = table.getSelectedRow();

		// Converted to lists so that contains() can test whether the current row and column lie in
		// the selected ranges.
		List<Integer> selectedRangeCols = arrayToList(table.getSelectedColumns());
		List<Integer> selectedRangeRows = arrayToList(table.getSelectedRows());
		
		int packages = ((SummaryBodyTableModel)table.getModel()).getPackages(row, column);

		// For example, 1 becomes "1 cassa" and 3 becomes "3 casse"; with zero packages the text
		// set from the value is kept.
		if (packages>0) {
			((JLabel)c).setText(""+packages+" cass"+(packages>1?"e":"a"));
		}
		
		// Branch order sets the priority: first the single corner cell, then the other cells
		// inside both selected ranges, then the cells sharing the corner's row or column, then all
		// the rest. Within each, packages outrank finished state.
		if (column == selectedCol && row == selectedRow) {
			if (packages>0)
				c.setBackground(PACKAGE_CELL_HIGHLIGHT_COLOR);
			else if (smistamentoModel.getUserOrder(column).isFinished()||smistamentoModel.getOrderItem(row).isFinished())
				c.setBackground(FINISHED_CELL_HIGHLIGHT_COLOR);
			else 
				c.setBackground(Color.GRAY);
			c.setForeground(Color.WHITE);
			c.setFont(getFont().deriveFont(Font.BOLD));
		} else if (selectedRangeCols.contains(column) && selectedRangeRows.contains(row)) {
			c.setForeground(Color.WHITE);
			c.setBackground(Color.BLUE);
			c.setFont(getFont().deriveFont(Font.ITALIC));
			
		} else if (column == selectedCol || row == selectedRow) {
			if (packages>0)
				c.setBackground(PACKAGE_COLUMN_HIGHLIGHT_COLOR);
			else if (smistamentoModel.getUserOrder(column).isFinished()||smistamentoModel.getOrderItem(row).isFinished())
				c.setBackground(FINISHED_COLUMN_HIGHLIGHT_COLOR);
			else 
				c.setBackground(Color.LIGHT_GRAY);
			c.setForeground(Color.WHITE);
			c.setFont(getFont().deriveFont(Font.PLAIN));
		} else {
			if (packages>0)
				c.setBackground(PACKAGE_COLOR);
			else if (smistamentoModel.getUserOrder(column).isFinished()||smistamentoModel.getOrderItem(row).isFinished())
				c.setBackground(FINISHED_COLOR);
			else 
				c.setBackground(Color.WHITE);
			c.setForeground(Color.BLACK);
			c.setFont(getFont().deriveFont(Font.PLAIN));
		}
		
		// Applied after the branches so that a changed value is red whatever the selection;
		// deriveFont(int) replaces the style, so the result is italic only.
		if (((SummaryBodyTableModel)table.getModel()).valueChanged(row, column)) {
			c.setForeground(Color.RED);
			c.setFont(c.getFont().deriveFont(Font.ITALIC));

		}
		
		((JLabel)c).setHorizontalAlignment(SwingConstants.CENTER);
		return c;
	}

	
	private List<Integer> arrayToList(int[] array) {
		List<Integer> result = new ArrayList<Integer>();
		for (int i: array) result.add(i);
		return result;
	}
}
