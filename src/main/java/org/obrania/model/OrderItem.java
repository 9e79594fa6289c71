package org.obrania.model;

/**
 * An item of the order. Weights are in the item's unit; totalWeight is the sum of all users'
 * quantities and actualTotalWeight the weight actually delivered.
 */
public class OrderItem {

	private String	id;
	private String	description;
	private double	price;
	private String	unit;
	private double	packageWeight;
	private double	orderedPackages;
	private boolean	finished;
	private double	totalWeight;
	private double	actualTotalWeight;

	public OrderItem(String id, String description, double price, String unit, double packageWeight, double orderedPackages, boolean finished) {
		this.id = id;
		this.description = description;
		this.price = price;
		this.unit = unit;
		this.packageWeight = packageWeight;
		this.orderedPackages = orderedPackages;
		this.finished = finished;
		// Not stored in the file, so it starts as the ordered weight.
		this.actualTotalWeight = packageWeight * orderedPackages;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getUnit() {
		return unit;
	}

	public double getPackageWeight() {
		return packageWeight;
	}

	public void setPackageWeight(double packageWeight) {
		this.packageWeight = packageWeight;
	}

	public double getOrderedPackages() {
		return orderedPackages;
	}

	public void setOrderedPackages(double orderedPackages) {
		this.orderedPackages = orderedPackages;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public double getTotalWeight() {
		return totalWeight;
	}

	public void setTotalWeight(double totalWeight) {
		this.totalWeight = totalWeight;
	}

	public double getActualTotalWeight() {
		return actualTotalWeight;
	}

	public void setActualTotalWeight(double actualTotalWeight) {
		this.actualTotalWeight = actualTotalWeight;
	}

	/**
	 * Packages that the dispatched weight fills, 0 when the package weight is 0.
	 */
	public double getResultingPackages() {
		return packageWeight == 0 ? 0 : totalWeight / packageWeight;
	}

	/**
	 * Dispatched share of the actual weight as a fraction, -1 when the actual weight is 0.
	 */
	public double getWeightCoverPercentage() {
		return actualTotalWeight == 0 ? -1 : totalWeight / actualTotalWeight;
	}

	public double getRemainingQta() {
		return actualTotalWeight - totalWeight;
	}

	public double getTotalAmount() {
		return price * packageWeight * orderedPackages;
	}

}
