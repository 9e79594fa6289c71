package org.obrania.model;

/**
 * An order type or an order as listed by Go!Gas; the label is what lists and combo boxes show.
 */
public class OrderModelItem {

	private String	id;
	private String	label;

	public OrderModelItem(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return label;
	}

}
