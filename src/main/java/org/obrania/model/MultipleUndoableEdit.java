/*
 * Records a batch of cell changes in the summary table as one undo step. Callers register each
 * cell's old and new text with addCell and then hand the edit to an UndoManager. Undo and redo
 * replay the stored text through the table model's four-argument setValueAt with undoable false,
 * so replaying pushes no new edits. The whole table is then refreshed once.
 */
package org.obrania.model;

import java.util.HashMap;
import java.util.Map;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class MultipleUndoableEdit extends AbstractUndoableEdit {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys are new arrays, which compare by identity, so adding the same row and column twice
	 * keeps both entries, and replay order over the map is unspecified.
	 */
	private Map<Integer[], String[]> values;
	private SummaryBodyTableModel tableModel;
	
	private static int increment = 0;
	private int id;
	
	public MultipleUndoableEdit(SummaryBodyTableModel tableModel) {
		super();
		this.tableModel = tableModel;
		
		values = new HashMap<>();
		
		id = increment++;
		System.out.println("undoable created (" + id + ")");
	}
	
	public void addCell(int rowIndex, int columnIndex, String oldValue, String newValue){
		values.put(new Integer[] {rowIndex, columnIndex}, new String[] { oldValue, newValue });
	}
	
	/**
	 * Returning false keeps each batch a separate undo step instead of absorbing later edits into
	 * it.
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
		// super.redo() throws CannotRedoException when redo is not allowed, before any cell is
		// touched.
		super.redo();
		
		System.out.println("redo (" + id + ")");
		for (Map.Entry<Integer[], String[]> entry : values.entrySet()) {
			tableModel.setValueAt(entry.getValue()[1], entry.getKey()[0], entry.getKey()[1], false);
		}
		
		tableModel.fireTableDataChanged();
	}
	
	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		
		System.out.println("undo (" + id + ")");
		for (Map.Entry<Integer[], String[]> entry : values.entrySet()) {
			tableModel.setValueAt(entry.getValue()[0], entry.getKey()[0], entry.getKey()[1], false);
		}
		
		tableModel.fireTableDataChanged();
	}
	
}
