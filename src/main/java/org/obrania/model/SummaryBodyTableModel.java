/*
 * Table model for the distribution grid, with one row per product and one column per user order,
 * each cell showing that user's quantity formatted with three decimals. Table edits are parsed
 * back, stored in the order, the product total is recomputed, and the change is recorded as a
 * SingleUndoableEdit; distributeItemQty records a MultipleUndoableEdit instead. After each change
 * the optional header and footer tables and the total label are refreshed, so setTotalLabel must
 * be called before any edit.
 */
package org.obrania.model;

import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;
import javax.swing.undo.UndoManager;

public class SummaryBodyTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private static final DecimalFormat decimalFormat = new DecimalFormat("0.000");
	private static final DecimalFormat currencyDecimalFormat = new DecimalFormat("0.00 \u20AC");
	private SmistamentoModel smistamentoModel;
	private AbstractTableModel headerTableModel;
	private AbstractTableModel footerTableModel;
	private JLabel totalLabel;
	private UndoManager undoManager;

	public SummaryBodyTableModel(SmistamentoModel smistamentoModel, UndoManager undoManager) {
		super();
		this.smistamentoModel = smistamentoModel;
		this.undoManager = undoManager;
	}

	@Override
	public String getColumnName(int column) {
		// Shows the 1-based column number above the user name, with the name's first space turned
		// into a line break; column 0 for 'First Last' shows 1, First, Last on three lines.
		return "<html><center><b>" + (column+1) + "</b><br>"
			   + smistamentoModel.getUserOrder(column).getUser().getName().replaceFirst(" ", "<br>") 
			   + "<center></html>";
	} 

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Disabilito l'editing della cella se l'ordine utente o il prodotto sono marcati come completati
		return (!smistamentoModel.getUserOrder(columnIndex).isFinished() && !smistamentoModel.getOrderItem(rowIndex).isFinished());
	}

	@Override
	public int getColumnCount() {
		return smistamentoModel.getUserOrderCount();
	}

	@Override
	public int getRowCount() {
		return smistamentoModel.getOrderItemCount();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// OrderItem is the vertical header (row)
		OrderItem product = smistamentoModel.getOrderItem(rowIndex);

		// Order is the column
		Double quantity = smistamentoModel.getUserOrder(columnIndex).getQuantity(product);

		// A missing quantity is returned as null, so the cell shows blank.
		if(quantity != null) {
			return decimalFormat.format(quantity);
		}
		return quantity;
	}
	
	public Object getOriginalValueAt(int rowIndex, int columnIndex){
		Double quantity = smistamentoModel.getUserOrder(columnIndex).getOriginalQuantity(smistamentoModel.getOrderItem(rowIndex));
		if(quantity != null) {
			return decimalFormat.format(quantity);
		}
		return quantity;
	}
	
	/**
	 * Return packages ordered to user for an item
	 * @param rowIndex
	 * @param columnIndex
	 * @return
	 */
	public int getPackages(int rowIndex, int columnIndex) {
		int packages = 0;
		OrderItem product = smistamentoModel.getOrderItem(rowIndex);
		Double quantity = smistamentoModel.getUserOrder(columnIndex).getQuantity(product);
		// Counts whole packages only when the quantity is an exact multiple of a package weight
		// above 1; with package weight 1.5, a quantity of 6 gives 4 and a quantity of 5 gives 0.
		if(quantity != null && quantity > 0 && product.getPackageWeight() > 1 && quantity % product.getPackageWeight() == 0){
			packages = (int)(quantity / product.getPackageWeight());
		}
		return packages;
	}

	/**
	 * Return if original value changed
	 * @param rowIndex
	 * @param columnIndex
	 * @return
	 */
	public boolean valueChanged(int rowIndex, int columnIndex) {
		Double quantity = smistamentoModel.getUserOrder(columnIndex).getQuantity(smistamentoModel.getOrderItem(rowIndex));
		Double originalQuantity = smistamentoModel.getUserOrder(columnIndex).getOriginalQuantity(smistamentoModel.getOrderItem(rowIndex));

		// Missing values count as 0, so a null value and 0 compare as equal.
		double qty         = (quantity         == null ? 0 : quantity        );
		double originalQty = (originalQuantity == null ? 0 : originalQuantity);

		if(qty != originalQty){
			return true;
		}
		return false;
	}

	/**
	 * Quando editata una cella, setta il valore dell'ordine editato
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex,
			int columnIndex) {
		// Edits coming from the table are recorded for undo; undo and redo call the four-argument
		// version with false.
		this.setValueAt(aValue, rowIndex, columnIndex, true);
	}
	
	public void setValueAt(Object aValue, int rowIndex,
			int columnIndex, boolean undoable) {
		try {
			String strValue = (String) aValue;
			Double newValue = null;
			// An empty string clears the quantity to null.
			if(strValue.length() > 0){
				// DecimalFormat.parse reads the leading number and ignores any trailing text; text
				// with no number at the start throws ParseException before the model changes.
				newValue = decimalFormat.parse(strValue).doubleValue();
			}
			
			Double oldValue = smistamentoModel.getUserOrder(columnIndex).getQuantity(smistamentoModel.getOrderItem(rowIndex));
			
			smistamentoModel.getUserOrder(columnIndex).setQuantity(smistamentoModel.getOrderItem(rowIndex), newValue);

			smistamentoModel.updateTotalWeight(rowIndex);
			
			String oldValueStr = (oldValue == null ? "" : decimalFormat.format(oldValue));
			String newValueStr = (newValue == null ? "" : decimalFormat.format(newValue));
			
			// The values are compared after formatting to three decimals, so an edit that leaves
			// the shown value the same is not recorded; the typed text is kept as the redo value.
			if(undoable && !oldValueStr.equals(newValueStr)){
				undoManager.addEdit(new SingleUndoableEdit(rowIndex, columnIndex, oldValueStr, strValue, this));
			}
			
			if(footerTableModel != null){
				// Only row 0 of the edited column in the footer is refreshed.
				footerTableModel.fireTableCellUpdated(0, columnIndex);
			}
			updateExternalSections(rowIndex);
		}
		catch (ParseException e) {
			System.out.println("Il valore deve essere numerico");
		}
	}

	/**
	 * Distribute the difference between actual and current total weight of an item proportionally to ordered quantity
	 * @param row
	 */
	public void distributeItemQty(int row) {
		OrderItem item = smistamentoModel.getOrderItem(row);
		// With no quantity ordered there is nothing to share in proportion (0 / 0 gives NaN).
		if (item.getTotalWeight() == 0) {
			return;
		}
		
		MultipleUndoableEdit undoableItem = new MultipleUndoableEdit(this);
		
		// Example: an actual total of 11 and a current total of 10 from quantities 6 and 4 leave 1
		// to share, so 6 becomes 6.6, 4 becomes 4.4 and the new total is 11.
		double remainingWeight = item.getActualTotalWeight() - item.getTotalWeight();
		
		double newTotalWeight = 0;
		
		for (int i = 0; i<smistamentoModel.getUserOrderCount(); i++) {
			UserOrder order = smistamentoModel.getUserOrder(i);
			Double oldQty = order.getQuantity(item);
			
			if(oldQty != null){
				
				// add to each quantity its proportional share of the remaining weight
				double newQty = oldQty + (remainingWeight / item.getTotalWeight()) * oldQty;
				
				order.setQuantity(item, newQty);
				
				// Stored as three-decimal text, which undo parses back, so undo restores the
				// rounded old value.
				undoableItem.addCell(row, i, decimalFormat.format(oldQty), decimalFormat.format(newQty));
				
				newTotalWeight = newTotalWeight + newQty;
			}
		} 
		
		item.setTotalWeight(newTotalWeight);
		// Added as a single edit, so one undo reverts every cell changed here.
		undoManager.addEdit(undoableItem);
		
		this.fireTableRowsUpdated(row, row);
		if(footerTableModel != null){
			footerTableModel.fireTableDataChanged();
		}
		updateExternalSections(row);
	}

	private void updateExternalSections(int rowIndex) {
		if(this.headerTableModel != null){
			this.headerTableModel.fireTableRowsUpdated(rowIndex, rowIndex);
		}
		// totalLabel is used without a null check, so it must already be set.
		this.totalLabel.setText("Totale smistamento: " + currencyDecimalFormat.format(smistamentoModel.getTotalDispatched()));
	}
	
	public void setExternalTableModel(AbstractTableModel headerTableModel, AbstractTableModel footerTableModel) {
		this.headerTableModel = headerTableModel;
		this.footerTableModel = footerTableModel;
	}

	public void setTotalLabel(JLabel label) {
		this.totalLabel = label;
	}


}
