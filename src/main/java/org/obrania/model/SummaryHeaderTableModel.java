/*
 * Presents each order item of the sorting model as one row of ten formatted text columns and
 * writes edits in three of them back to the item. After each accepted edit it refreshes the row
 * and the total label. When the actual weight changes and automatic distribution is on, it hands
 * the row to the body table model. It also shows or hides the seven columns after the first three
 * by removing the TableColumn objects and re-adding them, and shifts the split pane divider by 50
 * pixels for each one. setColumnModel must run before any visibility update, and the total label
 * must be set before the first edit.
 */
package org.obrania.model;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.obrania.util.Preferences;

public class SummaryHeaderTableModel extends AbstractTableModel {

	private static final long	serialVersionUID				= 1L;

	/**
	 * Short header texts, one per column index used in getValueAt; indices 3 to 9 are the seven
	 * columns that can be hidden.
	 */
	private static final String[]				COLUMN_NAMES				= new String[] { "Descrizione", "Costo", "UM", "Peso Collo", "Colli Ord.", "Colli Ris.", "Peso totale", "Peso reale", "Coper tura", "Rima nenze" };

	/**
	 * Longer labels in the same index order as COLUMN_NAMES.
	 */
	public static final String[]				MENU_COLUMN_NAMES			= new String[] { "Descrizione", "Costo", "Unità di Misura", "Peso Collo", "Colli Ordinati", "Colli Risultanti", "Peso totale smistato", "Peso reale", "Copertura smistato", "Rimanenze" };

	/**
	 * The pattern appends the euro sign, so 12.5 is shown as "12.50 €".
	 */
	private static final DecimalFormat			decimalFormatCurrency		= new DecimalFormat("0.00 €");
	private static final DecimalFormat			decimalFormat				= new DecimalFormat("0.00");
	/**
	 * The % suffix multiplies by 100, so 0.853 is shown as "85%".
	 */
	private static final DecimalFormat			percentageFormat			= new DecimalFormat("0%");

	private SmistamentoModel					smistamentoModel;
	private SummaryBodyTableModel				summaryBodyTableModel;
	private Preferences							preferences;

	private JLabel								totalLabel;

	/**
	 * One flag per hideable column: entry i controls table column i + 3.
	 */
	private boolean[]							columnVisible				= new boolean[7];
	
	private TableColumnModel					columnModel;
	/**
	 * Holds the column objects for indices 3 to 9 so they can be added back after they have been
	 * removed from the column model.
	 */
	private List<TableColumn>					dynamicColumns;
	
	/**
	 * Optional; while it is null, updateVisibleColumns leaves the divider alone.
	 */
	private JSplitPane							splitPane;
	
	public SummaryHeaderTableModel(SmistamentoModel smistamentoModel, Preferences preferences) {
		this.smistamentoModel = smistamentoModel;
		this.preferences = preferences;
		
		Arrays.fill(columnVisible, false);
	}

	/**
	 * Reads columns by position, so the model must still hold all ten columns in their first order
	 * when this is called.
	 */
	public void setColumnModel(TableColumnModel columnModel) {
		this.columnModel = columnModel;

		this.dynamicColumns = new ArrayList<>();
		for (int i = 0; i < COLUMN_NAMES.length; i++) {
			TableColumn col = columnModel.getColumn(i);
			
			// Tutte le colonne tranne le prime 3 sono dinamiche quindi memorizzo il riferimento
			if (i > 2) {
				this.dynamicColumns.add(col);
			}
			
			// Every column but the description is fixed at 50 pixels, so the description takes any
			// spare width; updateVisibleColumns relies on the same 50-pixel width.
			if (i > 0) {
				col.setMinWidth(50);
				col.setMaxWidth(50);
			}
		}
		// Unless flags were set earlier without triggerUpdate, all flags are false here, so only
		// the first three columns remain.
		updateVisibleColumns();
	}

	@Override
	public String getColumnName(int column) {
		// Only the first space becomes a line break, so "Colli Ord." shows as two lines, while
		// "Descrizione", which has no space, stays on one.
		return new StringBuilder("<html><center>").append(COLUMN_NAMES[column].replaceFirst(" ", "<br>")).append("<center></html>").toString();
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// These are the only columns that setValueAt writes; the others are read from the item or
		// derived from it.
		switch (columnIndex) {
			case 3:
			case 4:
			case 7:
				return true;
		}
		return false;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// On a ParseException nothing is stored and the row is not refreshed. DecimalFormat.parse
		// reads only the leading number, so "12abc" is stored as 12.
		try {
			switch (columnIndex) {
				case 3: // Peso del pacco
					smistamentoModel.getOrderItem(rowIndex).setPackageWeight(decimalFormat.parse((String) aValue).doubleValue());
					break;
	
				case 4: // Colli ordinati
					smistamentoModel.getOrderItem(rowIndex).setOrderedPackages(decimalFormat.parse((String) aValue).doubleValue());
					break;
	
				case 7: // Peso reale
					// The old weight is read before the setter runs, so the code can tell whether
					// the value really changed.
					double oldValue = smistamentoModel.getOrderItem(rowIndex).getActualTotalWeight();
					double newValue = decimalFormat.parse((String) aValue).doubleValue();
					
					smistamentoModel.getOrderItem(rowIndex).setActualTotalWeight(newValue);
					
					// Se è abilitata la distribuzione automatica delle rimanenze, e il vecchio peso 
					// dell'articolo è effettivamente diverso dal peso inserito, modifico i valori nella tabella
					if (preferences.isAutomaticallyDistributeQty() && oldValue != newValue) {
						System.out.println("Distributing quantity fo row " + rowIndex);
						// This needs setSummaryBodyTableModel to have been called; otherwise only
						// the preference decides whether this line runs.
						summaryBodyTableModel.distributeItemQty(rowIndex);
					}
					break;
			}
	
			// The whole row is redrawn because the other columns are read again from the same
			// item.
			fireTableRowsUpdated(rowIndex, rowIndex);
			
			// The label is rebuilt after every parsed edit, so setTotalLabel must have been called
			// first.
			totalLabel.setText("Totale ordinato:           " + decimalFormatCurrency.format(smistamentoModel.getTotalOrdered()));
		} catch (ParseException e) {
			System.out.println("Il valore deve essere numerico");
		}
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public int getRowCount() {
		// Row indices are passed straight to getOrderItem, so row n is item n.
		return smistamentoModel.getOrderItemCount();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch (columnIndex) {
			case 0: // Descrizione
				return smistamentoModel.getOrderItem(rowIndex).getDescription();
			case 1: // Costo
				return decimalFormatCurrency.format(smistamentoModel.getOrderItem(rowIndex).getPrice());
			case 2: // Unità di misura
				return smistamentoModel.getOrderItem(rowIndex).getUnit();
			case 3: // Peso pacco
				return decimalFormat.format(smistamentoModel.getOrderItem(rowIndex).getPackageWeight());
			case 4: // Colli ordinati
				return decimalFormat.format(smistamentoModel.getOrderItem(rowIndex).getOrderedPackages());
			case 5: // Colli risultanti
				return decimalFormat.format(smistamentoModel.getOrderItem(rowIndex).getResultingPackages());
			case 6: // Peso totale
				return decimalFormat.format(smistamentoModel.getOrderItem(rowIndex).getTotalWeight());
			case 7: // Peso reale
				return decimalFormat.format(smistamentoModel.getOrderItem(rowIndex).getActualTotalWeight());
			case 8: // Copertura
				double percentage = smistamentoModel.getOrderItem(rowIndex).getWeightCoverPercentage();
				// Negative values are shown as "-"; 0.5 is shown as "50%".
				return percentage < 0 ? "-" : percentageFormat.format(percentage);
			case 9: // Rimanenze
				// A remainder of exactly zero is shown as an empty cell.
				return smistamentoModel.getOrderItem(rowIndex).getRemainingQta() != 0 ? decimalFormat.format(smistamentoModel.getOrderItem(rowIndex).getRemainingQta()) : "";
		}
		return null;
	}
	
	public void setTotalLabel(JLabel label) {
		this.totalLabel = label;
	}
	
	public void setSummaryBodyTableModel(SummaryBodyTableModel summaryBodyTableModel) {
		this.summaryBodyTableModel = summaryBodyTableModel;
	}
	
	/**
	 * columnIndex counts from the first hideable column, so 0 means table column 3, and any index
	 * outside 0 to 6 throws. Passing false lets the caller set several flags and rebuild only
	 * once.
	 */
	public void setColumnVisible(int columnIndex, boolean visible, boolean triggerUpdate) {
		this.columnVisible[columnIndex] = visible;

		if (triggerUpdate) {
			updateVisibleColumns();
		}
	}

	public void setSplitPane(JSplitPane splitPane) {
		this.splitPane = splitPane;
	}
	

	/**
	 * Removes all seven hideable columns and re-adds the visible ones in index order, so the
	 * display order stays the same whatever order they were toggled in.
	 */
	private void updateVisibleColumns() {
		int currentDividerLocation = 0;
		if (splitPane != null) {
			currentDividerLocation = splitPane.getDividerLocation() - ((columnModel.getColumnCount() - 3) * 50);
		}
		
		for (int i = 0; i < columnVisible.length; i++) {
			columnModel.removeColumn(dynamicColumns.get(i));
		}

		for (int i = 0; i < columnVisible.length; i++) {
			if (columnVisible[i]) {
				columnModel.addColumn(dynamicColumns.get(i));
			}
		}
		
		if (splitPane != null) {
			splitPane.setDividerLocation(currentDividerLocation + ((columnModel.getColumnCount() - 3) * 50));
		}
	}

}
