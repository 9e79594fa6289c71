/*
 * Keeps a footer table's column widths in step with a column model being resized. It also repaints
 * related tables when the row or column selection changes, so their selection-dependent rendering
 * is redrawn.
 */
package org.obrania.ui;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class RepaintSelectionListener implements TableColumnModelListener, ListSelectionListener {

	JTable headerTable;
	JTable bodyTable;
	JTable footerTable;
	JTable leftTable; 
	
	public RepaintSelectionListener(JTable headerTable, JTable bodyTable, JTable footerTable, JTable leftTable) {
		this.headerTable = headerTable;
		this.bodyTable = bodyTable;
		this.footerTable = footerTable;
		this.leftTable = leftTable;
	}
	
	@Override
	public void columnAdded(TableColumnModelEvent e) {} 

	@Override
	public void columnRemoved(TableColumnModelEvent e) {}

	@Override
	public void columnMoved(TableColumnModelEvent e) {}

	@Override
	public void columnMarginChanged(ChangeEvent e) {
		// The event source must be a DefaultTableColumnModel, and the footer must have at least as
		// many columns, or the cast or getColumn throws.
		DefaultTableColumnModel model = (DefaultTableColumnModel)e.getSource();
		for (int i=0; i<model.getColumnCount(); i++) {
			TableColumn col = model.getColumn(i);
			System.out.println(i+" "+col.getWidth());
			// Each current width becomes the footer column's preferred width; for example, column
			// 2 at 80 pixels makes footer column 2 prefer 80.
			footerTable.getColumnModel().getColumn(i).setPreferredWidth(col.getWidth());
		}
		footerTable.repaint();
	}
	

	@Override
	public void valueChanged(ListSelectionEvent e) {
		bodyTable.repaint();
		leftTable.repaint();
	}

	@Override
	public void columnSelectionChanged(ListSelectionEvent e) {
		// A column selection change repaints the footer as well as the body, since both tables
		// depend on the selected column.
		bodyTable.repaint();
		footerTable.repaint();
	}

	
}
