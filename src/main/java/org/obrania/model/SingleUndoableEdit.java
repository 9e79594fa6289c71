/*
 * Undo record for one edited cell of the summary table, holding the row, the column and the old
 * and new text. On undo or redo it writes the matching text back through the table model with
 * undoable false, so no new edit is recorded, then repaints just that cell. Because setValueAt
 * parses the text, an empty string restores a missing quantity.
 */
package org.obrania.model;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class SingleUndoableEdit extends AbstractUndoableEdit {

	private static final long serialVersionUID = 1L;

	private int rowIndex;
	private int colIndex;
	private String oldValue;
	private String newValue;
	private SummaryBodyTableModel tableModel;
	
	private static int increment = 0;
	private int id;
	
	public SingleUndoableEdit(int rowIndex, int colIndex, String oldValue, String newValue,
			SummaryBodyTableModel tableModel) {
		super();
		this.rowIndex = rowIndex;
		this.colIndex = colIndex;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.tableModel = tableModel;
		
		id = increment++;
		System.out.println("undoable created (" + id + ")");
	}
	
	/**
	 * Never merges with a following edit, so each cell change stays its own undo step.
	 */
	@Override
	public boolean addEdit(UndoableEdit anEdit) {
		return false;
	}
	
	@Override
	public boolean isSignificant(){
		return true;
	}
	
	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		
		System.out.println("redo (" + id + ")");
		tableModel.setValueAt(newValue, rowIndex, colIndex, false);
		tableModel.fireTableCellUpdated(rowIndex, colIndex);
	}
	
	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		
		System.out.println("undo (" + id + ")");
		tableModel.setValueAt(oldValue, rowIndex, colIndex, false);
		tableModel.fireTableCellUpdated(rowIndex, colIndex);
	}
	
}
