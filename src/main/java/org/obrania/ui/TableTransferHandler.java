/*
 * Lets a JTable exchange rectangular blocks of cells with the clipboard as tab-separated text,
 * with one line per row. Copy and cut go through createTransferable, which joins the selected
 * cells, and exportDone, which blanks them only after a move. Paste goes through importData, which
 * checks the text, asks for confirmation, checks the block against the table bounds and writes it
 * from the selected cell. Each successful paste is recorded as one edit in the undo manager given
 * to the constructor.
 */
package org.obrania.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;
import javax.swing.undo.UndoManager;

import org.obrania.model.MultipleUndoableEdit;
import org.obrania.model.SummaryBodyTableModel;

/**
 * Isolated TransferHandler implementation used for copy-paste from/to a JTable
 * 
 */
public class TableTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;

	/**
	 * Only importData adds edits here, one combined edit per paste.
	 */
	private UndoManager undoManager;
	
	public TableTransferHandler(UndoManager undoManager) {
		this.undoManager = undoManager;
	}

	@Override
	public boolean importData(TransferSupport info) {
		String data = null;
		if (!canImport(info)) {
			return false;
		}

		JTable table = (JTable) info.getComponent();
		SummaryBodyTableModel model = (SummaryBodyTableModel) table.getModel();
		try {
			Transferable t = info.getTransferable();
			data = (String) t.getTransferData(DataFlavor.stringFlavor);
		} catch (UnsupportedFlavorException ufe) {
			System.out.println("importData: unsupported data flavor");
			return false;
		} catch (IOException ioe) {
			System.out.println("importData: I/O exception");
			return false;
		}

		// The transfer data has already been read by this point, and only clipboard pastes go on
		// from here.
		if (info.isDrop()) {
			System.out.println("drop not supported");
			return false;
		}

		// The block is anchored at the first selected row and column, whatever the size of the
		// selection.
		final int col = table.getSelectedColumn();
		final int row = table.getSelectedRow();
		if (col < 0 || row < 0) {
			return false;
		}

		int response = JOptionPane.showConfirmDialog(table,
				"I valori verranno sovrascritti a partire dalla cella selezionata, continuare?",
				"Incolla", JOptionPane.YES_NO_OPTION);
		if (response != JOptionPane.YES_OPTION) {
			return false;
		}

		ArrayList<ArrayList<String>> matrice = new ArrayList<ArrayList<String>>();
		int width = 0;
		BufferedReader br;
		try {
			br = new BufferedReader(new StringReader(data));
			// readLine strips the CRLF endings, so text built by createTransferable comes back
			// without an extra empty row at the end.
			String line = br.readLine();
			while (line != null) {

				ArrayList<String> lineaMatrice = new ArrayList<String>();
				// A limit of -1 keeps trailing empty tokens, so "1\t\t" yields three cells and the
				// blank ones overwrite their targets with an empty string.
				for (String token : line.split("\t", -1)) {
					// Only empty tokens or digits, optionally followed by a comma or dot and further
					// digits, pass, such as "3", "3,5" or "12.", and one bad token aborts the whole
					// paste before any cell is written.
					if (token.length() != 0 && !token.matches("|\\d+((,|\\.)\\d*)?")) {
						JOptionPane.showMessageDialog(table,
								"Le informazioni incollate contengono dei valori non numerici", "Errore",
								JOptionPane.ERROR_MESSAGE);
						return false;
					}

					lineaMatrice.add(token);
				}

				matrice.add(lineaMatrice);
				width = Math.max(width, lineaMatrice.size());
				line = br.readLine();
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Empty clipboard text gives no lines, so nothing is written.
		if (matrice.isEmpty()) {
			return false;
		}

		// The width check uses the widest pasted row; pasting 2 lines at row 3 of a 4-row table is
		// rejected because 3 + 2 > 4.
		if (row + matrice.size() > table.getRowCount()
				|| col + width > table.getColumnCount()) {
			JOptionPane.showMessageDialog(table,
					"Le informazioni incollate eccedono i limiti della tabella", "Errore",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		MultipleUndoableEdit undoableItem = new MultipleUndoableEdit(model);
		for (int i = 0; i < matrice.size(); i++) {
			ArrayList<String> lineaMatrice = matrice.get(i);
			for (int j = 0; j < lineaMatrice.size(); j++) {
				// The old value is read before the write so that the edit can restore it, and a
				// null cell is recorded as an empty string.
				String oldValueStr = (String) model.getValueAt(row + i, col + j);
				model.setValueAt(lineaMatrice.get(j), row + i, col + j, false);
				undoableItem.addCell(row + i, col + j, oldValueStr != null ? oldValueStr : "",
						lineaMatrice.get(j));
			}
		}

		undoManager.addEdit(undoableItem);
		// One full-table refresh is fired after all the writes, not one per cell.
		model.fireTableDataChanged();
		// The pasted block becomes the new selection, with its width taken from the first line's
		// cell count and its height from the line count.
		table.setColumnSelectionInterval(col, col + matrice.get(0).size() - 1);
		table.setRowSelectionInterval(row, row + matrice.size() - 1);

		return true;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		JTable table = (JTable) c;

		int[] cols = table.getSelectedColumns();
		int[] rows = table.getSelectedRows();
		// With no selected rows, the result stays an empty string.
		String selection = "";

		for (int row : rows) {
			for (int col : cols) {
				Object value = table.getValueAt(row, col);
				selection += (value != null ? value.toString() : "") + "\t";
			}
			// Drops the row's trailing tab and ends the row with CRLF, so a 2x2 selection holding
			// 1, 2, 3 and 4 gives "1\t2\r\n3\t4\r\n".
			selection = selection.substring(0, selection.length() - 1) + "\r\n";
		}

		return new StringSelection(selection);
	}

	@Override
	public int getSourceActions(JComponent c) {
		// Offering MOVE lets a cut reach exportDone with the MOVE action, which is what clears the
		// source cells.
		return COPY_OR_MOVE;
	}

	@Override
	protected void exportDone(JComponent c, Transferable data, int action) {
		// A plain copy leaves the source cells untouched.
		if (action != MOVE) {
			return;
		}

		JTable table = (JTable) c;
		// Every selected cell, all of which were copied, is cleared after a move.
		AbstractTableModel model = (AbstractTableModel) table.getModel();

		for (int row : table.getSelectedRows()) {
			for (int col : table.getSelectedColumns()) {
				model.setValueAt("", row, col);
				model.fireTableCellUpdated(row, col);
			}
		}
	}

	@Override
	public boolean canImport(TransferSupport support) {
		// Any transfer offering a string is accepted here, and the content checks happen later in
		// importData.
		return support.isDataFlavorSupported(DataFlavor.stringFlavor);
	}
}
