/*
 * Records one user's quantity per order item, together with a separate map of original quantities.
 * Every setQuantity call recomputes a price total rounded to cents. Original quantities never
 * affect that total. A finished flag is stored and read back without any further logic.
 */
package org.obrania.model;

import java.util.HashMap;
import java.util.Map;

public class UserOrder {

	private User							user;
	/**
	 * Both maps look up items through OrderItem's equals and hashCode.
	 */
	private Map<OrderItem, Double>			orderDetail;
	private Map<OrderItem, Double>			originalOrder;

	private double							orderTotal;

	private boolean							finished;

	public UserOrder(User user) {
		this.user = user;
		this.orderDetail = new HashMap<>();
		this.originalOrder = new HashMap<>();
		this.orderTotal = 0;
		this.finished = false;
	}

	public double getOrderTotal() {
		return orderTotal;
	}

	public User getUser() {
		return user;
	}

	/**
	 * Returns the map itself, so entries put into it directly are not counted in orderTotal until
	 * the next setQuantity.
	 */
	public Map<OrderItem, Double> getOrderDetail() {
		return orderDetail;
	}
	
	/**
	 * Returns null when the item has no entry.
	 */
	public Double getQuantity(OrderItem item) {
		return orderDetail.get(item);
	}
	
	public Double getOriginalQuantity(OrderItem item) {
		return originalOrder.get(item);
	}

	public void setQuantity(OrderItem item, Double value) {
		
		// A null value removes the item, so its price drops out of the total.
		if (value == null) {
			orderDetail.remove(item);
		} else {
			orderDetail.put(item, value);
		}

		calculateTotal();
	}
	
	public void setOriginalQuantity(OrderItem item, Double value) {
		if (value == null) {
			originalOrder.remove(item);
		} else {
			originalOrder.put(item, value);
		}
	}

	/**
	 * Sums price times quantity over every entry, then rounds the sum.
	 */
	private void calculateTotal() {
		orderTotal = 0;

		for (Map.Entry<OrderItem, Double> orderDetailEntry : orderDetail.entrySet()) {
			orderTotal += orderDetailEntry.getKey().getPrice() * orderDetailEntry.getValue().doubleValue();
		}
		
		// Arrotondamento ai centesimi
		orderTotal = (double) Math.round(orderTotal * 100) / 100;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

}
