/*
 * Holds one user's id, name, email and phone; users sort by name and print as name, email and
 * phone joined by " - ".
 */
package org.obrania.model;

public class User implements Comparable<User> {

	private String	id;
	private String	name;
	private String	email;
	private String	phone;

	public User(String id, String name, String email, String phone) {
		this.id = id;
		this.name = name;
		this.email = email;
		this.phone = phone;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	@Override
	public int compareTo(User other) {
		// Sorting ignores case and the id, so two users with the same name compare as 0; a null
		// name on either side throws NullPointerException.
		return name.compareToIgnoreCase(other.name);
	}

	@Override
	public String toString() {
		return name + " - " + email + " - " + phone;
	}

}
