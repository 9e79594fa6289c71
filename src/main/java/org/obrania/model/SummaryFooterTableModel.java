package org.obrania.model;

import java.text.DecimalFormat;

import javax.swing.table.AbstractTableModel;

/**
 * One row under the body table: each column holds the total of the user order of the same body
 * column.
 */
public class SummaryFooterTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private static final DecimalFormat currencyDecimalFormat = new DecimalFormat("0.00 \u20AC");
	private SmistamentoModel smistamentoModel;

	public SummaryFooterTableModel(SmistamentoModel smistamentoModel) {
		this.smistamentoModel = smistamentoModel;
	}

	@Override
	public int getRowCount() {
		return 1;
	}

	@Override
	public int getColumnCount() {
		return smistamentoModel.getUserOrderCount();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return currencyDecimalFormat.format(smistamentoModel.getUserOrder(columnIndex).getOrderTotal());
	}

}
