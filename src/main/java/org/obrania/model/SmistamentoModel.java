/*
 * Holds one distribution: the users, the per-user orders that form the table columns, the products
 * that form the rows, and an optional order id. saveOnFile writes a line-based text format that
 * parseFile reads back into a new model. mergeFile parses a second file in that format and copies
 * into this model the products marked finished there. updateTotalWeight recomputes a product's
 * stored total from the orders' quantities, and callers run it after changing quantities.
 */
package org.obrania.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmistamentoModel {
	
	private String idDataOrdine;
	private Map<String, User> usersMap;
	private List<String> usersWithOrder;
	private List<UserOrder> orderList;
	private List<OrderItem> itemList;
	
	public String getIdDataOrdine() {
		return idDataOrdine;
	}

	public void setIdDataOrdine(String idDataOrdine) {
		this.idDataOrdine = idDataOrdine;
	}

	public Map<String, User> getUsersMap() {
		return usersMap;
	}



	public void setUsersMap(Map<String, User> usersMap) {
		this.usersMap = usersMap;
	}



	public List<String> getUsersWithOrder() {
		return usersWithOrder;
	}



	public void setUsersWithOrder(List<String> usersWithOrder) {
		this.usersWithOrder = usersWithOrder;
	}



	public UserOrder getUserOrder(int index) {
		return orderList.get(index);
	}
	
	public void addUserOrder(UserOrder userOrder){
		orderList.add(userOrder);
	}

	public int getUserOrderCount() {
		return orderList.size();
	}
	
	public void setOrderList(List<UserOrder> orderList){
		this.orderList = orderList;
	}
	
	public OrderItem getOrderItem(int index) {
		return itemList.get(index);
	}
	
	public int getOrderItemCount(){
		return itemList.size();
	}
	
	public void setItemList(List<OrderItem> itemList){
		this.itemList = itemList;
	}
	
	/**
	 * Layout: an optional '#ORDER=id' line; one line of users as id|name|email|phone joined by
	 * ';'; a line of the order user ids, each prefixed by ';'; then one line per product,
	 * id|description|price|unit|packageWeight|orderedPackages|finished, followed for each order in
	 * list order by ';quantity|originalQuantity', with empty text for a missing value.
	 */
	public void saveOnFile(File outputFile) throws Exception {
		
		FileWriter fw = new FileWriter(outputFile, false);
		// Closed in the finally block, so a failed write still releases the file and keeps
		// what was written.
		try {
			if(idDataOrdine != null) {
				fw.write("#ORDER=" + idDataOrdine + "\n");
			}
		
			// Write user info and order		
			String usersRow = "";
			for (User user : usersMap.values()) {
				usersRow = usersRow + user.getId() + "|" + user.getName() + "|" + user.getEmail() + "|" + user.getPhone() + ";";
			}
			if(usersRow.length() > 0){
				// Drops the ';' added after the last user; skipped when there are no users,
				// leaving an empty line.
				usersRow = usersRow.substring(0, usersRow.length()-1);
			}
			fw.write(usersRow + "\n");
		
			for (UserOrder order : orderList) {
				// The leading ';' matches parseFile, which starts reading this line at index 1.
				fw.write(";" + order.getUser().getId());
			}
			fw.write("\n");
		
			// Write items
			for (int i = 0; i<itemList.size(); i++) {
				OrderItem item = itemList.get(i);
			
				fw.write(item.getId() + "|" + item.getDescription() + "|" + item.getPrice() + "|" + item.getUnit() + "|" + item.getPackageWeight() + "|" + item.getOrderedPackages() + "|" + item.isFinished());
			
				for (UserOrder order : orderList) {
					// Cells follow orderList order, which parseFile pairs back by position; for
					// example, '3.5|' means quantity 3.5 and no original quantity.
					fw.write(";" + (order.getQuantity(item) != null ? order.getQuantity(item) : "") + "|" + (order.getOriginalQuantity(item) != null ? order.getOriginalQuantity(item) : ""));
				}
				fw.write("\n");
			}		
		} finally {
			fw.close();
		}
	}

	/**
	 * Reads the format written by saveOnFile. Orders are linked to users by id. Each quantity cell
	 * after a product's attributes goes to the order at the same position, so cell i goes to
	 * orderList index i-1. A product's total weight is the sum of its parsed quantities.
	 */
	public static SmistamentoModel parseFile (File inputFile) throws Exception {
		SmistamentoModel result = new SmistamentoModel();
		
		BufferedReader br = new BufferedReader(new FileReader(inputFile));
		try {
			String line = br.readLine();
		
			// Optional
			if(line.startsWith("#ORDER=")){
				// split("=")[1] keeps only the text between the first and any second '='.
				String orderId = line.split("=")[1];
				result.setIdDataOrdine(orderId);
				line = br.readLine();
			}
		
			// users data; a file saved with no users has an empty line here
			String userInfoList[] = line.length() > 0 ? line.split(";") : new String[0];
			Map<String, User> usersMap = new HashMap<>();
			for (int i = 0; i < userInfoList.length; i++) {
				// The -1 limit keeps trailing empty fields, so a user with an empty phone still
				// yields four attributes.
				String userAttributes[] = userInfoList[i].split("\\|", -1);
				System.out.println(userInfoList[i]);
				usersMap.put(userAttributes[0], new User(userAttributes[0], userAttributes[1], userAttributes[2], userAttributes[3]));
			}
			result.setUsersMap(usersMap);
		
			// user orders
			line = br.readLine();
			String userOrderList[] = line.split(";");
			List<UserOrder> orderList = new ArrayList<>();
			List<String> usersWithOrder = new ArrayList<>();
			// Index 0 is the empty text before the leading ';', so it is skipped.
			for (int i = 1; i < userOrderList.length; i++) {
				System.out.println(userOrderList[i]);
				// An id that is missing from the users line gives an order with a null user.
				orderList.add(new UserOrder(usersMap.get(userOrderList[i])));
				usersWithOrder.add(userOrderList[i]);
			}
			result.setOrderList(orderList);
			result.setUsersWithOrder(usersWithOrder);
		
			// product list
			List<OrderItem> itemList = new ArrayList<>();
			line = br.readLine();
		
			while (line != null) {
				String itemQuantities[] = line.split(";");
				// Without a -1 limit trailing empty fields are dropped; the length check below
				// treats a missing seventh field as not finished.
				String itemAttributes[] = itemQuantities[0].split("\\|");
			
				System.out.println(itemQuantities[0]);
				OrderItem currItem = new OrderItem(
						itemAttributes[0], 
						itemAttributes[1], 
						Double.parseDouble(itemAttributes[2]), 
						itemAttributes[3], 
						Double.parseDouble(itemAttributes[4]), 
						Double.parseDouble(itemAttributes[5]), 
						(itemAttributes.length > 6 && Boolean.parseBoolean(itemAttributes[6]))
				);
				itemList.add(currItem);

				double totalWeight = 0;
				// Example: 'p1|A|2.0|kg|1.0|3.0|false;3.5|;|2' gives order 0 quantity 3.5, order 1
				// only an original quantity of 2, and a total weight of 3.5.
				for (int i = 1; i < itemQuantities.length; i++) {
					// The -1 limit keeps the empty text after '|', so quantityTokens[1] exists for
					// a cell like '3.5|'.
					String quantityTokens[] = itemQuantities[i].split("\\|", -1);
					if(quantityTokens[0].length() > 0){
						double qta = Double.parseDouble(quantityTokens[0]);
						orderList.get(i-1).setQuantity(currItem, qta);
						totalWeight += qta;
					}
				
					if(quantityTokens[1].length() > 0){
						double qtaOriginale = Double.parseDouble(quantityTokens[1]);
						orderList.get(i-1).setOriginalQuantity(currItem, qtaOriginale);
					}
				}
				currItem.setTotalWeight(totalWeight);
			
				line = br.readLine();
			}
		
			result.setItemList(itemList);
		
			return result;
		} finally {
			br.close();
		}
	}
	
	/**
	 * First checks every product of the other file: each must exist here and none may be finished
	 * in both files. Otherwise it throws before this model is changed. Then, for each product
	 * finished in the other file, it copies the ordered packages, package weight, price and actual
	 * total weight, marks the product finished, takes the per-user quantities from the other file
	 * and recomputes the product's total.
	 */
	public void mergeFile(File inputFile) throws Exception {
		
		// parse input file for merge
		SmistamentoModel otherModel = parseFile(inputFile);
		
		// retrieve map of items in this model
		Map<String, OrderItem> thisItemsMap = new HashMap<>();
		for (OrderItem item : itemList) {
			thisItemsMap.put(item.getId(), item);
		}
		
		// check that every item in other model exists in this model
		// and that it isn't finished in both models
		for (OrderItem item : otherModel.itemList) {
			if(!thisItemsMap.containsKey(item.getId())){
				throw new Exception("Il prodotto " + item.getDescription() + " non esiste nel file di destinazione, l'unione viene annullata, nessuna modifica \u00e8 stata effettuata.");
			}
			if(item.isFinished() && thisItemsMap.get(item.getId()).isFinished()){
				throw new Exception("Il prodotto " + item.getDescription() + " \u00e8 segnato come completato in entrambi i file, l'unione viene annullata, nessuna modifica \u00e8 stata effettuata.");
			}
		}
		
		Map<String, UserOrder> thisOrderMap = getUserOrderMap(orderList);
		Map<String, UserOrder> otherOrderMap = getUserOrderMap(otherModel.orderList);
		
		for (OrderItem otherItem : otherModel.itemList) {			
			// Products not finished in the other file keep this model's values.
			if(!otherItem.isFinished()){
				continue;
			}
			
			OrderItem thisItem = thisItemsMap.get(otherItem.getId());

			// setting all item values
			thisItem.setOrderedPackages(otherItem.getOrderedPackages());
			thisItem.setPackageWeight(otherItem.getPackageWeight());
			thisItem.setPrice(otherItem.getPrice());
			thisItem.setActualTotalWeight(otherItem.getActualTotalWeight());
			thisItem.setFinished(true);
			
			// set all quantites for current product (item)
			mergeOrderItem(thisItem, otherItem, thisOrderMap, otherOrderMap);
			
			updateTotalWeight(thisItem);
		}
	}

	private Map<String, UserOrder> getUserOrderMap(List<UserOrder> userOrderlist) {
		Map<String, UserOrder> orderMap = new HashMap<>();
		
		for (UserOrder order : userOrderlist) {
			orderMap.put(order.getUser().getId(), order);
		}
		
		return orderMap;
	}

	private void mergeOrderItem(OrderItem thisItem, OrderItem otherItem, Map<String, UserOrder> thisOrderMap,
			Map<String, UserOrder> otherOrderMap) {
		// Iterates this model's users, so users known only to the other file are ignored. A user
		// with an order there but none here gets a new order appended, which adds a new column.
		for (String userId : usersMap.keySet()) {
			if(otherOrderMap.containsKey(userId)){
				UserOrder otherUserOrder = otherOrderMap.get(userId);
				UserOrder thisUserOrder = thisOrderMap.get(userId);
				if(thisUserOrder == null){
					thisUserOrder = new UserOrder(usersMap.get(userId));
					orderList.add(thisUserOrder);
					thisOrderMap.put(userId, thisUserOrder);
					usersWithOrder.add(userId);
				}
				// Values are copied as they are, null included, so the other file's quantities
				// replace this model's.
				thisUserOrder.setQuantity(thisItem, otherUserOrder.getQuantity(otherItem));
				thisUserOrder.setOriginalQuantity(thisItem, otherUserOrder.getOriginalQuantity(otherItem));
			}
			else {
				// Users without an order in the other file lose their quantities for this product.
				UserOrder thisUserOrder = thisOrderMap.get(userId);
				if(thisUserOrder != null){
					thisUserOrder.setQuantity(thisItem, null);
					thisUserOrder.setOriginalQuantity(thisItem, null);
				}
			}
		}
	}
	
	public void updateTotalWeight(int orderItemIndex){
		updateTotalWeight(itemList.get(orderItemIndex));
	}
	
	/**
	 * Sums the non-null quantities over all orders and stores the sum as the product's total
	 * weight; for example, 2.0, null and 1.5 give 3.5.
	 */
	public void updateTotalWeight(OrderItem orderItem){
		double totalProductQta = 0;
		for (UserOrder order : orderList) {
			Double qta = order.getQuantity(orderItem);
			if(qta != null){
				totalProductQta += qta;
			}
		}
		orderItem.setTotalWeight(totalProductQta);
	}
	
	public double getTotalOrdered() {
		double orderTotalOrdered = 0;
		for (OrderItem item : itemList) {
			orderTotalOrdered = orderTotalOrdered + item.getTotalAmount();
		}
		return orderTotalOrdered;
	}
	
	public double getTotalDispatched() {
		double orderTotalDispatched = 0;
		for (UserOrder order : orderList) {
			orderTotalDispatched = orderTotalDispatched + order.getOrderTotal();
		}
		return orderTotalDispatched;
	}
}
