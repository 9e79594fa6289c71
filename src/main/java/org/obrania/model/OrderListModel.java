/*
 * Shows a list of orders in a Swing list or combo box by reading the given list directly; this
 * class fires no change event when that list changes.
 */
package org.obrania.model;

import java.util.List;

import javax.swing.AbstractListModel;

public class OrderListModel extends AbstractListModel<OrderModelItem> {

	private static final long serialVersionUID = 1L;

	private List<OrderModelItem> orders;

	public OrderListModel(List<OrderModelItem> orders) {
		this.orders = orders;
	}

	@Override
	public int getSize() {
		return orders.size();
	}

	@Override
	public OrderModelItem getElementAt(int index) {
		return orders.get(index);
	}

}
