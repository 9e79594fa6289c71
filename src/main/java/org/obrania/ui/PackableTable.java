package org.obrania.ui;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A JTable whose columns can be sized to their content, with a tooltip for each column header.
 */
public class PackableTable extends JTable {

	private static final long serialVersionUID = 1L;

	private boolean includeHeader;
	private String[] tooltips;

	public PackableTable(TableModel model, int autoResizeMode, boolean includeHeader) {
		super(model);
		this.includeHeader = includeHeader;
		setAutoResizeMode(autoResizeMode);
	}

	/**
	 * Sets each column's preferred width to its widest cell, and to its header text too when the
	 * table was built to include it.
	 */
	public void pack() {
		for (int col = 0; col < getColumnCount(); col++) {
			TableColumn column = getColumnModel().getColumn(col);
			int width = 0;
			if (includeHeader) {
				TableCellRenderer renderer = column.getHeaderRenderer();
				if (renderer == null) {
					renderer = getTableHeader().getDefaultRenderer();
				}
				Component c = renderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, col);
				width = c.getPreferredSize().width;
			}
			for (int row = 0; row < getRowCount(); row++) {
				Component c = prepareRenderer(getCellRenderer(row, col), row, col);
				width = Math.max(width, c.getPreferredSize().width);
			}
			column.setPreferredWidth(width + getIntercellSpacing().width + 12);
		}
	}

	/**
	 * One tooltip per column, by model index.
	 */
	public void setTooltips(String[] tooltips) {
		this.tooltips = tooltips;
	}

	@Override
	protected JTableHeader createDefaultTableHeader() {
		return new JTableHeader(columnModel) {

			private static final long serialVersionUID = 1L;

			@Override
			public String getToolTipText(MouseEvent event) {
				int col = columnAtPoint(event.getPoint());
				if (tooltips == null || col < 0) {
					return null;
				}
				int modelIndex = getColumnModel().getColumn(col).getModelIndex();
				return modelIndex < tooltips.length ? tooltips[modelIndex] : null;
			}
		};
	}

}
